/*
 * Draws table cells as one check box that is reset and returned for every cell. Foreground follows
 * the table's selection colors, and so does the background except for cells the model marks
 * non-editable, which get a fixed light gray. The check state and optional label come from the
 * cell value, and the border shows focus.
 */
package com.mirivia.swingEx.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

final class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

    /**
     * Optional pair of texts shown beside the box for Boolean values; any other length leaves the
     * text as it was.
     */
    private final String[] labels;
    private static final Border EMPTY_BORDER = new EmptyBorder(1, 2, 1, 2);
    private static final Color DISABLED_BACKGROUND = new Color(240, 240, 240);


    public CheckBoxCellRenderer(String[] labels) {
        super();
        // Opaque so that the background set for each cell is actually painted.
        setOpaque(true);
        setBorder(CheckBoxCellRenderer.EMPTY_BORDER);
        this.labels = labels;
    }



    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if (table.getModel().isCellEditable(row, column)) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        } else {
            // Non-editable cells keep the gray even when selected; only their foreground still
            // follows selection.
            setBackground(CheckBoxCellRenderer.DISABLED_BACKGROUND);
        }
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

        // A CellItem sets its own state. A Boolean sets the selection and, with exactly two
        // labels, the text: labels[0] for false, labels[1] for true. Other values keep the state
        // of the previously rendered cell.
        if (value instanceof CellItem) {

            ((CellItem) value).configureRenderer(this);


        } else if (value instanceof Boolean) {
            boolean checked = (boolean) value;
            setSelected(checked);

            if (labels != null && labels.length == 2) {
                setText(labels[checked ? 1 : 0]);
            }
        }

        setFont(table.getFont());
        // Focused cells get the look-and-feel focus border; all others return to the empty border
        // of 1 pixel top and bottom and 2 pixels left and right.
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : CheckBoxCellRenderer.EMPTY_BORDER);

        return this;
    }
}
