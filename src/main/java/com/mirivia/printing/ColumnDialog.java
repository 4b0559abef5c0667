/*
 * Builds the form that edits one ColumnSpec: its controls come from the @Data annotations on
 * ColumnSpec, and the width, header and alignment combos then get fixed models. The column to edit
 * must be placed in the column field, as ColumnSpec.getDialog does, before verify runs. verify
 * reads that field both to enable the text field and to copy data.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.ResourceHandler;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;

public final class ColumnDialog extends FormPanel {
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	private static final String[] alignLabels = {
		res.getString("Left"), res.getString("Right"), res.getString("Center")
	};
	private static final String[] headerLabels = {
		res.getString("H_Normal"), res.getString("H_Internal"), res.getString("H_None")
	};

	private static final ImageIcon[] alignIcons = {
					new ImageIcon(ResourceHandler.Img.IMG_ALIGN_LEFT_S.getImage()),
					new ImageIcon(ResourceHandler.Img.IMG_ALIGN_RIGHT_S.getImage()),
					new ImageIcon(ResourceHandler.Img.IMG_ALIGN_CENTER_S.getImage())
	};

	/**
	 * Set by ColumnSpec.getDialog. Every column shares this one dialog instance, so the field
	 * names whichever column was bound last.
	 */
	ColumnSpec column;

	ColumnDialog() {
		super(new PanelLayout());
		String[] strings;

		createControls(ColumnSpec.class, res);
		// Eleven width choices, "0" through "10".
		Arrays.setAll(strings = new String[11], idx -> Integer.toString(idx));
		setComboModel("m_width", new DefaultComboBoxModel(strings));
		// Item indices 0 to 2 follow the order of headerNames and alignNames in ColumnSpec, so the
		// chosen index is the int stored in the column.
		setComboModel("m_header", new ItemListModel(IntStream.range(0, 3).mapToObj(index -> new ComboItem(index, headerLabels[index]))));
		setComboModel("m_alignment", new ItemListModel(IntStream.range(0, 3).mapToObj(index -> new ComboItem(index, alignLabels[index], "", alignIcons[index]))));
	}

	/**
	 * When loading, the fixed-text field is enabled only for fixed columns. transferData then
	 * copies in the direction given by save.
	 */
	@Override
	public void verify(boolean save) throws DataException {
		if (!save) {
			setControlEnabled("m_value", column.isFixed);
		}
		transferData(save, column, new String[0]);
	}

}
