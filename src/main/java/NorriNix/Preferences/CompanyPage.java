/*
 * Edits the company identity: name, address, city, phone, fax, legal, tax and registry fields, a
 * logo file and the D_UNIQUE flag. load reads the text fields and the logo name from
 * getConfig(true) and the flag from getConfig(false), and save writes the same keys back. The logo
 * is kept in the config as a string and turned back into a ConfigNode through StorageManager when
 * loaded. verify copies values between controls and fields and, on apply, passes the chosen logo
 * to Arrange.readLogo.
 */
package NorriNix.Preferences;

import static NorriNix.NorriNix.bundle;

import NorriNix.NorriNix;

import com.mirivia.printing.Arrange;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageManager;
import com.mirivia.swingEx.FileField;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.layout.PanelLayout;

import java.io.IOException;

@SuppressWarnings("serial")
public final class CompanyPage extends PreferencesPage
{
	@Data(control=Ctrl.TextField,	format="CE_COMPANY") public String m_company;
	@Data(control=Ctrl.TextField,	format="CE_ADDRESS") public String m_address;
	@Data(control=Ctrl.TextField,	format="City") public String m_city;
	@Data(control=Ctrl.TextField,	format="CE_TEL") public String m_tel;
	@Data(control=Ctrl.TextField,	format="CE_FAX") public String m_fax;
	@Data(control=Ctrl.TextField,	format="CE_Others") public String m_others;
	@Data(control=Ctrl.TextField,	format="CE_LEGAL") public String m_legal;
	@Data(control=Ctrl.TextField,	format="CE_IVA") public String m_iva;
	@Data(control=Ctrl.TextField,	format="CE_CCIAA") public String m_cciaa;
	@Data(control=Ctrl.TextField,	format="CE_CCIAAN") public String m_cciaan;
	/**
	 * Persisted as its description() string under Logo; load rebuilds it with
	 * StorageManager.getNode.
	 */
	@Data(control=Ctrl.File,			format="Logo") public ConfigNode m_logo;
	/**
	 * Unlike the text fields, kept in getConfig(false) under D_UNIQUE.
	 */
	@Data(control=Ctrl.CheckBox,		format="CE_Unique") public boolean m_dUnique;
	
	public CompanyPage()
	{
		super(new PanelLayout(2, true));
		setTitle(bundle.getString("CE_COMPANY"));
		createControls(this.getClass(), bundle);
		// Valid only after createControls; the Ctrl.File control is a FileField.
		FileField logo = (FileField)getControl("m_logo");
		// The file control picks nodes from the same StorageManager that load uses to resolve the
		// stored logo name.
		logo.setStorage(StorageManager.getInstance(), 0, 0);
	}
	
	@Override
	public final boolean load()
	{
		// The config keys are separate from the bundle keys in the @Data formats and differ in
		// case (CE_Address against CE_ADDRESS); save must use exactly these spellings or the value
		// is lost on the next load.
		m_address	= NorriNix.getInstance().getConfig(true).getString("CE_Address");
		m_city		= NorriNix.getInstance().getConfig(true).getString("CE_City");
		m_company	= NorriNix.getInstance().getConfig(true).getString("CE_Company");
		m_tel		= NorriNix.getInstance().getConfig(true).getString("CE_Tel");
		m_fax		= NorriNix.getInstance().getConfig(true).getString("CE_Fax");
		m_others	= NorriNix.getInstance().getConfig(true).getString("CE_Others");
		m_legal		= NorriNix.getInstance().getConfig(true).getString("CE_Legal");
		m_cciaa		= NorriNix.getInstance().getConfig(true).getString("CE_CCIAA");
		m_cciaan	= NorriNix.getInstance().getConfig(true).getString("CE_CCIAAN");
		m_iva		= NorriNix.getInstance().getConfig(true).getString("CE_IVA");
		String logo	= NorriNix.getInstance().getConfig(true).getString("Logo");
		// A missing Logo entry leaves m_logo null without a storage lookup.
		m_logo		= logo == null ? null : StorageManager.getInstance().getNode(logo);
		// Defaults to false when the key is absent.
		m_dUnique	= NorriNix.getInstance().getConfig(false).getBoolean("D_UNIQUE", false);
		return true;
	}
	
	@Override
	public final void save() throws IOException
	{
		// Keys mirror load one for one; the order of the writes does not matter.
		NorriNix.getInstance().getConfig(true).put( 	"CE_Company",	m_company 	);
		NorriNix.getInstance().getConfig(true).put(	"CE_Address",	m_address 	);
		NorriNix.getInstance().getConfig(true).put( 	"CE_City", 		m_city 		);
		NorriNix.getInstance().getConfig(true).put( 	"CE_Tel", 		m_tel 		);
		NorriNix.getInstance().getConfig(true).put( 	"CE_Fax", 		m_fax 		);
		NorriNix.getInstance().getConfig(true).put( 	"CE_Others",	m_others 	);
		NorriNix.getInstance().getConfig(true).put( 	"CE_Legal", 	m_legal 	);
		NorriNix.getInstance().getConfig(true).put( 	"CE_CCIAA", 	m_cciaa 	);
		NorriNix.getInstance().getConfig(true).put( 	"CE_CCIAAN", 	m_cciaan 	);
		NorriNix.getInstance().getConfig(true).put( 	"CE_IVA", 		m_iva 		);
		// Stores the description string, the same form that load passes to getNode.
		NorriNix.getInstance().getConfig(true).put(	"Logo",	(m_logo != null) ? m_logo.description() : null );
		NorriNix.getInstance().getConfig(false).setBoolean( 	"D_UNIQUE", m_dUnique );
	}

	@Override
	public final void verify(boolean apply) throws DataException {
		transferData(apply, this, new String[0]);
		// The logo is read only on apply, after transferData has copied the chosen file into
		// m_logo.
		if( apply )
			Arrange.readLogo(m_logo);
	}
}
