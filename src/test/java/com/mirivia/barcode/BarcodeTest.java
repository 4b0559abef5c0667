package com.mirivia.barcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class BarcodeTest {
	/** A row through the bars, black pixels set, with 40 white ones on each side. */
	private static BitArray scan(BufferedImage image) {
		BitArray row = new BitArray(image.getWidth() + 80);
		for (int x = 0; x < image.getWidth(); x++) {
			if ((image.getRGB(x, image.getHeight() / 3) & 0xffffff) == 0) {
				row.set(x + 40);
			}
		}
		return row;
	}

	@Test
	void code39WithCheckCharacter() throws Exception {
		Code39Barcode code = new Code39Barcode();
		code.hasChecksum = true;
		code.moduleSize = 2 * 25.4 / 150;
		BarcodeGraphics graphics = new BarcodeGraphics(null, 0);
		code.paint(graphics, "AB-12");
		// 10 + 11 + 36 + 1 + 2 = 60, 60 mod 43 = 17
		assertEquals('H', Code39Barcode.checkCharacter("AB-12"));
		// start, five characters, check, stop: nine elements each, three wide, one narrow space
		// between
		assertEquals(8 * 9 + 7, code.runs.length);
		assertEquals(8 * 3, Arrays.stream(code.runs).filter(r -> r == 2).count());
		// two dots per narrow element, three narrow ones per wide
		assertEquals(2 * (8 * 15 + 7), graphics.image.getWidth());
		// the reader checks and drops the check character
		assertEquals("AB-12", new Code39Reader(true).decodeRow(0, scan(graphics.image), null).getText());
	}

	@Test
	void code128ThroughTheSelectedCode() throws Exception {
		AbstractBarcode.bindComboBox(new JComboBox<>(), 1);
		BufferedImage image = AbstractBarcode.create("Ab-7", 0, 2, 20);
		// start, four symbols, check of 11 modules each, stop of 13
		assertEquals(2 * (6 * 11 + 13), image.getWidth());
		Result result = new Code128Reader().decodeRow(0, scan(image), null);
		assertEquals("Ab-7", result.getText());
		// code set B: values are ASCII - 32; the check is start plus each value times its place,
		// modulo 103
		int check = (104 + 33 + 2 * 66 + 3 * 13 + 4 * 23) % 103;
		assertArrayEquals(new byte[] { 104, 33, 66, 13, 23, (byte) check }, Arrays.copyOf(result.getRawBytes(), 6));
		assertNull(AbstractBarcode.create("città", 0, 2, 20));
	}

	@Test
	void code39RefusesWhatItCannotEncode() {
		AbstractBarcode.bindComboBox(new JComboBox<>(), 0);
		assertNull(AbstractBarcode.create("ab", 0, 2, 20));
		assertNull(AbstractBarcode.create("", 0, 2, 20));
	}
}
