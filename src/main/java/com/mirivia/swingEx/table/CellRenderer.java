package com.mirivia.swingEx.table;

import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the cells of a TableModelSb. A CellItem sets up the renderer by itself; a
 * ColoredValue shows its value, coloured when its index is not 0.
 */
public class CellRenderer extends DefaultTableCellRenderer {

	private static final Color markedColor = Color.blue;

	public CellRenderer(TableModelSb<?> model) {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// One instance paints every cell of the column, so what a cell may change is reset first.
		setIcon(null);
		if (!isSelected)
			setForeground(table.getForeground());
		if (value instanceof CellItem)
			((CellItem) value).configureRenderer(this);
		else if (value instanceof ColoredValue) {
			ColoredValue<?> cv = (ColoredValue<?>) value;
			setValue(cv.value);
			if (!isSelected && (cv.color != null || cv.index != 0))
				setForeground(cv.color != null ? cv.color : markedColor);
		}
		return this;
	}

	/** Numbers, dates and booleans are shown formatted; other values by their toString. */
	@Override
	protected void setValue(Object value) {
		String text = Utils.toDisplayString(value);
		if (text == null)
			super.setValue(value);
		else
			setText(text);
	}
}
