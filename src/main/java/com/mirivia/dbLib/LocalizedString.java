/*
 * Maps language keys to text; toString returns the text for the application's current language, or
 * null when that language has no entry.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.apps.AppFrame;

import java.util.HashMap;

public class LocalizedString extends HashMap<String, String> {
	static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return get(AppFrame.getInstance().getLanguage());
	}
}
