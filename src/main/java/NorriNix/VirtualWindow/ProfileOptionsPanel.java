/*
 * Collects profile options for a window: eight check boxes in a four-by-two grid, a cover-strip
 * combo, cut-angle combos, a threshold toggle, and a side panel of three further cut-angle combos.
 * The constructor passes the panel itself, the grid and the side panel to createControls as
 * containers, then gives every angle combo an angle list. On verify(false) it asks the VWFrame
 * held in window which edges to mark, and enables or clears each edge-dependent option before
 * loading values. verify(true) just reads the controls back. setSidePanelVisible shows or hides
 * the side panel together with its angle combos.
 */
package NorriNix.VirtualWindow;

import Comps.compsarchive.KeyM;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.layout.PanelLayout;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/** Pannello per scegliere le opzioni profilo.
	*/
public final class ProfileOptionsPanel extends WindowDialog {
	private static ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");
	
	private final JPanel gridPanel, sidePanel;
	public ProfileOptionsPanel() {
		super(new PanelLayout());
		setBorderTitle((gridPanel = new JPanel(new GridLayout(4, 2)))
			,res.getString("Profili"));
		sidePanel = new JPanel(new PanelLayout());
		createControls(getClass(),res,this,gridPanel,sidePanel);
		add(gridPanel);
		add(sidePanel);
		
		// Each angle combo gets its own model instance built from a fresh KeyM.angleItems(true)
		// call, rather than sharing one model.
		this.setComboModel("m_angleType"	,new ItemListModel(KeyM.angleItems(true)));
		this.setComboModel("m_cmAngle"			,new ItemListModel(KeyM.angleItems(true)));
		this.setComboModel("m_sbAngle"	,new ItemListModel(KeyM.angleItems(true)));
		this.setComboModel("m_fwAngle"		,new ItemListModel(KeyM.angleItems(true)));
		this.setComboModel("m_ffAngle"			,new ItemListModel(KeyM.angleItems(true)));
	}
	
	@Data(control=DataPanel.Ctrl.CheckBox, format="Cassonetto_monoblocco", width=1)
	boolean m_bCassonetto;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Rullo", width=1)
	boolean m_bRullo;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Vaschetta_condensa", width=1)
	boolean m_bRC;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Davanzale", width=1)
	boolean m_bDavanzale;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Profilo_d_angolo_SX", width=1)
	boolean m_bPASX;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Profilo_d_angolo_DX", width=1)
	boolean m_bPADX;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Guida_Tapparella", width=1)
	boolean m_bGT;
	@Data(control=DataPanel.Ctrl.CheckBox, format="Distanziatore_Guida", width=1)
	boolean m_bDG;

	@Data(control=DataPanel.Ctrl.ComboBox, format="Coprifilo", editable=true)
	VirtualWindow.CFType m_cmType;
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Angoli_di_taglio")
	KeyM.Angle m_angleType;
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Angoli_di_taglio1")
	KeyM.Angle m_cmAngle;
	@Data(control=DataPanel.Ctrl.Toggle, format="Soglia")
	boolean m_threshold;
	
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Tagli_Inversione", width=2)
	KeyM.Angle m_sbAngle;
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Tagli_rip_telaio_anta", width=2)
	KeyM.Angle m_fwAngle;
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Tagli_raccordo", width=2)
	KeyM.Angle m_ffAngle;
		
	boolean thresholdEnabled, cassonettoEnabled;

	/**
	 * A true state only enables the toggle; a false state first clears the selection and then
	 * disables it, so this method never leaves a disabled option ticked.
	 */
	private void setToggleState(String key, boolean state) {
		JToggleButton tb=(JToggleButton) getControl(key);
		if (state) tb.setEnabled(true);
		else {tb.setSelected(false); tb.setEnabled(false);}
	}

	@Override
	public final void verify(boolean toContext) throws DataException {
		if (!toContext) {
			setControlEnabled("m_bCassonetto", cassonettoEnabled);
			
			// markEdges fills five flags. Index 0 drives m_bRC and m_bDavanzale, 1 drives
			// m_threshold (also gated by thresholdEnabled), 2 drives m_bGT, m_bDG and m_bRullo, 3
			// drives m_bPASX and 4 drives m_bPADX. For example, b[1] true with thresholdEnabled
			// false still disables and clears the threshold.
			boolean[] b=new boolean[5];
			((VWFrame) window).markEdges(b);
			setToggleState("m_bRC", b[0]);
			setToggleState("m_bDavanzale", b[0]);
			setToggleState("m_threshold", b[1] && thresholdEnabled);
			setToggleState("m_bGT", b[2]);
			setToggleState("m_bDG", b[2]);
			setToggleState("m_bRullo", b[2]);
			setToggleState("m_bPASX", b[3]);
			setToggleState("m_bPADX", b[4]);
		}
		// When reading back (toContext true), the controls go straight into the fields with no
		// range or consistency checks.
		transferData(toContext, this);
	}

	/** Mostra o nasconde il pannello secondario e abilita o disabilita i relativi angoli di taglio.
		* @param b se a 'true', mostra il pannello secondario e abilita i suoi controlli.
		*/
	public final void setSidePanelVisible(boolean b) {
		// Hiding the side panel also disables its three angle combos, so they can't be used while
		// invisible.
		sidePanel.setVisible(b);
		setControlEnabled("m_sbAngle", b);
		setControlEnabled("m_fwAngle", b);
		setControlEnabled("m_ffAngle", b);
	}
}
