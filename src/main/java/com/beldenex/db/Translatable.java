/*
 * Supplies the key that KeyEx.displayName translates through the database.
 */
package com.beldenex.db;

public interface Translatable
{
	
	public String getTextKey();

}
