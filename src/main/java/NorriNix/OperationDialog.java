/*
 * Picks an operation in two steps, a group combo and a works combo linked to it, plus a numeric
 * offset. A new entry with an empty m_id gets both combos enabled and the groups filled from the
 * archive; an existing entry keeps them disabled.
 */
package NorriNix;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyW;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;

public final class OperationDialog extends FormPanel {

	@Data(control = DataPanel.Ctrl.ComboBoxI, format = "Lavorazione", required = true, tooltip = "Gruppo")
	String m_id = new String();

	@Data(control = DataPanel.Ctrl.TextField, format = "Offset")
	double m_offset = 0;

	public OperationDialog() {
		super(new PanelLayout());
		createControls(getClass(), NorriNix.bundle);
		// Each group value chosen in m_id_IN, cast to Integer, rebuilds the m_id items from that
		// group's works.
		linkCombos("m_id", "m_id_IN", o -> new KeyW().groupWorksCombo(NorriNix.getInstance().archive, (Integer) o), null);
	}


	@Override
	public final void verify(boolean update) throws DataException {

		if (!update) {

			setControlEnabled("m_id_IN", m_id.isEmpty());
			setControlEnabled("m_id", m_id.isEmpty());

			if (m_id.isEmpty()) setComboModel("m_id_IN", KeyR.comboOf(NorriNix.getInstance().archive, false, CompsArchive.Idxs.GW));
		}

		transferData(update, this);
	}
}
