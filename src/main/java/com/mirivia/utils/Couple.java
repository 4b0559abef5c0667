package com.mirivia.utils;

import java.io.Serializable;

/**
 * Two values kept together, for example a prompt and its value. Serializable, since accessories
 * write theirs with the object stream.
 */
public final class Couple<A, B> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private A first;
	private B second;

	public Couple()
	{
	}

	public Couple(final A first, final B second)
	{
		this.first = first;
		this.second = second;
	}

	public final A getFirst()
	{
		return first;
	}

	public final B getSecond()
	{
		return second;
	}
}
