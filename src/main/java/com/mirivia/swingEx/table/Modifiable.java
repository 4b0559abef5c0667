package com.mirivia.swingEx.table;

/**
 * Something whose content can be changed and must then be saved.
 */
public interface Modifiable {

    boolean isModified();

    void markModified();
}
