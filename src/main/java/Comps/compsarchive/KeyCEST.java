/*
 * Key for the CEST index that adds a path and a tag to the base id. compareId orders by base id,
 * then path, then tag. The static comparator stops at id and path, so keys that differ only by tag
 * tie there. Externalized data is the base fields, then path, then tag.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;

public class KeyCEST extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {

	static final long serialVersionUID = 1L;

	private String  path;
	public String   tag;

	@Override
	public final int compareId (Keyed b) {
		KeyCEST k = (KeyCEST)b;
		int c = super.compareId(b);
		if (c == 0) c = path.compareTo(k.path);
		if (c == 0) c = tag.compareTo(k.tag);
		return c;
	}


	public KeyCEST() { }
	public KeyCEST(String descr, String path) { this(descr, path, ""); }
	private KeyCEST(String descr, String path, String tag) {
		this.setId(descr);
		this.path  = path;
		this.tag   = tag;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(path);
		out.writeObject(tag);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Backslashes become slashes on read, so a stored "a\b" reads back as "a/b" and sorts with
		// keys built with slashes.
		path  = ((String)in.readObject()).replace('\\','/');
		tag   = (String)in.readObject();
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() { return CompsArchive.Idxs.CEST; }

	public int compareTo(Keyed<CompsArchive.Idxs> b) { return compareId(b); }
	public static Comparator<Keyed> idPathComparator = (Keyed a, Keyed b) -> {
		KeyCEST ak = (KeyCEST)a, bk = (KeyCEST)b;
		int c = ak.id().compareTo(bk.id());
		if (c == 0) c= ak.path.compareTo(bk.path);
		return c;
	};
}
