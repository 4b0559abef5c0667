package com.mirivia.swingEx.table;

import com.mirivia.swingEx.calendar.DatePicker;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
 * Cell editor over a component shared with the rest of the panel. The component is not loaded
 * with the cell value here: the table model prepares it before the edit starts. The edit ends when
 * the component fires its action (combo choice, check box click, Enter).
 */
public class ComponentCellEditor extends AbstractCellEditor implements TableCellEditor {

	private final JComponent component;

	public ComponentCellEditor(JComponent component) {
		this.component = component;
		if (component instanceof JComboBox)
			((JComboBox<?>) component).addActionListener(e -> stopCellEditing());
		else if (component instanceof AbstractButton)
			((AbstractButton) component).addActionListener(e -> stopCellEditing());
		else if (component instanceof JTextField)
			((JTextField) component).addActionListener(e -> stopCellEditing());
		else if (component instanceof DatePicker)
			((DatePicker) component).addActionListener(e -> stopCellEditing());
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return component;
	}

	@Override
	public Object getCellEditorValue() {
		if (component instanceof JComboBox)
			return ((JComboBox<?>) component).getSelectedItem();
		else if (component instanceof AbstractButton)
			return ((AbstractButton) component).isSelected();
		else if (component instanceof JTextComponent)
			return ((JTextComponent) component).getText();
		else if (component instanceof DatePicker)
			return ((DatePicker) component).getDate();
		return null;
	}
}
