/*
 * Defines an accessory key that adds a type, an application mode, a unit of measure and a
 * thickness to the icon-bearing key base. It writes these after the base data, links to a type key
 * and builds its icon from its id. It also produces combo entries listing the archive's
 * accessories of the same type, sorted by id prefix.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Keyed;
import com.beldenex.db.Translatable;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyA extends KeyIconEx implements Translatable {
	static final long serialVersionUID = 1L;
	
	static final ResourceBundle res=ResourceBundle.getBundle("Comps.Res");

	static {
		// fails early if the bundle lacks the key
		res.getString("Tipo");
	}

	public static enum AccType {
		Automatico, Ausiliare, Vetratura;

		/**
		 * Each constant reads its label from the bundle when the class initialises, so a missing
		 * key makes the enum fail to load.
		 */
		private final String descr = KeyA.res.getString(name());

		@Override
		public final String toString() {
			return descr;
		}
	}

	public static enum Appl {
		no, len, dlen, ac;

		/**
		 * Labels use keys built as appl_ plus the constant name, for example appl_dlen for dlen.
		 */
		private final String descr = KeyA.res.getString("appl_".concat(name()));

		@Override
		public final String toString() {
			return descr;
		}
	}

	public static enum UM {
		/**
		 * The first three units take shared labels from the utilities' resource handler, and only
		 * wk reads the local bundle.
		 */
		pezzo(com.mirivia.utils.ResourceHandler.String.CMN_UNIT_PIECES.toString()), ml(com.mirivia.utils.ResourceHandler.String.CMN_UNIT_LENGTH.toString()), mq(com.mirivia.utils.ResourceHandler.String.CMN_UNIT_SURFACE.toString()), wk(res.getString("work"));
		private final String descr;

		UM(String str) {
			descr = str;
		}

		@Override
		public final String toString() {
			return descr;
		}
	}
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Tipo", editable = true)
	public AccType m_type = AccType.Automatico;
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Applicazione", editable = true, width = 2)
	public Appl m_appl = Appl.no;
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Unit_di_misura_al", editable = true)
	public UM m_um = UM.pezzo;
	@Data(control = DataPanel.Ctrl.TextField, format = "Spessore", width = 1)
	public double m_tickness;

	/**
	 * Writes the base key data first, then the three enums as one-byte ordinals, then the
	 * thickness. readExternal reads them back in the same order, so the order of the enum
	 * constants is part of the stored format.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(m_type.ordinal());
		out.writeByte(m_appl.ordinal());
		out.writeByte(m_um.ordinal());
		out.writeDouble(m_tickness);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_type = AccType.values()[in.readByte()];
		m_appl = Appl.values()[in.readByte()];
		m_um = UM.values()[in.readByte()];
		m_tickness = in.readDouble();
	}

	public KeyA() {
	}

	public KeyA(final String id) {
		this(id, AccType.Automatico, Appl.no, UM.pezzo, 0D, -1);
	}

	public KeyA(final String cod, final AccType type) {
		this(cod, type, Appl.no, UM.pezzo, 0D, -1);
	}

	/**
	 * partSide is stored through setOffset, and the shorter constructors pass -1.
	 */
	public KeyA(final String cod, final AccType type, final Appl applic, final UM um, final double tick, final int partSide) {
		setId(cod);
		m_type = type;
		m_appl = applic;
		m_um = um;
		m_tickness = tick;
		setOffset(partSide);
	}

	@Override
	public final String getIdValue() {
		return ArchiveIf.suffix(id());
	}

	public CompsArchive.Idxs getAccsIdx() {
		return CompsArchive.Idxs.Accs;
	}

	public CompsArchive.Idxs getTypeIdx() {
		return CompsArchive.Idxs.Type;
	}

	@Override
	public Keyed<CompsArchive.Idxs> getLinked() {
		return new KeyT(this);
	}

	@Override
	final Icon buildIcon(final JComponent parent, final int height) {
		return ArchiveIcons.loadIcon(parent, id(), height);
	}

	/**
	 * Orders accessories only by ArchiveIf.prefix of their ids, so keys sharing a prefix compare
	 * as equal here.
	 */
	private static Comparator<Keyed> sortComparator = (Keyed f, Keyed s) -> {
		return ArchiveIf.prefix(((KeyA) f).id()).compareTo(ArchiveIf.prefix(((KeyA) s).id()));
	};
	
	@Override
	public final String getTextKey() {
		return new StringBuilder("A$").append(id()).toString();
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return CompsArchive.Sets.accsSet;
	}

	@Override
	public CompsArchive.Idxs getIndexKind() {
		return getAccsIdx();
	}

	@Override
	public CompsArchive.Idxs getKind() {
		return getTypeIdx();
	}
	public final Stream<ComboItem<String>> buildComboItems(CompsArchive archive, EnumSet<CompsArchive.Defaults> defaultCombos, JComponent comp) {
		// Height is -1 when there is no component. Default entries come first, followed by archive
		// accessories of this key's type. A null m_type keeps every accessory.
		int height = comp == null ? -1 : comp.getFontMetrics(comp.getFont()).getHeight();
		return Stream.concat(CompsArchive.defaultCombos(defaultCombos), Utils.toStream(archive.iterate(this, KeyA.sortComparator)).filter(
				(KeyA obj) ->{
						if(m_type!=null ){
							if (obj.m_type != m_type) {
								return false;
							}
						}
						return true;
					}
				).map(obj-> obj.toComboEntryAt(archive, comp, height))
		);
	}
}
