package com.mirivia.swingEx.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

/**
 * Lays the visible components row by row in a number of columns (by default two: label and
 * control), each column as wide as its widest component and each row as high as its highest.
 * A label starts a row, so it stays beside its control after a component that has none.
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

	/**
	 * The components by row: a label starts a row (but beside another label) and is followed by
	 * its control; a component without a label takes the next free cell.
	 */
	private List<List<Component>> rows(List<Component> cs) {
		List<List<Component>> rows = new ArrayList<>();
		List<Component> row = null;
		for (Component c : cs) {
			if (row == null || row.size() == columns
					|| c instanceof JLabel && row.stream().anyMatch(o -> !(o instanceof JLabel))) {
				row = new ArrayList<>();
				rows.add(row);
			}
			row.add(c);
		}
		return rows;
	}

	/** a component alone on its row, and not a label, spans all the columns */
	private boolean spans(List<Component> row) {
		return row.size() == 1 && columns > 1 && !(row.get(0) instanceof JLabel);
	}

	private int[] widths(List<List<Component>> rows) {
		int[] widths = new int[columns];
		for (List<Component> row : rows)
			for (int i = 0; i < row.size() && !spans(row); i++)
				widths[i] = Math.max(widths[i], row.get(i).getPreferredSize().width);
		if (uniform)
			Arrays.fill(widths, Arrays.stream(widths).max().orElse(0));
		return widths;
	}

	private static int[] heights(List<List<Component>> rows) {
		return rows.stream().mapToInt(row -> row.stream().mapToInt(c -> c.getPreferredSize().height).max().orElse(0)).toArray();
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		List<List<Component>> rows = rows(visible(parent));
		Insets in = parent.getInsets();
		int[] heights = heights(rows);
		int width = Arrays.stream(widths(rows)).sum() + GAP * (columns - 1);
		for (List<Component> row : rows)
			if (spans(row))
				width = Math.max(width, row.get(0).getPreferredSize().width);
		return new Dimension(width + in.left + in.right,
				Arrays.stream(heights).sum() + GAP * Math.max(heights.length - 1, 0) + in.top + in.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		List<List<Component>> rows = rows(visible(parent));
		Insets in = parent.getInsets();
		int[] widths = widths(rows);
		int[] heights = heights(rows);
		int extra = parent.getWidth() - preferredLayoutSize(parent).width;
		if (stretch && extra > 0) {
			if (uniform)
				Arrays.setAll(widths, i -> widths[i] + extra / columns);
			else
				widths[columns - 1] += extra;
		}
		int total = Math.max(Arrays.stream(widths).sum() + GAP * (columns - 1), parent.getWidth() - in.left - in.right);
		int y = in.top;
		for (int row = 0; row < heights.length; row++) {
			int x = in.left;
			List<Component> cs = rows.get(row);
			for (int col = 0; col < cs.size(); col++) {
				Component c = cs.get(col);
				Dimension size = c.getPreferredSize();
				int cell = spans(cs) ? total : widths[col];
				int width = stretch ? cell : Math.min(size.width, cell);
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
