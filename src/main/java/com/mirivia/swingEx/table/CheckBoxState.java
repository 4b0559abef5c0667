package com.mirivia.swingEx.table;

import javax.swing.JCheckBox;

/**
 * A cell value that sets by itself the check box rendering it.
 */
public interface CheckBoxState {

    void applyTo(JCheckBox box);
}
