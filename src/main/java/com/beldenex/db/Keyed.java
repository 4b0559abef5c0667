/*
 * Entries storable in an Index; getLinked and getKind default to null.
 */
package com.beldenex.db;

public interface Keyed<K extends Enum<K>> extends Comparable<Keyed<K>>
{
	public default Keyed<K> getLinked() {return null;};
	
	public default K getKind() {return null;};
	
}
