/*
 * Shows thermal-zone settings and stores them in the application config under the keys COM, FShut,
 * CZT, UW and SUW. The municipality combo is linked to a group combo built from the comuni map.
 * Each verify(false) takes the zone list from zoneValues before the fields are shown.
 */
package NorriNix.Preferences;

import NorriNix.NorriNix;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.layout.PanelLayout;

public final class ThermalZonePreferences extends PreferencesPage {

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Fascia")
	public String m_czt;

	/**
	 * min and max limit the factor to the range 0 to 1.
	 */
	@Data(control = DataPanel.Ctrl.TextField, format = "FShut", min = "0", max = "1")
	public double m_fshut;

	@Data(control = DataPanel.Ctrl.ComboBoxI, format = "_Comune_", tooltip = "Zona_termica")
	public String m_com;

	@Data(control = DataPanel.Ctrl.TextField, format = "Uw")
	public double m_uw;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "SUw", options = {"Mai", "A_Scelta", "Sempre"})
	public int m_sampleUw;

	public ThermalZonePreferences() {
		super (new PanelLayout(2, true));
		setTitle(NorriNix.bundle.getString("Zona_termica"));
		createControls(getClass(), NorriNix.bundle);
		
		// the first function lists the municipalities of a group, the second finds the group of a municipality
		linkCombos("m_com", "m_com_IN",
				(Object obj) -> 
				NorriNix.getInstance().comuni.get(obj).keySet().stream()
					.sorted()
					.map(s -> new ComboItem<>(s, s, NorriNix.getInstance().comuni.get(obj).get(s))),
				(Object obj) -> 
				NorriNix.getInstance().comuni.entrySet().stream()
					.filter(e -> e.getValue().containsKey(obj))
					.map(e -> e.getKey())
					.findFirst()
					.orElse(null));
		
		// Group names are sorted, so the list order does not follow the map's own order.
		setComboModel("m_com_IN", new ItemListModel(NorriNix.getInstance().comuni.keySet().stream().sorted()));
	}
	
	@Override
	public final boolean load() {
		m_com = NorriNix.getInstance().getConfig(false).getString("COM");
		m_fshut = NorriNix.getInstance().getConfig(false).getDouble("FShut");
		m_czt = NorriNix.getInstance().getConfig(false).getString("CZT");
		m_uw = NorriNix.getInstance().getConfig(false).getDouble("UW");
		m_sampleUw = NorriNix.getInstance().getConfig(false).getInt("SUW", 0);
		return true;
	}
	
	@Override
	public final void save() {
		// A null municipality leaves the stored COM as it was, while m_czt is passed to put even
		// when null.
		if (m_com != null)
			NorriNix.getInstance().getConfig(false).put("COM", m_com);
		NorriNix.getInstance().getConfig(false).setDouble("FShut", m_fshut);
		NorriNix.getInstance().getConfig(false).put("CZT", m_czt);
		NorriNix.getInstance().getConfig(false).setDouble("UW", m_uw);
		NorriNix.getInstance().getConfig(false).setInt("SUW", m_sampleUw);
	}

	@Override
	public final void verify(boolean accept) throws DataException {
		// The zone list is rebuilt before transferData, so m_czt is shown against the current
		// keys, in the key set's iteration order.
		if (!accept)
			setComboModel("m_czt", new ItemListModel(NorriNix.getInstance().zoneValues.keySet().stream()));
		transferData(accept, this, new String[] {});
	}
}
