/*
 * An exception that looks up its message text by key only when the message is read, filling any
 * placeholders from args with MessageFormat.
 */
package com.mirivia.dxf;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DxfException extends Exception {
	private final String key;
	private final Object[] args;
	/**
	 * The bundle loads once, when the class initialises. If a key is missing, getMessage throws
	 * MissingResourceException.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	@Override public String getMessage() {
		if (args != null) {
			return MessageFormat.format(res.getString(key), args);
		}
		return res.getString(key);
	}

	public DxfException(String _key) {
		key = _key;
		args = null;
	}

	public DxfException(String _key, String[] _args) {
		key = _key;
		args = _args;
	}
}
