/*
 * Section key carrying the fields edited through the @Data annotations, an icon loaded by id, and
 * a text key prefixed with "S$". Externalization writes enums as byte ordinals and the two BitSets
 * as objects. Reading follows the same order and converts older layouts according to
 * StorageFactory.readVersion(). The key belongs to the Sections index and the sectionsSet record
 * set.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Keyed;
import com.beldenex.db.Translatable;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyP extends KeyIconEx implements Translatable {

	static final long serialVersionUID = 1L;

	public enum Composite { No, Sep, Un }
	public enum Material {
		normal, wood, others;
		/**
		 * Labels come from the Comps.Res bundle by constant name, so each constant needs a
		 * matching resource entry.
		 */
		@Override
		public final String toString() { return res.getString(name()); }
		public static int count() { return values().length; }
	}

	@Data(format="Posizione", control=DataPanel.Ctrl.CheckList, toggles={Data.Toggle.horz, Data.Toggle.toogle}, width=1)
	public BitSet	m_pos = new BitSet();

	@Data(format="Sagoma", control=DataPanel.Ctrl.ComboBoxEx, width=1)
	public ArchiveIf.Shape     m_shape;

	@Data(format="Tubolarit_", control=DataPanel.Ctrl.ComboBoxEx, width=1)
	public ArchiveIf.Tubol     m_tubol;

	@Data(format="Linea", control=DataPanel.Ctrl.ComboBoxEx, width=1)
	public ArchiveIf.Style     m_style;

	@Data(format="TipoAnta", control=DataPanel.Ctrl.ComboBoxEx, width=1)
	public ArchiveIf.Sof       m_sashOnFrame;

	@Data(format="Taglio_termico", control=DataPanel.Ctrl.ComboBoxEx, width=1)
	public ArchiveIf.Way       m_way;

	@Data(format="Binari", control=DataPanel.Ctrl.ComboBoxEx, width=1)
	public byte            m_tracks;

	@Data(format="Spazio_Vetratura", control=DataPanel.Ctrl.TextField, width=1)
	public double      m_tickness;

	public BitSet	flags = new BitSet();

	@Data(format="Attiva_calcolo", control=DataPanel.Ctrl.ComboBoxEx, key="No", editable=true, width=1)
	public Composite m_accoppiato;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Every enum field is written through ordinal(), so each must be non-null here; the
		// no-argument constructor leaves them null.
		out.writeByte((byte)(m_shape = m_shape).ordinal());
		out.writeObject(flags);
		out.writeByte(m_tracks);
		out.writeByte((byte)(m_style = m_style ).ordinal());
		out.writeByte((byte)(m_sashOnFrame = m_sashOnFrame ).ordinal());
		out.writeByte((byte)(m_way = m_way ).ordinal());
		out.writeByte((byte)(m_tubol = m_tubol ).ordinal());
		out.writeObject(m_pos);
		out.writeByte((byte)m_accoppiato.ordinal());
		out.writeDouble(m_tickness);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the order writeExternal writes them; moving a field on one side only
		// misaligns every later field.
		super.readExternal(in);
		m_shape      = ArchiveIf.Shape.values()[in.readByte()];
		// Prima della versione 41 i BitSet erano salvati come short
		if (StorageFactory.readVersion() < 41) {
			short s = in.readShort();
			// s & 0xFFFFL keeps the short unsigned: a stored -1 becomes 65535, setting bits 0 to
			// 15 and nothing above.
			flags = BitSet.valueOf(new long[] {s & 0xFFFFL});
		} else
			flags = (BitSet) in.readObject();
		m_tracks     = in.readByte();
		m_style      = ArchiveIf.Style.values()[in.readByte()];
		m_sashOnFrame   = ArchiveIf.Sof.values()[in.readByte()];
		m_way        = ArchiveIf.Way.values()[in.readByte()];
		m_tubol      = ArchiveIf.Tubol.values()[in.readByte()];

		if (StorageFactory.readVersion() < 41) {
			short posMask = 0;
			if (StorageFactory.readVersion() < 21) {
				// Versions before 21 stored one byte. Bit 0 is dropped, then a set bit 1 moves
				// down to bit 0.
				posMask = (short) (((short) in.readByte()) & 0xFE);
				// Since bit 0 is clear, subtracting 1 clears bit 1 and sets bit 0: 6 (bits 1 and
				// 2) becomes 5 (bits 0 and 2).
				if ((posMask & 2) != 0) posMask--;
			} else
				posMask = in.readShort();
			// Versions 21 to 40 stored a full short, which is widened without sign as for flags.
			m_pos = BitSet.valueOf(new long[] {posMask & 0xFFFFL});
		} else
			m_pos = (BitSet) in.readObject();
		m_accoppiato = Composite.values()[in.readByte()];
		m_tickness = in.readDouble();
	}

	public KeyP() { }
	public KeyP(String id) { this(id, -1); }

	private KeyP(String id, int offset) {
		this.setId(id);
		this.setOffset(offset);
	}

	@Override
	public final String getIdValue() {
		// Shows only the ArchiveIf.suffix part of the id rather than the whole id.
		return ArchiveIf.suffix(id());
	}

	@Override
	final Icon buildIcon(JComponent root, int size) {
		return ArchiveIcons.loadIcon(root, id(), size);
	}

	@Override
	public final String getTextKey() { return "S$" + id(); }

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return CompsArchive.Idxs.Sections;
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return CompsArchive.Sets.sectionsSet;
	}

	/**
	 * Shared by Material.toString.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	static {
		Comparator<Keyed> comparator = (Keyed a, Keyed b) -> {
			var ak = (KeyP)a;
			var bk = (KeyP)b;
			return ArchiveIf.prefix(ak.id()).compareTo(ArchiveIf.prefix(bk.id()));
		};
	}

}
