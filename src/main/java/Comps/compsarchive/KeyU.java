/*
 * Key for use records, identified by the id plus a Use value, which is written as one byte after
 * the superclass fields. getFetchMode picks the breadth of a lookup from the id and the use.
 * getIndexKind and getKind delegate to getUseIdx and getUpIdx, which here return Use and UP.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.Use;
import Comps.compsarchive.CompsArchive.Idxs;
import Comps.compsarchive.CompsArchive.Sets;

import com.beldenex.db.KeyEx;
import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KeyU extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> {
	static final long serialVersionUID = 1L;

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal( out );
		// readExternal maps this byte back through Use.values(), so reordering the Use constants
		// changes the meaning of stored keys.
		out.writeByte( (byte) m_use.ordinal() );
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		m_use = Use.values()[ in.readByte() ];
	}

	public KeyU(){}

	public KeyU( String id, Use filter ) {
		this( id, filter, -1 );
	}

	public KeyU( String id ) {
		this( id, Use.Empty, -1 );
	}

	public KeyU( String id, Use filter, int offset ) {
		setId( id );
		m_use = filter;
		setOffset( offset );
	}

	public Use m_use = Use.Empty;
	
	@Override
	public int compareId( Keyed<CompsArchive.Idxs> o ) {
		KeyU other = (KeyU) o;
		// Ties in the inherited comparison are broken by the use.
		int r = super.compareId( o );
		if( r == 0 )
			r = m_use.compareTo( other.m_use );
		return r;
	}

	@Override
	protected KeyId.Get getFetchMode() {
		// A null or empty id fetches all records; an id with Use.Empty restricts the lookup; an id
		// with any other use fetches one record.
		return null == id() || id().isEmpty() ? KeyId.Get.all : m_use.equals( Use.Empty ) ? KeyId.Get.restrict : KeyId.Get.one;
	}

	public Idxs getUseIdx() {
		return Idxs.Use;
	}

	public Idxs getUpIdx() {
		return Idxs.UP;
	}

	@Override
	public Keyed<Idxs> getLinked() {
		return new KeyUP( this );
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return Sets.useSet;
	}

	@Override
	public CompsArchive.Idxs getIndexKind() {
		return getUseIdx();
	}

	@Override
	public CompsArchive.Idxs getKind() {
		return getUpIdx();
	}

	@Override
	public int compareTo( Keyed<CompsArchive.Idxs> o ) {
		return compareId( o );
	}
}
