package com.mirivia.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A text line or a filled box on a page. Positions are in points, y going up from the bottom edge of
 * the page; a text is placed by its baseline, a box by its bottom left corner.
 */
class PageItem {
	double x, y, w, h;
	Font font;
	String text;
	Color color;

	PageItem() {
	}

	PageItem(double x, double y, Font font, String text) {
		this.x = x;
		this.y = y;
		this.font = font;
		this.text = text;
	}

	PageItem(double x, double y, double w, double h, Color color) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.color = color;
	}

	/**
	 * @param normalize turns page positions into the top-down positions of the graphics
	 * @param height    page height
	 */
	void draw(Graphics2D g, AffineTransform normalize, double height) {
		if (text != null) {
			g.setFont(font);
			g.drawString(text, (float) x, (float) (height - y));
		} else {
			g.setPaint(color);
			g.fill(normalize.createTransformedShape(new Rectangle2D.Double(x, y, w, h)));
		}
	}
}
