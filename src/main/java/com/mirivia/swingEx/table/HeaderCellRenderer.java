/*
 * Paints header cells with the table header's foreground, background and font, shows the value's
 * text (empty for null) and uses the look-and-feel header cell border. With no table or no header
 * only the text and border are set, and the same component is returned for every cell.
 */
package com.mirivia.swingEx.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

final class HeaderCellRenderer extends DefaultTableCellRenderer
{

    @Override
    public final Component getTableCellRendererComponent(JTable table,final Object value, boolean isSelected, boolean hasFocus, int rowIndex, int colIndex)
    {
        JTableHeader header = (table == null) ? null : table.getTableHeader();

        if(header != null)
        {
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        setText((value == null) ? "":value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }
}
