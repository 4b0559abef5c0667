/*
 * Keeps a running tally per type name and caches each class's derived name, so a class's name
 * string is cut at most once.
 */
package com.mirivia.dxf;

import java.util.HashMap;

/**
 * Counts entities per type name, e.g. com.mirivia.dxf.DxfLINE counts as "LINE".
 */
public final class DxfEntityCounter {
	/**
	 * The plain base entity has no type name and is never counted.
	 */
	private static final Class baseClass = new DxfEntity().getClass();

	private final HashMap<Class, String> classNames = new HashMap<>(23);

	private final HashMap<String, Integer> counts = new HashMap<>(23);

	public final void count(DxfEntity _entity) {
		Class clazz = _entity.getClass();
		String name = classNames.get(clazz);
		if (name == null) {
			if (clazz == baseClass) {
				name = null;
			} else {
				String className = clazz.getName();
				// The name is the text after the last ".Dxf"; for example,
				// "com.mirivia.dxf.DxfLINE" gives "LINE". A class with no ".Dxf" and the base
				// class are not cached, so they are checked again on every call.
				int pos = className.lastIndexOf(".Dxf");
				if (pos == -1) {
					name = null;
				} else {
					name = className.substring(pos + 4);
				}
			}
			if (name == null) {
				return;
			}
			classNames.put(clazz, name);
		}

		Integer count = counts.get(name);
		if (count == null) {
			// On a type's first sighting its tally starts at 1, and each later call adds one.
			counts.put(name, new Integer(1));
		} else {
			counts.put(name, new Integer(count.intValue() + 1));
		}
	}

}
