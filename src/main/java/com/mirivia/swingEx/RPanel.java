package com.mirivia.swingEx;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A resizable panel: it holds a component and a grip on its right edge; dragging the grip changes
 * the panel's width and lays out the container again.
 */
public final class RPanel extends JPanel {

	public RPanel(Container container, JComponent content) {
		super(new BorderLayout());
		add(content, BorderLayout.CENTER);
		JSeparator grip = new JSeparator(SwingConstants.VERTICAL);
		grip.setPreferredSize(new Dimension(5, 0));
		grip.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		MouseAdapter dragger = new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// The grip's x plus the drag offset gives the new width.
				int width = Math.max(grip.getWidth(), grip.getX() + e.getX());
				setPreferredSize(new Dimension(width, getHeight()));
				container.revalidate();
			}
		};
		grip.addMouseMotionListener(dragger);
		add(grip, BorderLayout.EAST);
	}
}
