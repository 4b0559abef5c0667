/*
 * Shows the data, document and image directories and the language in a form, with a button bar
 * below for deleting lock and temporary files and for changing the admin and user passwords. The
 * file buttons act at once on the chosen directories. New passwords are only kept in public
 * fields, with passwordChanged set, for the caller to read. verify decides by role what can be
 * edited and rejects an accepted form that has no data directory. load and save leave the config
 * untouched.
 */
package NorriNix.Preferences;

import Comps.WinAidApp;

import NorriNix.NorriNix;

import com.mirivia.crypto.ButtonPanel;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.ItemFilter;
import com.mirivia.swingEx.FileField;
import com.mirivia.swingEx.apps.PasswordChangeDialog;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;

public final class GeneralPreferences extends PreferencesPage {

	@Data(control = DataPanel.Ctrl.File, format = "Directory_dei_dati")
	public ConfigNode m_dataPath;
	@Data(control = DataPanel.Ctrl.File, format = "Directory_dei_doc")
	public ConfigNode m_docPath;
	@Data(control = DataPanel.Ctrl.File, format = "Directory_img")
	public ConfigNode m_imgPath;
	
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Language")
	public String m_language;

	/**
	 * Filled only through the password buttons, which are added only outside demo mode.
	 */
	public boolean passwordChanged;
	public String adminPassword;
	public String userPassword;

	private final JButton cancelFilesButton = new JButton(NorriNix.bundle.getString("Cancella_files_di"));
	private final JButton cancelTempButton = new JButton(NorriNix.bundle.getString("Cancella_tmp"));
	private final ButtonPanel buttonBar;

	private final JButton changeAdminPasswordButton = new JButton(NorriNix.bundle.getString("Modifica_parola_dA"));
	private final JButton changeUserPasswordButton = new JButton(NorriNix.bundle.getString("Modifica_parola_dU"));

	/**
	 * Selects files whose names end in .lck.
	 */
	private static final ItemFilter lockFileFilter = new ItemFilter(
			f -> f.getName().endsWith(".lck"));
	/**
	 * matches tests the whole name, so it selects names ending in a tilde followed by optional
	 * digits, for example report.txt~ and report.txt~3, but not report~.txt.
	 */
	private static final ItemFilter tempFileFilter = new ItemFilter(
			f -> f.getName().matches(".*~\\d*"));

	public GeneralPreferences() {
		super (new BorderLayout());
		setTitle(NorriNix.bundle.getString("Conf"));
		boolean demo = NorriNix.getInstance().isDemo();

		final JPanel sc = new JPanel(new PanelLayout());
		createControls(getClass(), NorriNix.bundle, sc);
		add(sc, BorderLayout.NORTH);

		((FileField) getControl("m_dataPath")).setStorage(NorriNix.getInstance().storage, 1, 0);
		((FileField) getControl("m_docPath")).setStorage(NorriNix.getInstance().storage, 1, 0);
		((FileField) getControl("m_imgPath")).setStorage(NorriNix.getInstance().storage, 1, 0);

		buttonBar = new ButtonPanel();
		// In demo mode no buttons are added, so the bar stays empty and files and passwords cannot
		// be changed from this page.
		if (!demo) {
			buttonBar.add(cancelFilesButton);
			cancelFilesButton.addActionListener(e -> {
				if (!NorriNix.getInstance().confirm(NorriNix.bundle.getString("Cancella_files_di_p"), null))
					return;
				// Files are deleted in the data directory, and in the document directory only when
				// one is set.
				m_dataPath.deleteFiles(lockFileFilter);
				if (m_docPath != null)
					m_docPath.deleteFiles(lockFileFilter);
			});

			buttonBar.add(cancelTempButton);
			cancelTempButton.addActionListener(e -> {
				if (!NorriNix.getInstance().confirm(NorriNix.bundle.getString("Cancella_tmp_p"), null))
					return;
				m_dataPath.deleteFiles(tempFileFilter);
				if (m_docPath != null)
					m_docPath.deleteFiles(tempFileFilter);
			});

			buttonBar.add(changeAdminPasswordButton);
			changeAdminPasswordButton.addActionListener(e -> changePassword(true));
			buttonBar.add(changeUserPasswordButton);
			changeUserPasswordButton.addActionListener(e -> changePassword(false));
		}

		add(buttonBar, BorderLayout.SOUTH);
	}

	/**
	 * A null result leaves all three fields untouched. Once set, passwordChanged stays true.
	 */
	private void changePassword(boolean admin) {
		String password = PasswordChangeDialog.changePassword();
		if (password != null) {
			passwordChanged = true;
			if (admin)
				adminPassword = password;
			else
				userPassword = password;
		}
	}

	@Override
	public final void verify(boolean accept) throws DataException {
		if (!accept) {
			// Only admins get the button bar and the directory fields. The language combo is also
			// open to plain users, but not in demo mode.
			boolean bEn = NorriNix.getInstance().role == WinAidApp.Role.Admin;
			FormPanel.setEnabledRecursive(buttonBar, bEn);
			setControlEnabled("m_dataPath", bEn);
			setControlEnabled("m_docPath", bEn);
			setControlEnabled("m_imgPath", bEn);
			setControlEnabled("m_language", !NorriNix.getInstance().isDemo()
					&& (bEn || NorriNix.getInstance().role == WinAidApp.Role.User));

			// With no archive, or in demo mode, the language combo keeps the model it already had.
			if (NorriNix.getInstance().archive != null && !NorriNix.getInstance().isDemo()) {
				setComboModel("m_language", new DefaultComboBoxModel(NorriNix.getInstance().archive.translations.keySet().toArray()));
			}
		}
	
		// The null check comes after transferData, so it tests the directory just taken from the
		// control.
		transferData(accept, this, new String[] {});
		if (accept && (m_dataPath == null))
			throw new DataException(NorriNix.bundle.getString("InvPath"));
	}

	/**
	 * Returns false and reads nothing, unlike the pages that fill their fields from the config;
	 * save likewise writes nothing.
	 */
	@Override
	public final boolean load() {
		return false;
	}

	@Override
	public final void save() throws IOException {
	}
}
