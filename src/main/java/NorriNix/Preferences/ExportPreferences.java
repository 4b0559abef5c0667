/*
 * Builds a preferences page of export, pricing and display settings whose controls come from the
 * @Data-annotated fields, and moves values between those fields and the application config. load
 * copies config entries into the fields and save writes them back under the same keys; m_orderNo,
 * m_client, m_ref, m_bConf, m_bXclCurve and m_bPastePar are not read or written there. The caller
 * sets editable and document before verify(false), which enables controls, rebuilds the commercial
 * list and fills the controls; verify(true) copies control values back into the fields. The reset
 * button renumbers the attached document's windows and shows its new reference.
 */
package NorriNix.Preferences;

import Comps.WinAidApp;

import NorriNix.OrderDoc;
import NorriNix.NorriNix;
import NorriNix.WinDoc;
import NorriNix.commercial.CommercialIf;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.Utils;

import java.awt.GridLayout;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JPanel;

public final class ExportPreferences extends PreferencesPage {

	/**
	 * The int holds the position of the chosen option, so 0 is No, 1 is S and 2 is Su_richiesta;
	 * m_xcm and m_xbf use the same three choices.
	 */
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Esporta_listino", options = {"No", "S", "Su_richiesta"})
	public int m_xpl;
	/**
	 * Its list is built in the constructor with the row counts 4 through 8, held as Integer items.
	 */
	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Righe_in_listino")
	public int m_nRows;
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Riempimento_disegno", options = { "Retinatura", "Colore", "Nessuno" })
	public int m_fillType;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Ricarica_l_archivio", options = {"Mai", "Su_richiesta", "Automaticamente"})
	public int m_reloadDB;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Esporta_commerciale", options = {"No", "S", "Su_richiesta"})
	public int m_xcm;
	/**
	 * Holds the commercial option as text, and its list is rebuilt on each verify(false) depending
	 * on a feature check.
	 */
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Esporta_commerciale")
	public String m_commercial;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Esporta_tagli", options = { "No", "S", "Su_richiesta" })
	public int m_xbf;

	@Data(control = DataPanel.Ctrl.TextField, format = "Tempo_intestatura")
	public double m_buttingTime;
	@Data(control = DataPanel.Ctrl.TextField, format = "Tempo_tagli")
	public double m_cuttingTime;

	/**
	 * The annotation sets a lower bound of 0.000001, so zero lies outside the accepted range for
	 * the conversion factor.
	 */
	@Data(control = DataPanel.Ctrl.TextField, format = "Conversione_valuta", min = "0.000001")
	public double m_currency;
	/**
	 * Shown with the labels 1 to 10 built in the constructor, and forced to 0 for guests after an
	 * accepted verify.
	 */
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Use_PL")
	public int m_currPrice;
	@Data(control = DataPanel.Ctrl.TextField, format = "OrderNo")
	public int m_orderNo;
	@Data(control = DataPanel.Ctrl.TextField, format = "Client")
	public String m_client;
	@Data(control = DataPanel.Ctrl.TextField, format = "Posizione")
	public int m_ref;
	@Data(control = DataPanel.Ctrl.CheckBox, format = "Calcolo_confezione", width = 1)
	public boolean m_bConf;
	@Data(control = DataPanel.Ctrl.CheckBox, format = "Misure_nelle_sezioni", width = 1)
	public boolean m_bMeasure;
	@Data(control = DataPanel.Ctrl.CheckBox, format = "Shape", width = 1)
	public boolean m_bShape;

	@Data(control = DataPanel.Ctrl.CheckBox, format = "LockTree", width = 1)
	public boolean m_bLockTree;	
	@Data(control = DataPanel.Ctrl.CheckBox, format = "XclCurve", width = 1)
	public boolean m_bXclCurve;
	@Data(control = DataPanel.Ctrl.CheckBox, format = "ImgPL", width = 1)
	public boolean m_bImgPL;
	@Data(control = DataPanel.Ctrl.CheckBox, format = "PastePar", width = 1)
	public boolean m_bPastePar;

	private final JButton resetRefButton = new JButton(NorriNix.bundle.getString("ResetRef"));
	/**
	 * Supplied by the caller. When it is null, verify(false) disables the reset button and the
	 * button's listener does nothing. The listener casts it to OrderDoc.
	 */
	public WinDoc document;

	/**
	 * Defaults to false, so unless the caller sets it before verify(false), every control listed
	 * in verify is disabled.
	 */
	public boolean editable = false;

	public ExportPreferences() {
		super (new PanelLayout(2, true));
		setTitle(NorriNix.bundle.getString("Preferenze"));

		// GridLayout with 2 rows and 0 columns fills by rows and adds columns as needed, so for
		// example 10 components become 2 rows of 5.
		final JPanel p1 = new JPanel(new GridLayout(2, 0));
		createControls(getClass(), NorriNix.bundle, this, p1);
		add(p1);

		setComboModel("m_nRows", new ItemListModel(IntStream.rangeClosed(4, 8).mapToObj(i -> new ComboItem<>(Integer.valueOf(i)))));
		// The labels run one above the index: i = 0 shows 1 and i = 9 shows 10.
		setComboModel("m_currPrice", new ItemListModel(IntStream.range(0, 10).mapToObj(i -> Integer.toString(i + 1))));
		// Guests cannot change the price selection, and verify also forces it to 0 for them.
		setControlEnabled("m_currPrice", NorriNix.getInstance().role != WinAidApp.Role.Guest);

		// Renumbering changes the document's reference, so m_ref is copied only after it. Only
		// that field is then pushed to its control, which leaves other edited controls as they
		// are.
		resetRefButton.addActionListener(e -> {
			if (document != null) {
				((OrderDoc) document).renumberWindows();
				m_ref = document.m_ref;
				try {
					transferData(false, this, new String[] {"m_ref"});
				} catch (DataException ex) {
				}
			}
		});

		// Added after createControls, so the button comes after the annotated controls in p1.
		p1.add(resetRefButton);
	}

