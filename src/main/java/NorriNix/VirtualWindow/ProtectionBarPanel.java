package NorriNix.VirtualWindow;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.RangeException;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import java.util.ResourceBundle;

import javax.swing.JToggleButton;

public final class ProtectionBarPanel extends FormPanel {
	private static ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");
	
	public ProtectionBarPanel() {
		super(new PanelLayout());
		setTitle(res.getString("BarreProtezione"));
	
		createControls(getClass(),res);
		// The toggle already shows the new mode here. The value is read in the old unit, converted
		// through computeStep, and written back in the new one.
		addChangeListener("m_bPrBMode", c -> { // al cambio di modalità converte il valore tra numero di barre e millimetri
			try {
				JToggleButton b=(JToggleButton) c;
				setLabel("m_prbValue",b.isSelected() ? "N" : "mm");
				// Only m_prbValue is read, so the other fields keep their current values.
				transferData(true, this, "m_prbValue");
			
				Holder<Double> stepref=new Holder<Double>();
				int step=window.getBaseSpace()
					.computeStep(!b.isSelected(),((JToggleButton)getControl("m_bPrBVert")).isSelected(),0,m_prbValue,stepref);
				if (b.isSelected()) m_prbValue=step; else m_prbValue=stepref.getItem();
			
				transferData(false, this, "m_prbValue");
			} catch(DataException e) {}
		});
	}

	/** Valore della barra di protezione: numero di barre oppure millimetri.
		*/
	@Data(control=DataPanel.Ctrl.TextField, format="Misura")
	double m_prbValue;
	/** Seleziona se la barretta è verticale oppure no (nel qual caso evidentemente è orizzontale).
		*/
	@Data(control=DataPanel.Ctrl.Toggle, format="Verticale")
	boolean m_bPrBVert;
	/** True se si usano numeri di inglesine, false se si usano millimetri.
		*/
	@Data(control=DataPanel.Ctrl.Toggle, format="InglesinaN")
	boolean m_bPrBMode;

	boolean verticalEnabled;
	VirtualWindow window;

	@Override
	public final void verify(boolean toContext) throws DataException {
		if (!toContext) {
			// The unit is set before transferData so the field is shown with the right suffix.
			setLabel("m_prbValue",m_bPrBMode ? "N" : "mm");
			setControlEnabled("m_bPrBVert", verticalEnabled);
		}
		transferData(toContext, this);
		// The else belongs to the mode test. In count mode the value is truncated, e.g. 3.7
		// becomes 3. In millimetre mode a value in (0, 32) is rejected, while 0 and negative
		// values pass.
		if (toContext) if (m_bPrBMode) m_prbValue = (int) m_prbValue; else 
		if (m_prbValue<min && m_prbValue>0) {
			throw new RangeException(false, null, Utils.formatNumber(min));
		}
	}
	private final static int min=32;
}
