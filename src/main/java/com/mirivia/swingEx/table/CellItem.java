package com.mirivia.swingEx.table;

import javax.swing.table.TableCellRenderer;

/**
 * A cell value that sets up the renderer showing it and gives the key the rows are sorted and
 * searched by.
 */
public interface CellItem {

    void configureRenderer(TableCellRenderer renderer);

    Comparable getSortKey();
}
