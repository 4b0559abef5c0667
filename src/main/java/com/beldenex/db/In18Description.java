/*
 * Holds one text table per language code; setLanguage picks the table that translate reads, and
 * create seeds only an "it" table.
 */
package com.beldenex.db;

import java.util.HashMap;

@SuppressWarnings("serial")
public class In18Description extends HashMap<String,HashMap<String,String>>
{
	static final long serialVersionUID = 4536338074355382431l;
	private String m_language = "it";

	static
	{
		new Character('\u00B6');
	}

	public static In18Description create()
	{
		In18Description m = new In18Description();
		m.put("it",new HashMap<String,String>());
		return m;
	}
	
	public final void setLanguage(String lang, boolean create)
	{
		// An unknown language falls back to "en" if that table exists, else to "it", unless create
		// adds an empty table for it.
		m_language = lang;
		if (!containsKey(m_language))
		{
			if (create)
				put(lang, new HashMap<String,String>());
			else if (containsKey("en"))
				m_language = "en";
			else
				m_language = "it";
		}
	}
	
	public final String translate(String text)
	{
		HashMap<String, String> map = get(m_language);
		String tra;
		return ((tra = map.get(text)) != null) ? tra : "";
	}

}
