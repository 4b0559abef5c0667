/*
 * Snapshots a Graphics2D's transform, color, font and clip on construction and writes them back on
 * close. Painting code can change these inside a try-with-resources block and have them restored
 * afterwards.
 */
package com.mirivia.swingEx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public final class GraphicsStateSaver implements AutoCloseable {
	private final AffineTransform transform;
	private final Color color;
	private final Font font;
	private final Shape clip;
	private final Graphics2D graphics;

	public GraphicsStateSaver(Graphics2D g2d) {
		graphics = g2d;
		transform = g2d.getTransform();
		color = g2d.getColor();
		font = g2d.getFont();
		clip = g2d.getClip();		
	}

	@Override
	public final void close() {
		graphics.setTransform(transform);
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.setClip(clip);
	}

}
