/*
 * Rank-ordered key of the HA index that links to KeyAH. It reports HA as its own index and AH as
 * its kind. getLinked returns a KeyAH with the same id and rank, so an entry can be reached from
 * either index.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;

import java.util.Comparator;
import java.util.ResourceBundle;

public class KeyHA extends KeyAH {

	static final long serialVersionUID = 1L;

	static {
		ResourceBundle.getBundle("Comps.Res");
	}

	/**
	 * Compares rank only, so keys with equal rank and different ids tie here.
	 */
	private static Comparator<Keyed> indexComparator = (Keyed a, Keyed b) -> {
		var ak = (KeyAH)a;
		var bk = (KeyAH)b;
		return ak.rank-bk.rank;
	};

	@Override
	public final int compareId (Keyed<CompsArchive.Idxs> b) {
		KeyHA k = (KeyHA)b;
		// Rank decides first, and the id breaks ties, so two keys are equal only when both match.
		int c = rank-k.rank;
		if (c == 0) c = id().compareTo(k.id());
		return c;
	}

	public KeyHA() { }
	public KeyHA(int rank, String descr) { super(descr, rank); }
	public KeyHA(int rank) { super("", rank); }

	@Override
	protected final Comparator<? super Keyed<CompsArchive.Idxs>> getComparator() {return indexComparator;	}

	@Override
	protected final KeyId.Get getFetchMode() { return KeyId.Get.restrict; }
	@Override
	public final CompsArchive.Idxs getHaIdx() { return CompsArchive.Idxs.AH; }
	@Override
	public final CompsArchive.Idxs getAhIdx() { return CompsArchive.Idxs.HA; }
	@Override
	public final Keyed<CompsArchive.Idxs> getLinked() { return new KeyAH(id(), rank); }
	@Override
	public final CompsArchive.Idxs getIndexKind() { return CompsArchive.Idxs.HA; }
	@Override
	public final CompsArchive.Idxs getKind() { return CompsArchive.Idxs.AH; }

	@Override
	public int compareTo(Keyed<CompsArchive.Idxs> b) { return compareId(b); }

}
