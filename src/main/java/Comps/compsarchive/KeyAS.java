/*
 * Keys the pairing of an accessory id with a series, ordered by id and then by series. It is
 * indexed under AS and linked to a KeySA counterpart indexed under SA. The series is written after
 * the base key data.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyEx;
import com.beldenex.db.Keyed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KeyAS extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> {
	static final long serialVersionUID = 1L;
	public String series;

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(series);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		series = (String) in.readObject();
	}

	public KeyAS() {
	}

	/**
	 * side is passed to setOffset, and the two-argument constructor uses -1.
	 */
	public KeyAS(String acc, String ser, int side) {
		setId(acc);
		series = ser;
		setOffset(side);
	}

	public KeyAS(String acc, String ser) {
		this(acc, ser, -1);
	}

	@Override
	public int compareId(Keyed<CompsArchive.Idxs> o) {
		final KeyAS keyr = (KeyAS) o;
		int res;
		// When ids are equal, the series are compared, so both keys must have a non-null series.
		if ((res = super.compareId(o)) == 0) res = series.compareTo(keyr.series);
		return res;
	}

	public CompsArchive.Idxs getAsIdx() {
		return CompsArchive.Idxs.AS;
	}

	public CompsArchive.Idxs getSaIdx() {
		return CompsArchive.Idxs.SA;
	}

	@Override
	public Keyed<CompsArchive.Idxs> getLinked() {
		return new KeySA(this);
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return CompsArchive.Sets.accSeriesSet;
	}

	@Override
	public CompsArchive.Idxs getIndexKind() {
		return getAsIdx();
	}

	@Override
	public CompsArchive.Idxs getKind() {
		return getSaIdx();
	}
	@Override
	public int compareTo(Keyed<CompsArchive.Idxs> o){
		return compareId(((Keyed) o));
	}

}
