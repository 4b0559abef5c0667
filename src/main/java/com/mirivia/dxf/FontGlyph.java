package com.mirivia.dxf;

import java.awt.geom.Path2D;

/**
 * One character of a vector font: loops of x, y points in units of the text height, and the
 * advance to the next character.
 */
public final class FontGlyph {
	private final float[][][] loops;
	private final float width;

	/**
	 * Null loops make a character that draws nothing.
	 */
	public FontGlyph(float[][][] loops, float width) {
		this.loops = loops;
		this.width = width;
	}

	public float getWidth() {
		return width;
	}

	/**
	 * Adds each loop to path as a polyline, moved right by x.
	 */
	void appendTo(Path2D path, double x) {
		if (loops == null)
			return;
		for (float[][] loop : loops)
			for (int k = 0; k < loop.length; k++)
				if (k == 0)
					path.moveTo(x + loop[k][0], loop[k][1]);
				else
					path.lineTo(x + loop[k][0], loop[k][1]);
	}
}
