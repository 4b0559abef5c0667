/*
 * Presents a list of row objects as a Swing table model, reading and writing each cell by
 * reflection through FieldsInfo and reacting to mouse clicks on the header and body of the
 * DataTable it is attached to. Header left clicks set the sort column and direction that the row
 * comparator reads. Other header clicks open a column menu (paste, print, save layout, search,
 * select, read) or repeatedly open the editor dialog to add rows. Body clicks open a row menu or
 * the editor dialog, whose changes are validated, checked for duplicates and rolled back on
 * cancel. A per-row modifiers function decides which of these actions are offered, with row -1
 * standing for the table as a whole or for a new row.
 */
package com.mirivia.swingEx.table;

import com.mirivia.printing.Arrange;
import com.mirivia.printing.ColumnSpec;
import com.mirivia.printing.SectionWriter;
import com.mirivia.swingEx.SearchField;
import com.mirivia.swingEx.TypeComboModel;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.ParamMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableModelSb<T extends TableData> extends AbstractTableModel {

	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * Button labels for the editor dialog: a new row gets OK, Continue and Cancel, an existing row
	 * OK and Cancel, or only OK when avoidCancel applies; editRow treats the last of three or two
	 * labels as cancel.
	 */
	private static String[] dialogButtonsAll = {ResourceHandler.String.BTN_OK.toString(), ResourceHandler.String.BTN_CONT.toString(), ResourceHandler.String.BTN_CANCEL.toString()};
	private static String[] dialogButtonsOkCancel = {ResourceHandler.String.BTN_OK.toString(), ResourceHandler.String.BTN_CANCEL.toString()};
	private static String[] dialogButtonOk = {ResourceHandler.String.BTN_OK.toString()};

	private static ImageIcon sortUpIcon = new ImageIcon(TableModelSb.class.getResource("/com/mirivia/img/SortUp.gif"));
	private static ImageIcon sortDownIcon = new ImageIcon(TableModelSb.class.getResource("/com/mirivia/img/SortDown.gif"));

	/**
	 * Flags a modifiers function returns per row: the can* flags offer actions, and the avoid*
	 * flags hide sorting, searching or the cancel button.
	 */
	public static enum Modify {canInsert, canDelete, canEdit, canCopy, canRead, avoidSort, avoidSearch, avoidCancel};
	/**
	 * Preset flag sets that a modifiers function can return.
	 */
	public static final EnumSet<Modify> insertDeleteModes = EnumSet.of(Modify.canDelete, Modify.canInsert);
	public static final EnumSet<Modify> editModes = EnumSet.of(Modify.canDelete, Modify.canInsert, Modify.canEdit);

	/**
	 * Result flags of editRow: toScroll means a row was saved, and cont means the user asked to
	 * add another one.
	 */
	public static enum Op {toScroll, cont};

	/**
	 * Model index of the sort column; -1 means no sort, and resortRows then leaves the order
	 * unchanged.
	 */
	public int sortColumn = -1;
	private boolean sortAscending = true;
	/**
	 * Print layout, built on the first print from the column order at that time and reused
	 * afterwards.
	 */
	private Arrange arrange = null;
	private List<T> rows;
	private final Comparator<T> rowComparator;
	private ColumnDef[] columns;
	protected DataTable table;
	/**
	 * Holds the row object itself, not a copy, so later changes to that row show up in pastes.
	 */
	private T copiedRow = null;
	private JPanel searchPanel = null;
	private JComboBox<ColumnDef> searchColumnCombo = new JComboBox<ColumnDef>();
	private SearchField searchField;
	private JPanel selectPanel = null;
	private JComboBox<String> selectCombo = new JComboBox<String>();
	private DataChangeListener changeListener = null;
	private final JFileChooser fileChooser = new JFileChooser();
	private Class<T> clazz;
	/**
	 * When set, editRow refuses to save a row that this test finds equal to any other row in the
	 * list.
	 */
	private BiPredicate<T, T> equalityTest;
	/**
	 * Maps a row index, or -1 for table-wide and new-row questions, to the allowed actions; the
	 * default empty set turns off body menus, row activation and header insertion.
	 */
	private IntFunction<EnumSet<TableModelSb.Modify>> modifiersFunction = (r) -> EnumSet.noneOf(Modify.class);

	private DataPanel dataPanel = new DataPanel(new PanelLayout());

	static {
		EnumSet.of(Modify.canInsert, Modify.canEdit);
	}

	public TableModelSb(ColumnDef[] columns) {
		this(columns, null, null);
	}

	public TableModelSb(ColumnDef[] columns, Class<T> clazz) {
		this(columns, null, clazz);
	}
	
	private TableModelSb(ColumnDef[] columns, List<T> rows, Class<T> clazz) {
		this.clazz = clazz;
		this.rows = new ArrayList<T>();
		this.columns = columns;
		// Reads sortColumn and sortAscending on every call, so it follows header clicks without
		// being rebuilt. Nulls come first when ascending and last when descending. CellItem
		// values are unwrapped, and values that are not Comparable are compared by their toString
		// text.
		rowComparator = (row1, row2) -> {
			Object v1 = readValue(row1, sortColumn);
			if (v1 instanceof CellItem) v1 = ((CellItem)v1).getSortKey();
			Object v2 = readValue(row2, sortColumn);
			if (v2 instanceof CellItem) v2 = ((CellItem)v2).getSortKey();
			if (v1 == null) {
				if (v2 == null) return 0;
				if (sortAscending) return -1;
				else return 1;
			} else if (v2 == null) {
				if (sortAscending) return 1;
				else return -1;
			}
			Comparable v11, v22;
			if (v1 instanceof CellItem)
				v11 = ((CellItem)v1).getSortKey();
			else if (v1 instanceof Comparable)
				v11 = (Comparable)v1;
			else
				v11 = v1.toString();
			if (v2 instanceof CellItem)
				v22 = ((CellItem)v2).getSortKey();
			else if (v2 instanceof Comparable)
				v22 = (Comparable)v2;
			else
				v22 = v2.toString();
			int c = v11.compareTo(v22);
			if (!sortAscending)
				return -c;
			else
				return c;
		};
		// With no columns the search field stays null, but the comparator above is still set.
		if (columns == null) return;
		searchField = new SearchField() {
			// Index of the first row whose value in the chosen column starts with the given text, or -1
			@Override
			public int findMatch(String s, StringBuilder label) {
				// The combo model is the columns array, so its selected index is also the model
				// column. Matching is a case-insensitive prefix test on the sort key or value
				// text; for example, the text ro finds a row holding Rome.
				int col = searchColumnCombo.getSelectedIndex();
				for (int i = 0; i < TableModelSb.this.rows.size(); i++) {
					TableData row = getRow(i);
					Object v = readValue(row, col);
					if (v instanceof CellItem)
						v = ((CellItem)v).getSortKey();
					if (v == null) continue;
					if (v.toString().toLowerCase().startsWith(s.toLowerCase())) {
						if (label != null)
							label.append(v.toString());
						return i;
					}
				}
				return -1;
			}
		};
	}
	
	/**
	 * Asks the modifiers function about one row; row -1 asks about the table as a whole or about a
	 * new row.
	 */
	final boolean allowsAt(int row, Modify m) {
		return modifiersFunction.apply(row).contains(m);
	}

	public final void setModifiersFunction(IntFunction<EnumSet<Modify>> modifiersFunction) {
		this.modifiersFunction = modifiersFunction;
	}

	public final void setEqualityTest(BiPredicate<T, T> equalityTest) {
		this.equalityTest = equalityTest;
	}

	@SuppressWarnings("unchecked")
	private static Object readValue(TableData obj, int col) {
		try {
			Class<?> c = obj.getClass();
			if (c.isEnum() || Number.class.isAssignableFrom(c)) {
				return obj;
			} else {
				FieldsInfo info = FieldsInfo.forClass((Class<TableData>)c);
				if (info == null) return null;
				return info.readValue(obj, col);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			SystemHelper.logException(e);
			return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int row, int col) {
		if (row < 0 || row >= this.getRowCount()) return;
		TableData data = rows.get(row);
		try {
			try {
				Class<? extends TableData> c = data.getClass();
				FieldsInfo info = FieldsInfo.forClass(c);
				if (info == null) return;
				if (!info.writeValue(data, aValue, col)) return;
			} catch (IllegalArgumentException | IllegalAccessException e) {
				SystemHelper.logException(e);
			}
			if (changeListener != null)
				changeListener.dataChanged();
			fireCellChanged(row, col);
		} catch (NumberFormatException | DataException e) {
			AppFrame.getInstance().error(e.getMessage(), null);
		}
	}

	protected static String emptyString() {
		return null;
	}
	
	/**
	 * Chooses the event from the arguments. A negative row means a row was appended, announced at
	 * the last index (with 5 rows, index 4). A negative column means the whole row changed, so all
	 * data is reported changed. Otherwise only the one cell is reported.
	 */
	private void fireCellChanged(int row, int col) {
		if (row < 0) {
			int firstRow = getRowCount() - 1;
			fireTableRowsInserted(firstRow, firstRow);
		} else if (col < 0)
			fireTableDataChanged();
		else
			fireTableCellUpdated(row, col);
	}

	public final void setChangeListener(DataChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public final void setDataPanel(DataPanel dataPanel) {
		this.dataPanel = dataPanel;
	}

	public final DataPanel getDataPanel() {
		return dataPanel;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it reach the table, whereas
	 * setRowsFromStream refills the current list.
	 */
	public final void setRows(List<T> rows) {
		this.rows = rows;
		fireTableDataChanged();
	}

	public final void setRowsFromStream(Stream<T> stream) {
		rows.clear();
		rows.addAll(stream.collect(Collectors.toList()));
		fireTableDataChanged();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final List<T> getRows() {
		return rows;
	}

	public final T getRow(int row) {
		if (row < 0 || row >= getRowCount()) return null;
		return rows.get(row);
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < 0 || row >= getRowCount()) return "";
		TableData r = rows.get(row);
		return readValue(r, col);
	}

	/**
	 * Fires no event, unlike setRows; the table learns of the change only from a later event.
	 */
	public final void clearRows() {
		rows.clear();
	}
	
	/**
	 * Like clearRows, this fires no event; saveRow follows it with its own.
	 */
	public final void addRow(T row) {
		rows.add(row);
	}

	public final boolean isEditing() {
		return table != null && table.isEditing();
	}

	@Override
	public int getRowCount() {
		if (rows == null) return 0;
		return rows.size();
	}

	@Override
	public String getColumnName(int col) {
		// Beyond the defined columns, the spreadsheet-style letter names of AbstractTableModel are
		// used.
		if (columns != null && col < columns.length)
			return columns[col].title;
		else
			return super.getColumnName(col);
	}

	@Override
	public int getColumnCount() {
		if (columns == null) return 0;
		return columns.length;
	}
	
	public final void sortRows(Comparator<T> c) {
		Collections.sort(rows, c);
	}

	/**
	 * Sorts by the column and direction last chosen in the header, and does nothing while no
	 * column is chosen.
	 */
	public final void resortRows() {
		if (sortColumn < 0) return;
		Collections.sort(rows, rowComparator);
	}

	public static void noop() {}
	public static TableData importLine() throws DataException {return null;}

	/**
	 * Runs on a double click. Rows with no allowed actions are left alone; others are selected.
	 * Only a row that may be edited but neither deleted nor copied opens the editor directly,
	 * which is the same rule handleBodyClick uses to skip its menu.
	 */
	public void activateRow(int row) {
		EnumSet<Modify> m = modifiersFunction.apply(row);
		if (m.isEmpty())
			return;
		table.setRowSelectionInterval(row, row);
		if (!m.contains(Modify.canEdit) || m.contains(Modify.canDelete) || m.contains(Modify.canCopy))return;
		editRow(row);
	}

	/**
	 * Notifies the listener before the deletion event fires.
	 */
	protected void removeRow(int row) {
		rows.remove(row);
		if (changeListener != null)
			changeListener.dataChanged();
		this.fireTableRowsDeleted(row, row);
	}

	/**
	 * A new row is appended and the list is resorted when a sort column is set; the change event
	 * is then chosen by fireCellChanged from the row index.
	 */
	private void saveRow(int row, T data) throws DataException {
		if (row < 0) {
			addRow(data);
			resortRows();
		}
		fireCellChanged(row, -1);
	}

	/**
	 * editRow calls this with check false before the dialog opens and with check true on each
	 * confirm; a DataException thrown on confirm refuses that confirm and reopens the dialog.
	 */
	public void showEditor(boolean check, T data) throws DataException {
		dataPanel.transferData(check, data, new String[0]);
	}
	
	/**
	 * Supplies a new row for editRow; the null returned here makes editRow fall back to creating
	 * one from clazz when that is known.
	 */
	public T createRow() throws DataException {
		return null;
	}

	/**
	 * Shows the editor dialog until a confirm succeeds or the user cancels. Returns null on cancel
	 * or close, and an empty set when the row cannot be made or shown. Otherwise it returns the
	 * set chosen by the pressed button, with toScroll added once the row is saved.
	 */
	protected EnumSet<Op> editRow(int row) {
		T data;
		try {
			if (row < 0) {
				data = createRow();
				if (data == null && clazz != null)
					data = clazz.newInstance();
			} else
				data = getRow(row);
			showEditor(false, data);
		} catch (InstantiationException | IllegalAccessException | DataException e) {
			return EnumSet.noneOf(Op.class);
		}
		Map<Field, Object> kept = null;
		boolean avoidCancel = allowsAt(row, Modify.avoidCancel);
		// A new row always gets three buttons, so avoidCancel only matters for existing rows.
		String[] dialogButtons = (row < 0) ? dialogButtonsAll : (avoidCancel ? dialogButtonOk : dialogButtonsOkCancel);
		for (;;) {
			// The UseDefaultButton system property, true unless set otherwise, makes the first
			// button the initial choice.
			int option = JOptionPane.showOptionDialog(null, dataPanel,
					(row < 0) ?  res.getString("Vuoi_aggiungere_una"):
							res.getString("Modificare"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, dialogButtons, Boolean.valueOf(System.getProperty("UseDefaultButton", "true")) ? dialogButtons[0] : null);
			// Example with OK, Continue and Cancel: index 0 gives an empty set, 1 gives cont, and
			// 2 or closing gives null. With OK and Cancel, index 1 is the last and also gives
			// null. With only OK, every outcome gives an empty set.
			EnumSet<Op> outOp = (dialogButtons.length == 1) ? EnumSet.noneOf(Op.class) :
				(option == dialogButtons.length - 1 || option == JOptionPane.CLOSED_OPTION) ? null :
					option == 0 ? EnumSet.noneOf(Op.class) : EnumSet.of(Op.cont);
			if (outOp == null) {
				// Cancel after a refused confirm puts back the field values kept before the first
				// confirm and redraws the row.
				if (kept != null) {
					restore(data, kept);
					fireCellChanged(row, -1);
				}
				return outOp;
			}
			// The listener hears of every confirm press, including those later refused.
			if (changeListener != null)
				changeListener.dataChanged();
			try {
				final T data1 = data;
				// what a refused edit writes into the row goes back when the edit is cancelled
				if (row >= 0 && kept == null)
					kept = keep(data);
				showEditor(true, data);
				// The row itself is excluded by identity, so an existing row is not reported equal
				// to itself.
				if (equalityTest != null && rows.stream().anyMatch((r) -> r != data1 && equalityTest.test(r, data1)))
					throw new DataException(res.getString("Element_exists"));
				// With no row object nothing is saved, and only the cont request survives.
				if (data == null)
					outOp.retainAll(EnumSet.of(Op.cont));
				else {
					saveRow(row, data);
					outOp.add(Op.toScroll);
				}
			} catch (DataException e) {
				AppFrame.getInstance().error(e.getMessage(), null);
				// The dialog is shown again without reloading the row, so the panel still holds
				// the rejected values.
				continue;
			}
			return outOp;
		}
	}

	public void onCommit(boolean add) throws DataException {
	}

	/** the row's fields, from its own copy when it makes one, arrays copied */
	private static Map<Field, Object> keep(Object data) {
		Object copy = data instanceof Utils.Copyable ? ((Utils.Copyable) data).copy() : data;
		Map<Field, Object> fields = new HashMap<>();
		try {
			for (Class<?> c = data.getClass(); c != null && !c.getModule().isNamed(); c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						// restore relies on this call, because it sets values through these same
						// Field objects.
						f.setAccessible(true);
						Object v = f.get(copy);
						if (v != null && v.getClass().isArray()) {
							Object a = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
							System.arraycopy(v, 0, a, 0, Array.getLength(v));
							v = a;
						}
						fields.put(f, v);
					}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return fields;
	}

	/**
	 * Writes each kept value back into the row, so fields get their kept arrays back rather than
	 * the ones the edit changed.
	 */
	private static void restore(Object data, Map<Field, Object> fields) {
		try {
			for (Map.Entry<Field, Object> e : fields.entrySet())
				e.getKey().set(data, e.getValue());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Text used for printing and row selection: the sort key of a CellItem, the inner value of a
	 * ColoredValue, or Utils.toDisplayString for anything else; a missing key or inner value gives
	 * null.
	 */
	private String cellText(int row, int col) {
		Object val = getValueAt(row, col);
		if (val instanceof CellItem) {
			Comparable<?> c = ((CellItem)val).getSortKey();
			if (c == null)
				return null;
			return c.toString();
		} else if (val instanceof ColoredValue) {
			ColoredValue cv = (ColoredValue)val;
			if (cv.value == null)
				return null;
			return cv.value.toString();
		} else
			return Utils.toDisplayString(val);
	}

	public static Object unwrap(Object v) {
		return v;
	}

	/**
	 * A left click changes the sort, a control click with another button opens the column menu,
	 * and any other click adds rows when inserting is allowed. All permission checks ask the
	 * modifiers function about row -1.
	 */
	final void handleHeaderClick(MouseEvent e) {
		TableColumnModel columnModel = table.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(e.getX());
		int column = columnModel.getColumn(viewColumn).getModelIndex();
		EnumSet<TableModelSb.Modify> mods = modifiersFunction.apply(-1);
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (column < 0 || mods.contains(TableModelSb.Modify.avoidSort))
				return;
			// Clicking the sort column again flips the direction, while a new column starts
			// ascending.
			if (sortColumn == column) {
				sortAscending = !sortAscending;
			} else {
				sortColumn = column;
				sortAscending = true;
			}
			// Only the sort column's header shows an arrow icon; the header renderers set in
			// buildColumns are cast to JLabel here.
			for (int i = 0; i < getColumnCount(); i++) {
				TableColumn tc = columnModel.getColumn(i);
				int col = tc.getModelIndex();
				JLabel c = (JLabel)tc.getHeaderRenderer();
				c.setIcon(col == sortColumn ? (sortAscending ? sortUpIcon : sortDownIcon) : null);
			}
			table.getTableHeader().repaint();
			// Rows are not reordered in this method; the table gets a whole-table change event and
			// repaints.
			table.tableChanged(new TableModelEvent(this));
			table.repaint();
		} else if (e.isControlDown()){
			if (column < 0) return;
			JPopupMenu menu = new JPopupMenu();
			if (mods.contains(Modify.canCopy) && copiedRow != null) {
				// Writes the copied row's value in the clicked column into every selected row
				// whose cell is editable. Each write goes through setValueAt, so events and the
				// listener fire per cell.
				final AbstractAction paste = new AbstractAction(ResourceHandler.String.BTN_PASTE.toString()){
					@Override
					public void actionPerformed(ActionEvent e) {
						int col = (Integer)getValue("Col");
						for (int r : table.getSelectedRows()) {
							if (isCellEditable(r, col))
								setValueAt(readValue(copiedRow, col), r, col);
						}
					}
				};
				// The column is stored on the action and read back when the action runs.
				paste.putValue("Col", column);
				menu.add(paste);
			}
			final AbstractAction print = new AbstractAction(ResourceHandler.String.BTN_PRINT.toString()){
				@Override
				public void actionPerformed(ActionEvent e) {
					// The layout is built once, from the column order at the first print; right
					// alignment maps to 1, center to 2 and anything else to 0.
					if (arrange == null) {
						ColumnSpec[] listSpecs = new ColumnSpec[getColumnCount()];
						for (int col = 0; col < getColumnCount(); col++) {
							TableColumn column = table.getColumnModel().getColumn(col);
							ColumnDef c = columns[column.getModelIndex()];
							int align = 0;
							switch (c.m_alignment) {
							case SwingConstants.RIGHT:
								align = 1;
								break;
							case SwingConstants.CENTER:
								align = 2;
								break;
							}
							listSpecs[col] = new ColumnSpec(column.getHeaderValue().toString(), align, col, -1);
						}
						List<ColumnSpec[]> out = new ArrayList<ColumnSpec[]>();
						out.add(listSpecs);
						arrange = new Arrange(out, null);
					}
					arrange.print("Table", (j) -> {
						SectionWriter w = j.writeText("");
						if (w == null) return;
						// Each printed row lists cell texts in the current view order of the
						// columns.
						for (int r = 0; r < getRowCount(); r++) {
							final int row = r;
							Object row1[] = new Object[getColumnCount()];
							Arrays.setAll(row1, c -> cellText(row, table.getColumnModel().getColumn(c).getModelIndex()));
							w.addRow(row1);
						}
					});
				}
			};
			menu.add(print);
			final AbstractAction saveColumns = new AbstractAction(DataTable.res.getString("SaveTable")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Stores the current layout under this class's simple name, where buildColumns
					// looks it up. Widths go under Col plus the model index, and ColPos holds the
					// model index at each view position, one byte each. For example, model columns
					// shown in the order 2, 0, 1 store ColPos as 2, 0, 1.
					ParamMap pm = AppFrame.getInstance().getTableConfig();
					if (pm == null) return;
					ParamMap positions = new ParamMap();
					TableColumnModel cm = table.getColumnModel();
					byte[] pos = new byte[cm.getColumnCount()];
					for (int col = 0; col < cm.getColumnCount(); col++) {
						TableColumn column = cm.getColumn(col);
						positions.setInt("Col" + column.getModelIndex(), column.getWidth());
						pos[col] = (byte)column.getModelIndex();
					}
					positions.put("ColPos", pos);
					pm.put(TableModelSb.this.getClass().getSimpleName(), positions);
				}
			};
			menu.add(saveColumns);
			if (!mods.contains(Modify.avoidSearch)) {
				final AbstractAction search = new AbstractAction(DataTable.res.getString("Search")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int col = (Integer)getValue("Col");
						if (searchPanel == null) {
							searchPanel = new JPanel();
							searchPanel.add(searchColumnCombo);
							searchPanel.add(searchField);
							searchField.setColumns(20);
						}
						// The panel is built once, but the combo is refilled with all columns and
						// set to the clicked one on each use.
						searchColumnCombo.setModel(new DefaultComboBoxModel<ColumnDef>(columns));
						searchColumnCombo.setSelectedIndex(col);
						searchField.setText("");
						// The modify button is offered only when editing is allowed table-wide, so
						// option 1 means modify. Option -1 from closing the dialog still runs the
						// search but only selects.
						int option = JOptionPane.showOptionDialog(null, searchPanel, null,
								JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
								allowsAt(-1, TableModelSb.Modify.canEdit) ?
										new String[]{ResourceHandler.String.BTN_SEL.toString(), ResourceHandler.String.BTN_MOD.toString()} : new String[]{ResourceHandler.String.BTN_SEL.toString()}, null);
						// Empty text searches nothing; otherwise the first matching row is
						// selected and scrolled into view.
						int r = searchField.getText().isEmpty() ? -1 : searchField.findMatch(searchField.getText(), null);
						if (r >= 0) {
							selectRow(r);
							if (option > 0)
								editRow(r);
						}
					}
				};
				search.putValue("Col", column);
				menu.add(search);
				final AbstractAction select = new AbstractAction(ResourceHandler.String.BTN_SEL.toString()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						int col = (Integer)getValue("Col");
						if (selectPanel == null) {
							selectPanel = new JPanel();
							selectPanel.add(selectCombo);
						}
						// Offers each distinct cell text of the column once, in row order; on
						// confirm, every row with that text, null included, is selected.
						selectCombo.setModel(new ItemListModel<String>(IntStream.range(0, getRowCount())
								.mapToObj(r -> cellText(r, col)).distinct()));
						if (AppFrame.getInstance().confirmWithCancel(selectPanel, null)) {
							table.clearSelection();
							String val = (String)selectCombo.getSelectedItem();
							IntStream.range(0, getRowCount()).forEach(r -> {
								String cText = cellText(r, col);
								if (Objects.equals(cText, val))
									table.addRowSelectionInterval(r, r);
							});
						}
					}
				};
				select.putValue("Col", column);
				menu.add(select);
			}
			if (mods.contains(Modify.canRead)) {
				final AbstractAction read = new AbstractAction(DataTable.res.getString("ReadTable")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Each line of the chosen file triggers one importLine call; the first I/O
						// or data error ends the read and is shown.
						if (fileChooser.showOpenDialog(AppFrame.getInstance()) != JFileChooser.APPROVE_OPTION) return;
						File file = fileChooser.getSelectedFile();
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
							while (reader.readLine() != null)
								importLine();
						} catch (IOException | DataException e1) {
							AppFrame.getInstance().error(e1.getMessage(), null);
						}
					}
				};
				menu.add(read);
			}
			
			menu.show(table, e.getX(), e.getY());
		} else if (mods.contains(Modify.canInsert)) {
			boolean add;
			boolean edit;
			do {
				EnumSet<Op> r = editRow(-1);
				if (r == null) return;
				edit = r.contains(Op.toScroll);
				add = r.contains(Op.cont);
			} while (add);
			if (edit)
				table.scrollRectToVisible(table.getCellRect(getRowCount() -1, 0, true));
		}
	}
	
	/**
	 * Clicks outside any row are ignored; a left double click activates the row, and other left
	 * clicks do nothing more here.
	 */
	final void handleBodyClick(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		if (row < 0) return;
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (e.getClickCount() > 1)
				activateRow(row);
			return;
		}
		// Other buttons use the clicked row's actions. If none are allowed nothing happens, edit
		// alone opens the editor at once, and any other mix shows a menu with one entry for each
		// allowed action among modify, delete and copy.
		EnumSet<TableModelSb.Modify> mods = modifiersFunction.apply(row);
		if (mods.isEmpty())
			return;
		table.setRowSelectionInterval(row, row);
		if (!mods.contains(Modify.canEdit) || mods.contains(Modify.canDelete) || mods.contains(Modify.canCopy)) {
			final JPopupMenu menu = new JPopupMenu();
			if (mods.contains(Modify.canEdit)) {
				final AbstractAction modify = new AbstractAction(ResourceHandler.String.BTN_MOD.toString()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						editRow((Integer)getValue("Row"));
					}
				};
				// Each action keeps the row index from the time of the click.
				modify.putValue("Row", row);
				menu.add(modify);
			}
			if (mods.contains(Modify.canDelete)) {
				final AbstractAction delete = new AbstractAction(ResourceHandler.String.BTN_DEL.toString()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						removeRow((Integer)getValue("Row"));
					}
				};
				delete.putValue("Row", row);
				menu.add(delete);
			}
			if (mods.contains(Modify.canCopy)) {
				final AbstractAction copy = new AbstractAction(ResourceHandler.String.BTN_COPY.toString()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						copiedRow = rows.get((Integer)getValue("Row"));
					}
				};
				copy.putValue("Row", row);
				menu.add(copy);
			}
			menu.show(table, e.getX(), e.getY());
		} else
			editRow(row);
	}

	/**
	 * Selects only this row and scrolls it into view; it expects a valid row index.
	 */
	public final void selectRow(int row) {
		table.setRowSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}
	
	/**
	 * Creates one TableColumn for each column definition. A column with defaultWidth set gets a
	 * check box renderer and editor; others get a CellRenderer with the column's alignment and an
	 * editor chosen by the type of their editor object. Widths come from the saved layout when one
	 * exists for this class, else from the definition.
	 */
	final void buildColumns() {
		ParamMap pm = null;
		ParamMap pmAll = AppFrame.getInstance().getTableConfig();
		if (pmAll != null)
			pm = pmAll.getSection(this.getClass().getSimpleName());
		List<TableColumn> posColumns = new ArrayList<TableColumn>();
		for (int col = 0; col < getColumnCount(); col++) {
			TableCellRenderer renderer = null;
			ColumnEditor editor = null;
			if (columns[col].defaultWidth) {
				renderer = new CheckBoxCellRenderer(null);
				editor = new ColumnEditor(new JCheckBox());
			} else {
				renderer = new CellRenderer(this);
				if (columns[col].editor == null)
					editor = new ColumnEditor(new JTextField());
				else if (columns[col].editor instanceof JComboBox<?>)
					editor = new ColumnEditor((JComboBox<?>)columns[col].editor);
				else if (columns[col].editor instanceof DatePicker)
					editor = new ColumnEditor((DatePicker)columns[col].editor);
				else if (columns[col].editor instanceof TypeComboModel)
					editor = new ColumnEditor((TypeComboModel<?>)columns[col].editor);
				((CellRenderer)renderer).setHorizontalAlignment(columns[col].m_alignment);
			}
			int colPos, width;
			colPos = col;
			if (pm == null)
				width = columns[col].m_width;
			else
				width = pm.getInt("Col" + col, 0);
			TableColumn column = new TableColumn(colPos,
					width,
					renderer,
					editor);
			HeaderCellRenderer hr = new HeaderCellRenderer();
			hr.setHorizontalAlignment(SwingConstants.CENTER);
			column.setHeaderRenderer(hr);
			// With a saved layout, columns are collected first so they can be added in the saved
			// order.
			if (pm != null)
				posColumns.add(column);
			else
				table.addColumn(column);
		}
		if (pm != null) {
			byte[] posMap = pm.getBytes("ColPos");
			if (posMap != null) {
				// View position i takes the model column at ColPos[i], or column i when ColPos is
				// shorter; with ColPos 2, 0, 1 the columns appear in the order 2, 0, 1.
				for (int i = 0; i < posColumns.size(); i++) {
					int newPos = i < posMap.length ? posMap[i] : i;
					table.addColumn(posColumns.get(newPos));
					posColumns.get(newPos).setModelIndex(newPos);
				}
			} else {
				for (TableColumn column : posColumns)
					table.addColumn(column);					
			}
		}
	}
}
