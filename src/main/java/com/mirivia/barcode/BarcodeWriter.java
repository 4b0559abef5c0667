/*
 * Draws one barcode from left to right through BarcodeGraphics, keeping a cursor that each drawBar
 * call advances by the run's width. setEncodedText must come first: it stores the text to show,
 * calls encode, prepares the graphics from the resulting size and resets the cursor. drawText runs
 * last, because it uses the final cursor as the right edge when centring the text.
 */
package com.mirivia.barcode;

public class BarcodeWriter {
	private final AbstractBarcode barcode;
	private final BarcodeGraphics painter;

	public void setEncodedText(String asciiText, String resultText) {
		String escaped = null;
		String text = resultText;
		StringBuilder escapedBuffer = new StringBuilder();
		String s1;
		if (escaped != null && !"".equals(escaped) && text != null && !"".equals(text)) {
			byte[] asciiBytes = text.getBytes();
			byte[] bts1 = escaped.getBytes();

			boolean escapeMode = false;
			int offset = 0;
			for(int i = 0; i < bts1.length; i++) {
				char val = (char)bts1[i];
				if (!escapeMode && val == '\\') {
					escapeMode = true;
				} else if (!escapeMode && val == '_') {
					escapedBuffer.append((char) asciiBytes[offset]);
					offset++;
					if (offset == asciiBytes.length)
						break;
				} else {
					escapedBuffer.append(val);
					escapeMode = false;
				}
			}
			if (offset < asciiBytes.length) {
				for (int i = offset; i < asciiBytes.length; i++)
					escapedBuffer.append((char) asciiBytes[i]);
			}
			s1 = escapedBuffer.toString();
		}
		else {
			s1 = text;
		}
		// asciiText is what gets encoded, while resultText is what gets printed.
		this.text = s1;
		BarcodeSize barcodeSize = barcode.encode(asciiText);
		painter.prepare(barcodeSize);
		this.cursor = 0;
	}


	public void drawText() {
		switch (barcode.mode) {
		case AbstractBarcode.TOP: {
			double heightCorrection = barcode.getScaledFontSize();
			// An enlarged font raises the baseline by 3/13 of the scaled font size; in BOTH mode
			// no text is drawn.
			if (barcode.isEnlarged()) {
				heightCorrection -= barcode.getScaledFontSize() / 13. * 3.;
			}
			painter.drawHumanText(barcode, text, 0, cursor, heightCorrection);

			break;
		}
		case AbstractBarcode.BOTTOM: {
			// The baseline sits at the full height, below bars that end at barcode.height.
			double heightCorrection = barcode.getHeight();
			if (barcode.isEnlarged()) {
				heightCorrection -= barcode.getScaledFontSize() / 13. * 3.;
			}
			painter.drawHumanText(barcode, text, 0, cursor, heightCorrection);
		}
		}
	}

	public void drawBar(boolean isBar, int segment) {
		double moduleWidth;
		if (isBar) {
			moduleWidth = barcode.getModuleWidth(segment);
			switch (barcode.mode) {
			// BOTH bars span the text band as well; TOP bars start below it.
			case AbstractBarcode.BOTH: {
				painter.fillRect(cursor, 0, moduleWidth, barcode.getHeight());
				break;
			}
			case AbstractBarcode.TOP: {
				painter.fillRect(cursor, barcode.getScaledFontSize(), moduleWidth, barcode.height);
				break;
			}
			case AbstractBarcode.BOTTOM: {
				painter.fillRect(cursor, 0, moduleWidth, barcode.height);
			}
			}
		}
		else
			moduleWidth = barcode.getModuleWidth(segment);
		cursor += moduleWidth;
	}


	private double cursor = 0;
	private String text;

	public BarcodeWriter(AbstractBarcode b, BarcodeGraphics p) {
		barcode = b;
		painter = p;
	}	

}
