package com.mirivia.swingEx.table;

/**
 * Told whenever the rows of a TableModelSb are changed by the user.
 */
public interface DataChangeListener {

    void dataChanged();
}
