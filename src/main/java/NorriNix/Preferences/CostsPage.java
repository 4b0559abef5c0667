/*
 * Edits the cost preferences: scrap, rounding and automatic time options at the top, and two
 * tables of CostItem rows below. The left table holds the three profile costs and five component
 * costs in place; the right table holds the user-defined costs, which are rebuilt into customCosts
 * when changes are committed. Each row is a CostData whose four columns show the cost's enabled
 * name, its price, its unit type (checked against the item's gridType) and, for costs with class
 * filters, whether it applies to the total; choosing the total opens a checklist that rewrites the
 * filters group by group. load hands the page to Costs.loadDefaults().exchange, verify checks both
 * tables before transferData, and save writes everything into one ParamMap stored under Cost.
 */
package NorriNix.Preferences;

import static NorriNix.NorriNix.bundle;

import Comps.compsarchive.CompsArchive;

import NorriNix.Costs;
import NorriNix.Costs.CostItem;
import NorriNix.NorriNix;

import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.swingEx.table.CellItem;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.ParamMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public final class CostsPage extends PreferencesPage
{
	/**
	 * The datatable model.
	 */
	final class CostTableModel extends TableModelSb
	{
		/**
		 * True for the fixed table, whose rows wrap the profileCosts and componentCosts items
		 * themselves; false for the custom table, whose rows become customCosts on commit.
		 */
		private final boolean fixedMode;
		
		public CostTableModel(ColumnDef[] columns, boolean fixed)
		{
			super( columns );
			setModifiersFunction( row -> insertDeleteModes );
			fixedMode = fixed;
		}

		@Override
		public final boolean isCellEditable(int rowIndex, int colIndex)
		{
			// Name and price can always be edited; the unit column only when gridType is positive,
			// and the apply column only when the cost has class filters, so a cost with gridType 0
			// and no filters edits just its first two columns.
			if( colIndex < 2 ) return true;
			Costs.CostItem item = ((CostData)getRow(rowIndex)).m_cost;
			if( colIndex == 2 )
			{
				if( item.gridType > 0 ) return true;
			}
			else if( item.classFilters != null ) return true; // colIndex == 3
			return false;
		}

		@Override
		public final TableData createRow() throws DataException
		{
			// The new row has no cost until showEditor binds one on apply.
			return new CostData(); }

		@Override
		public final void onCommit(boolean apply)
		{
			if( apply )
			{
				// The custom list is cleared and refilled in row order, so rows deleted from the
				// table drop out of customCosts; fixed rows already share their items with the
				// arrays and need no copying.
				if( !fixedMode )
					customCosts.clear();
				for( Object td : getRows() )
				{
					CostData cd = (CostData) td;

					// validate...
					Costs.CostItem ci = cd.m_cost;
					if( ci.gridType == 2 )
					{
						// Prices of gridType 2 costs are clamped to 0 through 100, so -5 becomes 0
						// and 130 becomes 100.
						if( ci.m_price < 0 )
							ci.m_price = 0;
						else if( ci.m_price > 100 )
							ci.m_price = 100;
					}
					
					// Update the preferences set.
					if( !fixedMode )
						customCosts.add(ci);
				}
			}
			else
			{
				// When not applying, the rows are rebuilt from the stored items: eight rows for
				// the fixed table, profiles first, or one per custom cost.
				clearRows();
				if( fixedMode )
				{
					for( int i = 0; i < 3; i++ )
						addRow( new CostData(profileCosts[i]) );
					for( int i = 0; i < 5; i++ )
						addRow( new CostData(componentCosts[i]) );
				}
				else 
				{
					for( Costs.CostItem ci : customCosts )
						addRow( new CostData(ci) );
				}
			}
		}

		@Override
		public final void showEditor(boolean apply, TableData td) throws DataException
		{
			CostData cd = (CostData) td;
			
			if( apply )
			{
				// An empty name stops the edit with a localized error and leaves the row unbound.
				if( costNameField.getText().isEmpty() )
					throw new DataException(bundle.getString("Immettere_un_costo"));

				hasChanges = true;
				// costs is the outer instance of the new item, so it must be set before a custom
				// row can be added.
				final CostItem nci = costs.new CostItem(3, true);
				nci.m_name = costNameField.getText();
				cd.bindCost(nci);
			}
		}
	}

	/**
	 * The "cost type" item for the combo box component.
	 */
	final class CostTypeItem implements CellItem
	{
		/**
		 * Index into unitNames, 0 through 3, matching CostItem.unitType.
		 */
		int typeCode;

		CostTypeItem(int typeCode) { this.typeCode = typeCode; }
		
		@Override
		public final boolean equals(Object value)
		{
			// Equality by typeCode lets the combo match a row's freshly built item to one of its
			// own entries; hashCode below agrees with it.
			if( value instanceof CostTypeItem )
				if( typeCode == ((CostTypeItem)value).typeCode )
					return true;
			return false;
		}

		@Override
		public final int hashCode() { return 679 + typeCode; }

		@Override
		public final void configureRenderer(TableCellRenderer renderer)
		{
			DefaultTableCellRenderer cellRenderer = (DefaultTableCellRenderer) renderer;
			cellRenderer.setText(toString());
		}

		@Override
		public final Comparable getSortKey() { return typeCode; }
		
		@Override
		public final String toString() { return unitNames[typeCode]; }
	}
	
	/**
	 * The combo box component.
	 */
	final class CostTypeCombo extends JComboBox<CostTypeItem>
	{
		CostTypeCombo()
		{
			// One entry per unitNames label, in index order.
			for( int i = 0; i < 4; i++ )
				addItem( new CostTypeItem(i) );
		}
	}
	
	/**
	 * The "cost name" item, shown as a check box with the localized cost name.
	 */
	final class CostNameItem implements CellItem
	{
		private CostItem m_cost;

		CostNameItem(CostItem cost) { m_cost = cost; }

		@Override
		public final void configureRenderer(TableCellRenderer renderer)
		{
			// The renderer must be a JCheckBox; its text comes from getSortKey, so the sort order
			// and the shown name use the same localized string.
			JCheckBox box = (JCheckBox) renderer;
			box.setSelected(m_cost.enabled);
			box.setText((String)getSortKey());
		}

		@Override
		public final Comparable getSortKey() { return Utils.localize(m_cost.m_name, bundle);	}
	}

	/**
	 * The data table row.
	 */
	class CostData implements TableData
	{
		/**
		 * Cell items built from m_cost by bindCost; m_type must be kept in step with
		 * m_cost.unitType, which setValue does for column 2.
		 */
		private CostNameItem m_name;
		private CostItem m_cost;
		private CostTypeItem m_type;

		CostData() {}
		public CostData( CostItem cost )
		{
			bindCost(cost);
		}
		
		public final void bindCost(CostItem ci)
		{
			m_cost = ci;
			m_type = new CostTypeItem(ci.unitType);
			m_name = new CostNameItem(ci);
		}
	
		@Override
		public Object getValue(int colIndex) throws NoSuchMethodException
		{
			switch( colIndex )
			{
			case 0:
				return m_name;
			case 1:
				return m_cost.m_price;
			case 2:
				return m_type;
			case 3:
				// Shows the Totale label when applyToTotal is set, Industriale otherwise, and "-"
				// for costs without class filters.
				return m_cost.classFilters != null
						? applyToOptions[m_cost.applyToTotal ? 1 : 0]
						: "-";
			default:
				throw new NoSuchMethodException();
			}
		}
       
        @Override
        public void setValue(int colIndex, Object value) throws NoSuchMethodException, DataException
		{
			switch( colIndex )
			{
			case 0:						// Cost name
				// A Boolean edit flips enabled instead of copying the value; anything else is
				// ignored, so the name cannot be typed here.
				if( value instanceof Boolean )
					m_cost.enabled = !m_cost.enabled;
				break;
			case 1:
				try {
					// On a parse error the price stays unchanged and the message is rethrown as a
					// DataException.
					m_cost.m_price = Utils.parseDouble((String)value);
				}
				catch( ParseException e )
					{ throw new DataException( e.getMessage() ); }
				break;
			case 2:
			{
				//Check the value
				int type = (((CostTypeItem)value).typeCode);
				// Allowed unit types per gridType: 1 takes 1 or 3, 2 takes 0 or 2, 3 takes 0, 1 or
				// 2, and any other gridType rejects every value; choosing type 1 for a gridType 2
				// cost fails.
				switch( m_cost.gridType )
				{
				case 1:
					if( type != 3 && type != 1 )
						throw new DataException( bundle.getString("Valore_non_consentito") );
					break;
				case 2:
					if( type != 0 && type != 2 )
						throw new DataException( bundle.getString("Valore_non_consentito") );
					break;
				case 3:
					if( type != 0 && type != 1
							&& type != 2 )
						throw new DataException( bundle.getString("Valore_non_consentito") );
					break;
				default:
					throw new DataException();
				}
				// Reached only after the check, so a rejected value changes neither the row nor
				// the item.
				m_type = (CostTypeItem) value;
				m_cost.unitType = type;
				break;
			}
			case 3:
			{
				if( m_cost.classFilters == null ) throw new DataException();
				
				//Check the value.
				m_cost.applyToTotal = applyToOptions[1].equals(value.toString());
				
				// Compute the checklist...
				if( m_cost.applyToTotal )
				{
					// For each group the options are added with their bits from classFilters, then
					// a disabled title is inserted before them at pos; groups of 2, 3 and 1
					// options give a title at 0, options at 1 and 2, a title at 3, options at 4 to
					// 6, a title at 7 and an option at 8.
					applyListModel.removeAllElements();
					// Read the options...
					for( int i = 0; i < groupNames.length; i++ )
					{
						final int k = i;
						int pos = applyListModel.size();
						Costs.CostItem.getOptions(i).forEach(option -> {
							option.setSelected(m_cost.classFilters[k].get(option.getIdx()));
							applyListModel.addElement(option);
						});
						
						// Insert a non-selectable title.
						CheckItem titleItem = new CheckItem(groupNames[i]);
						titleItem.setEnabled(false);
						applyListModel.add(pos, titleItem);
					}
				
					// Cancelling keeps the old filters, though applyToTotal has already been set
					// above.
					if( JOptionPane.showConfirmDialog( null, applyPanel,
							bundle.getString("Applicazione_costi"),
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION )
					{
						// Starts at -1 because every group begins with its title: each title moves
						// k to the next group and clears its bits, and the options that follow set
						// theirs.
						int k = -1;
						for( int i = 0; i < applyListModel.getSize(); i++ )
						{
							CheckItem ci = applyListModel.getElementAt(i);
							if( ci instanceof CompsArchive.ClassOption )
							{
								CompsArchive.ClassOption co = (CompsArchive.ClassOption)ci;
								m_cost.classFilters[k].set(co.getIdx(), ci.isSelected());
							}
							else
								m_cost.classFilters[++k].clear();
						}
					}
				}
				break;
			}
			default:
				throw new DataException();
			}
			
			// Reached only on success; any thrown DataException leaves hasChanges as it was.
			hasChanges = true; // All this activity could change preferences...
		}
	}

	/**
	 * Order matters: index 1 is the label for applyToTotal true, both in getValue and in the check
	 * in setValue.
	 */
	private static final String[] applyToOptions =
		{ bundle.getString("Industriale"), bundle.getString("Totale") };

	//@formatter:off
	private static final String[] groupNames =
		{ bundle.getString("Costi_aziendali"),
		  bundle.getString("Profili"),
		  bundle.getString("Accessori") };
	
	/**
	 * Indexed by CostTypeItem.typeCode, so the order must match the unit type codes 0 to 3.
	 */
	private static final String[] unitNames =
		{ ResourceHandler.String.CMN_UNIT_CURRENCY	.toString(),
		  ResourceHandler.String.CMN_UNIT_SURFACE	.toString(),
		  ResourceHandler.String.CMN_UNIT_PERC		.toString(),
		  ResourceHandler.String.CMN_UNIT_TIME		.toString() };

	// GUI and data members ...
	private final ColumnDef columns[] = 
		{ new ColumnDef( bundle.getString("Costo"),				100 ),
		  new ColumnDef( bundle.getString("Prezzo"),				40,	 4 ),
		  new ColumnDef( bundle.getString("Costo_al"),				80,  2, new CostTypeCombo() ),
		  new ColumnDef( bundle.getString("Applica_a_"),			80,  2, new JComboBox<>(applyToOptions) ) };
	//@formatter:on

	private final JTextField costNameField = new JTextField();
	/**
	 * Body of the confirm dialog opened by column 3 edits; it holds applyList.
	 */
	private final JPanel applyPanel = new JPanel();
	/**
	 * Shared by every column 3 edit and emptied each time the list is rebuilt.
	 */
	private final DefaultListModel<CheckItem> applyListModel = new DefaultListModel<>();
	private final CheckList<CheckItem> applyList = new CheckList<>(applyListModel);

	// Editing controls and containers.
	private final CostTableModel fixedCostModel = new CostTableModel(columns, true);
	/**
	 * Both models use the same columns array, so they also share the unit and apply combo editors.
	 */
	private final DataTable fixedCostTable = new DataTable(fixedCostModel);

	private final CostTableModel customCostModel = new CostTableModel(columns, false);
	private final DataTable customCostTable = new DataTable(customCostModel);

	// Option management helpers
	public boolean hasChanges = false;
	
	// Scrap data
	@Data(control=Ctrl.TextField, format="_Sfrido_profili", min="0", max="100")	public double m_scrapPercentage;
	/**
	 * Rounding must be at least 1.
	 */
	@Data(control=Ctrl.TextField, format="Arrotondamento", min="1")				public int m_arrotondamento;
	/**
	 * When checked, updateScrapEnabled disables the scrap percentage field.
	 */
	@Data(control=Ctrl.CheckBox,  format="Usa_la_percentuale")					public boolean m_scrapType;

	@Data(control=Ctrl.CheckBox,  format="Conteggia_tutti_i")					public boolean m_bCalcAll;
	@Data(control=Ctrl.CheckBox,  format="Calcolo_automatico")					public boolean m_bAutotime;
	
	public Costs costs;
	/**
	 * Fixed sizes 3 and 5; onCommit and save loop over every slot, so all entries must be set
	 * before either runs.
	 */
	public CostItem[] profileCosts = new CostItem[3];
	public CostItem[] componentCosts = new CostItem[5];

	/**
	 * Replaced from the custom table's rows each time its changes are applied.
	 */
	public ArrayList<CostItem> customCosts = new ArrayList<>();

	// Constructor and initializer.
	public CostsPage()
	{
      super(new BorderLayout());
		setTitle(bundle.getString("Costi_aziendali"));
		JPanel pnlCtl = new JPanel();
		pnlCtl.setLayout(new PanelLayout(2, true));
		add(pnlCtl, BorderLayout.NORTH);
		// The @Data controls go into pnlCtl at the top, not directly into the page.
		createControls(this.getClass(), bundle,
				pnlCtl);
		// Keeps the scrap field's enabled state in step with the checkbox while the user edits.
		addChangeListener("m_scrapType", c -> updateScrapEnabled());
	
		fixedCostTable.setPreferredScrollableViewportSize(new Dimension(400, 150));
		customCostTable.setPreferredScrollableViewportSize(new Dimension(400, 150));
		
		add(new JScrollPane(fixedCostTable), BorderLayout.WEST);
		add(new JScrollPane(customCostTable), BorderLayout.EAST);
		
		applyList.installPopupListener();
		applyPanel.setLayout(new BorderLayout());
		applyPanel.add(new JScrollPane(applyList), BorderLayout.CENTER);

		// The name editor is shared by both tables.
		DataPanel nameEditor = fixedCostModel.getDataPanel();
		nameEditor.add(new JLabel());
		nameEditor.add(costNameField);
		customCostModel.setDataPanel(nameEditor);
	}

	/**
	 * Enabling of scrap controls depends upon the "only percentage" checkbox.
	 */
	private void updateScrapEnabled() { setControlEnabled("m_scrapPercentage", !((JCheckBox)getControl("m_scrapType")).isSelected() ); }
 
	@Override
	public final void verify(boolean apply) throws DataException
	{
		// The enabled state is refreshed only when not applying.
		if( !apply ) updateScrapEnabled();

		// Both tables are verified before the scalar fields are transferred.
		verifyTable(fixedCostModel, apply);
		verifyTable(customCostModel, apply);
       
       transferData(apply, this, new String[0]);
	}
	
	@Override
	public final boolean load()
	{
		// Always succeeds; the values are filled in by exchange on the defaults object.
		Costs.loadDefaults().exchange(false, this);
		
		return true;
	}
	
	@Override
	public final void save() throws IOException
	{
		// Custom costs are keyed A0, A1 and so on by list position, profiles P0 to P2 and
		// components C0 to C4; two custom costs give A0 and A1.
		final ParamMap pm = new ParamMap();
		
		pm.setBoolean("Autotime", m_bAutotime);
		pm.setBoolean("CalcAll", m_bCalcAll);
		pm.setDouble("ScrapPercentage", m_scrapPercentage);
		pm.setInt("Rounding", m_arrotondamento);
		pm.setBoolean("ScrapType", m_scrapType);
		for( int i = 0; i < customCosts.size(); i++ )
			customCosts.get(i).write( pm, "A"+i );
		for( int i = 0; i < 3; i++ )
			profileCosts[i].write( pm, "P"+i );
		for( int i = 0; i < 5; i++ )
			componentCosts[i].write( pm, "C"+i );
		// The whole map is stored as a single Cost entry in getConfig(false).
		NorriNix.getInstance().getConfig(false).put("Cost",	pm);
	}
}