	@Override
	public final boolean load() {
		// Every value comes from the node returned by getConfig(false). The int and boolean reads
		// fall back to 0 or false when a key is absent, while the string and double reads pass no
		// default.
		m_bLockTree = NorriNix.getInstance().getConfig(false).getBoolean("LockTree", false);
		m_currPrice = NorriNix.getInstance().getConfig(false).getInt("CurrPrice", 0);
		m_reloadDB = NorriNix.getInstance().getConfig(false).getInt("ReloadDB", 0);
		m_xbf = NorriNix.getInstance().getConfig(false).getInt("ExportBF", 0);
		m_xcm = NorriNix.getInstance().getConfig(false).getInt("ExportCM", 0);
		m_xpl = NorriNix.getInstance().getConfig(false).getInt("ExportPL", 0);
		m_commercial = NorriNix.getInstance().getConfig(false).getString("Commercial");
		m_fillType = NorriNix.getInstance().getConfig(false).getInt("FillType", 0);
		m_bMeasure = NorriNix.getInstance().getConfig(false).getBoolean("Measure", false);
		m_bImgPL = NorriNix.getInstance().getConfig(false).getBoolean("ImgPL", false);
		m_bShape = NorriNix.getInstance().getConfig(false).getBoolean("AbacusShape", false);
		m_nRows = NorriNix.getInstance().getConfig(false).getInt("NofRows", 0);
		m_buttingTime = NorriNix.getInstance().getConfig(false).getDouble("ButtingTime");
		m_cuttingTime = NorriNix.getInstance().getConfig(false).getDouble("CuttingTime");
		m_currency = NorriNix.getInstance().getConfig(false).getDouble("Currency");
		return true;
	}

	@Override
	public final void save() {
		// Uses the same keys that load reads, so a save followed by a load restores these fields;
		// m_commercial is stored as a string with put.
		NorriNix.getInstance().getConfig(false).setBoolean("LockTree", m_bLockTree);
		NorriNix.getInstance().getConfig(false).setInt("CurrPrice", m_currPrice);
		NorriNix.getInstance().getConfig(false).setInt("ReloadDB", m_reloadDB);
		NorriNix.getInstance().getConfig(false).setInt("ExportBF", m_xbf);
		NorriNix.getInstance().getConfig(false).setInt("ExportCM", m_xcm);
		NorriNix.getInstance().getConfig(false).setInt("ExportPL", m_xpl);
		NorriNix.getInstance().getConfig(false).put("Commercial", m_commercial);
		NorriNix.getInstance().getConfig(false).setInt("FillType", m_fillType);
		NorriNix.getInstance().getConfig(false).setBoolean("Measure", m_bMeasure);
		NorriNix.getInstance().getConfig(false).setBoolean("ImgPL", m_bImgPL);
		NorriNix.getInstance().getConfig(false).setBoolean("AbacusShape", m_bShape);
		NorriNix.getInstance().getConfig(false).setInt("NofRows", m_nRows);
		NorriNix.getInstance().getConfig(false).setDouble("ButtingTime", m_buttingTime);
		NorriNix.getInstance().getConfig(false).setDouble("CuttingTime", m_cuttingTime);
		NorriNix.getInstance().getConfig(false).setDouble("Currency", m_currency);
	}

	@Override
	public final void verify(boolean accept) throws DataException {
		// Runs only on the display pass. Control states and the commercial list are set before
		// transferData fills the controls, so m_commercial is matched against the rebuilt list.
		if (!accept) {
			setControlEnabled("m_xpl", editable);
			setControlEnabled("m_nRows", editable);
			setControlEnabled("m_currency", editable);
			setControlEnabled("m_reloadDB", editable);
			setControlEnabled("m_xcm", editable);
			setControlEnabled("m_xbf", editable);
			setControlEnabled("m_orderNo", editable);
			setControlEnabled("m_client", editable);
			setControlEnabled("m_bConf", editable);
			setControlEnabled("m_bMeasure", editable);
			setControlEnabled("m_bShape", editable);
			setControlEnabled("m_bXclCurve", editable);
			setControlEnabled("m_bImgPL", editable);
			setControlEnabled("m_bPastePar", editable);
			setControlEnabled("m_commercial", editable);
			// The reset button needs a document to renumber.
			resetRefButton.setEnabled(document != null);
			// without this feature only the first commercial option is offered
			if (NorriNix.getInstance().hasFeature((short) 32))
				setComboModel("m_commercial", new ItemListModel(Utils.enumNames(CommercialIf.Commercials.values(), null)));
			else
				setComboModel("m_commercial", new ItemListModel(Arrays.asList(CommercialIf.Commercials.values()[0].toString())));
		}

		// With accept true this copies the edited controls into the fields; with false it shows
		// the fields in the controls.
		transferData(accept, this, new String[] {});
		if (accept) {
			// This runs after transferData, which would otherwise replace the forced 0 with the
			// control's value.
			if (NorriNix.getInstance().role == WinAidApp.Role.Guest)
				m_currPrice = 0;
		}
	}
}
