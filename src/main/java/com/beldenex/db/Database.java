package com.beldenex.db;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one Index per K constant and one RecordSet per R constant, reached by the constant's
 * ordinal.
 */
public class Database<K extends Enum<K>, R extends Enum<R>> implements Externalizable
{
	static final long serialVersionUID = 1;
	Index<K>[] indexes;
	RecordSet[] recordSets;
	public In18Description translations;
	/**
	 * storage and loadedAt are transient, so a deserialized instance has neither until open() or
	 * init() sets them.
	 */
	private transient ConfigNode storage;
	private transient long loadedAt;
	
	/**
	 * @return the storage
	 */
	public final ConfigNode getStorage()
	{
		return storage;
	}
	
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// The write order must match readExternal: indexes, then record sets, then translations.
		out.writeObject(indexes);
		out.writeObject(recordSets);
		out.writeObject(translations);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		indexes = (Index<K>[]) StorageFactory.readObject(in);
		recordSets =               (RecordSet[]) StorageFactory.readObject(in);
		translations =             (In18Description) StorageFactory.readObject(in);
	}
	
	/**
	 * Choose the language for text output; the create flag is not used.
	 *
	 * @param lang the language
	 */
	public final void setLanguage(String lang, boolean create)
	{
		translations.setLanguage(lang, false);
	}
	
	
	/**
	 * Open database file.
	 *
	 * @param node the storage holding the database
	 * @return the database
	 */
	public static Database open(ConfigNode node)
			throws StorageException
	{

		try {
			// The lock is taken only if the node is lockable and not yet locked. Any
			// StorageException unlocks the node and is rethrown.
			if (node.isLockable())
				if (!node.isLocked())
					node.lock(false);
			Database db = (Database)node.read();
			// Using the node's own modification time lets isStale compare two timestamps from the
			// same source.
			db.loadedAt = node.lastModified();
			db.storage = node;

			db.setLanguage("", false);
			return db;
		} catch (StorageException e) {
			if (node.isLockable())
				node.unlock();
			throw e;
		}
	}
	
	/**
	 * Both arrays are sized from the given constant arrays. They must list every constant, or a
	 * higher ordinal falls outside the array.
	 */
	@SuppressWarnings("unchecked")
	public final void init(ConfigNode storage, K[] indexList, R recordList[])
	{
		this.storage = storage;
		try {
			if (this.storage.isLockable())
			if (!this.storage.isLocked())
				this.storage.lock(false);
		} catch (StorageException e) {
			this.storage.unlock();
		}
		// Here the stamp comes from the system clock, not from the storage.
		loadedAt = System.currentTimeMillis();
		indexes = new Index[indexList.length];
		recordSets = new RecordSet[recordList.length];
		Arrays.setAll(indexes, (i)->new Index());
		Arrays.setAll(recordSets, (i)-> new RecordSet());
		this.translations = In18Description.create();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		int c = 0;
		for (Index<K> index : indexes)
		{
			sb.append("Index ").append(c).append(" ").append(index.size()).append(System.lineSeparator());
			c++;
		}
		c = 0;
		for (RecordSet recordSet : recordSets)
		{
			sb.append("Record ").append(c).append(" ").append(recordSet.size()).append(System.lineSeparator());
			c++;
		}
		return sb.toString();
	}
	
	/**
	 * True only when the storage was modified after this instance was loaded.
	 */
	public final boolean isStale()
	{
		// without storage there is nothing to compare against
		if (storage != null)
			if (loadedAt < storage.lastModified())
				return true;
		return false;
	}
	
	/**
	 * Release.
	 */
	public final void release()
	{
		if (storage != null)
			storage.unlock();
		for (Index<K> index : indexes)
			index.clear();
		for (RecordSet rs : recordSets)
		{
			rs.clear();
			rs.trimToSize();
		}
		this.translations.clear();
	}
	
	/**
	 * Translate.
	 *
	 * @param text the text
	 * @return the translated text, or an empty string
	 */
	public final String translate(String text)
	{
		return translations.translate(text);
	}
	
	/**
	 * Puts the same translation into every language.
	 *
	 * @param eng the key
	 * @param ita the translated text
	 */
	public final void putTranslation(String eng, String ita)
	{
		// Only languages already in the table receive the entry, and no language is added.
		In18Description gt = this.translations;
		for (Map.Entry<String, HashMap<String, String>> me : gt.entrySet())
		{
			if (gt.get(me.getKey()) == null)
				gt.put(me.getKey(), new HashMap<String, String>());
			gt.get(me.getKey()).put(eng, ita);
		}
	}
	
	/**
	 * Insert into an index, and the linked entry into its own index.
	 *
	 * @param x the index
	 * @param l the entry
	 */
	public final boolean insert(K x, Keyed<K> l)
	{
		
		Keyed<K> alt;
		// The linked entry goes into the index chosen by l.getKind(). A Keyed that returns a
		// linked entry must therefore also return a kind. The result reports only whether l itself
		// was added.
		if ((alt = l.getLinked()) != null)
		{
			indexes[l.getKind().ordinal()].addIfAbsent(alt);
		}
		return indexes[x.ordinal()].addIfAbsent(l);
	}
	
	/**
	 * Iterate over the entries matching the key.
	 *
	 * @param key the key
	 * @param compare the comparator used for restricted matching
	 * @return the iterator
	 */
	
	public final <T extends KeyId<K,R>> Iterator<T> iterate(T key, Comparator<? super Keyed<K>> compare)
	{
		// The all mode ignores the key. The restrict mode matches with the caller's comparator.
		// Any other mode uses the index's own comparator.
		switch (key.getFetchMode())
		{
		case all: return iteratorFor(key.getIndexKind());
		case restrict:	
			return indexes[key.getIndexKind().ordinal()].new Cursor2<T>(key, compare);
		default:
			Index<K> index = indexes[key.getIndexKind().ordinal()];
			return index.new Cursor2<T>(key, index.comparator());
		}
	}
	
	public final <T extends KeyId<K,R>> Iterator<T> iterateMatches(T key)
	{
		return iterate(key,key.getComparator());
	}
	
	
	public final Keyed<K> find(K x, Keyed<K> l)
	{
		Index<K> index = indexes[x.ordinal()];
		// An Index built without a comparator returns null here, so findEqual falls back to
		// compareTo.
		return index.findEqual(l, index.comparator());
	}
	
	public final <T extends KeyId<K,R>> List<T> findAll(T key)
	{
		List<T> matches = new ArrayList<T>();
		indexes[key.getIndexKind().ordinal()].collectEqual(key, matches, key.getComparator());
		return matches;
	}
	
	/** Iterate through all entries of an index.
	 *
	 * @param kind  the index
	 * @return the iterator
	 */
	
	@SuppressWarnings("unchecked")
	final public <T extends Keyed<K>> Iterator<T> iteratorFor(K kind)
	{
		return (Iterator<T>) indexes[kind.ordinal()].iterator();
	}
	
	final public boolean isIndexEmpty(K kind)
	{
		return indexes[kind.ordinal()].isEmpty();
	}

}
