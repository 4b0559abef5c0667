package com.mirivia.swingEx.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;

/**
 * Table showing a TableModelSb: the model builds the columns, and the clicks on the header and on
 * the rows are handed to it (sorting, popup menus, row editing).
 */
public class DataTable extends JTable {

	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	public DataTable(TableModelSb<?> model) {
		super(model, new DefaultTableColumnModel());
		model.table = this;
		model.buildColumns();
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				model.handleHeaderClick(e);
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				model.handleBodyClick(e);
			}
		});
	}
}
