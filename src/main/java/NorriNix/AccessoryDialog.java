/*
 * Edits one accessory entry: a type, a deduction option, a quantity from 1 to 100, and an
 * accessory picked from a combo whose items depend on the type. Changing the type, or loading
 * values through verify, refills the accessory combo so that its items match the current m_type.
 */
package NorriNix;

import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyT;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;

import java.util.Arrays;

import javax.swing.JComboBox;

public final class AccessoryDialog extends FormPanel {

	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Accessorio", required = true)
	public String m_accID = new String();

	/**
	 * Display name of the extra item with an empty key that select passes in with the archive
	 * items. Set it before verify loads the form.
	 */
	public String accName;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Tipo", editable = true, key = "Vetratura")
	private KeyA.AccType m_type = KeyA.AccType.Automatico;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Detrazione", options = { "Normale", "Asta_di_chiusura", "Frizione_bilico" })
	public byte m_detrazione = 0;

	@Data(control = DataPanel.Ctrl.TextField, format = "Quantit_", min = "1", max = "100")
	public short m_howmany = 1;

	public AccessoryDialog() {

		super(new PanelLayout());
		setTitle(NorriNix.bundle.getString("Nuovo_accessorio"));
		createControls(getClass(), NorriNix.bundle);

		addChangeListener("m_type", (c) -> {
			int index = ((JComboBox) c).getSelectedIndex();
			if (index < 0) return;
			// The selected index is read as an AccType ordinal, so the combo options must keep the
			// enum's order.
			m_type = KeyA.AccType.values()[index];
			select();
		});

	}

	private void select() {

		setComboModel("m_accID", new KeyT(m_type).typeComboItems(NorriNix.getInstance().archive, Arrays.asList(new KeyAS[] { new KeyAS("", accName) }), null));

	}

	@Override
	public final void verify(boolean update) throws DataException {

		// The items are refilled before transferData so that the m_accID value being loaded can be
		// found among them.
		if (!update) select();

		transferData(update, this);
	}

}
