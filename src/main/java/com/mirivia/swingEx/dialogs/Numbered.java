package com.mirivia.swingEx.dialogs;

/**
 * An enumClass constant that chooses the panel of its element's control.
 */
public interface Numbered {

	/** index of the panel, as Data.width */
	int width();
}
