package com.mirivia.swingEx.dialogs;

/**
 * Data refused by a panel; the message tells the user why.
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException() {
	}

	public DataException(String message) {
		super(message);
	}
}
