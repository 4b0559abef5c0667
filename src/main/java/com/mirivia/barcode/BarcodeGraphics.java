/*
 * Holds the image and Graphics2D a barcode is drawn into, in millimetre units turned by a
 * right-angle orientation. The constructor fixes the orientation, and prepare must run before
 * fillRect or drawHumanText to create the image and set the transform; BarcodeWriter then fills
 * bars and centres the text.
 */
package com.mirivia.barcode;

import BestFit.FitOptions;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public final class BarcodeGraphics {
	BufferedImage image;
	private Graphics2D painter;
	private int orientation; 

	BarcodeGraphics(Graphics2D p, int angle) {
		// Negative angles map to their positive equivalents, so -90 becomes 270; any other value
		// throws.
		switch (angle) {
		case -270:
		case 90: {
			orientation = 90;
			break;
		}
		case -180:
		case 180: {
			orientation = 180;
			break;
		}
		case -90:
		case 270: {
			orientation = 270;
			break;
		}
		case 0: {
			orientation = 0;
			break;
		}
		default:
			throw new IllegalArgumentException("Orientation must be 0, 90, 180, 270, -90, -180 or -270");
		}			
		painter = null;
	}

	final void drawHumanText(AbstractBarcode barcode, String text, double left, double right, double cursor) {
		double top;
		top = cursor - barcode.fontSize / 2.835 * 0.2;
		String fontName = barcode.fontName;
		double fontSize = barcode.fontSize;
		Font f = new Font(fontName, Font.PLAIN, (int) Math.round(fontSize));
		GlyphVector vector = f.createGlyphVector(this.painter.getFontRenderContext(), text);
		// shift is the free width between left and right; drawing from left plus half of it
		// centres the text.
		float shift = (float) ((right - left) - ((float) vector.getLogicalBounds().getWidth()));
		if (vector.getNumGlyphs() > 1) {
			vector.getNumGlyphs();
		}
		float c = shift / 2f;
		// The painter's previous font is restored after drawing.
		Font oldFont = painter.getFont();
		painter.setFont(f);
		painter.drawGlyphVector(vector, (float) left + c, (float) top);
		painter.setFont(oldFont);
	}

	final void prepare(BarcodeSize barcodeSize) {
		double h = barcodeSize.getRotatedHeight(orientation);
		double w = barcodeSize.getRotatedWidth(orientation);
		if(painter == null) {
			// Sizes arrive in millimetres and become pixels at 150 per inch; for orientation 0, h
			// is the barcode width, so a 40 by 20 size gives a 236 by 118 image, while for 90 and
			// 270 the getters swap and the image is upright for the turned barcode.
			int wi = (int) Math.round(h / 25.4 * 150);
			int hi = (int) Math.round(w / 25.4 * 150);
			image = new BufferedImage(wi, hi, BufferedImage.TYPE_BYTE_BINARY);
			painter = FitOptions.prepareGraphics(image);
			// Scaling by pixels per millimetre, 5.9 in that example, lets later drawing use
			// millimetres.
			painter.scale((double) image.getWidth() / h, (double) image.getHeight() / w);
		}
		// The rotation below is applied to a copy of the graphics.
		painter = (Graphics2D) painter.create();
		switch (orientation) {
		case 0: {

			break;
		}
		case 90: {
			painter.rotate(Math.PI / 2 * -1);
			painter.translate(-w, 0);
			break;
		}
		case 180: {
			painter.rotate(Math.PI * -1);
			painter.translate(-h, -w);
			break;
		}
		case 270: {
			painter.rotate(Math.PI * 3 / 2 * -1);
			painter.translate(0, -h);
			break;
		}
		}
	}

	final void fillRect(double cursor, double top, double moduleWidth, double height) {
		Rectangle2D.Double rectangle1 = new Rectangle2D.Double(cursor, top, moduleWidth, height);
		painter.fill(rectangle1);
	}

}
