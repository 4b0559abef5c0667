/*
 * Shows a table of what one or several windows contain. Mode 0 lists merged section rows, mode 1
 * lists merged accessory rows and mode 2 lists exported works. Each time a model's onCommit(false)
 * runs, the rows are rebuilt: addWindow walks each window's VirtualWindow tree, and addItem folds
 * items with equal code, finish and use into one row, summing quantities, lengths and prices
 * scaled by the window quantity. Deleting a row removes the underlying accessories or works from
 * the windows and then reloads through tryCommit(false). Activating a row switches to the first
 * tab's PropertyTree and highlights the items behind that row.
 */
package NorriNix;

import BestFit.AccInfo;
import BestFit.Piece;
import BestFit.StockPiece;

import Comps.ArchiveException;
import Comps.Accessory.Accessory;
import Comps.Accessory.Works;
import Comps.ArchiveIf;
import Comps.Section.CompositeSection;
import Comps.Section.Section;
import Comps.Section.SectionP;
import Comps.compsarchive.IconTextCell;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.RecordUse;

import NorriNix.VirtualWindow.VirtualWindow;

import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.TabbedDataPane;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JScrollPane;

public final class PropertyList extends FormPanel {

	/**
	 * Column sets are indexed by mode: 0 for sections, 1 for accessories with an extra deduction
	 * column filled from AccInfo.label, and 2 for works. Each inner array's order must match the
	 * case numbers in ListData.getValue or WorksData.getValue.
	 */
	private static ColumnDef[][] columns = {
	new ColumnDef[] { 
		new ColumnDef(NorriNix.bundle.getString("ID"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Descrizione"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Quantit_"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Colore"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Costo_unitario"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Prezzo"), 100, 2),
	},
	new ColumnDef[] { 
		new ColumnDef(NorriNix.bundle.getString("ID"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Descrizione"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Quantit_"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Colore"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Costo_unitario"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Prezzo"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Detrazione"), 100, 2),
	},
	new ColumnDef[] { 
		new ColumnDef(NorriNix.bundle.getString("Riferimento"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Lavorazione"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Note"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Macro"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Posizione"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Asola_L"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Asola_H"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Utensile"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Section"), 100, 2),
		new ColumnDef(NorriNix.bundle.getString("Accessorio"), 100, 2),
		new ColumnDef(RecordUse.Values.quotaGiunzioni.toString(), 100, 2),
	}
	};

	/**
	 * Model for modes 0 and 1; each row is a ListData whose m_list keeps every source item merged
	 * into it.
	 */
	final class ListTableModel extends PropertyTableModel<ListData> {

		public ListTableModel(ColumnDef[] def) {
			super(def);
			// removeRow takes accessories off the windows; a section can't be, so its rows offer no delete.
			if (mode == 0) setModifiersFunction((row) -> EnumSet.noneOf(Modify.class));
		}

		/**
		 * The items highlighted on activation are exactly the section or accessory objects folded
		 * into this row.
		 */
		List itemsForRow(int row) {
			ListData data = getRow(row);
			return data.m_list;
		}

		@Override
		protected final void removeRow(int row) {
			ListData data = getRow(row);
			ArrayList l;
			// A row with no items has nothing to remove, so the windows are left alone and no
			// reload happens.
			if ((l = data.m_list) == null || l.isEmpty())
				return;
			(m_obj instanceof ActualWindow ? Stream.of((ActualWindow)m_obj)
				: (m_obj != null
					? Utils.toStream(((Iterable<ActualWindow>)m_obj).iterator()).filter((w) -> w.isActive())
					: Stream.<ActualWindow>empty()))
				.forEach((win) -> {
					// Targets are the single window in m_obj, or only the active windows of an
					// Iterable; a null m_obj removes nothing. Each item is cast to Accessory,
					// which holds because only the accessory mode allows deletion.
					try {
						for (Object a : l)
							win.window.removeAccessory(((Accessory)a).getMark());
						win.applyPoint(null);
					} catch (ArchiveException error) {
						// Only exceptions flagged as errors are reported; otherwise the exception
						// is dropped, and the remaining windows are still processed.
						if (error.isError())
							NorriNix.getInstance().reportError(error);
					}
				});
			// Commits the order panel's current view first, then reloads this list through
			// onCommit(false) so the deleted row disappears and totals are recomputed.
			if (owner != null)
				owner.getCurrent().get().tryCommit(false);
			tryCommit(false);
		}

	}

	/**
	 * Model for mode 2; each row is a WorksData built from one exported work, with no merging.
	 */
	final class WorksTableModel extends PropertyTableModel<WorksData> {

		public WorksTableModel(ColumnDef[] def) { super(def); }

		/**
		 * Activation highlights this row's work together with the works of every other row sharing
		 * its name, so three rows with the same name select all three.
		 */
		List itemsForRow(int row) {
			final WorksData data = getRow(row);
			return Stream.concat(Stream.of(data.m_info), getRows().stream()
				.filter((d) -> {
					return data != d && d.m_info.name().equals(data.m_info.name());
				}).map((d) -> d.m_info)).collect(Collectors.toList());
		}

		@Override
		protected final void removeRow(int row) {
			final WorksData data = getRow(row);
			(m_obj instanceof ActualWindow ? Stream.of((ActualWindow)m_obj)
				: (m_obj != null
					? Utils.toStream(((Iterable<ActualWindow>)m_obj).iterator()).filter((w) -> w.isActive())
					: Stream.<ActualWindow>empty()))
				.forEach((win) -> {
					// In each target window only the first section whose works list removes the
					// entry is changed; the labeled break stops the search there, so an equal work
					// on another section of that window stays.
					search: {
						for (Section s : win.window.collectSections(true))
							if (s.getWorks().remove(data.m_info))
								break search;
					}
				});
			// As for accessories, the owner's view is committed and then this list is reloaded.
			if (owner != null)
				owner.getCurrent().get().tryCommit(false);
			tryCommit(false);
		}

	}

	/**
	 * Shared base: every row can be deleted unless a subclass narrows the modifiers, and each
	 * subclass says which items a row stands for.
	 */
	abstract class PropertyTableModel<E extends TableData> extends TableModelSb<E> {

		public PropertyTableModel(ColumnDef[] def) {
			super(def);
			setModifiersFunction((row) -> EnumSet.of(Modify.canDelete));
		}

		abstract List itemsForRow(int row);

		@Override
		public final void activateRow(int row) {
			// Cross-selection needs one concrete window; with a set of windows or none, activation
			// does nothing.
			if (!(m_obj instanceof ActualWindow))
				return;
			List list = itemsForRow(row);
			if (list == null)
				return;
			// Relies on this panel sitting in a TabbedDataPane whose first tab is the
			// PropertyTree.
			TabbedDataPane tabs = (TabbedDataPane)PropertyList.this.getParent();
			PropertyTree tree = ((PropertyTree)tabs.getAll().get(0));
			// Pending edits in the tree are committed before its selection is replaced.
			tree.tryCommit(false);
			tree.showCrossSelection(list);
			// ignoreSelection is raised only around the tab switch, so the pane's own selection
			// handling skips this programmatic change.
			tabs.ignoreSelection = true;
			tabs.setSelectedIndex(0);
			tabs.ignoreSelection = false;
		}

		@Override
		public final void onCommit(boolean commit) throws DataException {
			// A reload rebuilds every row from the windows; a commit leaves the rows as they
			// are.
			if (commit == false) {
				this.clearRows();
				(m_obj instanceof ActualWindow ? Stream.of((ActualWindow)m_obj)
								: (m_obj != null
									? Utils.toStream(((Iterable<ActualWindow>)m_obj).iterator()).filter((w) -> w.isActive())
									: Stream.<ActualWindow>empty()))
							.forEach((win) -> addWindow(win, win.window));
			}
		}
	}

	/**
	 * Only one of listModel and worksModel is created, chosen by mode; the other stays null.
	 */
	private ListTableModel listModel = null;
	private WorksTableModel worksModel = null;
	private final DataTable table;
	private final int mode;
	public Object m_obj; // ActualWindow oppure Iterable di ActualWindow
	/**
	 * Flips the side from which the works position column measures offsets.
	 */
	public boolean oppositeVerse;
	/**
	 * May be null; when set, its current view is committed after each deletion.
	 */
	public OrderPanel owner;

	public PropertyList(String title, int mode) {
		super(new BorderLayout());
		setTitle(title);
		// mode must be assigned before the models are built, because ListTableModel's constructor
		// reads it.
		this.mode = mode;
		if (mode != 2) {
			listModel = new ListTableModel(columns[mode]);
			table = new DataTable(listModel);
		}
		else {
			worksModel = new WorksTableModel(columns[mode]);
			table = new DataTable(worksModel);
		}
		table.setPreferredScrollableViewportSize(new Dimension(600, 400));
		// Height 24 matches the size given to IconTextCell in ListData; works rows hold plain text
		// and keep the default height.
		if (mode != 2)
			table.setRowHeight(24);
		this.add(new JScrollPane(table), BorderLayout.CENTER);
	}

	@Override
	public final void verify(boolean commit) throws DataException {
		// Validates whichever model this mode created.
		verifyTable((mode != 2 ? listModel : worksModel), commit);
	}

	/**
	 * One merged row of mode 0 or 1; m_info accumulates the totals, and m_parent is the section
	 * this piece belongs to, or null for top-level items.
	 */
	class ListData implements TableData {

		Piece m_info;
		IconTextCell m_icon;
		double m_currency;
		Section m_parent;
		ArrayList<Object> m_list = new ArrayList<>();

		ListData(Piece info, Object item, boolean addChevron, double currency, Section parent) {
			m_info = info;
			m_currency = currency;
			m_parent = parent;
			m_list.add(item);
			// Accessories show their name with the code as a second line, while sections show only
			// the code; a CompositeSection row also gets a chevron.
			boolean b = (m_info instanceof AccInfo);
			m_icon = new IconTextCell(table,
				(b ? ((AccInfo)m_info).m_name : m_info.m_code),
				(b ? m_info.m_code : null), 24,
				(addChevron ? 10 : 0));
		}

		public Object getValue(int column) throws NoSuchMethodException {
			switch (column) {
				case 0: return m_icon;
				case 1: return m_info.m_descrizione;
				case 2: return m_info.key();
				case 3: return m_info.m_finish;
				// Amounts are divided by the order's currency factor, so a price of 120 with
				// m_currency 1.2 shows as 100.
				case 4: return Utils.formatCurrency(m_info instanceof StockPiece
					? ((StockPiece)m_info).m_unitWeight / m_currency : ((AccInfo)m_info).totalPrice / m_currency);
				case 5: return Utils.formatCurrency(m_info.m_price / m_currency);
				// The deduction column exists only for accessory rows; a section row falls through
				// to NoSuchMethodException.
				case 6:
					if (m_info instanceof AccInfo)
						return ((AccInfo)m_info).label;
					else
						break;
			}
			throw new NoSuchMethodException();
		}

	}

	/**
	 * One row per exported work; m_ref is the reference of the window the work came from.
	 */
	class WorksData implements TableData {

		Works m_info;
		Section m_section;
		String m_ref;

		WorksData(String ref, Works info, Section section) {
			m_info = info;
			m_section = section;
			m_ref = ref;
		}

		public Object getValue(int column) throws NoSuchMethodException {
			switch (column) {
				case 0: return m_ref;
				case 1: return m_info.name();
				case 2: return m_info.getNote();
				case 3: return m_info.id();
				// Each of mirror, reversed and oppositeVerse flips the side the offset is measured from,
				// so any two of them cancel out.
				case 4: return Utils.formatNumber(m_info.offsetStart(m_section.getLength(),
														m_section.isMirror2() ^ m_section.isReversed() ^ oppositeVerse));
				case 5: return Utils.formatNumber(m_info.getLimit(false));
				case 6: return Utils.formatNumber(m_info.getLimit(true));
				case 7: return m_info.getUse();
				// Shows the section ID and side separated by a space.
				case 8: return m_section.getID() + " " + m_section.getSide();
				case 9: return m_info.getUnit();
				case 10: return m_section.getQuotaGiunzioni();
			}
			throw new NoSuchMethodException();
		}

	}

	private void addItem(ActualWindow win, Object item, Section parent) {
		// In accessory mode, accessories measured in wk are left out entirely.
		if (mode == 1)
			if (((Accessory)item).getUm() == KeyA.UM.wk)
				return;
		// Linear scan for a matching row; within one model the rows are all accessories or all
		// sections, so the row's type decides how item is cast.
		for (ListData data : listModel.getRows())
			if (data.m_info instanceof AccInfo) {
				Accessory accessory = (Accessory)item;
				if (data.m_info.m_code.equals(accessory.getID())
					&& data.m_info.m_finish.equals(accessory.subtitle())) {
					((AccInfo)data.m_info).count += accessory.getPieces() * win.quantity;
					AccInfo info = new AccInfo();
					win.order.applyAccessoryPricing(info, accessory);
					data.m_info.m_price += info.m_price * win.quantity;
					data.m_list.add(item);
					return;
				}
			} else {
				SectionP section = (SectionP)item;
				// Sections merge only on equal code, finish and use and on a matching parent: both
				// top level, or parents with equal ID, finish and type.
				if (data.m_info.m_code.equals(section.getID())
					&& data.m_info.m_finish.equals(section.getFinish())
					&& section.matchesUse(((StockPiece)data.m_info).m_type)
					&& (parent == null ? data.m_parent == null :
						(data.m_parent != null && parent.getID().equals(data.m_parent.getID())
							&& parent.getFinish().equals(data.m_parent.getFinish())
							&& parent.matchesUse(data.m_parent.getType())))) {
					((StockPiece)data.m_info).m_qty += section.getSlotCount() * win.quantity;
					// computeSectionPrice fills piece for a single slot, and the length then grows
					// by slots times quantity times that length: 2 slots, quantity 3 and length
					// 1500 add 9000.
					StockPiece piece = new StockPiece();
					win.order.computeSectionPrice(section, piece, Arrays.asList(section.getSs()),
						win.division.m_priceSection, win.division.m_priceFin);
					((StockPiece)data.m_info).m_length += section.getSlotCount() * win.quantity * piece.m_length;
					data.m_info.m_price += piece.m_price * win.quantity;
					data.m_list.add(item);
					return;
				}
			}
		Piece info = null;
		switch (mode) {
			case 0: {
				SectionP section = (SectionP)item;
				// Sections of Empty use get no row; this check runs only after the merge scan has
				// found no match.
				if (section.matchesUse(ArchiveIf.Use.Empty))
					return;
				info = new StockPiece();
				info.m_code = section.getID();
				info.m_finish = section.getFinish();
				info.m_descrizione = section.getDescrizione();
				((StockPiece)info).m_type = section.getType();
				((StockPiece)info).m_qty = section.getSlotCount() * win.quantity;
				// The computed length and price are per unit; the next lines scale the length by
				// slots times quantity and the price by quantity.
				win.order.computeSectionPrice(section, (StockPiece)info, Arrays.asList(section.getSs()), win.division.m_priceSection, win.division.m_priceFin);
				((StockPiece)info).m_length *= (double)(section.getSlotCount() * win.quantity);
				((StockPiece)info).m_price *= win.quantity;
				// A section whose composite is not empty shows price 0; addWindow gives each of
				// its composite parts its own row with this section as parent.
				if (section instanceof Section && !((Section)section).isCompositeEmpty())
					((StockPiece)info).m_price = 0;
				break;
			}
			case 1: { // Accessori
				// The label joins the first deduction and, when present, the second with a space;
				// without a second deduction it ends in a trailing space.
				Accessory accessory = (Accessory)item;
				info = new AccInfo();
				info.m_code = accessory.getID();
				info.m_descrizione = accessory.description();
				// crea label
				((AccInfo)info).label = Utils.formatNumber(accessory.deductions.getFirst().doubleValue())
					+ ' ' + (accessory.deductions.getSecond() == null ? ""
						: Utils.formatNumber(accessory.deductions.getSecond().doubleValue()));
				((AccInfo)info).m_name = accessory.name();
				info.m_finish = accessory.subtitle();
				((AccInfo)info).count = accessory.getPieces() * win.quantity;
				// Pricing fills a per-unit price, which is then multiplied by the window quantity.
				win.order.applyAccessoryPricing((AccInfo)info, accessory);
				info.m_price *= win.quantity;
				break;
			}
		}
		// The new row's source list starts with item, and its displayed amounts use the order's
		// currency factor.
		listModel.addRow(new ListData(info, item, item instanceof CompositeSection, win.order.m_currency, parent));
	}

	/**
	 * Walks one VirtualWindow and its children depth-first; an empty one ends the walk for its
	 * children as well.
	 */
	private void addWindow(ActualWindow win, VirtualWindow vw) {
		if (vw.isEmpty())
			return;
		for (Section section : vw.collectSections(false)) {
			switch (mode) {
				case 0: // Sezioni
					// Top-level sections have no parent, while each composite part gets its
					// section as parent, so identical parts under different parents stay in
					// separate rows.
					addItem(win, section, null);
					section.getComposite().forEach((s) -> addItem(win, s, section));
					break;
				case 1: // Accessori
					section.getAccs().forEach((acc) -> addItem(win, acc, null));
					break;
				case 2: // Works
					section.getWorks().forEach((w) -> {
						final String mark = win.m_rif;
						final Section sec = section;
						final Works work = w;
						// Only exported works are listed, each tagged with the window reference
						// m_rif.
						if (work.isExported())
							worksModel.addRow(new WorksData(mark, work, sec));
					});
			}
		}
		// Accessories attached to the virtual window itself rather than to a section are added as
		// well.
		if (mode == 1) // Accessori
			vw.getAccessories().forEach((acc) -> addItem(win, acc, null));
		// Recurses into child windows with the same ActualWindow, so their items share its
		// quantity and pricing.
		vw.getChildren().forEach(w -> {
			addWindow(win, w);
		});
	}

}
