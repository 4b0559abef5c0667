/*
 * Use-ordered index over KeyM keys: entries sort by use, then by id, then by profile, and
 * getLinked rebuilds the KeyM. idCombo lists the distinct ids of the archive entries that match
 * this key.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.Use;
import Comps.compsarchive.CompsArchive.Idxs;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.utils.Utils;

import java.util.Comparator;

public class KeyUM extends KeyM {
	static final long serialVersionUID = 1L;

	public KeyUM() {}

	public KeyUM( Use m_use, String m_code, String m_profilo, byte m_lunghezza, Angle m_angle ) {
		// This constructor takes the use first, while the superclass takes code, profile and then
		// use, so the arguments are reordered for it.
		super( m_code, m_profilo, m_use, m_lunghezza, m_angle );
	}

	public KeyUM( Use m_use ) {
		// Uses a blank code and profile, a zero length and angle90_H; the use-only comparator
		// below looks at nothing else.
		this( m_use, "", "", (byte) 0, KeyM.Angle.angle90_H );
	}

	@Override
	public final int compareId( Keyed<Idxs> o ) {
		KeyUM other = (KeyUM) o;
		int r = m_use.compareTo( other.m_use );
		if( r == 0 )
			r = id().compareTo( other.id() );
		if( r == 0 )
			r = m_profilo.compareTo( other.m_profilo );
		return r;
	}

	/**
	 * Compares the use only, so every entry of one use ranks equal under the restrict fetch mode.
	 */
	private static Comparator<Keyed> useOrder = ( o1, o2 ) -> {
		KeyUM k1 = (KeyUM) o1;
		KeyUM k2 = (KeyUM) o2;
		return k1.m_use.compareTo( k2.m_use );
	};

	@Override
	protected final Comparator<? super Keyed<Idxs>> getComparator() {
		return useOrder;
	}

	@Override
	public final Idxs getOwnIdx() {
		return Idxs.UM;
	}

	@Override
	protected final KeyId.Get getFetchMode() {
		return KeyId.Get.restrict;
	}

	@Override
	public final Idxs getLinkedIdx() {
		return Idxs.Multiple;
	}

	@Override
	public final Keyed<Idxs> getLinked() {
		return new KeyM( id(), m_profilo, m_use, sizeCode, angle );
	}
	
	public final ItemListModel<ComboItem<String>> idCombo( CompsArchive ar ) {
		// Entries that differ only in profile share an id, so distinct collapses them into one
		// item.
		return new ItemListModel<>( Utils.toStream( ar.iterateMatches( this ) ).map( umKey -> new ComboItem<>( umKey.id() ) ).distinct() );
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.UM;
	}

	@Override
	public final CompsArchive.Idxs getKind() {
		return Idxs.Multiple;
	}

	@Override
	public int compareTo( Keyed<CompsArchive.Idxs> o ) {
		return compareId( o );
	}
}
