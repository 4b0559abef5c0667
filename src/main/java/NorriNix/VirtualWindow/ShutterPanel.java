/*
 * Collects shutter options: horizontal or vertical direction, a slat system and a shutter style,
 * the last two each paired with an icon toggle that selects the default. Three titled sub-panels
 * receive the controls, and toggling a default button disables its combo and selects the combo's
 * first entry. verify(false) refills the system list from the archive before loading values, then
 * enables both toggles from enabledFlag and reapplies their effect to the combos.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;
import Comps.Scheme.Schemes;
import Comps.compsarchive.KeyUM;

import com.mirivia.swingEx.buttons.IconToggleButton;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/** Pannello per scegliere le opzioni della tapparella.
	*/
public final class ShutterPanel extends WindowDialog {
	private static ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");

	public ShutterPanel() {
		super(new FlowLayout());
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel p;
		setBorderTitle((p= new JPanel())	,res.getString("Senso"));
		JPanel p3;
		setBorderTitle((p3 = new JPanel())	,res.getString("Blocco"));
		JPanel p2;
		setBorderTitle((p2 = new JPanel())	, res.getString("Tipo"));
		createControls(getClass(),res,p,p3,p2);
		add(p);
		add(p3);
		add(p2);
		IconToggleButton bSysDef=(IconToggleButton) getControl("m_bSysDef");
		bSysDef.setIcon(ArchiveIf.defaultIcon);
		// Each listener calls applyDefault with its own toggle and its paired combo: m_bSysDef
		// with m_system, m_bShutterDef with m_shutter.
		bSysDef.addActionListener(e -> applyDefault((IconToggleButton) e.getSource(),(JComboBox) getControl("m_system")));
		bSysDef=(IconToggleButton) getControl("m_bShutterDef");
		bSysDef.setIcon(ArchiveIf.defaultIcon);
		bSysDef.addActionListener(e -> applyDefault((IconToggleButton) e.getSource(),(JComboBox) getControl("m_shutter")));
	}

	/** Senso: orizzontale oppure verticale.
		*/
	@Data(control=DataPanel.Ctrl.RadioList, toggles={Data.Toggle.horz,Data.Toggle.inPane},
		options={"Orizzontale","Verticale"})
	byte m_vertical;
	/** Usa il sistema di default.
	  */
	@Data(control=DataPanel.Ctrl.Image, width=1, format="Usa_default")
	boolean m_bSysDef;
	/** Sistema del profilo.
		*/
	@Data(control=DataPanel.Ctrl.ComboBoxEx, width=1)
	String m_system;
	/** Usa lo stile di default.
	  */
	@Data(control=DataPanel.Ctrl.Image,width=2, format="Usa_default")
	boolean m_bShutterDef;
	/** Stile della tapparella.
		*/
	@Data(control=DataPanel.Ctrl.ComboBox, width=2, editable=true)
	Schemes.ShutterStyle m_shutter;

	/**
	 * A selected toggle disables the combo and, if the list is not empty, picks entry 0 as the
	 * default. Deselecting only re-enables the combo and keeps the current choice.
	 */
	private static void applyDefault(IconToggleButton src, JComboBox c) {
		boolean b=!src.isSelected();
		c.setEnabled(b);
		if (!b && c.getModel().getSize()>0) c.setSelectedIndex(0);
	}

	boolean enabledFlag;

	@Override
	public final void verify(boolean toContext) throws DataException {
		// The system model is rebuilt on every load from the archive's ShutterSlat entries, before
		// transferData puts the stored value into it.
		if (!toContext) 
			setComboModel("m_system",new KeyUM(ArchiveIf.Use.ShutterSlat).idCombo(archive));
		transferData(toContext, this);

		if (!toContext) {
			IconToggleButton b=(IconToggleButton) getControl("m_bSysDef");
			// applyDefault runs after transferData, so it acts on the freshly loaded toggle state.
			// With a default selected, the combo is reset to entry 0 even if a different value was
			// just loaded.
			b.setEnabled(enabledFlag); applyDefault(b, (JComboBox) getControl("m_system"));
			b=(IconToggleButton) getControl("m_bShutterDef");
			b.setEnabled(enabledFlag); applyDefault(b, (JComboBox) getControl("m_shutter"));
		}
	}
}
