/*
 * Base for preference pages: a FormPanel whose subclasses fill their fields in load and persist
 * them in save.
 */
package NorriNix.Preferences;

import com.mirivia.swingEx.dialogs.FormPanel;

import java.awt.LayoutManager;
import java.io.IOException;

public abstract class PreferencesPage extends FormPanel {
	
	public abstract boolean load();
	public abstract void save() throws IOException;

	public PreferencesPage(LayoutManager layout) {
		super (layout);
	}
}
