/*
 * Mutable single-slot box for one value of type T, null unless given.
 */
package com.mirivia.utils;

public final class Holder<T>
{
	private T item;

	public Holder()
	{
	}

	public Holder(final T item)
	{
		this.item = item;
	}

	public final void setItem(final T item)
	{
		this.item = item;
	}

	public final T getItem()
	{
		return item;
	}
}
