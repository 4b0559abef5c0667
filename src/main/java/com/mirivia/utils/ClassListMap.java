package com.mirivia.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * <h3>Map of object lists keyed by class name.</h3>
 *
 */
public final class ClassListMap extends HashMap<String, ArrayList<Object>> {
	
	/** Add the object specified to the array classified by the class name of
	 * the classifier
	 *
	 * @param classifier chooses which map entry to update
	 * @param element adds the object specified to the class list
	 */
	public final void addOf(Object classifier, Object element) {
		addByName(classifier.getClass().getName(), element);
	}
	
	/** Removes the array classified by the class name of the object o
	 *
	 * @param o object to classify the array by
	 */
	public final void removeAllOf(Object o) {
		final String className = o.getClass().getName();
		remove(className);
	}

	/** Returns the array of objects classified by the class name of
	 * <code>o.getClass()</code>
	 *
	 * @param o object to classify the array by
	 * @return list of objects stored under that class name, or null
	 */
	public final ArrayList<Object> getAllOf(Object o) {
		final String className = o.getClass().getName();
		return getAllByName(className);
	}

	/** Returns the array of objects classified by className
	 *
	 * @param className class name to classify the array by
	 * @return list of objects stored under that class name, or null
	 */
	public final ArrayList<Object> getAllByName(String className) {
            return get(className);
	}
	
	/** Add the object specified to the array classified by class name
	 * className
	 *
	 * @param className class name to classify the array by
	 * @param element object to add to the array
	 */
	public final void addByName(String className, Object element) {

		ArrayList<Object> list = getAllByName(className);

		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(element);
		put(className, list);
	}
}
