/*
 * Base for keys shown in combo boxes with an icon; each subclass supplies buildIcon.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.combo.ComboItem;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class KeyIconEx extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> {

	static final long serialVersionUID = -7103332972235914954L;

	abstract Icon buildIcon(JComponent root, int size);

	/**
	 * Uses the key itself as the item value and a fixed icon size of 60.
	 */
	public final ComboItem<KeyIconEx> toComboEntry(CompsArchive ar, JComponent root) { return new ComboItem<>(this, getIdValue(), displayName(ar), buildIcon(root, 60)); }
	public final ComboItem<String> toComboEntryAt(CompsArchive ar, JComponent root, int size) {
		// Uses the id string as the value; with a null root, no icon is built.
		return new ComboItem<>(id(), getIdValue(), displayName(ar), root==null ? null :buildIcon(root, size));
	}

}
