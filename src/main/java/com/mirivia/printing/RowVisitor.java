/*
 * Callback receiving one data item with its print job and group keys.
 */
package com.mirivia.printing;

import java.util.List;

public interface RowVisitor<T> {

	void visit(Arrange.PrintJob job, List<? extends SortKey> groupKeys, T data);

}
