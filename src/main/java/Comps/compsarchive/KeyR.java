/*
 * Numbered description entry stored in an archive index chosen by the caller, and ordered by its
 * number. comboOf lists that index's entries as number/description combo items. Its model,
 * NewEntryCombo, adds a new entry to the archive and to the list when findItem is asked for a
 * description that is not yet present.
 */
package Comps.compsarchive;

import com.beldenex.db.Keyed;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.stream.Stream;

public class KeyR  implements Keyed<CompsArchive.Idxs>, Externalizable {

	static final long serialVersionUID = 1L;

	public int m_idx;
	public String m_descr;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_descr);
		out.writeInt(m_idx);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_descr = (String)in.readObject();
		m_idx = in.readInt();
	}

	public KeyR() { }
	public KeyR(int idx, String descr) {
		m_idx   = idx;
		m_descr = descr;
	}
	public KeyR(int idx) { this(idx, null); }

	public static ItemListModel<ComboItem<Integer>> comboOf(CompsArchive ar, boolean useDflt, CompsArchive.Idxs idxType) {
		var it = ar.<KeyR>iteratorFor(idxType);
		return new NewEntryCombo(ar, idxType, Utils.toStream(it)
									.map(k->new ComboItem<Integer>(k.m_idx, k.m_descr))
									.sorted());
	}

	/** Aggiunge all'archivio una nuova voce quando la descrizione non esiste ancora. **/
	final static class NewEntryCombo extends ItemListModel<ComboItem<Integer>> {
		private final CompsArchive sourceArchive;
		private final CompsArchive.Idxs    idxType;
		public NewEntryCombo(CompsArchive ar, CompsArchive.Idxs idxType, Stream<ComboItem<Integer>> items) {
			super(items);
			sourceArchive = ar;
			this.idxType = idxType;
		}
		@Override
		public final ComboItem<Integer> findItem(String name) {
			// n starts at -1, so in an empty index the first new entry gets number 0.
			var n = -1; KeyR vr;
			var ar = sourceArchive;
			var it = ar.iteratorFor(idxType);
			while(it.hasNext()) {
				// A description that already exists returns null, and nothing is inserted.
				if ((vr = (KeyR)it.next()).m_descr.equals(name)) return null;
				if (vr.m_idx > n) n = vr.m_idx;
			}
			// The next number is the highest seen plus one: with entries 0, 3 and 5 the new one
			// gets 6, and gaps are not reused.
			vr = new KeyR(n+1, name);
			ar.insert(idxType, vr);

			var cm = new ComboItem<Integer>(vr.m_idx, vr.m_descr);
			addElement(cm);
			return cm;
		}
	};

	/**
	 * Orders by m_idx alone; the description plays no part.
	 */
	public int compareTo(Keyed<CompsArchive.Idxs> b) { return m_idx-((KeyR)b).m_idx; } ;

}
