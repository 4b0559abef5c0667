/*
 * A record kept in a RecordSet; KeyEx.update folds new data in through merge.
 */
package com.beldenex.db;

public interface Record
{
	void merge(Record vr);
}
