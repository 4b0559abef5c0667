/*
 * Lets a panel inside a scroll pane scroll by its preferred size, while stretching to the
 * viewport's width or height whenever the viewport is larger in that direction.
 */
package com.mirivia.swingEx;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel for a scroll pane: it scrolls by its preferred size and fills the viewport when smaller.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

	public ScrollablePanel() {
		super();
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Arrow clicks and wheel steps move a fixed 16 pixels in either orientation.
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A page step moves by one whole visible extent: in a 300-pixel-high view, vertical paging
		// moves 300 pixels.
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// Tracking only while the viewport is wider than the preferred width fills the spare space
		// yet keeps a horizontal scroll bar once the viewport is narrower; outside a viewport it
		// never tracks.
		return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
