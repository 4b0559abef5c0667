/*
 * Key of the PS index pairing an id with an alias, and linking to a KeySP built from the same two
 * values. compareId orders by base id, then alias.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KeyPS extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {

	static final long serialVersionUID = 1L;

	public String alias;

	@Override
	public int compareId(Keyed<CompsArchive.Idxs> b) {
		KeyPS k = (KeyPS)b;
		int c = super.compareId(b);
		if (c == 0) c = alias.compareTo(k.alias);
		return c;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(alias);
	}

	@Override
	public void readExternal(ObjectInput in)  throws IOException, ClassNotFoundException {
		super.readExternal(in);
		alias = (String)in.readObject();
	}

	public KeyPS() { }
	public KeyPS(String id, String alias) {
		this.setId(id);
		this.alias = alias;
	}
	public KeyPS(String id) { this(id, ""); }

	public CompsArchive.Idxs getLinkedIdx() { return CompsArchive.Idxs.SP; }
	@Override
	public Keyed<CompsArchive.Idxs> getLinked() {
		// KeySP receives the alias first and the id second.
		return new KeySP(alias, id());
	}
	public CompsArchive.Idxs getOwnIdx() {  return CompsArchive.Idxs.PS; }


	public final String findAlias(CompsArchive ar) {
		// Returns the alias of the first entry that iterateMatches yields for this key, or null
		// when there is none.
		return Utils.toStream(ar.iterateMatches(this)).map((k)->k.alias).findFirst().orElse(null);
	}

	/**
	 * The own index is PS, and the kind is SP, the index of the linked key.
	 */
	@Override
	public CompsArchive.Idxs getIndexKind() { return getOwnIdx(); }
	@Override
	public CompsArchive.Idxs getKind() { return getLinkedIdx(); }

	public int compareTo(Keyed<CompsArchive.Idxs> b) { return compareId(b); }

}
