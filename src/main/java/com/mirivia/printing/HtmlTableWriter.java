/*
 * Renders one section as a centred, bordered HTML table through the document's HtmlWriter. begin
 * opens the table and stores the writer, writeHeader and writeRow add rows in the arranged column
 * order, and flushSection closes the table. begin must run first, since the other methods use the
 * stored writer.
 */
package com.mirivia.printing;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

/**
 * Prints a section of the arrange as an HTML table.
 */
public class HtmlTableWriter extends SectionWriter{
    /**
     * Indexed by a column's m_alignment, so both 2 and 3 give center.
     */
    private final static String[] alignments = new String[]{"left", "right", "center", "center"};
    private HtmlWriter writer;

    @Override
    final void begin(DocumentWriter writer) throws IOException{
        this.writer = (HtmlWriter)writer;
        // The width is section.width times 20 percent, so a width of 5 gives 100%.
        writer.write("<div align=\"center\"><TABLE cellSpacing=1 cellPadding=1 width=" + Integer.toString(section.width*20) + "% border=1>\n");
    }

    /**
     * The header row is written only when forced.
     */
    @Override
    final void writeHeader(List<Integer> arrangedIndices, boolean forced) throws IOException{
        if (!forced)
            return;
        writer.write("<TR>\n");
        for (int n : arrangedIndices)
            writer.write("<TD align=\"center\"><B>" + writer.escape(section.getColumn(n).getLocalizedTitle()) + "</B></TD>\n");
        writer.write("</TR>\n");
    }

    @Override
    final void writeRow(List<Integer> arrangedIndices, Object[] row, EnumSet<StyledText.Style> style) throws IOException{
        Object o;
        writer.setFont(Arrange.Font.normal);
        writer.write("<TR>\n");
        for (int n : arrangedIndices) {
            writer.write("<TD align=\"" + alignments[section.getColumn(n).m_alignment] + "\">");
            // A null value leaves the cell empty; otherwise the value is wrapped in its opening
            // and closing style tags.
            if ((o = section.getColumn(n).getValue(row, n, style)) != null) {
                writer.write(HtmlWriter.styleTags(style, false));
                writer.writeValue(o, false);
                writer.write(HtmlWriter.styleTags(style, true));
            }
            writer.write("</TD>\n");

        }
        writer.write("</TR>\n");
    }

    @Override
    final void flushSection() throws IOException{
        writer.write("</TABLE></div>\n");
    }
}
