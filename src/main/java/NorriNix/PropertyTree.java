/*
 * Shows and edits the data of the window selected in an order. The panel holds five views: a lazy
 * tree of the window with its virtual windows, sections, composite sections, accessories and
 * works; a drawing of the window with the current selection; a property table for the selected
 * node; a tree of cross stores; and an icon preview. Selecting a tree node fills the shared
 * context fields (selectedNode, virtualWindow, m_section, selectedWorks) and then asks for a
 * reload with tryCommit(false), and the table model's onCommit(false) rebuilds the rows for that
 * node. Table edits go through PropertiesData.setValue, which writes into the window, notifies the
 * order document and reloads with listening cleared, so verify leaves the trees and their
 * selection alone. Popup actions change the model and call orderDoc.notifyUpdate, and Recalcable
 * wraps edits that must commit the table first and recalculate the window afterwards.
 */
package NorriNix;

import Comps.Accessory.Accessory;
import Comps.Accessory.Works;
import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.CompositeSection;
import Comps.Section.Section;
import Comps.Section.SectionP;
import Comps.compsarchive.ArchiveIcons;
import Comps.compsarchive.CEInfo;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.RecordUse;

import NorriNix.VirtualWindow.CornerFrameSettings;
import NorriNix.VirtualWindow.CrossStore;
import NorriNix.VirtualWindow.VirtualWindow;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.dxf.DxfIcon;
import com.mirivia.printing.Arrange;
import com.mirivia.swingEx.GraphicsStateSaver;
import com.mirivia.swingEx.ScrollablePanel;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.buttons.IconToggleButton;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchableComboBox;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ExtensionFileFilter;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.swingEx.table.ColoredValue;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.ComponentCellEditor;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.swingEx.tree.DraggableTree;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.swingEx.tree.LazyTreeNode;
import com.mirivia.utils.Couple;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class PropertyTree extends FormPanel implements LayoutManager {
    /**
     * Bundle keys for the five composite-section parameters, read by fillCompositeData in the same
     * order as the array from CompositeSection.getParams, so entry js labels params[js].
     */
    private static final String[] sectionLabels = {"Angolo_sinistro", "Angolo_destro", "Battuta", "Diff_H", "Diff_L"};
    /**
     * Both values are row codes carried by PropertiesData, not code line positions. colorRow
     * equals the ordinal of idxExp, which is 27 as the enum is declared, and marks the finish rows
     * of sections and accessories so setValue routes them to the finish switch. expenseRow is one
     * more (28) and serves as the code of expense rows and as the table index of the first
     * expense, because the window table holds 27 Idx rows and one separator before the expenses.
     */
    private static final int colorRow = Idx.idxExp.ordinal(), expenseRow = Idx.idxExp.ordinal() + 1;
    private static final Icon expandIcon = new ImageIcon(ResourceHandler.Img.IMG_EXPTREE.getImage());
    /**
     * Two columns, property prompt and value; only column 1 is accepted by setValue and
     * isCellEditable.
     */
    private final ColumnDef[] columns = new ColumnDef[]{
            new ColumnDef(NorriNix.bundle.getString("Propriet_"), 10, 2),
            new ColumnDef(NorriNix.bundle.getString("Valore"), 20, 2)};
    /**
     * Indexed by the side value returned by VirtualWindow.typeOf; entries 4 and 5 are reached only
     * through 4 + side % 2 in editProfiles, for sides below 4.
     */
    private static final String[] sideLabels = new String[]{
            NorriNix.bundle.getString("Inferiore"), NorriNix.bundle.getString("Sinistra"),
            NorriNix.bundle.getString("Superiore"), NorriNix.bundle.getString("Destra"),
            NorriNix.bundle.getString("Orizzontale"), NorriNix.bundle.getString("Verticale"),
            NorriNix.bundle.getString("Obliqua")};
    /**
     * Filled in the constructor with one label per scale, as "1 : " followed by the scale
     * formatted with grouping and no decimals; with seven entries, window.scaleIndex must stay
     * below 7 for fillActualWindowData to find a label.
     */
    private static final String[] scaleLabels;

    static {
        double[] scales = ActualWindow.scales;
        // Allocated once here so the static final field is assigned a single time; each
        // constructor call then rewrites the same seven strings.
        scaleLabels = new String[7];
    }

    /**
     * Created on the first group popup of the cross tree and reused afterwards, together with
     * preview.
     */
    private SingleDialog sectionDialog = null;
    DxfPreview preview = null;

    /**
     * Entry of the cross store drawn with drawNode, or -1 for none; set by CrossTreeView.onSelect
     * and reset by setCrossStore(null).
     */
    private int highlightIndex = -1;
    /**
     * Zoom in quarters: the draw panel's preferred size is the scroll pane size times zoom / 4,
     * and changeZoom keeps it from 4 (1x) to 10 (2.5x).
     */
    private int zoom = 4;
    /**
     * Cross store whose span is drawn over the window; null hides the overlay.
     */
    private CrossStore crossStore;
    /**
     * Section of the current selection, set by onSelect for section, composite, works and
     * section-owned accessory nodes; editProfiles, editWorks and the works rows of onCommit need
     * it non-null.
     */
    Section m_section = null;
    /**
     * Works of the selected works node, passed to drawSection so it is drawn together with its
     * section.
     */
    Works selectedWorks = null;
    private PropertyTreeView tree;
    private CrossTreeView crossTree;
    /**
     * Square preview at the bottom right: an archive icon of the selected section or accessory, or
     * a DXF icon of a cross entry.
     */
    private JLabel iconLabel = new JLabel();
    DrawPanel drawPanel = new DrawPanel();
    private JComboBox<String> sideCombo = new JComboBox<>();
    CheckList<CheckItem> pasteChoices = null;
    /**
     * Options of the profile dialog in editProfiles: the use box filters copies by the section's
     * type, the code box by its ID.
     */
    private JCheckBox useCheck = new JCheckBox(NorriNix.bundle.getString("Impiego")), codeCheck = new JCheckBox(NorriNix.bundle.getString("Codice"));
    /**
     * Index 0 makes editProfiles copy from the root window, any other index only within the
     * selected virtual window.
     */
    private JComboBox<String> applyCombo = new JComboBox<>(new String[]{NorriNix.bundle.getString("Tipologia"),
            NorriNix.bundle.getString("Specchiatura")});
    private JPanel applyPanel = null;
    /**
     * Shared dialog that hosts operationDialog when a works is inserted or moved.
     */
    SingleDialog applyDialog = new SingleDialog<>(NorriNix.getInstance(), "");
    AccessoryDialog accessoryDialog = new AccessoryDialog();
    OperationDialog operationDialog = new OperationDialog();
    /**
     * Finish pickers: verify rebuilds the first three from KeyF codes 1, 2 and 4, the same bytes
     * setValue passes to applyFinish for m_finInt, m_finExt and m_finAcc; onSelect rebuilds
     * sectionFinishCombo for the selected section, composite or accessory.
     */
    private SearchableComboBox<ComboItem<String>> finishIntCombo = new SearchableComboBox<>(), finishExtCombo = new SearchableComboBox<>(),
            finishAccCombo = new SearchableComboBox<>(), sectionFinishCombo = new SearchableComboBox<>();
    /**
     * Its model is loaded from ActualWindow.ceItems when the window node is selected, and its
     * choice is stored in selectedCe.
     */
    private SearchableComboBox<ComboItem<CEInfo>> ceCombo = new SearchableComboBox<>();
    private JComboBox<String> scaleCombo = new JComboBox<>();
    /**
     * The selected index, not the item, is stored in frameAccessory and glassAccessory, so the
     * item order must match those indexes.
     */
    private JComboBox<Accessory.ScreenOption> shieldCombo = new JComboBox<>(new ItemListModel(Accessory.getScreenOptions())),
            csCombo = new JComboBox<>(new ItemListModel(Accessory.getCasingOptions()));
    /**
     * Shared editor components: isCellEditable loads the current value into one of them before
     * handing its editor to the value column.
     */
    private JTextField valueField = new JTextField();
    private JCheckBox checkBox = new JCheckBox("");
    /**
     * Offers classes 2 to 4, so the combo index is class - 2: class 3 shows index 1.
     */
    private JComboBox<String> acousticCombo = new JComboBox<>(new String[]{"2", "3", "4"});
    private PropertyTableModel tableModel = new PropertyTableModel(columns);
    private DataTable table = new DataTable(tableModel);
    /**
     * Both toggles start selected; they decide at load time whether works and accessory nodes are
     * created, which is why a change rebuilds the tree model.
     */
    private IconToggleButton worksToggle = new IconToggleButton(ArchiveIf.DocType.Lavorazioni.getIcon(), NorriNix.bundle.getString("Mostra_lavorazioni"));
    private IconToggleButton accessoriesToggle = new IconToggleButton(ArchiveIf.DocType.Accessori.getIcon(), NorriNix.bundle.getString("Mostra_accessori"));
    private JButton exportButton = null;
    private JButton crossExpandButton = null;
    /**
     * Espande il tree delle proprietà sezioni.
     */
    private JButton expandButton = null;
    /**
     * Node last selected in the property tree; it decides which rows, editors and popup items
     * apply and is null before the first selection.
     */
    WindowNode selectedNode = null;
    private JFileChooser fileChooser = null;
    private static final ExtensionFileFilter dxfFilter = new ExtensionFileFilter("dxf", NorriNix.bundle.getString("autocad_files"));
    OrderDoc orderDoc;
    /**
     * Finestra attuale.
     */
    public ActualWindow window;
    /**
     * Finestra virtuale selezionata.
     */
    public VirtualWindow virtualWindow;
    /**
     * Cleared while the panel itself triggers a reload (in setValue and onSelect) so that verify
     * refreshes only the table and keeps the trees, their selection and the finish combos.
     */
    public boolean listening = true;
    boolean m_canEdit;	// set by the order panel when it selects a window
    /**
     * List of finish codes.
     */
    public List<String> finishCodes;
    /**
     * Items of a cross selection, cycled by the Next action and Ctrl+N; null when there is none,
     * and verify resets it on reload.
     */
    List selectedItems = null;

    public PropertyTree() {
        // The panel is its own layout manager and places every child in layoutContainer, so add
        // order and constraints do not affect placement.
        setLayout(this);
        setTitle(NorriNix.bundle.getString("Dati"));
        // Rebuilds the static labels on every construction; a scale value of 20, for example,
        // gives the entry "1 : 20".
        Arrays.setAll(scaleLabels, i -> "1 : " + Utils.formatGrouped(ActualWindow.scales[i], 0));
        scaleCombo.setModel(new DefaultComboBoxModel<>(scaleLabels));
        // Starts with an empty root of kind 0 until verify installs a model for the current
        // window.
        tree = new PropertyTreeView(new LazyTreeModel(new WindowNode(null, null, null, 0)));
        // The draw panel listens to its own mouse events to select what was clicked in the trees.
        drawPanel.addMouseListener(drawPanel);
        add(new JScrollPane(drawPanel));
        // The hidden root holds the cross-store groups; five rows stay visible.
        crossTree = new CrossTreeView(new LazyTreeModel(new CrossNode()));
        crossTree.setVisibleRowCount(5);
        crossTree.setRootVisible(false);
        add(new JScrollPane(crossTree));
        table.setBackground(NorriNix.getInstance().getBackground());
        add(new JScrollPane(table));
        add(iconLabel);
        worksToggle.setSelected(true);
        accessoriesToggle.setSelected(true);
        // Works and accessory nodes are created only while children load, so a toggle change
        // rebuilds the whole model from the window node and selects the first row again.
        ActionListener listener = event -> {
            if (window != null) {
                tree.setModel(new LazyTreeModel(new WindowNode(null, window.m_name + " " + window.window.getName2(), window, 1)));
                tree.setSelectionRow(0);
            } else {
                tree.setModel(new LazyTreeModel(new WindowNode(null, null, null, 0)));
            }
        };
        worksToggle.addActionListener(listener);
        accessoriesToggle.addActionListener(listener);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        add(worksToggle);
        add(accessoriesToggle);
        // Toggles the whole tree using the state of the root's first child: if that child is
        // collapsed everything expands, otherwise everything collapses. A root with no children
        // does nothing.
        expandButton = new JButton(new ConsumerAction(expandIcon, NorriNix.bundle.getString("Expand_Collapse"), event -> {
            TreeModel model = tree.getModel();
            if (model.getChildCount(model.getRoot()) == 0) {
                return;
            }
            TreePath path = new TreePath(model.getRoot());
            tree.expandAll(!tree.isExpanded(path.pathByAddingChild(model.getChild(model.getRoot(), 0))));
        }));
        add(expandButton);
        // The export button exists only when hasFeature((short) 8) returns true, which is why
        // layoutContainer checks it for null.
        if (NorriNix.getInstance().hasFeature((short) 8)) {
            exportButton = new JButton(new ConsumerAction(OrderPanel.exportIcon24, NorriNix.bundle.getString("Esporta_sezioni"), event -> {
                // Created on first use and then kept, so later saves reopen where the chooser was
                // left.
                if (fileChooser == null) {
                    fileChooser = new JFileChooser(Arrange.getOutputFolder());
                    fileChooser.addChoosableFileFilter(dxfFilter);
                }
                int result;
                String path;
                // Nothing is saved without a window, after a cancelled dialog, or when chooseFile
                // returns null.
                if (window != null && (result = fileChooser.showSaveDialog(NorriNix.getInstance())) == JFileChooser.APPROVE_OPTION) {
                    if ((path = ExtensionFileFilter.chooseFile(fileChooser, true)) != null) {
                        window.saveDxf(null, null, path);
                    }
                }
            }));
            add(exportButton);
        }
        // Same expand/collapse rule as expandButton, applied to the cross tree.
        crossExpandButton = new JButton(new ConsumerAction(expandIcon, NorriNix.bundle.getString("Expand_Collapse"), event -> {
            TreeModel model = crossTree.getModel();
            if (model.getChildCount(model.getRoot()) == 0) {
                return;
            }
            TreePath path = new TreePath(model.getRoot());
            crossTree.expandAll(!crossTree.isExpanded(path.pathByAddingChild(model.getChild(model.getRoot(), 0))));
        }));
        add(crossExpandButton);
    }

    /**
     * Children are positioned only in layoutContainer, so adding and removing need no bookkeeping.
     */
    @Override
    public final void addLayoutComponent(final String name, final Component component) {
    }

    @Override
    public final void removeLayoutComponent(final Component component) {
    }

    /**
     * Returns the current size, so the panel keeps whatever size its parent assigns.
     */
    @Override
    public final Dimension preferredLayoutSize(final Container container) {
        return new Dimension(getWidth(), getHeight());
    }

    @Override
    public final Dimension minimumLayoutSize(final Container container) {
        return new Dimension(300, 400);
    }

    /**
     * Uses a unit u of width/20 and a row h of height/3. The property tree takes 4u by 3h less one
     * button row with its three buttons beneath, and the drawing takes the next 10u. The right 6u
     * column has the table above a square of edge min(3u, h) holding the cross tree, its buttons
     * and the icon. With 1000 by 600, u = 50 and h = 200, edge = 150 and offset = 450, so the
     * table is 300 by 450 at x 700 and the icon sits at 850, 450.
     */
    @Override
    public final void layoutContainer(final Container container) {
        Dimension dim = this.getSize();
        // dim1 is the same object as dim, so after both divisions it holds the width unit and the
        // height unit together.
        Dimension dim1 = dim;
        dim1.width /= 20; // dimensione fondamentale
        dim.height /= 3;
        Dimension buttonDim = worksToggle.getPreferredSize();
        // Each view sits in a scroll pane, the parent of its viewport, so bounds are set two
        // levels up.
        tree.getParent().getParent().setBounds(0, 0, 4 * dim1.width, 3 * dim1.height - buttonDim.height);
        worksToggle.setBounds(0, 3 * dim1.height - buttonDim.height, 4 * dim1.width / 3, buttonDim.height);
        accessoriesToggle.setBounds(4 * dim1.width / 3, 3 * dim1.height - buttonDim.height, 4 * dim1.width / 3, buttonDim.height);
        expandButton.setBounds(8 * dim1.width / 3, 3 * dim1.height - buttonDim.height, 4 * dim1.width / 3, buttonDim.height);
        drawPanel.getParent().getParent().setBounds(4 * dim1.width, 0, 10 * dim1.width, 3 * dim1.height);
        int edge = Math.min(3 * dim1.width, dim1.height);
        int offset = 3 * dim1.height - edge;
        table.getParent().getParent().setBounds(14 * dim1.width, 0, 6 * dim1.width, offset);
        crossTree.getParent().getParent().setBounds(14 * dim1.width, offset + buttonDim.height, 3 * dim1.width, edge - buttonDim.height);
        crossExpandButton.setBounds(14 * dim1.width, offset, 3 * dim1.width / 2, buttonDim.height);
        // The cross expand button spans 14u to 15.5u and the export button, when present, 15.5u to
        // 17u, both on the row at offset just above the cross tree.
        if (exportButton != null) {
            exportButton.setBounds(31 * dim1.width / 2, offset, 3 * dim1.width / 2, buttonDim.height);
        }
        iconLabel.setBounds(17 * dim1.width, offset, edge, edge);
    }

    /**
     * Rejects any step that would leave zoom outside 4..10 instead of clamping it, so from 9 a
     * step of 2 is ignored. After a change the viewport extent is reset from the panel's
     * scrollable size and the panel revalidated so the new preferred size takes effect.
     */
    final void changeZoom(final int n) {
        if (zoom + n < 4 || zoom + n > 10) {
            return;
        }
        zoom += n;
        ((JViewport) drawPanel.getParent()).setExtentSize(drawPanel.getPreferredScrollableViewportSize());
        validate();
    }

    /**
     * Imposta l'ordine per il pannello.
     *
     * @param document ordine
     */
    public final void setOrder(final OrderDoc document) {
        orderDoc = document;
        // Every table change marks the order modified through this listener; setOrder must run
        // before any edit, since setValue and the popup actions use orderDoc.
        tableModel.setChangeListener(orderDoc::markModified);
    }

    /**
     * Aggiorna gli alberi e la tabella.
     *
     * @param commit false=ricarica i dati
     * @throws DataException errore di verifica
     */
    @Override
    public final void verify(final boolean commit) throws DataException {
        // The trees and finish combos are rebuilt only on a reload and only while the panel is not
        // applying its own change. A commit only checks the table.
        if (!commit && listening) {
            // Drops the drawn cross store and its highlight before the tree models are replaced,
            // since the old cross nodes disappear.
            setCrossStore((CrossStore) null);
            if (window != null) {
                // The new root is the window node (kind 1), labelled with the window name and size
                // text, and row 0 selects it.
                tree.setModel(new LazyTreeModel(new WindowNode(null, window.m_name + " " + window.window.getName2(), window, 1)));
                tree.setSelectionRow(0);
                // The cross root holds window.crossStores, each element becoming a group node.
                crossTree.setModel(new LazyTreeModel(new CrossNode(window.crossStores)));
            } else {
                tree.setModel(new LazyTreeModel(new WindowNode(null, null, null, 0)));
                crossTree.setModel(new LazyTreeModel(new CrossNode()));
            }
            m_section = null;
            selectedWorks = null;
            // The three window finish combos are rebuilt on each reload from KeyF codes 1, 2 and
            // 4.
            finishIntCombo.setModel(new KeyF((byte) 1).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), finishIntCombo));
            finishExtCombo.setModel(new KeyF((byte) 2).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), finishExtCombo));
            finishAccCombo.setModel(new KeyF((byte) 4).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), finishAccCombo));
            selectedItems = null;
        }
        // The table is checked or refilled on every call, also while listening is false.
        verifyTable(tableModel, commit);
    }

    /**
     * Null clears both the store and highlightIndex; a non-null store keeps the current
     * highlightIndex, which CrossTreeView.onSelect sets right after. The drawing is repainted in
     * both cases.
     */
    private void setCrossStore(final CrossStore store) {
        if (store == null) {
            crossStore = null;
            highlightIndex = -1;
        } else {
            crossStore = store;
        }
        drawPanel.repaint();
    }

    /**
     * Inserisce i dati comuni della sezione nella tabella.
     *
     * @param section sezione
     * @param model modello da riempire
     */
    private void fillSectionData(final SectionP section, final PropertyTableModel model) {
        // Only the finish row gets colorRow, so it is the single row setValue treats as a finish;
        // being added first it is table row 0, the row isCellEditable opens for sections,
        // composites and accessories.
        model.addRow(new PropertiesData(colorRow, NorriNix.bundle.getString("Colore"), section.getFinish()));
        model.addRow(new PropertiesData(NorriNix.bundle.getString("Quantit_"), Short.toString(section.getSlotCount())));
        model.addRow(new PropertiesData(NorriNix.bundle.getString("Impiego"), section.getType().toString()));
        model.addRow(new PropertiesData(NorriNix.bundle.getString("Lunghezza"), Utils.formatNumber(section.getLength())));
        model.addRow(new PropertiesData(RecordUse.Values.alaBattuta.toString(), Utils.formatNumber(section.getQuote(SectionP.Quote.alaBattuta))));
    }

    /**
     * Inserisce dati della finestra nella tabella.
     *
     * @param model modello da riempire
     */
    final void fillVirtualWindowData(final PropertyTableModel model) {
        // An empty virtual window adds no rows.
        if (virtualWindow.isEmpty()) {
            return;
        }
        // collectProperties fills a raw list of Couple pairs, prompt first and value second; each
        // becomes a row with code -1, and isCellEditable returns false for virtual-window nodes.
        ArrayList vals = new ArrayList<>();
        virtualWindow.collectProperties(vals);
        vals.forEach((Consumer<Couple>) kv -> model.addRow(new PropertiesData((String) kv.getFirst(), kv.getSecond())));
        model.addRow(new PropertiesData(NorriNix.bundle.getString("Peso"), virtualWindow.totalWeight()));
        // All rows, the weight row included, are sorted by prompt with String.compareTo, so the
        // order is alphabetical and case-sensitive.
        model.sortRows((data, data1) -> ((String) ((PropertiesData) data).m_prompt.getValue())
                .compareTo((String) ((PropertiesData) data1).m_prompt.getValue()));
    }

    /**
     * Inserisce dati della finestra nella tabella.
     *
     * @param model modello da riempire
     */
    final void fillActualWindowData(final PropertyTableModel model) {
        // Rows are added in Idx order and each carries its own ordinal, so table row n is
        // Idx.values()[n] up to idxFSC; isCellEditable relies on this mapping and avoidSort keeps
        // it.
        model.addRow(new PropertiesData(Idx.idxName, window.m_name));
        model.addRow(new PropertiesData(Idx.idxHM, window.quantity));
        model.addRow(new PropertiesData(Idx.idxDim, window.window.getName2()));
        model.addRow(new PropertiesData(Idx.idxRif, window.m_rif));
        model.addRow(new PropertiesData(Idx.idxFinInt, window.m_finish.m_finInt));
        model.addRow(new PropertiesData(Idx.idxFinExt, window.m_finish.m_finExt));
        model.addRow(new PropertiesData(Idx.idxFinAcc, window.m_finish.m_finAcc));
        model.addRow(new PropertiesData(Idx.idxSS, window.kindNames()));
        model.addRow(new PropertiesData(Idx.idxPLX, window.measureRange(false)));
        model.addRow(new PropertiesData(Idx.idxPLY, window.measureRange(true)));
        model.addRow(new PropertiesData(Idx.idxNote, window.m_note));
        model.addRow(new PropertiesData(Idx.idxCtg, window.m_ctg));
        model.addRow(new PropertiesData(Idx.idxAc, window.m_acousticClass));
        model.addRow(new PropertiesData(Idx.idxCE, window.selectedCe != null ? window.selectedCe.toString() : NorriNix.bundle.getString("N_Conforme")));
        model.addRow(new PropertiesData(Idx.idxTT, window.uwText(false) + window.sampleSizeText()));
        model.addRow(new PropertiesData(Idx.idxDB, window.calc.describeAccessorySize()));
        model.addRow(new PropertiesData(Idx.idxMinQ, window.m_minQ));
        model.addRow(new PropertiesData(Idx.idxMinOff, window.m_minOfficina));
        model.addRow(new PropertiesData(Idx.idxMinPosa, window.m_minPosa));
        model.addRow(new PropertiesData(Idx.idxMinA, window.discount));
        model.addRow(new PropertiesData(Idx.idxLock, window.fixedTime));
        // scaleIndex selects one of the seven scale labels.
        model.addRow(new PropertiesData(Idx.idxScale, scaleLabels[window.scaleIndex]));
        model.addRow(new PropertiesData(Idx.idxPrint, window.bSelected));
        model.addRow(new PropertiesData(Idx.idxAdapt, window.bEnabled));
        model.addRow(new PropertiesData(Idx.idxSh, Accessory.getScreenDescr(window.frameAccessory)));
        model.addRow(new PropertiesData(Idx.idxCs, Accessory.getCasingDescr(window.glassAccessory)));
        model.addRow(new PropertiesData(Idx.idxFSC, window.extraCost));
        // Separator at table row 27 with code -1, so it is neither an Idx row nor an expense;
        // expenses start at table row 28 = expenseRow, the offset removeRow subtracts.
        model.addRow(new PropertiesData(-1, Idx.idxExp.toString(), "- - - - -"));
        // Every expense row carries the code expenseRow, whatever its position.
        window.expenses.forEach(exp -> model.addRow(new PropertiesData(expenseRow, exp.name(), exp.getPrice())));
    }

    /**
     * Inserisce dati della sezione composta nella tabella.
     *
     * @param node nodo selezionato
     * @param model modello da riempire
     */
    final void fillCompositeData(final WindowNode node, final PropertyTableModel model) {
        // Adds the common section rows, finish first at row 0, then the five parameters labelled
        // by sectionLabels; getParams must supply at least five values.
        CompositeSection compo = (CompositeSection) node.value;
        fillSectionData(compo, model);
        double[] params = compo.getParams();
        for (int js = 0; js < 5; js++) {
            model.addRow(new PropertiesData(NorriNix.bundle.getString(sectionLabels[js]), Utils.formatNumber(params[js])));
        }
    }

    /**
     * Seleziona nel tree il primo degli oggetti indicati.
     *
     * @param selection selected items
     */
    final void showCrossSelection(final List selection) {
        // Keeps the list for the Next action, expands every node so that selectNode, which scans
        // only visible rows, can reach the item, then selects the first item; the list must not be
        // empty.
        selectedItems = selection;
        tree.expandAll(true);
        tree.selectNode(selectedItems.get(0));
    }

    /**
     * Modifica i profili della sezione selezionata.
     */
    final void editProfiles() {
        // The dialog, side choice, split and copy run inside a Recalcable, so the table is
        // committed first and the window recalculated only when the action returns true.
        Recalcable action = () -> {
            // The option panel is built once and reused, so the check boxes keep their last state
            // between calls.
            if (applyPanel == null) {
                applyPanel = new JPanel(new PanelLayout());
                applyPanel.add(useCheck);
                applyPanel.add(codeCheck);
                applyPanel.add(new JLabel(NorriNix.bundle.getString("Applica_a_")));
                applyPanel.add(applyCombo);
                applyPanel.add(new JLabel(NorriNix.bundle.getString("Lato_profilo")));
                applyPanel.add(sideCombo);
            }
            // The side list offers "Qualsiasi", the section's own side and, for composite windows
            // with side below 4, also sideLabels[4 + side % 2]: entry 5 for side 1, entry 4 for
            // side 2.
            int side = virtualWindow.typeOf(m_section);
            sideCombo.removeAllItems();
            sideCombo.addItem(NorriNix.bundle.getString("Qualsiasi"));
            sideCombo.addItem(sideLabels[side]);
            if (virtualWindow.isComposite() && side < 4) {
                sideCombo.addItem(sideLabels[4 + side % 2]);
            }
            sideCombo.setSelectedIndex(0);
            if (!NorriNix.getInstance().confirm(applyPanel, NorriNix.bundle.getString("Modifica_i_profili"))) {
                return false;
            }
            // 7 stands for the first choice; choice 1 uses the section's side and choice 2 the
            // derived 4 + side % 2, so side 3 gives 5.
            int sideApply = 7;
            switch (sideCombo.getSelectedIndex()) {
                case 1:
                    sideApply = side;
                    break;
                case 2:
                    sideApply = 4 + side % 2;
                    break;
                default:
                    break;
            }
            boolean use = useCheck.isSelected(), code = codeCheck.isSelected();
            // Unchecked options become an empty code and ArchiveIf.Use.Empty, passed as filters to
            // copyToMatching.
            String codeFilter = code ? m_section.getID() : "";
            ArchiveIf.Use useFilter = use ? m_section.getType() : ArchiveIf.Use.Empty;
            Section section = m_section;
            // The finish code for the section comes from finishCodes at the ordinal of getSolKind,
            // so the list needs an entry for that ordinal; its prefix and suffix are passed to
            // splitSection.
            String finishCode = finishCodes.get(section.getSolKind().ordinal());
            String suffix = ArchiveIf.suffix(finishCode);
            String prefix = ArchiveIf.prefix(finishCode);
            // A copy of the window finish whose m_finInt is replaced by the section's own finish,
            // so the split keeps that finish.
            Finish overrideFinish = new Finish(window.m_finish);
            overrideFinish.m_finInt = section.getFinish();
            boolean splitOk = section.splitSection(NorriNix.getInstance().archive, prefix, suffix, overrideFinish, orderDoc.m_currPrice);
            // Errors collected in ArchiveIf during the split are cleared whatever the result.
            ArchiveIf.clearErrors();
            // Returning false skips the recalculation; this happens only when the split reports
            // false and neither copy filter is set.
            if (!splitOk && !use && !code) {
                return false;
            }
            if (use || code) {
                (applyCombo.getSelectedIndex() > 0 ? virtualWindow : virtualWindow.getRoot()).copyToMatching(m_section, codeFilter, useFilter, sideApply);
            }
            return true;
        };
        // false: the window is recalculated in place rather than reopened.
        action.recalc(this, false);
    }

    /**
     * Inserisce una nuova lavorazione nella sezione selezionata (works null) o ne modifica la
     * posizione.
     *
     * @return true se la sezione è cambiata
     */
    final boolean editWorks(final Works works) {
        // Loads the dialog with the existing works name and offset, or an empty name and 0 for a
        // new one.
        operationDialog.m_id = works == null ? "" : works.name();
        operationDialog.m_offset = works == null ? 0 : works.getOffset();
        applyDialog.setPanel(operationDialog);
        applyDialog.setTitle(NorriNix.bundle.getString(works == null ? "Inserisci_Lavorazione" : "Lavorazione"));
        // Any result other than 1 counts as cancel and changes nothing.
        if (applyDialog.showDialog() != 1) {
            return false;
        }
        if (works == null) {
            // A new works is looked up in the archive by name with empty note and unit; when found
            // it is added to the section and the result of add is returned, otherwise false. An
            // existing works only receives the new offset and reports a change every time.
            return Works.fromArchive(NorriNix.getInstance().archive, operationDialog.m_id, "", "", operationDialog.m_offset).map(m_section.getWorks()::add).orElse(false);
        }
        works.setOffset(operationDialog.m_offset);
        return true;
    }

    /**
     * action performs an edit and reports whether anything changed; recalc wraps it with the
     * commit and recalculation steps.
     */
    static interface Recalcable {
        /**
         * Esegue l'azione e, se ha modificato qualcosa, ricalcola la finestra.
         *
         * @param propTree tree.
         * @param viewWindow true=apri la finestra da modificare
         */
        default void recalc(PropertyTree propTree, boolean viewWindow) {
            // Commits pending table edits first; if the table does not validate, the action is not
            // run.
            if (!propTree.tryCommit(true)) {
                return;
            }
            try {
                if (!action()) {
                    return;
                }
                // With viewWindow set and a built window, the order document reruns the assembly;
                // otherwise applyPoint(null) recalculates the window and the table is reloaded.
                if (viewWindow && propTree.window.window.isBuilt()) {
                    propTree.orderDoc.runAssembly(null, propTree.window, false);
                } else {
                    propTree.window.applyPoint(null);
                    propTree.tryCommit(false);
                }
            } catch (ArchiveException e) {
                // Only exceptions flagged as errors are reported; the others end the recalc
                // without a message.
                if (e.isError()) {
                    NorriNix.getInstance().reportError(e);
                }
            }
        }

        boolean action() throws ArchiveException;
    }

    /**
     * Disegna la finestra con la selezione corrente.
     */
    final class DrawPanel extends ScrollablePanel implements MouseListener {
        /**
         * Paints only the default background when there is no window. Otherwise it fills the
         * bounds shrunk by 3 pixels per side and maps model coordinates into that rectangle with
         * viewTransform. It then draws the whole window, overlays the selected section and works
         * or the virtual window highlight, and finally the cross store span and its highlighted
         * entry.
         */
        @Override
        protected final void paintComponent(final Graphics g) {
            super.paintComponent(g);
            if (window == null) {
                return;
            }
            Graphics2D g2d = (Graphics2D) g;
            // The saver restores the graphics state after the transform and colour changes.
            try (GraphicsStateSaver stateRestore = new GraphicsStateSaver(g2d)) {
                Rectangle r = this.getBounds();
                r.setLocation(0, 0);
                r.grow(-3, -3);
                g2d.setColor(NorriNix.getInstance().getBackground());
                g2d.fill(r);
                g2d.setColor(Color.black);
                g2d.transform(window.window.viewTransform(r, true));
                window.window.drawAll(NorriNix.getInstance().archive, g2d, (byte) (4 | (window.window.isBuilt() ? 1 : 0)));
                if (virtualWindow != null) {
                    if (m_section != null) {
                        // drawSection may change the colour, so the previous one is put back.
                        Color oldColor = g.getColor();
                        virtualWindow.drawSection(g2d, m_section, selectedWorks);
                        g2d.setColor(oldColor);
                    } else {
                        virtualWindow.highlight(g2d);
                    }
                }
                if (crossStore != null) { // CrossStore contiene la selezione nel tree (incroci)
                    crossStore.drawSpan(g2d);
                    if (highlightIndex >= 0) {
                        crossStore.drawNode(g2d, highlightIndex);
                    }
                }
            } catch (Throwable ex) {
                SystemHelper.logException(ex);
            }
        }

        /**
         * The scroll pane size less a 16-pixel border, scaled by zoom / 4 in integer arithmetic:
         * with a 416-pixel-wide scroll pane and zoom 6 the width is 400 * 6 / 4 = 600.
         */
        @Override
        public final Dimension getPreferredSize() {
            Dimension dim = new Dimension(getParent().getParent().getSize());
            dim.width = (dim.width - 16) * zoom / 4; // bordino
            dim.height = (dim.height - 16) * zoom / 4;
            return dim;
        }

        @Override
        public final void mouseClicked(MouseEvent evt) {
        }

        @Override
        public final void mousePressed(MouseEvent evt) {
        }

        /**
         * Seleziona nel tree la finestra e la sezione sotto il mouse.
         *
         * @param evt evento
         */
        @Override
        public final void mouseReleased(MouseEvent evt) {
            if (window == null) {
                return;
            }
            // Maps the click back to model coordinates through the inverse of the view transform
            // built from the full bounds, then finds the virtual window and the section at that
            // point.
            Point point = evt.getPoint();
            Rectangle dim = this.getBounds();
            dim.setLocation(0, 0);
            Utils.inverseTransformPoint(point, window.window.viewTransform(dim, true));
            VirtualWindow w = window.window.windowAt(point);
            if (w == null) {
                return;
            }
            Section s = w.pickSection(new RealPoint(point));
            // The window node is selected first; its section children exist only once it is
            // expanded and loaded, so the path is expanded before the section is searched.
            tree.selectNode(w);
            if (s != null) {
                tree.expandAndLoad(tree.getSelectionPath());
                tree.selectNode(s);
            }
        }

        @Override
        public final void mouseEntered(MouseEvent evt) {
        }

        @Override
        public final void mouseExited(MouseEvent evt) {
        }
    }

    /**
     * One table row: a coloured prompt, a value and a row code that is an Idx ordinal for window
     * rows, colorRow for finish rows, expenseRow for expenses, or -1 for display-only rows.
     */
    class PropertiesData implements TableData {
        private ColoredValue<String> m_prompt;
        private Object m_value;
        private int m_row;

        /**
         * Rows built from a plain prompt get code -1.
         */
        public PropertiesData(final String prompt, final Object value) {
            init(-1, prompt, value);
        }

        public PropertiesData(final Idx idx, final Object value) {
            init(idx.ordinal(), idx.toString(), value);
        }

        public PropertiesData(final int row, final String prompt, final Object value) {
            init(row, prompt, value);
        }

        public final void init(final int row, final String prompt, final Object value) {
            m_row = row;
            // Colour 1 marks the prompt when the code is an Idx ordinal below idxFSC other than
            // idxTT, idxDB and idxSS, when it is idxFSC on a non-composite window, or when it is
            // colorRow; all other rows get 0. && binds before ||, and window is read only in the
            // idxFSC case.
            m_prompt = new ColoredValue<>(prompt, row >= 0 && row < Idx.idxFSC.ordinal() && row != Idx.idxTT.ordinal()
                    && row != Idx.idxDB.ordinal() && row != Idx.idxSS.ordinal()
                    || row == Idx.idxFSC.ordinal() && !window.window.isComposite() || row == PropertyTree.colorRow ? 1 : 0, null);
            m_value = value;
        }

        /**
         * Splits on the delimiter, a regular expression for String.split, and needs exactly count
         * parts, each trimmed and parsed: "1200 x 1400" with "x" and 2 gives 1200 and 1400. A
         * wrong number of parts throws NumberFormatException, which setValue turns into a
         * DataException, and with "-" as delimiter a value with a minus sign adds a part and fails
         * the count.
         */
        private static double[] parseValues(final String input, final String delimiter, final int count) throws ParseException {
            String[] params;
            if ((params = input.split(delimiter)) != null && params.length == count) {
                double[] values = new double[count];
                for (int k = 0; k < count; k++) {
                    values[k] = Utils.parseDouble(params[k].trim());
                }
                return values;
            } else {
                throw new NumberFormatException(input);
            }
        }

        @Override
        public void setValue(int i, final Object value) throws NoSuchMethodException, DataException {
            if (i != 1) {
                throw new NoSuchMethodException();
            }
            try {
                String input = value == null ? null : value.toString();
                if (m_row == colorRow) { // finitura dell'elemento selezionato
                    Finish finishObj = new Finish(window.m_finish);
                    // The kind of the selected node decides which field of a copy of the window
                    // finish is overridden before the finish is applied.
                    switch (selectedNode.m_idx) {
                        case 3: {
                            Section section = (Section) selectedNode.value;
                            finishObj.m_finInt = input;
                            virtualWindow.applyFinish(NorriNix.getInstance().archive, finishObj, section, orderDoc.m_currPrice);
                            break;
                        }
                        case 4: {
                            CompositeSection compo = (CompositeSection) selectedNode.value;
                            finishObj.m_finExt = finishObj.m_finInt = input;
                            compo.resolveFinish(NorriNix.getInstance().archive, finishObj);
                            break;
                        }
                        case 5: {
                            Accessory accessory = (Accessory) selectedNode.value;
                            finishObj.m_finAcc = input;
                            // Applies to every accessory collected for the same mark, not only the
                            // selected one.
                            window.window.collectAccessories(accessory.getMark()).forEach(idx -> idx.applyFinish(NorriNix.getInstance().archive, finishObj, orderDoc.m_currPrice));
                            break;
                        }
                        default:
                            break;
                    }
                } else if (m_row >= 0 && m_row < Idx.values().length) {
                    Idx ix = Idx.values()[m_row];
                    switch (ix) {
                        case idxName:
                            window.m_name = DataPanel.cleanText(input);
                            break;
                        case idxHM: {
                            int qtHM;
                            // Zero or negative quantities are ignored without an error.
                            if ((qtHM = Integer.parseInt(input)) > 0) {
                                window.quantity = qtHM;
                            }
                            break;
                        }
                        case idxDim: { // larghezza x altezza
                            double[] dims = parseValues(input, "x", 2);
                            // Changing the size recalculates the window and reloads the table at
                            // once.
                            window.applyPoint(new RealPoint(dims[0], dims[1]));
                            tryCommit(false);
                            break;
                        }
                        case idxRif:
                            window.m_rif = input;
                            break;
                        case idxFinInt:
                            window.m_finish.m_finInt = input;
                            // The byte passed here matches the KeyF code of the corresponding
                            // combo in verify (1, 2 and 4); update refreshes the window
                            // afterwards.
                            window.window.applyFinish(NorriNix.getInstance().archive, window.m_finish, (byte) 1, orderDoc.m_currPrice);
                            window.update();
                            break;
                        case idxFinExt:
                            window.m_finish.m_finExt = input;
                            window.window.applyFinish(NorriNix.getInstance().archive, window.m_finish, (byte) 2, orderDoc.m_currPrice);
                            window.update();
                            break;
                        case idxFinAcc:
                            window.m_finish.m_finAcc = input;
                            window.window.applyFinish(NorriNix.getInstance().archive, window.m_finish, (byte) 4, orderDoc.m_currPrice);
                            window.update();
                            break;
                        case idxPLX: { // tre valori separati da -
                            // Expects min-max-step, so "500-2000-100" gives 500, 2000 and 100.
                            double[] vals = parseValues(input, "-", 3);
                            window.m_minMeasureX = vals[0];
                            window.m_maxMeasureX = vals[1];
                            window.m_stepX = vals[2];
                            break;
                        }
                        case idxPLY: { // tre valori separati da -
                            double[] vals = parseValues(input, "-", 3);
                            window.m_minMeasureY = vals[0];
                            window.m_maxMeasureY = vals[1];
                            window.m_stepY = vals[2];
                            break;
                        }
                        case idxNote:
                            window.m_note = input;
                            break;
                        case idxCtg:
                            window.m_ctg = input;
                            break;
                        case idxAc:
                            // The acoustic combo offers only 2, 3 and 4, so the parsed value is
                            // one of those.
                            window.m_acousticClass = Byte.parseByte(input);
                            window.update();
                            break;
                        case idxCE:
                            // The CE editor hands back a ComboItem whose value is the CEInfo; null
                            // clears the choice.
                            window.selectedCe = value == null ? null : (CEInfo) ((ComboItem) value).value;
                            break;
                        case idxMinQ:
                            window.m_minQ = Utils.parseDouble(input);
                            break;
                        case idxMinOff:
                            window.m_minOfficina = Utils.parseDouble(input);
                            break;
                        case idxMinPosa:
                            window.m_minPosa = Utils.parseDouble(input);
                            break;
                        case idxMinA:
                            window.discount = Utils.parseDouble(input);
                            break;
                        case idxLock:
                            window.fixedTime = (boolean) value;
                            break;
                        case idxScale:
                            // Stores the combo index, which is also the index into scaleLabels.
                            window.scaleIndex = scaleCombo.getSelectedIndex();
                            break;
                        case idxPrint:
                            window.bSelected = (boolean) value;
                            break;
                        case idxAdapt:
                            window.bEnabled = (boolean) value;
                            break;
                        case idxSh:
                            window.frameAccessory = shieldCombo.getSelectedIndex();
                            window.update();
                            break;
                        case idxCs:
                            window.glassAccessory = csCombo.getSelectedIndex();
                            window.update();
                            break;
                        case idxFSC:
                            window.extraCost = Utils.parseDouble(input);
                            break;
                        default:
                            // idxSS, idxTT and idxDB have no setter and reject the edit; idxExp
                            // never gets here because its ordinal equals colorRow.
                            throw new DataException();
                    }
                }
            } catch (ParseException | NumberFormatException | ArchiveException ex) {
                throw new DataException(ex.getMessage());
            }
            // listening is cleared so the reload triggered here refreshes only the table and keeps
            // the tree selection; it is set back afterwards.
            listening = false;
            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
            tryCommit(false);
            listening = true;
        }
    }

    /**
     * Modello della tabella delle proprietà.
     */
    final class PropertyTableModel extends TableModelSb {
        /**
         * One cell editor per shared component; isCellEditable installs the right one on the value
         * column before each edit.
         */
        private ComponentCellEditor scaleEditor = new ComponentCellEditor(scaleCombo), checkEditor = new ComponentCellEditor(checkBox),
                acousticEditor = new ComponentCellEditor(acousticCombo), textEditor = new ComponentCellEditor(valueField),
                sectionEditor = new ComponentCellEditor(sectionFinishCombo), shieldEditor = new ComponentCellEditor(shieldCombo),
                csEditor = new ComponentCellEditor(csCombo), ceEditor = new ComponentCellEditor(ceCombo),
                intEditor = new ComponentCellEditor(finishIntCombo), extEditor = new ComponentCellEditor(finishExtCombo),
                accEditor = new ComponentCellEditor(finishAccCombo);

        public PropertyTableModel(final ColumnDef[] colu) {
            super(colu);
            // Expense controls are created from the Expense class for the editor that showEditor
            // fills.
            getDataPanel().createControls(Expense.class, NorriNix.bundle);
            // Rows below expenseRow, and any row with no selection, only block sorting. For the
            // window node the remaining rows can be deleted and inserted, for sections, composites
            // and accessories they can be edited, and other kinds allow nothing.
            setModifiersFunction(row -> {
                if (row < expenseRow && row >= 0 || selectedNode == null) {
                    return EnumSet.of(Modify.avoidSort);
                }
                switch (selectedNode.m_idx) {
                    case 1:
                        return EnumSet.of(Modify.canDelete, Modify.canInsert, Modify.avoidSort);
                    case 3:
                    case 4:
                    case 5:
                        return EnumSet.of(Modify.canEdit, Modify.avoidSort);
                    default:
                        return EnumSet.noneOf(Modify.class);
                }
            });
        }

        /**
         * Riempie la tabella con i dati del nodo selezionato.
         *
         * @param commit false=ricarica
         * @throws DataException errore di verifica
         */
        @Override
        public final void onCommit(final boolean commit) throws DataException {
            // Only a reload rebuilds rows, because edits are already written through setValue;
            // which rows appear depends on the kind of selectedNode.
            if (!commit) {
                clearRows();
                if (selectedNode == null) {
                    return;
                }
                switch (selectedNode.m_idx) {
                    case 1:
                        fillActualWindowData(this);
                        break;
                    case 3: { // sezione
                        Section section = (Section) selectedNode.value;
                        fillSectionData(section, this);
                        addRow(new PropertiesData(NorriNix.bundle.getString("Spessore"), Utils.formatNumber(section.getTickness())));
                        addRow(new PropertiesData(RecordUse.Values.alaVetro.toString(), Utils.formatNumber(section.getQuote(SectionP.Quote.alaVetro))));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Angolo_sinistro"), Utils.formatNumber(Math.toDegrees(section.getAngleL()))));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Angolo_destro"), Utils.formatNumber(Math.toDegrees(section.getAngleR()))));
                        addRow(new PropertiesData(RecordUse.Values.intestatura.toString(), Utils.formatNumber(section.getIntestatura())));
                        addRow(new PropertiesData(RecordUse.Values.spostVetroH.toString(), Utils.formatNumber(section.getSpostVetro(false))));
                        addRow(new PropertiesData(RecordUse.Values.spostVetroL.toString(), Utils.formatNumber(section.getSpostVetro(true))));
                        addRow(new PropertiesData(RecordUse.Values.quotaTubolare.toString(), Utils.formatNumber(section.getQuote(SectionP.Quote.quotaTubolare))));
                        addRow(new PropertiesData(RecordUse.Values.giocoProfilo.toString(), Utils.formatNumber(section.getGiocoProfilo())));
                        addRow(new PropertiesData(RecordUse.Values.spost.toString(), Utils.formatNumber(section.getSpost())));
                        addRow(new PropertiesData(RecordUse.Values.spostSuperiore.toString(), Utils.formatNumber(section.getSpostSuperiore())));
                        addRow(new PropertiesData(RecordUse.Values.spostCentrale.toString(), Utils.formatNumber(section.getSpostCentrale())));
                        addRow(new PropertiesData(RecordUse.Values.spostInferiore.toString(), Utils.formatNumber(section.getSpostInferiore())));
                        addRow(new PropertiesData(RecordUse.Values.spostMarmo.toString(), Utils.formatNumber(section.getSpostMarmo())));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Deep"), Utils.formatNumber(section.getSezione())));
                        addRow(new PropertiesData(RecordUse.Values.quotaGiunzioni.toString(), Utils.formatNumber(section.getQuotaGiunzioni())));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Quota_Sormonto"), Utils.formatNumber(section.getSormontoDxf())));
                        addRow(new PropertiesData(RecordUse.Values.sormontoDxf.toString(), Utils.formatNumber(section.getRifInfilare())));
                        addRow(new PropertiesData(RecordUse.Values.spostamento.toString(), Utils.formatNumber(section.getSpostamento())));
                        addRow(new PropertiesData(RecordUse.Values.hS2_3.toString(), Utils.formatNumber(section.getHs2_3())));
                        double[] radius;
                        // getPositions returns null when the section has none; otherwise entries 0
                        // and 1 are shown under the Raggio and Corda keys.
                        if ((radius = virtualWindow.getPositions(section)) != null) {
                            addRow(new PropertiesData(NorriNix.bundle.getString("Raggio"), Utils.formatNumber(radius[0])));
                            addRow(new PropertiesData(NorriNix.bundle.getString("Corda"), Utils.formatNumber(radius[1])));
                        }
                        break;
                    }
                    case 4: {
                        fillCompositeData(selectedNode, this);
                        break;
                    }
                    case 5: {
                        Accessory accessory = (Accessory) selectedNode.value;
                        // The accessory finish row uses colorRow and is row 0, the row
                        // isCellEditable opens with the section finish combo.
                        addRow(new PropertiesData(PropertyTree.colorRow, NorriNix.bundle.getString("Colore"), accessory.subtitle()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Quantit_"), accessory.getPiecesText()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Descrizione"), accessory.description()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Unit_di_misura"), accessory.getUm().toString()));
                        // Accessories with unit mq get three more rows, the weight shown being
                        // getAreaFactor times getWeight.
                        if (accessory.getUm() == KeyA.UM.mq) {
                            addRow(new PropertiesData(NorriNix.bundle.getString("Ug"), Utils.formatNumber(accessory.getUg())));
                            addRow(new PropertiesData(NorriNix.bundle.getString("Peso"), Utils.formatNumber(accessory.getAreaFactor() * accessory.getWeight())));
                            addRow(new PropertiesData(NorriNix.bundle.getString("RwG"),
                                    Integer.toString(accessory.getRw()) + " (" + Integer.toString(accessory.getCValue()) + ";" + Integer.toString(accessory.getCtr()) + ")"));
                        }
                        // deductions must hold a first element for this row.
                        addRow(new PropertiesData(NorriNix.bundle.getString("Detrazione"), Utils.formatNumber(accessory.deductions.getFirst().doubleValue())));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Dimensioni"), accessory.getDimensionText()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Posizione"), Utils.formatNumber(accessory.getPos().x)));
                        // A reference row is added only when an accessory index is found for the
                        // mark.
                        window.window.findAccIdx(accessory.getMark()).ifPresent(idx -> addRow(new PropertiesData(NorriNix.bundle.getString("Riferimento"), idx.getID())));
                        break;
                    }
                    case 6: {
                        Works works = (Works) selectedNode.value;
                        addRow(new PropertiesData(NorriNix.bundle.getString("Lavorazione"), works.name()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Note"), works.getNote()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Macro"), works.id()));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Accessorio"), works.getUnit()));
                        String value = Utils.formatNumber(works.offsetStart(0., false));
                        // The works position is shown from the start; when an odd number of the
                        // three flags (mirror, reversed, opposite verse) is true, the offset from
                        // the other end over the section length is added in brackets. Mirror alone
                        // gives the bracketed value; mirror and reversed together do not.
                        if (m_section.isMirror2() ^ m_section.isReversed() ^ orderDoc.bestFit.isOppositeVerse()) {
                            value += " (" + Utils.formatNumber(works.offsetStart(m_section.getLength(), true)) + ")";
                        }
                        addRow(new PropertiesData(NorriNix.bundle.getString("Posizione"), value));
                        addRow(new PropertiesData(NorriNix.bundle.getString("AsolaL"), Utils.formatNumber(works.getLimit(false))));
                        addRow(new PropertiesData(NorriNix.bundle.getString("AsolaH"), Utils.formatNumber(works.getLimit(true))));
                        addRow(new PropertiesData(NorriNix.bundle.getString("Utensile"), works.getUse()));
                        addRow(new PropertiesData(RecordUse.Values.quotaGiunzioni.toString(), Utils.formatNumber(m_section.getQuotaGiunzioni())));
                        break;
                    }
                    default:
                        // Kinds 0 and 2 land here, and only a selected virtual window adds rows.
                        if (virtualWindow != null) {
                            fillVirtualWindowData(this);
                        }
                        break;
                }
            }
        }

        @Override
        protected final void removeRow(final int row) {
            super.removeRow(row);
            window.expenses.remove(row - PropertyTree.expenseRow);
        }

        @Override
        public final boolean isCellEditable(final int row, final int col) {
            if (col == 1) {
                TableColumn column;
                column = table.getColumnModel().getColumn(col);
                switch (selectedNode.m_idx) {
                    case 1:
                        // For the window node the table row is read as an Idx ordinal; the
                        // separator row reaches idxExp and the default returns false, and expense
                        // rows lie outside the enum and also end with false.
                        if (row >= 0 && row < Idx.values().length) {
                            Idx ix = Idx.values()[row];
                            switch (ix) {
                                case idxName:
                                    valueField.setText(window.m_name);
                                    break;
                                case idxHM:
                                    valueField.setText(Integer.toString(window.quantity));
                                    break;
                                case idxDim:
                                    valueField.setText(window.window.getName2());
                                    break;
                                case idxRif:
                                    valueField.setText(window.m_rif);
                                    break;
                                case idxFinInt:
                                    finishIntCombo.setSelectedItem(window.m_finish.m_finInt);
                                    column.setCellEditor(intEditor);
                                    return true;
                                case idxFinExt:
                                    finishExtCombo.setSelectedItem(window.m_finish.m_finExt);
                                    column.setCellEditor(extEditor);
                                    return true;
                                case idxFinAcc:
                                    finishAccCombo.setSelectedItem(window.m_finish.m_finAcc);
                                    column.setCellEditor(accEditor);
                                    return true;
                                case idxPLX:
                                    valueField.setText(window.measureRange(false));
                                    break;
                                case idxPLY:
                                    valueField.setText(window.measureRange(true));
                                    break;
                                case idxNote:
                                    valueField.setText(window.m_note);
                                    break;
                                case idxCtg:
                                    valueField.setText(window.m_ctg);
                                    break;
                                case idxAc:
                                    // A class of 0 or less shows index 0; classes 2 to 4 show
                                    // index class - 2.
                                    acousticCombo.setSelectedIndex(window.m_acousticClass > 0 ? window.m_acousticClass - 2 : 0);
                                    column.setCellEditor(acousticEditor);
                                    return true;
                                case idxCE:
                                    ceCombo.setSelectedItem(window.selectedCe);
                                    column.setCellEditor(ceEditor);
                                    return true;
                                case idxMinQ:
                                    valueField.setText(Utils.formatNumber(window.m_minQ));
                                    break;
                                case idxMinOff:
                                    valueField.setText(Utils.formatNumber(window.m_minOfficina));
                                    break;
                                case idxMinPosa:
                                    valueField.setText(Utils.formatNumber(window.m_minPosa));
                                    break;
                                case idxMinA:
                                    valueField.setText(Utils.formatNumber(window.discount));
                                    break;
                                case idxLock:
                                    checkBox.setSelected(window.fixedTime);
                                    break;
                                case idxScale:
                                    // The scale can be changed only when the window has cross
                                    // stores and bEnabled is off.
                                    if (window.crossStores.isEmpty() || window.bEnabled) {
                                        return false;
                                    }
                                    scaleCombo.setSelectedIndex(window.scaleIndex);
                                    column.setCellEditor(scaleEditor);
                                    return true;
                                case idxPrint:
                                    // Print and adapt flags are editable only when the window has
                                    // cross stores.
                                    if (window.crossStores.isEmpty()) {
                                        return false;
                                    }
                                    checkBox.setSelected(window.bSelected);
                                    break;
                                case idxAdapt:
                                    if (window.crossStores.isEmpty()) {
                                        return false;
                                    }
                                    checkBox.setSelected(window.bEnabled);
                                    break;
                                case idxSh:
                                    shieldCombo.setSelectedIndex(window.frameAccessory);
                                    column.setCellEditor(shieldEditor);
                                    return true;
                                case idxCs:
                                    csCombo.setSelectedIndex(window.glassAccessory);
                                    column.setCellEditor(csEditor);
                                    return true;
                                case idxFSC:
                                    // Composite windows cannot edit idxFSC, matching the prompt
                                    // colour rule in PropertiesData.init.
                                    if (window.window.isComposite()) {
                                        return false;
                                    }
                                    valueField.setText(Double.toString(window.extraCost));
                                    break;
                                default:
                                    return false;
                            }
                            // Rows that leave the switch edit in the text field, except the three
                            // boolean rows, which use the check box.
                            if (ix == Idx.idxLock || ix == Idx.idxAdapt || ix == Idx.idxPrint) {
                                column.setCellEditor(checkEditor);
                            } else {
                                column.setCellEditor(textEditor);
                            }
                            return true;
                        }
                        break;
                    case 3:
                    case 4: // sezione
                        // Only row 0, the finish row, is editable for sections and composites,
                        // using the combo built by onSelect.
                        if (row == 0) {
                            sectionFinishCombo.setSelectedItem(((SectionP) selectedNode.value).getFinish());
                            column.setCellEditor(sectionEditor);
                            return true;
                        }
                        break;
                    case 5: // accessorio
                        if (row == 0) {
                            sectionFinishCombo.setSelectedItem(((Accessory) selectedNode.value).subtitle());
                            column.setCellEditor(sectionEditor);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }

        @Override
        public final TableData createRow() throws DataException {
            // New rows start as expense rows with an empty name and price 0, filled by showEditor.
            return new PropertiesData(PropertyTree.expenseRow, "", 0.);
        }

        /**
         * Modifica o crea una spesa supplementare.
         *
         * @param create creazione nuova riga expense.
         * @param data dati da inserire nella tabella.
         * @throws DataException errore di modifica
         */
        @Override
        public final void showEditor(final boolean create, final TableData data) throws DataException {
            PropertiesData row = (PropertiesData) data;
            // A new Expense is filled through the data panel; on creation it is appended to
            // window.expenses and the row is reinitialised with its name and price.
            Expense expense = new Expense();
            getDataPanel().transferData(create, expense, new String[0]);
            if (create) {
                window.expenses.add(expense);
                row.init(PropertyTree.expenseRow, expense.name(), expense.getPrice());
            }
        }
    }

    /**
     * Nodo dell'albero delle finestre.
     */
    final class WindowNode extends LazyTreeNode {
        /**
         * Node kind: 0 empty root, 1 actual window, 2 virtual window, 3 section, 4 composite
         * section, 5 accessory, 6 works; value holds the object of that kind and label the shown
         * text.
         */
        int m_idx;
        String label;
        Object value;

        WindowNode(final Icon icon, final String text, final Object prop, final int idx) {
            super(icon);
            label = text;
            value = prop;
            m_idx = idx;
        }

        @Override
        public final void refreshFlags() {
            // Composite, accessory and works nodes are leaves; the other kinds can load children.
            switch (m_idx) {
                case 4:
                case 5:
                case 6:
                    leaf = true;
                    break;
                default:
                    leaf = false;
                    break;
            }
        }

        @Override
        public final String toString() {
            return label;
        }

        @Override
        public final String getTooltip() {
            switch (m_idx) {
                case 3:
                case 4:
                    SectionP section = (SectionP) value;
                    return section.getDescrizione();
                case 5:
                    Accessory accessory = (Accessory) value;
                    return accessory.description();
                case 6:
                    Works works = (Works) value;
                    return works.name();
                default:
                    return null;
            }
        }

        @Override
        public final Color getColor() {
            switch (m_idx) {
                case 3: { // sezione
                    Section section = (Section) value;
                    // Two bits: 2 when the section has works, 1 when it has accessories. Works
                    // only is red, accessories only blue, both (3) orange, and neither falls
                    // through to null.
                    int hasop = (section.getWorks().size() > 0 ? 2 : 0) | (section.hasAccs() ? 1 : 0);
                    switch (hasop) {
                        case 1:
                            return Color.blue;
                        case 2:
                            return Color.red;
                        case 3:
                            return Color.orange;
                        default:
                            break;
                    }
                    break;
                }
                case 5: { // Accessori
                    Accessory accessory = (Accessory) value;
                    // Accessories with unit wk are magenta, all others blue.
                    if (accessory.getUm() == KeyA.UM.wk) {
                        return Color.magenta;
                    }
                    return Color.blue;
                }
                case 6: { // Lavorazioni
                    Works works = (Works) value;
                    if (works.isExported()) {
                        return Color.red;
                    }
                    return Color.gray;
                }
                default:
                    break;
            }
            return null;
        }

        /**
         * Adds the virtual window and, recursively, all its descendants as direct children of this
         * node in pre-order, so every virtual window appears at one level under the window node.
         */
        private void addWindowNodes(VirtualWindow vWindow) {
            add(new WindowNode(vWindow.getIcon(), vWindow.toString() + " " + vWindow.getMark(), vWindow, 2));
            vWindow.getChildren().forEach(inchild -> addWindowNodes(inchild));
        }

        @Override
        public final boolean loadChildren() {
            // Children follow the kind: the window node lists its virtual windows, a virtual
            // window its sections and, if the toggle is on, accessories, and a section its
            // composites and, with the toggles, accessories and works. Other kinds add nothing and
            // still report success.
            switch (m_idx) {
                case 1: { // window
                    ActualWindow window = (ActualWindow) value;
                    addWindowNodes(window.window);
                    break;
                }
                case 2: { // virtualwindow
                    VirtualWindow vWindow = (VirtualWindow) value;
                    vWindow.collectSections(false).forEach(section
                            -> add(new WindowNode(ArchiveIcons.loadIcon(tree, section.getID(), 20), section.getID(), section, 3)));
                    if (accessoriesToggle.isSelected()) {
                        vWindow.getAccessories().forEach(p -> add(new WindowNode(null, p.name(), p, 5)));
                    }
                    break;
                }
                case 3: { // section
                    Section section = (Section) value;
                    section.getComposite().forEach(inc
                            -> add(new WindowNode(ArchiveIcons.loadIcon(tree, inc.getID(), 20), inc.getID(), inc, 4)));
                    if (accessoriesToggle.isSelected()) {
                        section.getAccs().forEach(accessory -> add(new WindowNode(null, accessory.name(), accessory, 5)));
                    }
                    if (worksToggle.isSelected()) {
                        section.getWorks().forEach(works -> add(new WindowNode(null, works.id(), works, 6))); // Lavorazioni
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Tree selezionabile.
     */
    final class PropertyTreeView extends DraggableTree {
        private AbstractAction nextAction;
        final PropertyTree tree = PropertyTree.this;	// the tree owning this view, for the popup actions

        public PropertyTreeView(LazyTreeModel model) {
            super(model);
            setBackground(NorriNix.getInstance().getBackground());
            // Moves to the item of selectedItems after the selected node's value, wrapping round:
            // with three items and the third selected it returns to the first. A value not in the
            // list gives -1 + 1 = 0, the first item.
            nextAction = new AbstractAction(NorriNix.bundle.getString("Successivo") + " (Ctrl+N)") {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    if (selectedItems == null || selectedNode == null) {
                        return;
                    }
                    selectNode(selectedItems.get((selectedItems.indexOf(selectedNode.value) + 1) % selectedItems.size()));
                }
            };
            // Bound for the whole focused window, so Ctrl+N works without the tree having focus.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "NEXT");
            getActionMap().put("NEXT", nextAction);
        }

        /**
         * Scans visible rows circularly, starting just after the current selection or at row 0
         * with none, and selects the first node whose value is the same object as selection,
         * scrolling it into view. Collapsed nodes are not searched, and without a match the
         * selection stays as it was.
         */
        void selectNode(final Object selection) {
            int count = getRowCount();
            int currRow = getRowForPath(getSelectionPath());
            if (currRow < 0) {
                currRow = count - 1;
            }
            int row = currRow;
            do {
                // Adding count keeps the index non-negative. With no selection currRow is the last
                // row, so the search starts at row 0.
                row = (row + 1 + count) % count;
                TreePath path = getPathForRow(row);
                WindowNode node = (WindowNode) nodeOf(path);
                if (node.value == selection) {
                    setSelectionPath(path);
                    scrollPathToVisible(path);
                    return;
                }
            } while (row != currRow);
        }

        /**
         * The Next item appears only when the selected node's value belongs to the cross
         * selection.
         */
        private void addCommonItems(JPopupMenu popup) {
            if (selectedItems != null && selectedItems.contains(selectedNode.value)) {
                popup.add(nextAction);
            }
        }

        @Override
        public final boolean populateMenu(final JPopupMenu popup, final LazyTreeNode node) {
            popup.removeAll();
            switch (selectedNode.m_idx) {
                case 1: {
                    popup.add(new AbstractAction(ResourceHandler.String.BTN_COPY.toString(),
                            new ImageIcon(ResourceHandler.Img.IMG_COPY_S.getImage())) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            window.copy();
                        }
                    });
                    // Paste items appear only when the clipboard holds an entry under the
                    // ActualWindow class name.
                    if (NorriNix.getInstance().clipboard.containsKey(ActualWindow.class.getName())) {
                        popup.add(new AbstractAction(ResourceHandler.String.BTN_PASTE.toString(),
                                new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getImage())) {
                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                if (window.paste()) {
                                    orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                }
                            }
                        });
                        popup.add(new PastePropertiesAction(this, NorriNix.bundle.getString("Incolla_elemento_i"), new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getImage())));
                    }
                    return true;
                }
                case 2: {
                    // Virtual-window items are offered only for an unfrozen window; edit and paste
                    // also need isApplicable(false).
                    if (window.isUnfrozen()) {
                        if (virtualWindow.isApplicable(false)) {
                            popup.add(new AbstractAction(ResourceHandler.String.BTN_MOD.toString(),
                                    new ImageIcon(ResourceHandler.Img.IMG_EDIT_S.getImage())) {
                                @Override
                                public void actionPerformed(final ActionEvent e) {
                                    orderDoc.edit(virtualWindow);
                                    orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                }
                            });
                            if (NorriNix.getInstance().clipboard.containsKey(virtualWindow.getClass().getName())) {
                                popup.add(new AbstractAction(ResourceHandler.String.BTN_PASTE.toString(),
                                        new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getImage())) {
                                    @Override
                                    public void actionPerformed(final ActionEvent e) {
                                        if (virtualWindow.paste(NorriNix.getInstance().clipboard.getAllOf(virtualWindow))) {
                                            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                        }
                                    }
                                });
                            }
                        }
                        if (virtualWindow.acceptsSettings()) { // contiene controtelai
                            popup.add(new AbstractAction(NorriNix.bundle.getString("Controtelaio")) {
                                @Override
                                public void actionPerformed(final ActionEvent e) {
                                    if (virtualWindow.editCounterFrame(NorriNix.getInstance(), NorriNix.getInstance().clipboard)) {
                                        orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                    }
                                }
                            });
                            if (NorriNix.getInstance().clipboard.containsKey(CornerFrameSettings.class.getName())) {
                                popup.add(new AbstractAction(NorriNix.bundle.getString("IControtelaio")) {
                                    @Override
                                    public void actionPerformed(final ActionEvent e) {
                                        if (virtualWindow.paste(NorriNix.getInstance().clipboard.getAllByName(CornerFrameSettings.class.getName()))) {
                                            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                        }
                                    }
                                });
                            }
                        }
                        if (virtualWindow.isLeafRect()) {
                            popup.add(new AbstractAction(NorriNix.bundle.getString("BarreProtezione")) {
                                @Override
                                public void actionPerformed(final ActionEvent e) {
                                    ((Recalcable) () -> virtualWindow.editProtection(NorriNix.getInstance())).recalc(PropertyTree.this, true);
                                }
                            });
                            return true;
                        }
                    }
                    return true;
                }
                case 3: {
                    popup.add(new AbstractAction(ResourceHandler.String.BTN_MOD.toString()) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            editProfiles();
                            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                        }
                    });
                    // Delete is offered only for sections holding one of the four listed uses or
                    // lying on a side other than 0 according to sideOf.
                    if (m_section.containsUse(EnumSet.of(ArchiveIf.Use.RabbetReversal, ArchiveIf.Use.RaccordoTT,
                            ArchiveIf.Use.CounterFrame, ArchiveIf.Use.CFM))
                            || virtualWindow.sideOf(m_section) != 0) {
                        popup.add(new AbstractAction(ResourceHandler.String.BTN_DEL.toString()) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if (virtualWindow.removeSection(m_section)) {
                                    orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                }
                            }
                        });
                    }
                    AbstractAction abstractAction = new AbstractAction(NorriNix.bundle.getString("Ribalta")) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            m_section.toggleFlip();
                            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                        }
                    };
                    // The check item shows the current flip state, and its action toggles it.
                    JCheckBoxMenuItem flipItem = new JCheckBoxMenuItem(abstractAction);
                    flipItem.setSelected(m_section.isFlip());
                    popup.add(flipItem);
                    popup.addSeparator();
                    popup.add(new AbstractAction(NorriNix.bundle.getString("Inserisci_accessorio")) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            new InsertAccessoryAction(PropertyTreeView.this, null).actionPerformed(e);
                        }
                    });
                    popup.add(new AbstractAction(NorriNix.bundle.getString("Inserisci_Lavorazione")) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            if (editWorks(null)) {
                                orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                            }
                        }
                    });
                    popup.add(new InsertWorksAction(this, NorriNix.bundle.getString("Inserisci_una_nuova")));
                    popup.add(new EditProfilesAction(this, NorriNix.bundle.getString("Modifica_i_profili")));
                    popup.add(new ResetAccessoriesAction(this, NorriNix.bundle.getString("Reset")));
                    break;
                }
                case 4: {
                    addCommonItems(popup);
                    return true;
                }
                case 5: {
                    popup.add(new AbstractAction(ResourceHandler.String.BTN_DEL.toString()) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            // Removes the accessory by the node's value from the whole window,
                            // then notifies.
                            window.window.removeAccessory(selectedNode.value);
                            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                        }
                    });
                    popup.add(new AbstractAction(NorriNix.bundle.getString("Trova_Successivo")) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            // Searches onwards from the current row for another visible node with
                            // the same accessory object; with a single match the current node is
                            // selected again.
                            selectNode(selectedNode.value);
                        }
                    });
                    break;
                }
                case 6: {
                    popup.add(new AbstractAction(ResourceHandler.String.BTN_DEL.toString()) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            m_section.getWorks().remove((Works) selectedNode.value);
                            orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                        }
                    });
                    popup.add(new AbstractAction(ResourceHandler.String.BTN_MOD.toString()) {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            if (m_section != null) {
                                if (editWorks((Works) selectedNode.value)) {
                                    orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                                }
                            }
                        }
                    });
                    popup.add(new AbstractAction(ResourceHandler.String.BTN_COPY.toString(),
                            new ImageIcon(ResourceHandler.Img.IMG_COPY_S.getImage())) {
                        @Override
                        public void actionPerformed(final ActionEvent ev) {
                            // Works are copied under the virtual window's class name, the key the
                            // paste item checks; the paste keeps only Works entries and looks each
                            // one up in the archive by name, note, unit and offset.
                            NorriNix.getInstance().clipboard.addByName(virtualWindow.getClass().getName(), selectedNode.value);
                        }
                    });
                    if (NorriNix.getInstance().clipboard.containsKey(virtualWindow.getClass().getName())) {
                        popup.add(new AbstractAction(ResourceHandler.String.BTN_PASTE.toString(),
                                new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getImage())) {
                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                // the copied works are read again from the archive
                                NorriNix.getInstance().clipboard.getAllByName(virtualWindow.getClass().getName()).stream().filter(Works.class::isInstance).map(Works.class::cast)
                                        .forEach(w -> Works.fromArchive(NorriNix.getInstance().archive, w.name(), w.getNote(), w.getUnit(), w.getOffset()).ifPresent(m_section.getWorks()::add));
                                orderDoc.notifyUpdate(WinDoc.UpdateMsg.updateActions);
                            }
                        });
                    }
                    break;
                }
                default:
                    return true;
            }
            addCommonItems(popup);
            return true;
        }

        @Override
        public final void onSelect(final LazyTreeNode node) {
            // Clears the section, works and node context first, then rebuilds it from the selected
            // node and its ancestors: sections take their virtual window from the parent,
            // composites and works from the grandparent, and accessories from the parent when it
            // is a virtual window or from the grandparent when it is a section.
            m_section = null;
            selectedWorks = null;
            selectedNode = null;
            if (node != null) {
                selectedNode = (WindowNode) node;
                switch (selectedNode.m_idx) {
                    case 3: // Section
                        m_section = (Section) selectedNode.value;
                        virtualWindow = (VirtualWindow) ((WindowNode) selectedNode.getParent()).value;
                        // The icon is sized 4 pixels below the label height.
                        iconLabel.setIcon(ArchiveIcons.loadIcon(iconLabel, selectedNode.label, iconLabel.getHeight() - 4));
                        // Section finish choices use KeyF code 1, composites their own finish
                        // code, accessories the KeyAF list for their ID.
                        sectionFinishCombo.setModel(new KeyF((byte) 1).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), sectionFinishCombo));
                        break;
                    case 4: // CompositeSection
                        m_section = (Section) ((WindowNode) selectedNode.getParent()).value;
                        virtualWindow = (VirtualWindow) ((WindowNode) selectedNode.getParent().getParent()).value;
                        iconLabel.setIcon(ArchiveIcons.loadIcon(iconLabel, selectedNode.label, iconLabel.getHeight() - 4));
                        sectionFinishCombo.setModel(new KeyF(((CompositeSection) selectedNode.value).getFinishCode()).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), sectionFinishCombo));
                        break;
                    case 5: // Accessory
                        iconLabel.setIcon(ArchiveIcons.loadIcon(iconLabel, ((Accessory) selectedNode.value).getID(), iconLabel.getHeight() - 4));
                        WindowNode parent = (WindowNode) selectedNode.getParent();
                        switch (parent.m_idx) {
                            case 2: // VirtualWindow
                                virtualWindow = (VirtualWindow) parent.value;
                                m_section = null;
                                break;
                            case 3: // Section
                                m_section = (Section) parent.value;
                                virtualWindow = (VirtualWindow) ((WindowNode) selectedNode.getParent().getParent()).value;
                                break;
                            default:
                                // An accessory under any other kind of node is rejected.
                                throw new IllegalArgumentException();
                        }
                        sectionFinishCombo.setModel(new KeyAF(((Accessory) selectedNode.value).getID()).buildComboModel(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough)));
                        break;
                    case 6: // Works
                        m_section = (Section) ((WindowNode) selectedNode.getParent()).value;
                        selectedWorks = (Works) selectedNode.value;
                        virtualWindow = (VirtualWindow) ((WindowNode) selectedNode.getParent().getParent()).value;
                        break;
                    default:
                        // A virtual-window node sets the drawing target; the root and window nodes
                        // clear it, and a node holding a window loads the CE choices with nothing
                        // selected.
                        if (selectedNode.m_idx == 2) { // VirtualWindow
                            virtualWindow = (VirtualWindow) selectedNode.value;
                        } else {
                            virtualWindow = null;
                            if (selectedNode.value != null) {
                                ceCombo.setModel(((ActualWindow) selectedNode.value).ceItems());
                                ceCombo.setSelectedItem(null);
                            }
                        }
                        iconLabel.setIcon(null);
                        break;
                }
                // listening is cleared for the reload so verify keeps the trees; the cross tree
                // and its expand button are active only for the window node, and any cross overlay
                // is removed for other nodes.
                listening = false;
                crossTree.setVisible(selectedNode.m_idx == 1);
                crossExpandButton.setEnabled(selectedNode.m_idx == 1);
                if (selectedNode.m_idx != 1) {
                    setCrossStore((CrossStore) null);
                }
                tryCommit(false);
                listening = true;
                drawPanel.repaint();
            }
        }
    }

    /**
     * Tree degli incroci.
     */
    final class CrossTreeView extends DraggableTree {
        CrossTreeView(LazyTreeModel model) {
            super(model);
            setBackground(NorriNix.getInstance().getBackground());
        }

        @Override
        public final void onSelect(final LazyTreeNode node) {
            if (node == null) {
                return;
            }
            CrossNode treeNode = (CrossNode) node;
            CrossStore store;
            if ((store = treeNode.getStore()) == null) {
                return;
            }
            setCrossStore(store);
            if (treeNode.m_obj instanceof Integer) {
                int index = (Integer) treeNode.m_obj;
                highlightIndex = index;
                DxfFile dxff = new DxfFile();
                if (window.window.isBuilt() && store.writeNode(dxff, window.window, index)) {
                    iconLabel.setIcon(new DxfIcon(getBackground(), dxff, iconLabel.getHeight() - 4));
                }
            } else {
                highlightIndex = -1;
                iconLabel.setIcon(null);
            }
        }

        @Override
        public final boolean populateMenu(final JPopupMenu popup, final LazyTreeNode node) {
            if (window != null && window.window.isBuilt()) {
                CrossNode treeNode = (CrossNode) node;
                CrossStore store;
                if ((store = treeNode.getStore()) == null) {
                    return false;
                }
                if (treeNode.m_obj instanceof CrossStore) {
                    // The wait cursor is reset after showDialog returns.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    if (sectionDialog == null) {
                        sectionDialog = new SingleDialog(NorriNix.getInstance(), NorriNix.bundle.getString("Sezioni"), 4256) {
                            // pulsanti 2 e 3: incrocio precedente e successivo
                            @Override
                            protected boolean doAction(final int button) {
                                // Button 3 moves to the next group sibling, any other button to
                                // the previous one; without such a sibling nothing changes and
                                // false is returned.
                                CrossNode sibling = (CrossNode) (button == 3 ? preview.node.getNextSibling() : preview.node.getPreviousSibling());
                                if (sibling == null) {
                                    return false;
                                }
                                preview.node = sibling;
                                preview.verify(false);
                                return true;
                            }
                        };
                        preview = new DxfPreview();
                    }
                    preview.node = treeNode;
                    sectionDialog.setPanel(preview);
                    sectionDialog.showDialog();
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
            return false;
        }
    }

    /**
     * Anteprima dxf dell'incrocio selezionato.
     */
    final class DxfPreview extends FormPanel {
        CrossNode node;
        private DxfFile dxfFile;
        private CrossStore store;
        private final JLabel label = new JLabel();

        DxfPreview() {
            super(new BorderLayout());
            add(label, BorderLayout.CENTER);
        }

        @Override
        public final void verify(boolean isSave) {
            if (!isSave) {
                sectionDialog.setButtonEnabled(3, node.getNextSibling() != null);
                sectionDialog.setButtonEnabled(2, node.getPreviousSibling() != null);
                crossTree.setSelectionPath(new TreePath(node.getPath()));
                dxfFile = new DxfFile();
                store = node.getStore();
                if (!store.writeAll(dxfFile, window.window, true, null)) {
                    sectionDialog.dispose();
                    return;
                }
                label.setIcon(new DxfIcon(dxfFile, 600));
            }
        }
    }

    /**
     * Nodo dell'albero degli incroci.
     */
    final class CrossNode extends LazyTreeNode {
        /**
         * m_obj is the list of stores for the root built from window.crossStores, a CrossStore for a
         * group, an Integer index into the parent's store for a leaf, or null for the empty root.
         */
        Object m_obj;

        /**
         * Nodo root senza figli.
         */
        CrossNode() {
        }

        /**
         * Nodo.
         *
         * @param object lista di incroci, CrossStore o indice nel padre.
         */
        CrossNode(final Object object) {
            // Integer objects are leaves; lists and stores load children.
            m_obj = object;
            if (object instanceof Integer) {
                leaf = true;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public final boolean loadChildren() {
            // The empty root loads nothing. A list, recognised only as an ArrayList, gives one
            // child per element and a store one Integer child per entry from 0 to size - 1; any
            // other object loads nothing.
            if (m_obj == null) {
                return true;
            }
            if (m_obj instanceof ArrayList) {
                ArrayList<Object> objs = (ArrayList<Object>) m_obj;
                objs.forEach(obj -> add(new CrossNode(obj)));
            } else if (m_obj instanceof CrossStore) {
                CrossStore store = (CrossStore) m_obj;
                for (int j = 0; j < store.size(); j++) {
                    add(new CrossNode(j));
                }
            }
            return true;
        }

        @Override
        public final String getTooltip() {
            return NorriNix.bundle.getString("CrossTip");
        }

        @Override
        public final boolean getAllowsChildren() {
            // Reports true even for Integer leaves.
            return true;
        }

        @Override
        public final boolean isSelected() {
            // A group counts as selected when its selection is not empty, and an index node reads
            // its own bit in the parent store's selection; other nodes are never selected.
            CrossStore store;
            if (m_obj instanceof CrossStore) {
                if (!(store = (CrossStore) m_obj).selection.isEmpty()) {
                    return true;
                }
            } else if (m_obj instanceof Integer) {
                store = (CrossStore) ((CrossNode) parent).m_obj;
                return store.selection.get((Integer) m_obj);
            }
            return false;
        }

        @Override
        public final void toggleSelected() {
            // On a group, if any entry is selected all entries are cleared, otherwise all are set:
            // 1,0,0 becomes 0,0,0 and 0,0,0 becomes 1,1,1. On an index node only its own bit
            // flips.
            CrossStore store;
            if (m_obj instanceof CrossStore) {
                store = (CrossStore) m_obj;
                boolean allSelected = IntStream.range(0, store.size()).anyMatch(k -> store.selection.get(k));
                IntStream.range(0, store.size()).forEach(k -> store.selection.set(k, !allSelected));
            } else if (m_obj instanceof Integer) {
                store = (CrossStore) ((CrossNode) parent).m_obj;
                store.selection.flip((Integer) m_obj);
            }
        }

        /**
         * Trova la struttura, che può essere nell'oggetto o nel padre.
         *
         * @return CrossStore
         */
        public final CrossStore getStore() {
            // Index nodes share the parent's store, so every leaf of a group returns the same
            // store; the root returns null.
            if (m_obj instanceof CrossStore) {
                return (CrossStore) m_obj;
            } else if (m_obj instanceof Integer) {
                return (CrossStore) ((CrossNode) parent).m_obj;
            }
            return null;
        }

        @Override
        public final String toString() {
            // The empty root shows an empty label; other nodes show the object's text, which for a
            // leaf is its index.
            if (m_obj == null) {
                return "";
            }
            return m_obj.toString();
        }
    }

    /**
     * Righe della tabella per la finestra.
     */
    enum Idx {
        /**
         * Ordinals are both the row codes and the table positions of the window rows, so
         * reordering or inserting constants changes which field each row edits and shifts colorRow
         * and expenseRow.
         */
        idxName("Descrizione"), idxHM("Quantit_"), idxDim("Dimensioni"), idxRif("Posizione"),
        idxFinInt("Col_Int_"), idxFinExt("Col_Est_"), idxFinAcc("Col_Acc_"),
        idxSS("Sist_Serie"), idxPLX("Listino_X"), idxPLY("Listino_Y"),
        idxNote("Note"), idxCtg("Categoria"), idxAc("Classe"), idxCE("CE"), idxTT("Trasmittanza"), idxDB("Isolamento"), idxMinQ("Min_Quadratura"),
        idxMinOff("Officina"), idxMinPosa("Posa_in_opera"), idxMinA("Preparazione"), idxLock("Blocca_minuti"), idxScale("Sezioni_Scala"),
        idxPrint("Sezioni_Stampa"), idxAdapt("Sezioni_Adatta"), idxSh("Shield"), idxCs("Cs"), idxFSC("Spese_infissi"),
        idxExp("Spese_supplementari");
        /**
         * Bundle key of the prompt, resolved by toString on each call.
         */
        private final String text;

        Idx(final String i) {
            text = i;
        }

        @Override
        public final String toString() {
            return NorriNix.bundle.getString(text);
        }
    }
}
