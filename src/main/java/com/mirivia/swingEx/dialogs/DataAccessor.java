package com.mirivia.swingEx.dialogs;

import java.util.List;
import java.util.Optional;

/**
 * The owner of a set of pages shown one at a time, told when a page stops or starts being the
 * current one.
 */
public interface DataAccessor<T extends Commitable> {

	List<T> getAll();

	Optional<T> getCurrent();

	/**
	 * @param leaving true when the page stops being the current one (its data already committed),
	 *                false when it becomes the current one
	 * @return false to refuse
	 */
	boolean commit(T page, boolean leaving);
}
