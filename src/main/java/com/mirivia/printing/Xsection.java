package com.mirivia.printing;

import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One section of a print: a title, a table of columns and a footer text.
 */
final class Xsection {
	String title = "";
	/**
	 * Share of the page column in fifths: 5 is the whole width, 0 hides the section.
	 */
	int width = 5;
	/**
	 * Page columns and the space between them, in points.
	 */
	int nCols = 1;
	int spCol = 0;
	boolean nextPage = false;
	boolean hasTitle = true;
	boolean withHeader = true;
	String m_footer = "";
	private ColumnSpec[] columns = new ColumnSpec[0];

	final String getTitle() {
		return Utils.localize(title, Arrange.bundle);
	}

	/**
	 * Column i in the order of the section.
	 */
	final ColumnSpec getCell(int i) {
		return columns[i];
	}

	final int getCellCount() {
		return columns.length;
	}

	/**
	 * The column that takes the row value at pos, or null.
	 */
	final ColumnSpec getColumn(int pos) {
		for (ColumnSpec col : columns) {
			if (col.m_pos == pos) {
				return col;
			}
		}
		return null;
	}

	final ColumnSpec groupColumn(List<Integer> group, int i) {
		return getColumn(group.get(i));
	}

	/**
	 * The lines of a table row: a column with break "Row" starts a new line. Each line lists the
	 * row positions of its visible (non-zero width) columns.
	 */
	final ArrayList<ArrayList<Integer>> getGroups() {
		ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
		ArrayList<Integer> group = new ArrayList<>();
		for (ColumnSpec col : columns) {
			if (col.m_break == 1 && !group.isEmpty()) {
				groups.add(group);
				group = new ArrayList<>();
			}
			if (col.m_width > 0) {
				group.add(col.m_pos);
			}
		}
		if (!group.isEmpty()) {
			groups.add(group);
		}
		return groups;
	}

	final void setColumns(ColumnSpec[] columns) {
		this.columns = columns;
	}

	/**
	 * Deep copy: the columns are copied too.
	 */
	final Xsection copy() {
		Xsection s = new Xsection();
		s.title = title;
		s.width = width;
		s.nCols = nCols;
		s.spCol = spCol;
		s.nextPage = nextPage;
		s.hasTitle = hasTitle;
		s.withHeader = withHeader;
		s.m_footer = m_footer;
		s.columns = new ColumnSpec[columns.length];
		for (int i = 0; i < columns.length; i++) {
			ColumnSpec c = s.columns[i] = new ColumnSpec();
			c.title = columns[i].title;
			c.m_value = columns[i].m_value;
			c.isFixed = columns[i].isFixed;
			c.m_header = columns[i].m_header;
			c.m_width = columns[i].m_width;
			c.m_height = columns[i].m_height;
			c.m_break = columns[i].m_break;
			c.m_alignment = columns[i].m_alignment;
			c.m_pos = columns[i].m_pos;
			c.spare = columns[i].spare;
		}
		return s;
	}

	/**
	 * Absent attributes keep their defaults.
	 */
	static Xsection fromXml(Element e) {
		Xsection s = new Xsection();
		String v;

		s.title = e.getAttribute("title");
		if (!(v = e.getAttribute("width")).isEmpty()) {
			s.width = Integer.parseInt(v);
		}
		if (!(v = e.getAttribute("nCols")).isEmpty()) {
			s.nCols = Integer.parseInt(v);
		}
		if (!(v = e.getAttribute("spCol")).isEmpty()) {
			s.spCol = Integer.parseInt(v);
		}
		s.nextPage = e.getAttribute("nextPage").equals("true");
		s.hasTitle = !e.getAttribute("hasTitle").equals("false");
		s.withHeader = !e.getAttribute("withHeader").equals("false");
		s.m_footer = e.getAttribute("footer");
		NodeList nodes = e.getChildNodes();
		s.columns = new ColumnSpec[nodes.getLength()];
		for (int i = 0; i < nodes.getLength(); i++) {
			s.columns[i] = ColumnSpec.fromElement((Element) nodes.item(i), i);
		}
		return s;
	}

	/**
	 * Writes only the attributes that differ from the defaults.
	 */
	final void writeXml(Document doc, Element parent) {
		Element e = (Element) parent.appendChild(doc.createElement("Section"));
		e.setAttribute("title", title);
		if (width != 5) {
			e.setAttribute("width", Integer.toString(width));
		}
		if (nCols != 1) {
			e.setAttribute("nCols", Integer.toString(nCols));
		}
		if (spCol != 0) {
			e.setAttribute("spCol", Integer.toString(spCol));
		}
		if (nextPage) {
			e.setAttribute("nextPage", "true");
		}
		if (!hasTitle) {
			e.setAttribute("hasTitle", "false");
		}
		if (!withHeader) {
			e.setAttribute("withHeader", "false");
		}
		if (!m_footer.isEmpty()) {
			e.setAttribute("footer", m_footer);
		}
		for (int i = 0; i < columns.length; i++) {
			columns[i].writeXml(doc, e, i);
		}
	}
}
