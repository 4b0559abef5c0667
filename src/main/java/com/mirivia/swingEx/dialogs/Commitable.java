package com.mirivia.swingEx.dialogs;

/**
 * Something whose data moves between its controls and its model.
 */
public interface Commitable {

	/**
	 * @param commit true stores the controls into the data, false shows the data in the controls
	 * @return false when the data was refused (the reason has been shown)
	 */
	boolean tryCommit(boolean commit);
}
