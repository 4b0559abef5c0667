/*
 * Base for writers of one table section. start binds the section, sets rowLimit to 2000, calls
 * begin and, when the section has headers, writes one per column group. Every add method sends the
 * row to each group's writeRow, rethrowing IOException as RuntimeException, and finish prints the
 * footer.
 */
package com.mirivia.printing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class SectionWriter {
	Xsection section;
	int rowLimit;

	abstract void begin(DocumentWriter writer) throws IOException;

	abstract void writeHeader(List<Integer> group, boolean forced) throws IOException;

	abstract void writeRow(List<Integer> group, Object[] row, EnumSet<StyledText.Style> style) throws IOException;

	SectionWriter() {}

	final void start(DocumentWriter writer, Xsection section) throws IOException {
		this.section = section;
		rowLimit = 2000;
		begin(writer);
		if (!section.withHeader) {
			return;
		}
		for (ArrayList<Integer> group : section.getGroups()) {
			// The header is forced when any column in the group uses header mode 0.
			writeHeader(group, group.stream().anyMatch(g -> section.getColumn(g).m_header == 0));
		}
	}

	void finish(DocumentWriter writer) {
		try {
			// An empty footer writes nothing.
			if (section.m_footer.length() > 0) {
				writer.writeNormal(section.m_footer);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	void flushSection() throws IOException {}

	public final void addRow(Object... row) {
		addRowWithStyles(EnumSet.noneOf(StyledText.Style.class), row);
	}

	public final void addRowExcluding(List<Integer> exclude, Object... row) {
		addRowExcludingStyles(exclude, EnumSet.noneOf(StyledText.Style.class), row);
	}

	public final void addStyledRow(StyledText.Style style, Object... row) {
		addRowWithStyles(EnumSet.of(style), row);
	}

	public final void addRowWithStyles(EnumSet<StyledText.Style> style, Object... row) {
		try {
			for (ArrayList<Integer> group : section.getGroups()) {
				writeRow(group, row, style);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public final void addRowExcludingStyles(List<Integer> exclude, EnumSet<StyledText.Style> style, Object... row) {
		Object[] r;

		if (exclude == null || exclude.isEmpty()) {
			r = row;
		} else {
			// Dropping indices 1 and 3 from [a, b, c, d] gives [a, c]. The new length assumes each
			// excluded index is distinct and inside the row.
			r = new Object[row.length - exclude.size()];
			int i = 0;
			for (int j = 0; j < row.length; ++j) {
				if (!exclude.contains(j)) {
					r[i++] = row[j];
				}
			}
		}
		addRowWithStyles(style, r);
	}

}
