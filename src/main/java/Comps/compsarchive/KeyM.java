/*
 * Key of the Multiple index holding a profile text, a use, a size code and an angle, and linking
 * to a KeyUM built from the same fields. Enum fields are stored as single-byte ordinals, so
 * reordering the Use or Angle constants changes what stored keys read back as. compareId orders by
 * base id, then profile, then use.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.KeyId;
import com.beldenex.db.Keyed;
import com.mirivia.swingEx.combo.ComboItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class KeyM extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {

	static final long serialVersionUID = 1L;

	/**
	 * Each angle pairs a label with an icon loaded from /Comps/img/. angle90_A has no icon, which
	 * is why angleItems stops at three.
	 */
	public static enum Angle {
		angle90_H("90 H", "angle0.gif"),
		angle90_L("90 L", "angle1.gif"),
		angle45("45", "angle2.gif"),
		angle90_A("90 A", null);
		private final String  descr;
		public final Icon icon;
		private Angle(String d, String a) {
			descr = d;
			icon = ( a == null ? null :
				new ImageIcon(KeyM.class.getResource("/Comps/img/" + a)));
		}
		@Override
		public final String toString() { return descr; }
	}

	public String       m_profilo;
	public ArchiveIf.Use m_use;
	public byte			sizeCode;
	public Angle        angle =  Angle.angle90_H;

	/**
	 * The write order must match readExternal: profile, use, size code, angle.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(m_profilo);
		out.writeByte((byte)(m_use = m_use).ordinal());
		out.writeByte(sizeCode);
		out.writeByte((byte)angle.ordinal());
	}


	public void readExternal(ObjectInput in)  throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_profilo  = (String)in.readObject();
		// values()[byte] throws ArrayIndexOutOfBoundsException for an ordinal that is outside the
		// current enum.
		m_use      = ArchiveIf.Use.values()[in.readByte()];
		sizeCode   = in.readByte();
		angle      = Angle.values()[in.readByte()];
	}

	public KeyM() { }
	public KeyM(String id, String descr, ArchiveIf.Use use, byte size, Angle angle) {
		this.setId(id);
		m_profilo = descr;
		m_use = use;
		this.sizeCode = size;
		this.angle = angle;
	}

	public KeyM(String id) { this(id, "", ArchiveIf.Use.Empty, (byte)0, Angle.angle90_H); }


	@Override
	public int compareId(Keyed<CompsArchive.Idxs> b) {
		KeyM k = (KeyM)b;
		int c = super.compareId(b);
		if (c == 0) c = m_profilo.compareTo(k.m_profilo);
		if (c == 0) c = m_use.compareTo(k.m_use);
		return c;
	}

	@Override
	public Keyed<CompsArchive.Idxs> getLinked() {
		// KeyUM takes the use first and the id second.
		return new KeyUM(m_use, id(), m_profilo, sizeCode, angle );
	}

	/** Solo i primi tre angoli, quelli con icona. **/
	public static Stream<ComboItem<KeyM.Angle>> angleItems(boolean single) {
		// Each item carries the angle as its value, empty texts and the angle's icon.
		return IntStream.range(0, 3)
						.mapToObj(i-> new ComboItem<>(KeyM.Angle.values()[i], "", "", KeyM.Angle.values()[i].icon));
	}



	/** Indice della chiave collegata (KeyUM). **/
	public CompsArchive.Idxs getLinkedIdx() { return CompsArchive.Idxs.UM; }
	public CompsArchive.Idxs getOwnIdx() {  return CompsArchive.Idxs.Multiple; }

	@Override
	public CompsArchive.Idxs getIndexKind() { return getOwnIdx(); }
	@Override
	public CompsArchive.Idxs getKind() { return getLinkedIdx(); }

	public int compareTo(Keyed<CompsArchive.Idxs> b) { return compareId(b); }

}
