/*
 * Price key of the PF index: base id plus a label, ten prices and a bar length. Ordering and the
 * text key both combine id and label. Stored prices are read in one of three layouts, chosen by
 * StorageFactory.readVersion().
 */
package Comps.compsarchive;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;
import com.beldenex.db.Translatable;
import com.mirivia.storage.StorageFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.ResourceBundle;

public class KeyPF extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> implements Translatable {

	static final long serialVersionUID = 1L;

	static {
		ResourceBundle.getBundle("Comps.Res");
	}

	private String label;
	public double[] m_price = new double[10];
	public double m_barLen;

	@Override
	public final int compareId (Keyed b) {
		KeyPF k = (KeyPF)b;
		int c = super.compareId(b);
		if (c == 0) c = label.compareTo(k.label);
		return c;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(label);
		out.writeObject(m_price);
		out.writeDouble(m_barLen);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		label = (String)in.readObject();
		// Before version 3, one price was stored, and it is copied into all ten slots.
		if (StorageFactory.readVersion() < 3)
			Arrays.fill(m_price, in.readDouble());
		else if (StorageFactory.readVersion() < 30) {
			// Versions 3 to 29 stored an array that is copied into the existing ten slots. A
			// shorter one leaves the remaining slots at their prior values, and a longer one makes
			// arraycopy throw.
			var p = (double[])in.readObject();
			System.arraycopy(p, 0, m_price, 0, p.length);
		} else {
			// From version 30, the stored array replaces the field and keeps whatever length was
			// written.
			m_price = (double[])in.readObject();
		}
		m_barLen = in.readDouble();
	}

	public KeyPF() { }
	private KeyPF(String id, String label, double price, double barLen) {
		this.setId(id);
		this.label = label;
		Arrays.fill(m_price, 0d);
		m_barLen = barLen;
	}
	public KeyPF(String id, String label) { this(id, label, 0d, 0d); }

	@Override
	public final String getTextKey() {
		return "P$" + id() + label;
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return CompsArchive.Idxs.PF;
	}

	public int compareTo(Keyed<CompsArchive.Idxs> b) { return compareId(b); }

}
