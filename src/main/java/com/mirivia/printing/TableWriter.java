package com.mirivia.printing;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Lays a section out as a table on the pages of a PagedWriter.
 */
final class TableWriter extends SectionWriter {
	private PagedWriter writer;
	/**
	 * Rows written, for the shading of every other row.
	 */
	private int rows = 0;

	@Override
	final void begin(DocumentWriter writer) {
		this.writer = (PagedWriter) writer;
	}

	/**
	 * The column titles, in the table font, only when forced.
	 */
	@Override
	final void writeHeader(List<Integer> group, boolean forced) throws IOException {
		if (forced) {
			line(group, null, EnumSet.noneOf(StyledText.Style.class));
		}
	}

	@Override
	final void writeRow(List<Integer> group, Object[] row, EnumSet<StyledText.Style> style) throws IOException {
		line(group, row, style);
	}

	/**
	 * One line of a row (the titles when row is null). The cells are laid out first, so the line
	 * goes to the next column or page whole; there a Repeat table writes its titles again.
	 */
	private void line(List<Integer> group, Object[] row, EnumSet<StyledText.Style> style) throws IOException {
		DocumentWriter.ColumnLayout layout = writer.new ColumnLayout(section, group);
		Font f = writer.font(row == null ? Arrange.Font.table : Arrange.Font.normal);
		ArrayList<ArrayList<PageItem>> cells = new ArrayList<>();
		double[] heights = new double[group.size()];
		double h = 0;

		f = f.deriveFont(f.getStyle() | (style.contains(StyledText.Style.boldStyle) ? Font.BOLD : 0)
				| (style.contains(StyledText.Style.italicStyle) ? Font.ITALIC : 0));
		for (int i = 0; i < group.size(); i++) {
			ColumnSpec col = section.groupColumn(group, i);
			Object o = row == null ? col.getLocalizedTitle() : col.getValue(row, group.get(i), style);
			if (o != null) {
				writer.writeValue(o, false);
			}
			cells.add(writer.layout(col.m_width * layout.width - 4, f, col.m_alignment));
			h = Math.max(h, heights[i] = writer.blockHeight);
		}
		int page = writer.pageIndex, column = writer.column;
		writer.room(h);
		if (row != null && writer.printer.tableType == Xprint.TableType.Repeat && section.withHeader
				&& (page != writer.pageIndex || column != writer.column)) {
			for (ArrayList<Integer> g : section.getGroups()) {
				writeHeader(g, g.stream().anyMatch(n -> section.getColumn(n).m_header == 0));
			}
		}
		if (row != null && group.equals(section.getGroups().get(0))) {
			rows++;
		}
		if (row != null && writer.printer.interLeave && rows % 2 == 0) {
			writer.shade(writer.columnLeft() + layout.offset, layout.width * group.stream().mapToInt(n -> section.getColumn(n).m_width).sum(), h);
		}
		for (int i = 0; i < group.size(); i++) {
			double dy = writer.printer.vAlign == Xprint.AlignType.Top ? 0
					: (h - heights[i]) / (writer.printer.vAlign == Xprint.AlignType.Center ? 2 : 1);
			writer.place(cells.get(i), writer.columnLeft() + layout.offset + 2, writer.y - dy);
			layout.advance(section.groupColumn(group, i).m_width);
		}
		writer.y -= h;
	}
}
