/*
 * Orders accessory keys by id and then by rank, and links each one to a KeyHA built from the same
 * rank and id. The rank is written after the base key data.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KeyAH extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {
	static final long serialVersionUID = 1L;
	public int rank;

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(rank);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		rank = in.readInt();
	}

	public KeyAH() {
	}

	public KeyAH(String code, int rank) {
		setId(code);
		this.rank = rank;
	}

	@Override
	public int compareId(Keyed<CompsArchive.Idxs> obj) {
		final KeyAH second = (KeyAH) obj;
		int res;
		// The rank difference breaks the tie, so ranks 3 and 5 give -2.
		if ((res = super.compareId(obj)) == 0) res = rank - second.rank;
		return res;
	}

	public CompsArchive.Idxs getHaIdx() {
		return CompsArchive.Idxs.HA;
	}

	@Override
	public Keyed<CompsArchive.Idxs> getLinked() {
		return new KeyHA(rank, id());
	}

	public CompsArchive.Idxs getAhIdx() {
		return CompsArchive.Idxs.AH;
	}

	@Override
	public CompsArchive.Idxs getIndexKind() {
		return getAhIdx();
	}

	@Override
	public CompsArchive.Idxs getKind() {
		return getHaIdx();
	}
	@Override
	public int compareTo(Keyed<CompsArchive.Idxs> o){
		return compareId(((Keyed) o));
	}
}
