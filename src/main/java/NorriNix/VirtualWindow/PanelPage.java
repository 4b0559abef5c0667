/*
 * Dialog page for a panel element. It builds titled groups of controls from the @Data fields,
 * fills the glass combo from the chosen system, and lets the grille pair be entered either as
 * whole-number values or as millimetre sizes. Flipping the grille toggle reads both values,
 * converts each through the window's workspace computeStep, and writes them back. verify(false)
 * refreshes enablement, labels and the system list before loading fields into controls.
 * verify(true) reads the controls back, then truncates or range-checks the grilles.
 */
package NorriNix.VirtualWindow;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyY;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.RangeException;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import java.awt.FlowLayout;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public final class PanelPage extends WindowDialog {

	static final ResourceBundle res=ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");
	/**
	 * Required combo whose selection drives the m_glass list through linkCombos; its own items are
	 * rebuilt on every verify(false).
	 */
	@Data(control=DataPanel.Ctrl.ComboBoxEx,width=1,required=true)
	String m_system;
	@Data(control=DataPanel.Ctrl.ComboBoxI,width=1,required=true)
	String m_glass;

	/**
	 * Not bound to a control; verify(false) uses it to enable or disable one item of the m_flag
	 * combo.
	 */
	boolean flagValue;
	@Data(control=DataPanel.Ctrl.Toggle,format="AntaScuro",width=2)
	boolean m_bScuro;
	@Data(control=DataPanel.Ctrl.ComboBoxEx)
	byte m_flag;
	enum GrilleType {
		InglesinaNL,
		InglesinaNH;
		
		@Override
		public final String toString() {
			return res.getString(name());
		}
	}
	/**
	 * Grille pair shown as fields m_grilles_0 (x) and m_grilles_1 (y); whether they hold whole
	 * numbers or millimetres follows m_bGrillesMode.
	 */
	@Data(control=DataPanel.Ctrl.TextField,width=3,min="0",enumClass=GrilleType.class)
	RealPoint m_grilles=new RealPoint();
	@Data(control=DataPanel.Ctrl.Toggle,format="Verticale",width=3)
	boolean m_bGrillesVert;
	/**
	 * Mode the grille values are currently expressed in; the listener sets it only after a
	 * conversion succeeds, so a failed read can restore the toggle to it.
	 */
	@Data(control=DataPanel.Ctrl.Toggle,format="InglesinaN",width=3)
	boolean m_bGrillesMode;

	/**
	 * Not bound to a control; verify(false) applies it to every component inside grilleModePanel.
	 */
	boolean gridsEnabled;
	private final JPanel grilleModePanel;
	
	public PanelPage() {
		super(new FlowLayout());
		// Replaces the layout given to the superclass constructor so the four groups added below
		// stack vertically.
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setTitle(res.getString("Pannello"));
		JPanel beadPanel=new JPanel(),glassPanel=new JPanel(),shutterPanel=new JPanel();
		grilleModePanel=new JPanel(new PanelLayout(2,true));
		setBorderTitle(beadPanel,res.getString("Posizione_fermavetri"));
		setBorderTitle(glassPanel,res.getString("Vetro"));
		setBorderTitle(grilleModePanel,res.getString("Inglesina"));
		createControls(PanelPage.class,res,beadPanel,glassPanel,shutterPanel,grilleModePanel);
		add(beadPanel);
		add(glassPanel);
		add(shutterPanel);
		add(grilleModePanel);
		// Whenever m_system changes, the glass list is rebuilt from a KeyA for that system with
		// AccType Vetratura and the archive's rough2 default.
		linkCombos("m_glass","m_system",(s)-> new KeyA((String)s, KeyA.AccType.Vetratura).buildComboItems(archive,EnumSet.of(CompsArchive.Defaults.rough2),this),null);
		setComboModel("m_flag",new ItemListModel(CompsSolution.gbPosItems()));
		addChangeListener("m_bGrillesMode",(b)-> {
			try {
				boolean val=((JToggleButton)b).isSelected();
				setGrilleLabels(val);
				// Reads the typed grille text into m_grilles before converting; unreadable input
				// throws DataException and skips to the rollback below.
				transferData(true,this,new String[]{"m_grilles"});
				// converts both grille values to the representation of the selected mode
				for (int i=0;i<2;i++) {
					Holder sub=new Holder();
					// The first argument is the reverse of the new mode, the second selects y over
					// x; the new whole-number mode keeps the returned int, millimetre mode keeps
					// the Double left in the Holder.
					int res=((Panel)window).workSpace.computeStep(!val,i!=0,0.0,m_grilles.getCoordinate(i!=0),sub);
					if (val) m_grilles.setCoordinate(i!=0,res);
					else m_grilles.setCoordinate(i!=0,((Double)sub.getItem()).doubleValue());
				}
				transferData(false,this,new String[]{"m_grilles"});
				m_bGrillesMode=val;
			} catch (DataException ex) {
				// values could not be read: return the toggle and labels to the mode of the values
				((JToggleButton)b).setSelected(m_bGrillesMode);
				setGrilleLabels(m_bGrillesMode);
			}
		});
	}

	/**
	 * True shows the resource labels and tooltips for whole-number entry; false shows "mm L" and
	 * "mm H" with the millimetre tooltips.
	 */
	private void setGrilleLabels(boolean val) {
		setLabel("m_grilles_0",val?res.getString("InglesinaNL"):"mm L");
		setLabel("m_grilles_1",val?res.getString("InglesinaNH"):"mm H");
		((JTextField)getControl("m_grilles_0")).setToolTipText(val?
				res.getString("InglesinaNLT"):res.getString("InglesinaLT"));
		((JTextField)getControl("m_grilles_1")).setToolTipText(val?
				res.getString("InglesinaNHT"):res.getString("InglesinaHT"));
	}
	
	@Override
	public final void verify(boolean check) throws DataException {
		if (!check) {
			// Targets the item whose value is one past GbPos.no's ordinal; if that ordinal were 0,
			// item 1 would be toggled.
			enableItem("m_flag",(byte)CompsSolution.GbPos.no.ordinal()+1,flagValue);
			for (int i=0;i<grilleModePanel.getComponentCount();i++)
				grilleModePanel.getComponent(i).setEnabled(gridsEnabled);
			setGrilleLabels(m_bGrillesMode);
			setComboModel("m_system",new KeyY().systemCombo(archive,EnumSet.noneOf(CompsArchive.Defaults.class), KeyA.AccType.Vetratura));
			}
		transferData(check,this,new String[0]);
		if (check) 
			if (m_bGrillesMode) {
				// Whole-number mode truncates toward zero, so 3.7 becomes 3.
				m_grilles.x=(int)m_grilles.x;
				m_grilles.y=(int)m_grilles.y;
			} else {
				// Millimetre mode allows 0 but rejects any positive value under 32: 20 throws a
				// RangeException quoting 32, while 0 and 32 pass.
				if (m_grilles.x<32.0&&m_grilles.x>0) throw new RangeException(false,null,Utils.formatNumber(32.0));
				if (m_grilles.y<32.0&&m_grilles.y>0) throw new RangeException(false,null,Utils.formatNumber(32.0));
			}
	}
}
