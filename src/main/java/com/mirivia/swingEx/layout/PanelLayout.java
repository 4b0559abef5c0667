package com.mirivia.swingEx.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lays the visible components row by row in a number of columns (by default two: label and
 * control), each column as wide as its widest component and each row as high as its highest.
 */
public class PanelLayout implements LayoutManager {

	private static final int GAP = 4;

	private final int columns;
	private final boolean stretch;
	private final boolean uniform;

	public PanelLayout() {
		this(2, true);
	}

	/**
	 * @param stretch components fill the width of their column, the last column takes the extra
	 *                width
	 */
	public PanelLayout(int columns, boolean stretch) {
		this(columns, stretch, false);
	}

	/**
	 * @param uniform all columns get the same width
	 */
	public PanelLayout(int columns, boolean stretch, boolean uniform) {
		this.columns = columns;
		this.stretch = stretch;
		this.uniform = uniform;
	}

	private static List<Component> visible(Container parent) {
		return Arrays.stream(parent.getComponents()).filter(Component::isVisible).collect(Collectors.toList());
	}

	private int[] widths(List<Component> cs) {
		int[] widths = new int[columns];
		for (int i = 0; i < cs.size(); i++)
			widths[i % columns] = Math.max(widths[i % columns], cs.get(i).getPreferredSize().width);
		if (uniform)
			Arrays.fill(widths, Arrays.stream(widths).max().orElse(0));
		return widths;
	}

	private int[] heights(List<Component> cs) {
		int[] heights = new int[(cs.size() + columns - 1) / columns];
		for (int i = 0; i < cs.size(); i++)
			heights[i / columns] = Math.max(heights[i / columns], cs.get(i).getPreferredSize().height);
		return heights;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		List<Component> cs = visible(parent);
		Insets in = parent.getInsets();
		int[] heights = heights(cs);
		return new Dimension(Arrays.stream(widths(cs)).sum() + GAP * (columns - 1) + in.left + in.right,
				Arrays.stream(heights).sum() + GAP * Math.max(heights.length - 1, 0) + in.top + in.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		List<Component> cs = visible(parent);
		Insets in = parent.getInsets();
		int[] widths = widths(cs);
		int[] heights = heights(cs);
		int extra = parent.getWidth() - preferredLayoutSize(parent).width;
		if (stretch && extra > 0) {
			if (uniform)
				Arrays.setAll(widths, i -> widths[i] + extra / columns);
			else
				widths[columns - 1] += extra;
		}
		int y = in.top;
		for (int row = 0; row < heights.length; row++) {
			int x = in.left;
			for (int col = 0; col < columns && row * columns + col < cs.size(); col++) {
				Component c = cs.get(row * columns + col);
				Dimension size = c.getPreferredSize();
				int width = stretch ? widths[col] : Math.min(size.width, widths[col]);
				c.setBounds(x, y + (heights[row] - size.height) / 2, width, size.height);
				x += widths[col] + GAP;
			}
			y += heights[row] + GAP;
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}
}
