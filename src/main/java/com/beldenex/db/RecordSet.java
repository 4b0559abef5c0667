/*
 * An ordered list of records that KeyEx addresses by its offset.
 */
package com.beldenex.db;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class RecordSet extends ArrayList<Record>
{
	static final long serialVersionUID = 1;
}
