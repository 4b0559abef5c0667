/*
 * Keeps Keyed entries in a sorted set ordered by compareTo and finds the entries that match a key.
 * Each lookup starts at tailSet(key), the first entry not below the key. It then tests entries
 * with the given comparator, or with compareTo when that is null. It stops at the first entry that
 * differs, so matches must sit together from that point.
 */
package com.beldenex.db;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Index<K extends Enum<K>> extends TreeSet<Keyed<K>>
{
	
	static final long serialVersionUID = 1;

	/**
	 * Returns false for a duplicate, judged by compareTo, and leaves the set unchanged.
	 */
	final boolean addIfAbsent(Keyed<K> l)
	{

		if (this.contains(l))
			return false;
		
		this.add(l);
		return true;
	}
	
	final Keyed<K> findEqual(Keyed<K> key, Comparator<? super Keyed<K>>  compare)
	{
		Set<Keyed<K>>  ss = this.tailSet(key);
		if (ss.isEmpty())
		{
			return null;
		}
		Iterator<Keyed<K> > i;
		Keyed<K> next = (i=ss.iterator()).next();
		// Only the first entry at or above the key is checked; the result is null when it does not
		// match.
		if ((compare == null ? key.compareTo(next) : compare.compare(key, next)) == 0)
			return next;
		return null;
	}
	
	@SuppressWarnings("unchecked")
	final <T extends Keyed<K>> void collectEqual(T key, List<T> coll, Comparator<? super Keyed<K>> compare)
	{
		SortedSet<Keyed<K>>  ss = this.tailSet(key);
		for (Keyed<K> k : ss)
		{
			if ((compare == null ? key.compareTo(k) : compare.compare(key, k)) != 0)
				break;
			coll.add((T) k);
		}
	}
	
	/**
	 * Reads one entry ahead: pending holds the next match, and a null pending ends the walk, so
	 * hasNext needs no lookahead of its own.
	 */
	final class Cursor2<T extends Keyed<K>> implements Iterator<T>
	{

		private T key;
		private Comparator<? super Keyed<K>> matchComparator;
		private Iterator<T> source;
		private T pending;
		private T last;

		@SuppressWarnings("unchecked")
		Cursor2(T key, Comparator<? super Keyed<K>> matchComparator)
		{
			pending = null;
			this.key = key;
			this.matchComparator = matchComparator;
			source = (Iterator<T>) (Iterator<?>) Index.this.tailSet(key).iterator();
			pending = this.advance(matchComparator);
		}

		private final T advance(Comparator<? super Keyed<K>> compare)
		{
			if (!source.hasNext())
				return null;
			T next = source.next();
			return (compare == null ? key.compareTo(next) : compare.compare(key, next)) == 0 ? next : null;
		}
		

		@Override
		public final boolean hasNext()
		{
			return (pending != null) ? true : false;
		}
		
		@Override
		public final T next()
		{
			T next = pending;
			pending = this.advance(matchComparator);
			last = next;
			return next;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public final void remove()
		{
			// One remove is allowed per next; clearing last makes a second call throw.
			if (last == null)
				throw new IllegalStateException();
			Index.this.remove(last);
			last = null;
			// The set changed, so resume reading just past the read-ahead entry.
			if (pending != null)
				source = (Iterator<T>) (Iterator<?>) Index.this.tailSet(pending, false).iterator();
		}
		
	}
	
}
