/*
 * Paints an animated busy bar of 48 blue cells whose shading shifts one cell per 100 ms tick.
 * start() runs a Swing timer that advances the frame counter and repaints the component given to
 * setComponent, and stop() halts it.
 */
package com.mirivia.swingEx.apps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

public final class BusyIcon implements Icon {

	private final Dimension size;
	private int frame;
	private Timer timer = null;
	private JComponent component;

	public BusyIcon(Dimension size) {
		this.size = size;
	}

	public final void setComponent(JComponent component) {
		this.component = component;
	}

	public final void start() {
		timer = new Timer(100, l -> {
			++frame;
			if (component != null)
				component.repaint();
		});
		timer.start();
	}

	public final void stop() {
		if (timer != null)
			timer.stop();
	}

	@Override
	public final void paintIcon(Component c, Graphics g, int x, int y) {
		// Cells share the width evenly and the remainder is centred, e.g. width 200 gives 4-pixel
		// cells and a 4-pixel offset.
		int cellSide = size.width / 48;
		int offset = (size.width - cellSide * 48) / 2;
		for (int i = 0; i < 48; ++i) {
			g.setColor(new Color(0, 0, 63 + (((frame - i + 48) % 48) << 2), 200));
			g.fillRect(x + cellSide * i + offset, y + 3, cellSide, size.height - 6);
		}
	}

	@Override
	public final int getIconWidth() {
		return size.width;
	}

	@Override
	public final int getIconHeight() {
		return size.height;
	}

}
