/*
 * Secondary-index form of KeyAS: keys are ordered by series and then by id, and getLinked turns
 * them back into a KeyAS with the same id, series and offset.
 */
package Comps.compsarchive;

import Comps.compsarchive.CompsArchive.Idxs;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;

import java.util.Comparator;

public class KeySA extends KeyAS {
	static final long serialVersionUID = 1L;

	public KeySA() {}

	public KeySA( KeyAS other ) {
		super( other.id(), other.series, other.getOffset() );
	}

	@Override
	public final int compareId( Keyed<Idxs> o ) {
		KeySA other = (KeySA) o;
		int r = series.compareTo( other.series );
		return r == 0 ? id().compareTo( other.id() ) : r;
	}

	/**
	 * Compares the series only, so every key of one series ranks equal; getComparator returns it
	 * alongside the restrict fetch mode.
	 */
	private static Comparator<Keyed> seriesOrder = ( o1, o2 ) -> {
		KeyAS k1 = (KeyAS) o1;
		KeyAS k2 = (KeyAS) o2;
		return k1.series.compareTo( k2.series );
	};

	@Override
	protected final Comparator<? super Keyed<Idxs>> getComparator() {
		return seriesOrder;
	}

	@Override
	protected final KeyId.Get getFetchMode() {
		return KeyId.Get.restrict;
	}

	@Override
	public final Idxs getAsIdx() {
		return Idxs.SA;
	}

	@Override
	public final Idxs getSaIdx() {
		return Idxs.AS;
	}

	@Override
	public final Keyed<Idxs> getLinked() {
		return new KeyAS( id(), series, getOffset() );
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.SA;
	}

	@Override
	public final CompsArchive.Idxs getKind() {
		return Idxs.AS;
	}

	@Override
	public int compareTo( Keyed<CompsArchive.Idxs> o ) {
		return compareId( o );
	}
}
