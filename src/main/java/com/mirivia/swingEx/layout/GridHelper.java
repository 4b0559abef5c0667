package com.mirivia.swingEx.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Places components on a GridBagLayout by column and row; each fills its cells.
 */
public final class GridHelper {

	private final Container panel;
	private final Insets insets;

	public GridHelper(Container panel) {
		this(panel, new Insets(0, 0, 0, 0));
	}

	public GridHelper(Container panel, Insets insets) {
		this.panel = panel;
		this.insets = insets;
		panel.setLayout(new GridBagLayout());
	}

	public void add(Component c, int column, int row) {
		add(c, column, row, 1, 1, 0);
	}

	public void add(Component c, int column, int row, double weight) {
		add(c, column, row, 1, 1, weight);
	}

	/**
	 * @param weight share of the extra width and height
	 */
	public void add(Component c, int column, int row, int height, int width, double weight) {
		panel.add(c, new GridBagConstraints(column, row, width, height, weight, weight, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, insets, 0, 0));
	}
}
