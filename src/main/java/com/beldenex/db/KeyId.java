/*
 * A base key identified by a string id, where compareTo orders by id so Index sorts and matches
 * these keys by id. Subclasses name their index through getIndexKind, and each lookup helper
 * passes that index to Database or Index.
 */
package com.beldenex.db;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;

@SuppressWarnings("serial")
public abstract class KeyId<K extends Enum<K>, R extends Enum<R>> implements Keyed<K>, Externalizable
{
	static final long serialVersionUID = 1;		
	private String m_id;
	
	public static enum Get
	{
		all, restrict, one
	}
	
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeObject(m_id);
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		m_id = (String) in.readObject();
	}

	public final String id()
	{
		return m_id;
	}
	
	public String getIdValue()
	{
		return m_id;
	}
	
	public final void setId(String id)
	{
		this.m_id = id;
	}
	
	@SuppressWarnings("unchecked")
	public int compareId(Keyed<K> other)
	{
		// Precondition: other is a KeyId and both ids are non-null.
		return this.m_id.compareTo(((KeyId<K, R>) other).m_id);
	}
	
	/**
	 * A non-empty id restricts iteration to matching entries; a null or empty id makes
	 * Database.iterate walk the whole index.
	 */
	protected Get getFetchMode()
	{
		return (m_id != null && !m_id.isEmpty()) ? Get.restrict : Get.all;
	}
	
	protected Comparator<? super Keyed<K>> getComparator()
	{
		return (Comparator<? super Keyed<K>>)(ORDER_BY_ID);
	}
	
	private static Comparator<Keyed> ORDER_BY_ID =  ((Keyed a, Keyed b) -> ((KeyId)a).m_id.compareTo(((KeyId)b).m_id));
	
	
	public final Keyed findFirst2(Database<K, R> database)
	{
		return this.findWith(database,
			(Comparator<? super Keyed<K>> ) ORDER_BY_ID);
	}
	
	/**
	 * Returns the first entry at or after this key when compare finds it equal, else null.
	 */
	public final Keyed findWith(Database<K, R> database, Comparator<? super Keyed<K>> compare)
	{
		return database.indexes[getIndexKind().ordinal()].findEqual(this, compare);
	}
	
	public final Keyed locate(Database<K, R> database)
	{
		return database.find(this.getIndexKind(),this);
	}
	
	public final boolean exists(Database<K, R> database)
	{
		return database.indexes[getIndexKind().ordinal()].contains(this);
	}
	
	public abstract K getIndexKind();
	
	@Override
	public int compareTo(Keyed<K> obj)
	{
		return this.compareId(obj);
	}
	
}
