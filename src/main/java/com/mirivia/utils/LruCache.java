/*
 * Keeps key-value pairs in one list ordered by first insertion, with get and put synchronized on
 * the cache and scanning the list linearly.
 */
package com.mirivia.utils;

import java.util.ArrayList;

/**
 *
 * <h3>Bounded cache dropping the oldest inserted entries when full.</h3>
 *
 */
public final class LruCache<K, T> {
	private ArrayList<Entry<K,T>>	entries = new ArrayList<>();
	private int						capacity = 300;
	
	public LruCache(int capacity) {
		this.capacity = capacity;
	}
	
	public synchronized final T get(K id) {
		return entries.stream().filter(e->e.key.equals(id)).map(e->e.value).findFirst().orElse(null);
	}
	
	
	public synchronized final void put(K key, T value) {
		final int idx = entries.indexOf(new Entry(key));
		
		if(idx < 0) {
			// With capacity 3 and three keys stored, a fourth new key first removes index 0, the
			// earliest inserted.
			while(entries.size() >= capacity) {
				entries.remove(0);
			}
			entries.add(new Entry(key, value));
		} else {
			// Overwriting keeps the entry's position, so an update does not delay its eviction.
			entries.set(idx, new Entry(key, value));
		}
	}
	
	final class Entry<K,T> {
		K	key;
		T	value;
		
		Entry(K key) {
			this(key, null);
		}
		
		Entry(K key, T value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public final int hashCode() {
			int hash = 7;
			hash = 71 * hash + (this.key != null ? this.key.hashCode() : 0);
			return hash;
		}

		/**
		 * Only keys are compared, which lets put locate an entry with a value-less probe.
		 */
		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof Entry)) {
				return false;
			}
			return key.equals(((Entry)obj).key);
		}
	}
	
}
