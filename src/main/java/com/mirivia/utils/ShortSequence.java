/*
 * Global counter issuing short marks, post-incremented, wrapping past 32767 to -32768.
 */
package com.mirivia.utils;

public final class ShortSequence
{
	private static short m_mark = 0;

	public static void setMark(final short m_mark)
	{
		ShortSequence.m_mark = m_mark;
	}

	public static short nextMark()
	{
		return m_mark++;
	}
}
