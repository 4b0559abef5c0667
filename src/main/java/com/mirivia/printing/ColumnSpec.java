/*
 * Holds one printed column's settings and round-trips them through a "Column" XML element, writing
 * only the attributes that differ from their defaults. Fields tagged @Data are edited through a
 * single static ColumnDialog, which getDialog points at the current column. getValue picks this
 * column's cell from a data row, or the fixed text for fixed columns.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColumnSpec {
	/**
	 * Index order gives the int stored in m_alignment and matches the label order in ColumnDialog.
	 */
	static final String[] alignNames = {"Left", "Right", "Center"};
	private static final String[] headerNames = {"Normal", "Internal", "None"};
	private static final String[] breakNames = {"None", "Row", "Col"};

	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Header")
	int m_header;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Larghezza")
	int m_width;

	@Data(control = DataPanel.Ctrl.TextField, format = "Altezza")
	int m_height;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Break", options = {"None", "Row", "Col"})
	int m_break;

	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Align")
	int m_alignment;

	String title;

	@Data(control = DataPanel.Ctrl.TextArea, format = "Testo", minValue = 6, maxValue = 14)
	String m_value;

	int m_pos;
	/**
	 * True whenever the XML had a fixed attribute, even an empty one.
	 */
	boolean isFixed;

	int spare;

	private static ColumnDialog dialog = new ColumnDialog();

	public ColumnSpec() {
	}

	/**
	 * Leaves width 1, height 0, break 0 and header 0, which are the values writeXml omits.
	 */
	public ColumnSpec(String name, int alignment, int pos, int width) {
		title = name;
		m_pos = pos;
		m_alignment = alignment;
		m_width = 1;
		m_height = 0;
		m_break = 0;
		m_header = 0;
		m_value = new String();
	}

	final Object getValue(Object[] row, int colIndex, EnumSet<StyledText.Style> style) {
		Object cell = null;

		// A short row is logged and yields null, for example colIndex 4 with a row of length 3.
		// Fixed columns give their text only to unstyled rows and null otherwise.
		if (!isFixed) {
			if (colIndex < row.length) {
				cell = row[colIndex];
			} else {
				SystemHelper.logInfo("Xcolumns.getCell {0}: erroneous row {1} / {2}", title, colIndex, row.length);
			}
		} else if (style.isEmpty()) {
			cell = m_value;
		}

		return cell;
	}

	static ColumnSpec fromElement(Element colNode, int pos) {
		String value;
		ColumnSpec col;

		col = new ColumnSpec();
		col.title = colNode.getAttribute("title");
		// A missing DOM attribute reads as an empty string, so m_value is "" for non-fixed
		// columns.
		col.m_value = colNode.getAttribute("fixed");
		col.isFixed = colNode.hasAttribute("fixed");
		col.m_alignment = Utils.indexOfElement(colNode.getAttribute("align"), alignNames);
		// An absent width or height leaves the field at 0. Non-numeric text throws
		// NumberFormatException.
		if ((value = colNode.getAttribute("width")).length() > 0) {
			col.m_width = Integer.parseInt(value);
		}
		if ((value = colNode.getAttribute("height")).length() > 0) {
			col.m_height = Integer.parseInt(value);
		}
		// Without a pos attribute, the caller's position is used.
		if ((value = colNode.getAttribute("pos")).length() > 0) {
			col.m_pos = Integer.parseInt(value);
		} else {
			col.m_pos = pos;
		}
		if (!(value = colNode.getAttribute("break")).isEmpty()) {
			col.m_break = Utils.indexOfElement(value, breakNames);
		}
		if ((value = colNode.getAttribute("header")).isEmpty()) {
			col.m_header = 0;
		} else {
			col.m_header = Utils.indexOfElement(value, headerNames);
		}
		return col;
	}

	final void writeXml(Document xmlDoc, Element parent, int pos) {
		Element colElem;

		colElem = (Element) parent.appendChild(xmlDoc.createElement("Column"));
		colElem.setAttribute("title", title);
		if (isFixed) {
			colElem.setAttribute("fixed", m_value);
		}
		if (m_width != 1) {
			colElem.setAttribute("width", Integer.toString(m_width));
		}
		if (m_height != 0) {
			colElem.setAttribute("height", Integer.toString(m_height));
		}
		colElem.setAttribute("align", alignNames[m_alignment]);
		// pos is written only when it differs from the slot passed in, so reading back at the same
		// slot restores it. For example, m_pos 3 at slot 3 writes nothing, and fromElement(el, 3)
		// sets 3 again.
		if (m_pos != pos) {
			colElem.setAttribute("pos", Integer.toString(m_pos));
		}
		if (m_break != 0) {
			colElem.setAttribute("break", breakNames[m_break]);
		}
		if (m_header != 0) {
			colElem.setAttribute("header", headerNames[m_header]);
		}
	}

	final String getLocalizedTitle() {
		return Utils.localize(title, Arrange.bundle);
	}

	final FormPanel getDialog() {
		dialog.column = this;
		return dialog;
	}
}
