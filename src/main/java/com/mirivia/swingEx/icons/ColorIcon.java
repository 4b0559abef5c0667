/*
 * Paints a square of the colour with a black outline; a null colour paints the outline only.
 */
package com.mirivia.swingEx.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square swatch of a colour, outlined; a null colour leaves the outline only.
 */
public final class ColorIcon implements Icon {
	private final Color color;
	private final int size;

	public ColorIcon(Color color, int size) {
		this.color = color;
		this.size = size;
	}

	@Override
	public final void paintIcon(Component c, Graphics g, int x, int y) {
		Color old = g.getColor();
		if (color != null) {
			g.setColor(color);
			g.fillRect(x, y, size - 1, size - 1);
		}
		g.setColor(Color.BLACK);
		// With width size - 1 the outline covers size pixels, e.g. 16 covers x to x+15, matching
		// getIconWidth.
		g.drawRect(x, y, size - 1, size - 1);
		// Restores the caller's colour for later painting.
		g.setColor(old);
	}

	@Override
	public final int getIconWidth() {
		return size;
	}

	@Override
	public final int getIconHeight() {
		return size;
	}
}
