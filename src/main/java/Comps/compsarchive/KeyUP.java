/*
 * Use-ordered secondary form of KeyU: keys sort by use and then by id, and getLinked turns them
 * back into a KeyU with the same id, use and offset.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.Use;
import Comps.compsarchive.CompsArchive.Idxs;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;

import java.util.Comparator;

public class KeyUP extends KeyU {
	static final long serialVersionUID = 1L;

	public KeyUP() {}

	public KeyUP( KeyU other ) {
		super( other.id(), other.m_use, other.getOffset() );
	}

	public KeyUP( Use use ) {
		// A key with an empty id and an offset of -1, carrying only the use.
		super( "", use, -1 );
	}

	@Override
	public final int compareId( Keyed<Idxs> o ) {
		KeyUP other = (KeyUP) o;
		int r = m_use.compareTo( other.m_use );
		return r == 0 ? id().compareTo( other.id() ) : r;
	}

	/**
	 * Compares the use only, so all keys of one use rank equal under the restrict fetch mode.
	 */
	private static Comparator<Keyed> useOrder = ( o1, o2 ) -> {
		KeyUP k1 = (KeyUP) o1;
		KeyUP k2 = (KeyUP) o2;
		return k1.m_use.compareTo( k2.m_use );
	};

	@Override
	protected final Comparator<? super Keyed<Idxs>> getComparator() {
		return useOrder;
	}

	@Override
	protected final KeyId.Get getFetchMode() {
		return KeyId.Get.restrict;
	}

	/**
	 * Reverses the pair returned by KeyU: here getUseIdx gives UP and getUpIdx gives Use.
	 */
	@Override
	public final Idxs getUseIdx() {
		return Idxs.UP;
	}

	@Override
	public final Idxs getUpIdx() {
		return Idxs.Use;
	}

	@Override
	public final Keyed<Idxs> getLinked() {
		return new KeyU( id(), m_use, getOffset() );
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.UP;
	}

	@Override
	public final CompsArchive.Idxs getKind() {
		return Idxs.Use;
	}

	@Override
	public int compareTo( Keyed<CompsArchive.Idxs> o ) {
		return compareId( o );
	}
}
