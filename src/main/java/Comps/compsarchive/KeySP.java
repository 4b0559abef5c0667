/*
 * Secondary-index form of KeyPS: keys are ordered by alias and then by id, and getLinked rebuilds
 * the KeyPS. useFilteredItems lists the archive entries that match this key's alias as combo
 * items. It can keep only the entries that also have a use record of a given kind.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive.Idxs;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.utils.Utils;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.stream.Stream;

import javax.swing.JComponent;

public class KeySP extends KeyPS {
	static final long serialVersionUID = 1L;

	public KeySP() {}

	public KeySP( String alias, String id ) {
		// The superclass takes the id first and the alias second, so the arguments are swapped
		// here.
		super( id, alias );
	}

	public KeySP( String alias ) {
		super( "", alias );
	}

	@Override
	public final int compareId( Keyed<Idxs> o ) {
		KeySP other = (KeySP) o;
		int r = alias.compareTo( other.alias );
		return r == 0 ? id().compareTo( other.id() ) : r;
	}

	/**
	 * Compares the alias only, so all entries under one alias rank equal under the restrict fetch
	 * mode.
	 */
	private static Comparator<Keyed> aliasOrder = new Comparator<Keyed>() {
		@Override
		public final int compare( Keyed o1, Keyed o2 ) {
			KeySP k1 = (KeySP) o1;
			KeySP k2 = (KeySP) o2;
			return k1.alias.compareTo( k2.alias );
		}
	};

	@Override
	protected final Comparator<? super Keyed<Idxs>> getComparator() {
		return aliasOrder;
	}

	@Override
	protected final KeyId.Get getFetchMode() {
		return KeyId.Get.restrict;
	}

	@Override
	public final Idxs getLinkedIdx() {
		return Idxs.PS;
	}

	@Override
	public final Keyed<Idxs> getLinked() {
		return new KeyPS( id(), alias );
	}

	@Override
	public final Idxs getOwnIdx() {
		return Idxs.SP;
	}

	public final Stream<ComboItem<String>> useFilteredItems( CompsArchive ar, EnumSet<CompsArchive.Defaults> idDefaults, ArchiveIf.Use filter, JComponent owner ) {
		// With no alias only the default entries are returned, and owner is never read.
		if( null == alias || alias.isEmpty() )
			return CompsArchive.defaultCombos( idDefaults );
		else {
			// The row height comes from the owner's font, so owner must be non-null in this
			// branch.
			int height = owner.getFontMetrics( owner.getFont() ).getHeight();
			// Use.Empty keeps every match; any other use keeps only the ids for which a KeyU
			// record with that use exists.
			return Stream.concat( CompsArchive.defaultCombos( idDefaults ), Utils.toStream( ar.iterateMatches( this ) ).filter( p -> filter == ArchiveIf.Use.Empty || new KeyU( p.id(), filter ).exists( ar ) ).map( p -> new KeyP( p.id() ).toComboEntryAt( ar, owner, height ) ) );
		}
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.SP;
	}

	@Override
	public final CompsArchive.Idxs getKind() {
		return Idxs.PS;
	}

	@Override
	public int compareTo( Keyed<CompsArchive.Idxs> o ) {
		return compareId( o );
	}
}
