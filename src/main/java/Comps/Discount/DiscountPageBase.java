/*
 * Shared state of a discount tab: the list it edits and the archive for lookups. Subclasses supply
 * the table model and the file filter used by load and save.
 */
package Comps.Discount;

import Comps.compsarchive.CompsArchive;

import com.mirivia.storage.ItemFilter;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.table.TableModelSb;

import java.util.List;

public abstract class DiscountPageBase<T extends Discount> extends FormPanel {
	
	List<T> discounts;

	CompsArchive archive;
	
	abstract TableModelSb<T> getTableModel();

	abstract ExtensionFilter getExtensionFilter();

	final class ExtensionFilter extends ItemFilter {

		String ext;
		
		public ExtensionFilter(String ext) {
			// Accepts items whose name ends with ext. ext is kept so the chooser and save can use
			// the suffix.
			super( v -> v.getName().endsWith(ext) );
			this.ext = ext;
		}
		
	}

}
