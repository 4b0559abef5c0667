/*
 * Type index over accessory keys: entries are ordered by accessory type and then by id, and
 * getLinked turns them back into a full KeyA. typeComboItems collects the entries of this key's
 * type, or of both the automatic and auxiliary types when no type is set. It can narrow them to
 * those present in given series and returns them as combo items.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive.Idxs;

import com.beldenex.db.Keyed;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class KeyT extends KeyA {
	static final long serialVersionUID = 1L;

	public KeyT() {}

	public KeyT( KeyA other ) {
		super( other.id(), other.m_type, other.m_appl, other.m_um, other.m_tickness, other.getOffset() );
	}

	public KeyT( AccType type, String code ) {
		super( code );
		m_type = type;
	}

	public KeyT( AccType type ) {
		super( "" );
		m_type = type;
	}

	@Override
	public final int compareId( Keyed<Idxs> o ) {
		KeyT other = (KeyT) o;
		int r = m_type.compareTo( other.m_type );
		return r == 0 ? id().compareTo( other.id() ) : r;
	}

	/**
	 * Compares the type only, so all accessories of one type rank equal.
	 */
	private static Comparator<Keyed> typeOrder = ( o1, o2 ) -> {
		KeyT k1 = (KeyT) o1;
		KeyT k2 = (KeyT) o2;
		return k1.m_type.compareTo( k2.m_type );
	};

	@Override
	protected final Comparator<? super Keyed<Idxs>> getComparator() {
		return typeOrder;
	}

	@Override
	public final Idxs getAccsIdx() {
		return Idxs.Type;
	}

	@Override
	public final Idxs getTypeIdx() {
		return Idxs.Accs;
	}

	@Override
	public final Keyed<Idxs> getLinked() {
		return new KeyA( id(), m_type, m_appl, m_um, m_tickness, getOffset() );
	}

	/**
	 * Orders by type and then by the prefix of the id, so codes sharing a prefix compare equal;
	 * KeyY.systemCombo uses it to probe for a type within a system.
	 */
	public static Comparator<Keyed> typeIdOrder = ( o1, o2 ) -> {
		KeyT k1 = (KeyT) o1;
		KeyT k2 = (KeyT) o2;
		int r = k1.m_type.compareTo( k2.m_type );
		return r == 0 
				? ArchiveIf.prefix( k1.id() ).compareTo( ArchiveIf.prefix( k2.id() ) )
				: r;
	};

	public final ItemListModel<ComboItem<String>> typeComboItems( CompsArchive ar, List<KeyAS> filter, String code ) {
		List<KeyT> types;
		// without a type, both automatic and auxiliary accessories are listed
		if( m_type == null ) {
			m_type = AccType.Automatico;
			types = ar.findAll( this );
			m_type = AccType.Ausiliare;
			types.addAll( ar.findAll( this ) );
			m_type = null;
		} else
			types = ar.findAll( this );
		// A null or empty filter keeps every type found.
		if( null != filter && !filter.isEmpty() ) {
			List<KeyT> intersections = new ArrayList<>();
			for( KeyAS as : filter )
				for( int i=0; i<types.size(); i++ ) {
					KeyT key = types.get( i );
					KeyAS probe = new KeyAS( key.id(), as.series );
					if( probe.exists( ar ) ) {
						intersections.add( key );
						// Each hit moves from types to intersections, and i-- keeps the scan on
						// the element that slides into its place, so a key is added once even if
						// several series hold it. For types [a,b,c], with a and c in s1 and b in
						// s2, the filter [s1,s2] yields [a,c,b].
						types.remove( i-- );
					}
				}
			types = intersections;
		}
		// The entries are built with no owner and a size of -1.
		return new ItemListModel<>( types.stream().map( key -> key.toComboEntryAt( ar, null, -1 ) ) );
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.Type;
	}

	@Override
	public final CompsArchive.Idxs getKind() {
		return Idxs.Accs;
	}

	@Override
	public int compareTo( Keyed<CompsArchive.Idxs> o ) {
		return compareId( o );
	}
}
