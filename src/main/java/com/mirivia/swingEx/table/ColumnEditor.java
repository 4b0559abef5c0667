package com.mirivia.swingEx.table;

import com.mirivia.swingEx.TypeComboModel;
import com.mirivia.swingEx.calendar.DatePicker;

import java.time.LocalDate;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Editor of the cells of a TableModelSb column, over the component given by the column
 * definition.
 */
public class ColumnEditor extends DefaultCellEditor {

	public ColumnEditor(JCheckBox checkBox) {
		super(checkBox);
	}

	public ColumnEditor(JTextField textField) {
		super(textField);
	}

	public ColumnEditor(JComboBox<?> comboBox) {
		super(comboBox);
	}

	public ColumnEditor(TypeComboModel<?> comboBox) {
		super(comboBox);
	}

	/** The cells of the column hold LocalDate values. */
	public ColumnEditor(DatePicker picker) {
		super(new JTextField());
		editorComponent = picker;
		delegate = new EditorDelegate() {
			@Override
			public void setValue(Object value) {
				picker.setDate((LocalDate) value);
			}

			@Override
			public Object getCellEditorValue() {
				return picker.getDate();
			}
		};
		picker.addActionListener(delegate);
	}
}
