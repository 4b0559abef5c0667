package NorriNix.VirtualWindow;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.awt.FlowLayout;
import java.util.ResourceBundle;

/** Pannello per la definizione di Spalletta.
	*/
public final class SkirtingPanel extends WindowDialog {
	private static ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");
	public SkirtingPanel() {
		super(new FlowLayout());
		// The one combo sits in a FlowLayout.
		createControls(getClass(),res);
	}

	/** Seleziona se la spalletta è con battuta oppure no.
		*/
	@Data(control=DataPanel.Ctrl.ComboBox, options={"Senza_battuta","Con_battuta"})
	boolean m_subSkirting;

	@Override
	public final void verify(boolean toContext) throws DataException {
		// Only the single field is moved; no range or state checks apply.
		transferData(toContext, this);
	}
}
