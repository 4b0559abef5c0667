/*
 * Reserves a fixed width and height for layout and paints whatever image setImage last supplied,
 * scaled to that size.
 */
package com.mirivia.swingEx.icon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * An icon of a fixed size drawing an image rendered beforehand; empty until setImage.
 */
public class BufferedIcon implements Icon {
	private final int width;
	private final int height;
	private BufferedImage image;

	public BufferedIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setImage(BufferedImage image) {
		this.image = image;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// With no image set yet, or null given, the icon paints nothing but still reports its full
		// size.
		if (image != null)
			g.drawImage(image, x, y, width, height, c);
	}

	@Override
	public final int getIconWidth() {
		return width;
	}

	@Override
	public final int getIconHeight() {
		return height;
	}
}
