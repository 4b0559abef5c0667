/*
 * A dialog tab that edits accessory price variations in a table. The table model works on its own
 * rows: a commit copies them into the page's discounts list, and a cancel reloads them from it.
 * Before checking the table, verify refreshes the editor's system and class lists from the
 * archive. This tab's files use the ".va" extension.
 */
package Comps.Discount;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyY;

import com.mirivia.swingEx.checklist.ItemListModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;

public final class AccessoryDiscountPage
	extends DiscountPageBase<DiscountAccessory> {

	final static ResourceBundle res = ResourceBundle
			.getBundle("Comps" +".Res");

	final class AccessoryTableModel
		extends TableModelSb {

		private AccessoryDiscountPage page;

		public AccessoryTableModel(ColumnDef[] fields ) {
			super(fields, DiscountAccessory.class);
			page = AccessoryDiscountPage.this;
			setModifiersFunction( v -> editModes );
		}
		
		@Override
		public final void onCommit(boolean commit) throws DataException {
			// A commit makes the edited rows replace page.discounts. Otherwise the rows are reset
			// from page.discounts, which drops the edits.
			if (commit)
				Utils
					.copyList(getRows(), page.discounts);
			else
				Utils.copyList(page.discounts, getRows() );
		}

		@Override
		public final void showEditor(boolean commit, TableData dt) throws DataException {
			DiscountAccessory s = (DiscountAccessory) dt;
			super.showEditor(commit, s);
			// When the editor's values are committed, an entry with all three variations zero is
			// rejected, whether it is new or an existing one being edited.
			if (commit)
				if (!Arrays.stream(s.m_vars).anyMatch( d -> {
					if (d != 0.)
						return true;
					return false;
				}))
					throw new DataException(res.getString("Nessuna_variazione"));
		}

	}

	/**
	 * The order matches DiscountAccessory.getValue indexes 0 to 3: name, system, date and
	 * formatted variations.
	 */
	private static final ColumnDef[] columns = {
			new ColumnDef( res.getString("Nome"), 150, 2 ),
			new ColumnDef( res.getString("Sistema"), 100, 2),
			new ColumnDef( res.getString("Data"), 100, 2 ),
			new ColumnDef( res.getString("Variazione"), 100, 4 ) };

	private final AccessoryTableModel tableModel = new AccessoryTableModel(columns);
	
	private final DataTable table = new DataTable(tableModel);

	public AccessoryDiscountPage() {
		setTitle( res.getString("Variazioni_Prezzi_Accessori"));
		add( new JScrollPane(table) );
		
		DataPanel pnl = tableModel.getDataPanel();
		// Builds the editor panel's controls for DiscountAccessory, with texts from res.
		pnl.createControls(DiscountAccessory.class, res);
	}

	@Override
	final public void verify(boolean bForced) throws DataException {
		// Only when not forced, the "m_ss" and "m_groups" choices are rebuilt from archive.
		// archive must already be assigned, which Discount.showDialog does before showing the
		// dialog.
		if (!bForced) {
			tableModel.getDataPanel().setComboModel("m_ss",
					new KeyY().systemCombo(archive,
							EnumSet.of(CompsArchive.Defaults.def), null));
			tableModel.getDataPanel().setComboModel("m_groups", new ItemListModel(archive.getCCEntries()));
		}
		verifyTable(tableModel, bForced);
	}

	@Override
	final TableModelSb<DiscountAccessory> getTableModel() {
		return tableModel;
	}

	@Override
	final DiscountPageBase<DiscountAccessory>.ExtensionFilter getExtensionFilter() {
		return new DiscountPageBase.ExtensionFilter(".va");
	}

}
