/*
 * Describes one table column by its title, width, alignment, an optional editor component and an
 * optional item list; toString returns the title.
 */
package com.mirivia.swingEx.table;

import javax.swing.JComponent;

public final class ColumnDef {
    String title;
    int m_width;
    int m_alignment;
    boolean defaultWidth;
    String[] items = null;
    JComponent editor = null;

    public ColumnDef(String title, int width, int alignment, JComponent editor) {
        this.title = title;
        this.m_width = width;
        this.m_alignment = alignment;
        this.defaultWidth = false;
        this.editor = editor;
    }

    public ColumnDef(String title, int width, int alignment) {
        this(title, width, alignment, null);
    }

    /**
     * Width is always 100 here and defaultWidth is set; alignment stays 0 and editor null.
     */
    public ColumnDef(String title, int width) {
        this.title = title;
        this.m_width = 100;
        this.defaultWidth = true;
    }

    @Override
    public final String toString() { return title; }
}
