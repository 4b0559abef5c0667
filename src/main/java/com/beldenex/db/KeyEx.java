/*
 * Adds to KeyId an offset into the record set chosen by getRecordType, so a key can fetch or merge
 * its record in a Database. The offset is written before the id, and readExternal reads them in
 * the same order.
 */
package com.beldenex.db;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@SuppressWarnings("serial")
public abstract class KeyEx<K extends Enum<K>, R extends Enum<R>> extends KeyId<K,R>
{
	static final long serialVersionUID = 1;
	private int offset;
	
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeInt(offset);
		super.writeExternal(out);
	}
	
	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		offset = in.readInt();
		super.readExternal(in);
	}
	
	/**
	 * @return the offset
	 */
	public final int getOffset()
	{
		return offset;
	}

	/**
	 * @param offset the offset to set
	 */
	public final void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	/**
	 * Translatable keys show their translated text, which is empty when no translation exists;
	 * other keys show their raw id.
	 */
	public final String displayName(Database<K,R> db)
	{
		if (this instanceof Translatable)
			return db.translate(((Translatable) this).getTextKey());
		else
			return this.id();
	}
	
	public final String update(Database<K,R> db, Record vr)
	{
		RecordSet set = db.recordSets[getRecordType().ordinal()];
		set.get(offset).merge(vr);
		return this.displayName(db);
	}
	
	public final Record getRecord(Database<K,R> db)
	{
		RecordSet set = db.recordSets[getRecordType().ordinal()];
		return set.get(offset);
	}

	protected abstract R getRecordType();
	
	
}
