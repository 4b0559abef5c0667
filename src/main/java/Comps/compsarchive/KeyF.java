/*
 * Finish key holding a display colour and a usage bitmask. Its icon is a swatch of that colour.
 * buildCombo lists the default entries first, then the archive's finishes whose mask shares at
 * least one bit with this key's mask. Colour and mask are externalized after the base fields, in
 * that order.
 */
package Comps.compsarchive;

import com.beldenex.db.Translatable;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.icons.ColorIcon;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyF extends KeyIconEx implements Translatable {

	static final long serialVersionUID = 1L;

	public Color m_rgb;

	@Data(control=DataPanel.Ctrl.CheckList, toggles={Data.Toggle.horz, Data.Toggle.inPane}, options={"Fin_Int", "Fin_Ext", "Fin_Acc"}, required=true)
	public byte m_use;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(m_rgb);
		out.writeByte(m_use);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_rgb = (Color)in.readObject();
		m_use = in.readByte();
	}

	public KeyF() { }
	/**
	 * Mask 7 sets the low three bits, so a key built here overlaps any finish that uses one of
	 * them. The colour defaults to gray.
	 */
	public KeyF(String descr)      { this(descr, Color.gray, (byte)7); }


	private KeyF(String descr, Color rgb, byte use) {
		this.setId(descr);
		m_rgb = rgb;
		m_use   = use;
	}
	/**
	 * Id and colour stay null; only the mask is set.
	 */
	public KeyF(byte use) { this(null, null, use); }

	@Override
	final Icon buildIcon(JComponent root, int size) {
		return new ColorIcon(m_rgb, size);
	}

	@Override
	public final String getTextKey() {
		return "F$" + id();
	}

	public final ItemListModel<ComboItem<String>> buildCombo(CompsArchive ar, EnumSet<CompsArchive.Defaults> def, JComponent root) {
		// The font's line height is used as the icon size, so icons match the text height of the
		// combo rows.
		var h = root.getFontMetrics(root.getFont()).getHeight();
		// Example: with m_use 1, a finish with mask 3 passes (3 & 1 = 1), and one with mask 4 is
		// dropped (4 & 1 = 0).
		return new ItemListModel<>(Stream.concat(CompsArchive.defaultCombos(def), Utils.toStream(ar.iterateMatches(this)).filter(i->(i.m_use & m_use) != 0).map(i->i.toComboEntryAt(ar, root, h))));
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return CompsArchive.Idxs.Finish;
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return CompsArchive.Sets.finishSet;
	}

}
