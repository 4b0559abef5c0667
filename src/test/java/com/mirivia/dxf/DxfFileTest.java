/*
 * Tests the DXF writer, reader, loader and renderer. A drawing with text, a bulged polyline and an
 * inserted block is written, read back and compared, entity by entity and by its extents. Text is
 * measured and rendered with a small vector font written on the fly, and malformed input must
 * raise DxfException.
 */
package com.mirivia.dxf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DxfFileTest {
	/** A part as another program saves it: a red line and a linear dimension. */
	private static final String PART = String.join("\n", "0", "SECTION", "2", "ENTITIES", "0", "LINE", "8", "0",
			"62", "1", "10", "0", "20", "0", "11", "40", "21", "10", "0", "DIMENSION", "8", "0", "2", "*D1", "10", "0",
			"20", "15", "11", "20", "21", "15", "13", "0", "23", "10", "14", "40", "24", "10", "1", "40", "0",
			"ENDSEC", "0", "EOF", "");

	/**
	 * The bytes are parsed as a whole DXF file, and parse failures come out as DxfException.
	 */
	private static DxfFile read(String text) throws DxfException {
		return new DxfFile(new ByteArrayInputStream(text.getBytes()));
	}

	private static String write(DxfFile file) {
		StringWriter writer = new StringWriter();
		file.write(writer);
		return writer.toString();
	}

	private static List<String> types(DxfEntitySet set) {
		return set.entities.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList());
	}

	/**
	 * Loads the file into a DxfLoader and returns its bounding box as the lower corner, then the
	 * upper corner.
	 */
	private static RealPoint[] extents(DxfFile file) {
		DxfLoader loader = new DxfLoader();
		loader.load(file);
		RealPoint[] corners = { new RealPoint(), new RealPoint() };
		loader.getDrawable().bounds(corners[0], corners[1]);
		return corners;
	}

	@Test
	void writtenDrawingReadsBack() throws Exception {
		DxfFile file = new DxfFile();
		file.addText(new RealPoint(50, 20), false, "Anta");
		RealPoint[] corners = { new RealPoint(0, 0), new RealPoint(100, 0), new RealPoint(100, 50), new RealPoint(0, 50) };
		file.addPolyline(corners, new double[] { 0, 1, 0, -0.5 });
		// The PART line runs from 0,0 to 40,10. Scaled by 1 and 2 its end is at 40,20, turned 90
		// degrees it is at -20,40, and moved to 200,0 it ends at 180,40.
		file.insertBlock(read(PART), "Left door", 90, new RealPoint(1, 2), new RealPoint(200, 0));
		String written = write(file);
		assertTrue(written.contains("\nLINE" + DxfFile.LINE_SEPARATOR), written);

		DxfFile back = read(written);
		// Writing what was read must give the same text, so the reader keeps every value the
		// writer puts out.
		assertEquals(written, write(back));
		assertEquals(List.of("DxfTEXT", "DxfPOLYLINE", "DxfINSERT"), types(back.getEntities().entitySet));
		assertEquals(List.of("DxfLINE", "DxfDIMENSION", "DxfENDBLK"), types(back.findBlock("Left_doorblk0").getEntities()));
		assertNotNull(back.findLayer("left_door", false));
		// The semicircle of bulge 1 reaches x 125, the block's line, stretched and turned, 180, 40;
		// the text, if a font is at hand, stays inside.
		for (DxfFile f : List.of(file, back)) {
			RealPoint[] box = extents(f);
			assertEquals(0, box[0].x, 1e-9);
			assertEquals(0, box[0].y, 1e-9);
			assertEquals(200, box[1].x, 1e-9);
			assertEquals(50, box[1].y, 1e-9);
		}
	}

	@Test
	void textDrawnWithVectorFont(@TempDir Path cfg) throws IOException {
		// The font file goes in the folder the loader is given below. It holds the DVFT tag, a
		// float of 1, then 256 widths: 0.8 for 'A' and 1 for every other character.
		DataOutputStream out = new DataOutputStream(Files.newOutputStream(cfg.resolve("TXT8.dvf")));
		out.writeBytes("DVFT");
		out.writeFloat(1);
		for (int i = 0; i < 256; i++) {
			out.writeFloat(i == 'A' ? .8f : 1);
		}
		// 'A' as one loop of three points; 256 ends the records
		out.writeShort('A');
		out.writeShort(1);
		out.writeShort(3);
		for (float f : new float[] { 0, 0, .4f, 1, .8f, 0 }) {
			out.writeFloat(f);
		}
		out.writeShort(256);
		out.close();
		// configFolder is static, so the loader keeps using this font for the rest of the run.
		DxfLoader.configFolder = StorageFactory.create(null, false, 0, null).getNode(cfg.toString());

		DxfFile file = new DxfFile();
		// 8 high, centred on its bottom at 10, 20: two glyphs of 0.8 span 12.8
		file.addText(new RealPoint(10, 20), false, "AA");
		// Each glyph is 0.8 × 8 = 6.4 wide, so the pair runs from 10 − 6.4 = 3.6 to 10 + 6.4 =
		// 16.4, and rises from 20 to 20 + 8 = 28.
		RealPoint[] box = extents(file);
		assertEquals(3.6, box[0].x, 1e-6);
		assertEquals(20, box[0].y, 1e-6);
		assertEquals(16.4, box[1].x, 1e-6);
		assertEquals(28, box[1].y, 1e-6);

		DxfImage image = new DxfImage();
		DxfLoader loader = new DxfLoader();
		loader.load(file);
		image.setDrawable(loader.getDrawable());
		BufferedImage picture = image.render(new Dimension(64, -1));
		// colour 7 is black on the default white background
		assertEquals(0xffffffff, picture.getRGB(0, 0));
		// Looks for one opaque black pixel in the first 40 rows, reading index i as column i % 64
		// and row i / 64.
		assertTrue(IntStream.range(0, 64 * 40).anyMatch(i -> picture.getRGB(i % 64, i / 64) == 0xff000000));
	}

	@Test
	void errorsTellTheLine() {
		DxfException syntax = assertThrows(DxfException.class, () -> read("0\nSECTION\n2\nENTITIES\nX\nLINE\n"));
		// The stray X sits on the fifth line, where a group code is due.
		assertTrue(syntax.getMessage().contains("5"), syntax.getMessage());
		// A coordinate written with a comma is refused.
		assertThrows(DxfException.class, () -> read("0\nSECTION\n2\nENTITIES\n0\nLINE\n10\n1,5\n"));
		// a POLYLINE takes only vertices up to its SEQEND
		assertThrows(DxfException.class, () -> read("0\nSECTION\n2\nENTITIES\n0\nPOLYLINE\n66\n1\n0\nLINE\n"));
	}
}
