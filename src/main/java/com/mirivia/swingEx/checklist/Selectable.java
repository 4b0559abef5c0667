package com.mirivia.swingEx.checklist;

/**
 * An item of a check list: its check mark is kept in the item itself.
 */
public interface Selectable {

    boolean isSelected();

    void setSelected(boolean selected);
}
