/*
 * Shows an order document as a combo of divisions, a list of each division's windows and tabs of
 * data, quotes, profiles, accessories, works and costs, and builds the order's printed reports and
 * exports. The constructor wires every toolbar button and report action as a lambda that reads the
 * current OrderDoc when it runs; the division combo and the window list both end in selectWindow,
 * which points every tab at one window. Report actions first call prepareWindows to fill
 * profileLists and accessoryLists, then optimize packs those pieces into bars per material in
 * bestFitLists and materialTotals, and the print callbacks read all four. visit renders each list
 * that Arrange dispatches, with a CsvExporter carrying the options for that list. Code that
 * changes the combo selection itself sets updatingCombo around the change so the selection
 * listener ignores it.
 */
package NorriNix;

import static NorriNix.NorriNix.bundle;
import static NorriNix.NorriNix.getInstance;

import BestFit.AccInfo;
import BestFit.Bar;
import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.FitOptions;
import BestFit.Piece;
import BestFit.PieceGroup;
import BestFit.StockPiece;

import Comps.Accessory.Accessory;
import Comps.Accessory.Works;
import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Discount.Discount;
import Comps.Scheme.AccChoice;
import Comps.Scheme.Schemes;
import Comps.Section.Section;
import Comps.compsarchive.CEInfo;
import Comps.compsarchive.Finish;
import Comps.compsarchive.IconListPanel;
import Comps.compsarchive.Itt;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.ProgressDialog;
import Comps.compsarchive.ArchiveIcons;

import NorriNix.VirtualWindow.VirtualWindow;
import NorriNix.VirtualWindow.CornerFrameSettings;
import NorriNix.commercial.CommercialIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.barcode.AbstractBarcode;
import com.mirivia.dxf.DxfColorModel;
import com.mirivia.printing.Arrange;
import com.mirivia.printing.ColumnSpec;
import com.mirivia.printing.ImageEntry;
import com.mirivia.printing.SortKey;
import com.mirivia.printing.Group;
import com.mirivia.printing.RowVisitor;
import com.mirivia.printing.SectionWriter;
import com.mirivia.printing.StyledText;
import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.swingEx.apps.ConditionalAction;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.ObjectCheckList;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchableComboBox;
import com.mirivia.swingEx.dialogs.Commitable;
import com.mirivia.swingEx.dialogs.DataAccessor;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.swingEx.dialogs.TabbedDataPane;
import com.mirivia.swingEx.dialogs.TabbedDialog;
import com.mirivia.swingEx.layout.GridHelper;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.FileChooser;
import com.mirivia.storage.StorageException;
import com.mirivia.utils.Couple;
import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** View of an order: divisions, their windows and the order reports. */
public class OrderPanel extends DocView implements RowVisitor, DataAccessor 
{
    
    //static fields
    private static final String[] freezeOptions = {
        bundle.getString("Freeze_current"),
        bundle.getString("Freeze_all"),
        bundle.getString("Freeze_none")};
    /**
     * Indexed by the print kind: print(kind) passes reportCodes[kind] to startPrinting, so
     * techAnalysis (kind 0), groupAnalysis (kind 1) and costAnalysis (kind 2) each open their own
     * report layout.
     */
    private static final String[] reportCodes = { "at", "ar", "ac" };
    /**
     * Resource keys for the legend in addWindowDrawing, taken by position: entry i labels the i-th
     * item of ActualWindow.describe, and the entry after the last item labels the scale that is
     * appended, so the description list plus that scale entry must fit within these sixteen keys.
     */
    private static final String[] columnKeys = { "Lotto", "Pos", "Sist_Serie",
        "Descrizione", "Col_Int_", "Col_Est_", "Col_Acc_", "Q_ty",
        "Dim_LH", "Hhandle", "Note", "Vetro", "Uw", "N_B", "Descr", "Scala" };
    /**
     * The order of these labels is the index the price-list action reads from priceBasisCombo: 0
     * the total cost, 1 the glass square metres, 2 to 4 the three materialWeight entries, 5 the Uw
     * text; reordering them changes which value fills the grid.
     */
    private static final String[] priceLabels = { bundle.getString("Prezzo"),
        bundle.getString("Vetro"), bundle.getString("Kg_reali_alluminio"),
        bundle.getString("Peso_legno"), bundle.getString("Peso_altro"),
        bundle.getString("Uw") };
    /**
     * regularFont sizes rowHeight in the constructor and writes the BarDiagram texts; boldFont
     * replaces it for pieces that are drawn struck through because the optimizer rejected them.
     */
    private static final Font regularFont = Font.decode("Times New Roman-PLAIN-16");
    private static final Font boldFont = Font.decode("Times New Roman-BOLD-16");
    //
    private static final Icon machinesIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/macchine 24.gif"));
    private static final Icon updateIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Aggiorna tec-com.gif"));
    private static final Icon variationIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/var.gif"));
    private static final Icon saveIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Save tipologia 24.gif"));
    private static final Icon lockIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Lock.gif"));
    private static final Icon freezeIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Congela.gif"));
    private static final Icon freezeIcon24 = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Congela 24.gif"));
    private static final Icon newIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Nuovo.gif"));
    private static final Icon duplicateIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Duplica.gif"));
    private static final Icon deleteIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Cancella.gif"));
    private static final Icon exportIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Esporta Dxf.gif"));
    static final Icon exportIcon24 = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Esporta Dxf 24.gif"));
    private static final Icon editIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Modifica.gif"));
    private static final Icon componentsIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/mostra componenti.gif"));
    private static final Icon componentsIcon24 = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/mostra componenti 24.gif"));
    private static final Icon optimizeIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/ot.gif"));
    private static final ImageIcon zoomInIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/zoom+.gif"));
    private static final ImageIcon zoomOutIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/zoom-.gif"));
    private static final Icon copyAllIcon = new ImageIcon(ResourceHandler.Img.IMG_COPY_ALL.getImage());
    private static final Icon colorsIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Colori lotto.gif"));
    private static final Icon printIcon = new ImageIcon(ResourceHandler.Img.IMG_PRINT_S.getImage());
    
    //helping dialogs
    private TabbedDialog componentsDialog = null;
    /**
     * The dialogs below are built on first use by openProfiles, the colours action and
     * showComponents, and are then reused for the life of the panel.
     */
    private SingleDialog profilesDialog = null;
    private SingleDialog colorsDialog = null;
    /**
     * Its selected division is a scratch object: the colours action loads it from the current
     * division before showing the dialog and copies its settings onto every division when the
     * dialog returns 1.
     */
    private DivisionEditor colorsEditor = null;
    
    //gui elements
    private PropertyTree dataTree = new PropertyTree();
    /**
     * profilesList, accessoriesList and worksList follow whatever window selectWindow was last
     * given, including null, which leaves them without an object.
     */
    private PropertyList profilesList = new PropertyList(bundle.getString("Profili"), 0);
    private PropertyList accessoriesList = new PropertyList(bundle.getString("Accessori"), 1);
    private PropertyList worksList = new PropertyList(bundle.getString("Lavorazioni"), 2);
    private QuotePanel pricesPanel = new QuotePanel();
    private PropertyCost costsPanel = new PropertyCost();
    private ProfilesEditor profileContext = new ProfilesEditor();
    
    //Components dialog
    private static final PropertyList componentsProfiles = new PropertyList(bundle.getString("Profili"), 0);
    /**
     * These panels are static, so every OrderPanel shares them; showComponents points their owner
     * and m_obj at the calling panel and its document each time before showing the dialog, and
     * nothing else may rely on their previous target.
     */
    private static final PropertyList componentsAccessories = new PropertyList(bundle.getString("Accessori"), 1);
    private static final PropertyList componentsWorks = new PropertyList(bundle.getString("Lavorazioni"), 2);
    private static final PropertyCost componentsCosts =  new PropertyCost();

    /**
     * Items wrap SolDivision objects; choosing one through the UI makes it the document's current
     * division, while code that changes the selection sets updatingCombo first so the listener
     * returns at once.
     */
    private SearchableComboBox<ComboItem<SolDivision>> divisionCombo = new SearchableComboBox<>();
    private JComboBox<String> priceBasisCombo = new JComboBox<>(priceLabels);
    /**
     * Lists the windows of the document's current division; refresh must follow any change to that
     * division's windows or to which division is current, or the list shows stale entries.
     */
    private WindowListModel windowsModel = new WindowListModel();
    /**
     * Shared radio list for the update action: a first selected index from 1 to 3 becomes the
     * UpdateDataTask kind, while index 0 or no selection only reloads descriptions.
     */
    private static final RadioList<CheckItem> updateActions = new RadioList<>( 
            new CheckItem [] { 
                new CheckItem(bundle.getString("Aggiorna_descr"), true),
                new CheckItem(bundle.getString("Aggiorna_dati")),
                new CheckItem(bundle.getString("Aggiorna_dati_tecnici")),
                new CheckItem(bundle.getString("Aggiorna_dati_t"))
                });
    /**
     * Window list whose navigation is gated by the showing tab: the selection may move only when
     * that tab commits its edits, and move commands reorder the windows inside the current
     * division.
     */
    private IconListPanel<ActualWindow> windowList = new IconListPanel<ActualWindow>(windowsModel, true) {
        @Override
        protected final boolean isNavigable() {
            // tryCommit(true) on the showing tab decides whether the list may move; with no tab at
            // all the answer is false and the selection stays where it is.
            return OrderPanel.this.getCurrent().map(panel -> panel.tryCommit(true)).orElse(false); 
        }
        @Override
        protected final void onNavigationBlocked() {
            // Reloads the window at the list's selected index into the tabs, or clears them when
            // nothing is selected, and restores the frame title from the storageRoot that
            // selectWindow has just rebuilt.
            OrderDoc doc = (OrderDoc) OrderPanel.this.getDoc();
            int selectedIndex = getList().getSelectedIndex();
            selectWindow(selectedIndex < 0 ? null : doc.getCurrentDivision().getWindow(selectedIndex));
            getInstance().setTitle(OrderPanel.this.storageRoot);
        }
        
        @Override
        protected final void onMove(IconList.Move direction) {
            OrderDoc doc = (OrderDoc) OrderPanel.this.getDoc();
            // moveWindow returns the window's new position; the model is refreshed before that
            // index is reselected, so the list already shows the new order when the selection
            // lands.
            int newIndex = doc.getCurrentDivision().moveWindow(getList().getSelectedIndex(), direction);
            OrderPanel.this.windowsModel.refresh();
            getList().setSelectedIndex(newIndex);
        }
    };   //list of windows
    private JLabel listinoLabel = new JLabel();
    /**
     * Shows summed window quantities as '( current division / all divisions )'; updateLengthLabel
     * rewrites it whenever a window is selected or an updateActions message arrives.
     */
    private JLabel countLabel = new JLabel("( 0 )");
    //right part
    private TabbedDataPane<FormPanel> tabs = new TabbedDataPane<>(this);
    /**
     * Shows how many divisions the combo holds, rewritten by updateCountLabel after a division is
     * added or removed.
     */
    private JLabel totalLabel = new JLabel("0");
    private ItemListModel<ComboItem<SolDivision>> divisionModel = new ItemListModel<>();
    //other
    private FileChooser chooser = null;
    /**
     * True while code fills or reselects divisionCombo; the combo listener returns at once while
     * it is set, so the current division is not switched in the middle of an update.
     */
    private boolean updatingCombo = false;
    //action fields
    private Action deleteAction;
    private Action copyAction;
    private Action pasteAction;
    //optimize
    private DownloadProgress optimizeProgress = new DownloadProgress(this,"","",0,1);
    /**
     * One list of packed PieceGroups per material, indexed by the KeyP.Material ordinal; the
     * constructor creates the lists once and optimize clears and refills them on each report.
     */
    private ArrayList<ArrayList<PieceGroup>> bestFitLists = new ArrayList<>();
    /**
     * Totals per material, indexed like bestFitLists; an entry stays null when that material
     * produced no bars, which the material table, label and price-delta code read as nothing to
     * print or add.
     */
    private MaterialTotals[] materialTotals = new MaterialTotals[KeyP.Material.count()];
    /**
     * Pieces and accessories gathered by prepareWindows: one list per window in collectWindows
     * order plus a trailing profile list for the order's sections, or a single shared list of each
     * when the report kind is 1.
     */
    private ArrayList<ArrayList<StockPiece>> profileLists = new ArrayList<>();
    private ArrayList<ArrayList<AccInfo>> accessoryLists = new ArrayList<>();
    /**
     * Pixel height of one text row in bar diagrams, fixed in the constructor from regularFont.
     */
    private int rowHeight;

    /**
     * Builds every action and the whole layout in one pass; each lambda calls getDoc() when it
     * runs rather than capturing a document, so the actions follow whatever OrderDoc the view
     * holds at that moment.
     */
    public OrderPanel() {
        FontMetrics fontMetrics = getFontMetrics(regularFont);
        // Font height plus leading plus two pixels of margin: a 19-pixel font with no leading
        // gives a 21-pixel row, and BarDiagram images are three such rows high.
        rowHeight = fontMetrics.getHeight() + fontMetrics.getLeading() + 2;
        // One empty list per material is made up front, so optimize and the reports can index
        // bestFitLists by ordinal without checking whether the list exists.
        for (int i = 0; i < KeyP.Material.count(); i++)
            bestFitLists.add(new ArrayList<PieceGroup>());
        optimizeProgress.setMillisToDecideToPopup(100);
        optimizeProgress.setMillisToPopup(200);
        //
        setLayout(new BorderLayout());
        // The tool bar comes from the application instance, and every button added below appears
        // on it in this order.
        toolBar = getInstance().createToolBar();
        //
        toolBar.add(new ConsumerAction(machinesIcon, bundle.getString("Macchine"), 
            e -> ((OrderDoc) getDoc()).bestFit.editCroppers(getInstance()))
            );
        //
        ConditionalAction updateAction = new ConditionalAction("",
                updateIcon, bundle.getString("Aggiorna_dati1"), e -> {
                    getInstance().reloadDatabase();
                    updateActions.setBackground(getBackground());
                    OrderDoc doc = (OrderDoc) getDoc(); 
                    if (!getInstance().confirm(updateActions, getInstance().getAppName())) 
                        return;
                    // Maps the radio choice to an update kind; index 0 and an empty selection,
                    // which reports -1, both fall through to kind 0.
                    int updateKind = 0;
                    switch (updateActions.firstSelectedIndex()) {
                        case 1: updateKind = 1; break;
                        case 2: updateKind = 2; break;
                        case 3: updateKind = 3; break;
                        default: break;
                    }
                    // Kinds 1 to 3 start an UpdateDataTask of that kind and return at once; only
                    // kind 0 reloads the windows' descriptions here through reloadWindows.
                    if (updateKind > 0) {
                        OrderDoc.UpdateDataTask task = doc.new UpdateDataTask((byte) updateKind);
                        task.start();
                        return;
                    }
                    doc.reloadWindows(NorriNix.Reload.descr);
                }, 
                a -> ((OrderDoc) getDoc()).hasContent(true));
        toolBar.add(updateAction);
        //
        toolBar.add(new ConsumerAction(variationIcon, bundle.getString("Variazione_costi"), e -> {
            OrderDoc doc = (OrderDoc) getDoc();
            int result = Discount.showDialog(getInstance(), getInstance().archive, 3, doc.sectionDiscounts, doc.accessoryDiscounts);
            // A nonzero dialog result means the discounts changed: the order is marked modified
            // and an invalidate message with true makes onDocUpdate reselect the shown window and
            // recommit the costs panel.
            if (result != 0) {
                doc.markModified();
                doc.notifyUpdate(WinDoc.UpdateMsg.invalidate, Boolean.valueOf(true));
            }
        })
            );
        toolBar.addSeparator();
        //
        deleteAction = new ConsumerAction(
                new ImageIcon(ResourceHandler.Img.IMG_DELETE.getImage()), bundle.getString("Cancella_elemento_i"), 
                e -> {
                    // The question comes first; if the user declines, no window is removed and the
                    // order is not marked modified.
                    if (!getInstance().confirm(bundle.getString("Vuoi_canc_tip"), getInstance().getAppName()))
                        return;
                    OrderDoc doc = (OrderDoc) getDoc(); 
                    SolDivision division = doc.getCurrentDivision();
                    for (ActualWindow w : windowList.getList().getSelectedValuesList()) {
                        // When the window shown in the tabs is among those deleted, the tabs are
                        // cleared before it is removed, so no tab keeps pointing at a window that
                        // has left the division.
                        if (w == dataTree.window)
                            selectWindow((ActualWindow) null);
                        division.removeWindow(w);
                    }
                    windowsModel.refresh();
                    // After the removal the first remaining window, if there is one, becomes both
                    // the list selection and the window shown in the tabs.
                    if (windowsModel.getSize() > 0) {
                        windowList.getList().setSelectedIndex(0);
                        selectWindow(doc.getCurrentDivision().getWindow(0));
                    }
                    doc.markModified();
                    settings.refresh(); //update actions status
                });
        toolBar.add(deleteAction);
        //
        copyAction = new ConsumerAction(
                new ImageIcon(ResourceHandler.Img.IMG_COPY.getImage()), bundle.getString("Copia_elemento_i"),
                e -> {
                    OrderDoc doc = (OrderDoc) getDoc(); 
                    // Entries this panel stored before are dropped first, so the clipboard holds
                    // only the current selection under this panel as owner.
                    getInstance().clipboard.removeAllOf(this);
                    // Each selected window is stored as a new ActualWindow built from it together
                    // with the current division; an empty selection leaves this panel's part of
                    // the clipboard empty.
                    windowList.getList().getSelectedValuesList().stream()
                        .map(w -> new ActualWindow(doc, doc.getCurrentDivision(), w, null))
                        .forEach(w -> getInstance().clipboard.addOf(this, w));
                    });
        toolBar.add(copyAction);
        //
        pasteAction = new ConsumerAction(
                new ImageIcon(ResourceHandler.Img.IMG_PASTE.getImage()), bundle.getString("Incolla_elemento_i"),
                e -> {
                    OrderDoc doc = (OrderDoc) getDoc(); 
                    // Each stored object is added to the current division with the next reference
                    // taken from doc.m_ref: with m_ref at 7, pasting two windows gives them the
                    // references 8 and 9, and m_ref ends at 9.
                    ArrayList list = getInstance().clipboard.getAllOf(this);
                    // When getAllOf returns null nothing is pasted and the order is not marked
                    // modified; otherwise showWindow with true selects each pasted window in turn,
                    // so the last one ends selected.
                    if (list != null) {
                        for (Object o : list) {
                            showWindow(doc.getCurrentDivision().addWindow(doc, (ActualWindow) o, Integer.toString(++doc.m_ref)), true);
                        }
                        doc.markModified();
                    }
                    });
        toolBar.add(pasteAction);
        //
        toolBar.add(new ConsumerAction(copyAllIcon, bundle.getString("CopyAll"), e -> {
            OrderDoc doc = (OrderDoc) getDoc();
            // Offers only clipboard items of the VirtualWindow and CornerFrameSettings classes; an
            // empty list, a cancel or no ticked item returns before any window is touched.
            ObjectCheckList checkList = new ObjectCheckList(getInstance().clipboard, new Class[]{VirtualWindow.class, CornerFrameSettings.class});
            checkList.setBackground(getInstance().getBackground());
            if (checkList.getModel().getSize() == 0)
                return;
            if (!getInstance().confirmWithCancel(checkList, ResourceHandler.String.BTN_PASTE.toString()))
                return;
            List selectedItems = checkList.getSelectedObjects();
            if (selectedItems.isEmpty()) 
                return;
            List<ActualWindow> windows = windowList.getList().getSelectedValuesList();
            // The settings go only to selected windows that are built and unfrozen; every other
            // window is removed from the working list before anything is applied.
            windows.removeIf(x -> !(x.window.isBuilt() && x.isUnfrozen()));
            for (ActualWindow w : windows) {
                w.window.applySettings(selectedItems);
            }
            // Only the changed windows are reassembled, then the order is marked modified.
            doc.runAssembly(windows.iterator(), null, false);
            doc.markModified();
            }));
        //
        toolBar.add(new ConsumerAction(colorsIcon, bundle.getString("Colori"), e -> {
            OrderDoc doc = (OrderDoc) getDoc();
            // The editor, its scratch division and the dialog are made once and reused on later
            // calls.
            if (colorsEditor == null) {
                colorsEditor = new DivisionEditor(false);
                colorsEditor.selected = new SolDivision();
                colorsDialog = new SingleDialog<>(getInstance(), bundle.getString("Var_Colori"));
            }
            // Each time the dialog opens, the scratch division is loaded with a new Finish built
            // from the current division's finish and with its two price settings.
            colorsEditor.selected.m_finish = new Finish(doc.getCurrentDivision().m_finish);
            colorsEditor.selected.m_priceFin = doc.getCurrentDivision().m_priceFin;
            colorsEditor.selected.m_priceSection = doc.getCurrentDivision().m_priceSection;
            colorsDialog.setPanel(colorsEditor);
            // On result 1 every division, not only the current one, gets the edited settings, each
            // with its own new Finish, and applyFinish(true) is called on it; the invalidate
            // message below is sent whether or not the dialog was confirmed.
            if (colorsDialog.showDialog() == 1) {
                for (SolDivision division : doc.getDivisions()) {
                    division.m_finish = new Finish(colorsEditor.selected.m_finish);
                    division.m_priceFin = colorsEditor.selected.m_priceFin;
                    division.m_priceSection = colorsEditor.selected.m_priceSection;
                    division.applyFinish(true);
                }
            }
            doc.notifyUpdate(WinDoc.UpdateMsg.invalidate, Boolean.valueOf(true));
        })
            );
        //
        toolBar.add(new ConsumerAction(saveIcon, bundle.getString("Salva_elemento_i"), e -> {
            // Saving is refused in demo mode with a message and nothing else happens.
            if (getInstance().isDemo()) {
                JOptionPane.showMessageDialog(getInstance(), bundle.getString("Demo"));
                return;
            }
            OrderDoc doc = (OrderDoc) getDoc();
            // A single question covers all selected windows: yes saves each one as a PatternDoc,
            // no as a TypeDoc template.
            boolean saveAsPattern = getInstance().confirm(bundle.getString("Vuoi_salvare_come"), getInstance().getAppName());
            for (ActualWindow w : windowList.getList().getSelectedValuesList()) {
                try {
                    // The chooser is made once and, for each window, rooted at the 'Tipologia'
                    // folder with the window's name suggested as the file.
                    if (chooser == null) 
                        chooser = getInstance().storage.createChooser();
                    ConfigNode folder = getInstance().getFolder("Tipologia");
                    chooser.setRoot(folder);
                    chooser.setFolder(folder);
                    chooser.setSelectedFile(folder.getChild(w.m_name));
                    if (chooser.showSaveDialog(getInstance()) == FileChooser.APPROVE_OPTION) {
                        if (saveAsPattern) {
                            PatternDoc patternDoc = new PatternDoc();
                            // An unfrozen window is saved through a new ActualWindow that is
                            // detached and frozen, so detach and freeze never run on the window in
                            // the order; a window that is already frozen is saved as it is.
                            if (w.isUnfrozen()) {
                                patternDoc.window = new ActualWindow(doc, w.division, w, null);
                                patternDoc.window.detach();
                                patternDoc.window.freeze();
                            } else
                                patternDoc.window = w;
                            chooser.getSelected().save(patternDoc);
                        } else {
                            // The template copies the window with copyFrom and has its marks reset
                            // before it is written.
                            TypeDoc typeDoc = new TypeDoc();
                            typeDoc.template = new ActualWindowP();
                            typeDoc.template.copyFrom(w);
                            typeDoc.template.window.resetMarks();
                            chooser.getSelected().save(typeDoc);
                        }
                    }
                } catch (StorageException ex) {
                    // A storage error is reported and the loop goes on with the next selected
                    // window.
                    getInstance().reportError(ex);
                }
            }
            // After the loop the type-template view is shown and the order is marked modified,
            // even when every save dialog was cancelled.
            getInstance().showType(NorriNix.DocumentTypeE.typeTemplate);
            doc.markModified();
            })
            );
        //
        toolBar.add(new ConsumerAction(lockIcon, bundle.getString("Blocca_elemento_i"),
                e -> {
                    OrderDoc doc = (OrderDoc) getDoc();
                    List<ActualWindow> windows = windowList.getList().getSelectedValuesList();
                    // Only built windows whose canLock is true are kept; each is selected in turn,
                    // so the last one stays shown, and then the whole current division is
                    // reassembled, not only those windows.
                    windows.removeIf(x -> !(x.window.isBuilt() && x.canLock()));
                    windowsModel.refresh();
                    if (!windows.isEmpty()) {
                        for (ActualWindow w : windows) {
                            selectWindow(w);
                        }
                        doc.runAssembly(doc.getCurrentDivision().iterator(), null, false);
                    }
                    doc.markModified();
                }));
        //
        toolBar.add(new ConsumerAction(freezeIcon24, bundle.getString("Congela"), e -> {
            // Toggles the m_bPrint flag of each selected window independently, so a mixed
            // selection swaps each window's state rather than setting one state for all.
            for (ActualWindow w : windowList.getList().getSelectedValuesList()) {
                w.m_bPrint = !w.m_bPrint;
            }
            windowsModel.refresh();
            ((OrderDoc) getDoc()).markModified();
            }));
        //
        toolBar.add(new ConsumerAction(optimizeIcon, bundle.getString("AProfili"), e -> openProfiles()));
        toolBar.add(new ConsumerAction(componentsIcon24, bundle.getString("Mostra_componenti"), e -> showComponents(true)));
        // Import is refused in demo mode; otherwise the wait cursor is shown while importSections
        // runs.
        toolBar.add(new ConsumerAction(importIcon, bundle.getString("Dati_ext"), e -> {
            if (getInstance().isDemo()) {
                JOptionPane.showMessageDialog(getInstance(), bundle.getString("Demo"));
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ((OrderDoc) getDoc()).importSections();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }));
        // Feature 8 gates this tool bar export, the export button in the left panel and both
        // section reports, all built in this constructor.
        if (getInstance().hasFeature((short) 8)) {
            toolBar.add(new ConsumerAction(exportIcon24, bundle.getString("Esporta_sezioni"), e -> {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ((OrderDoc) getDoc()).exportSections(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }));
        }
        toolBar.addSeparator();
        // Only the data tree and the prices panel zoom; on the other tabs the zoom buttons have no
        // effect.
        toolBar.add(new ConsumerAction(zoomInIcon, bundle.getString("Zoom_"), e -> {
            FormPanel panel1 = tabs.getCurrent().get();
            if (panel1 == dataTree)
                dataTree.changeZoom(1);
            else if (panel1 == pricesPanel)
                pricesPanel.zoom(1);
        }));
        toolBar.add(new ConsumerAction(zoomOutIcon, bundle.getString("Zoom_1"), e -> {
            FormPanel panel1 = tabs.getCurrent().get();
            if (panel1 == dataTree)
                dataTree.changeZoom(-1);
            else if (panel1 == pricesPanel)
                pricesPanel.zoom(-1);
        }));
        //
        ConditionalAction costAnalysis = new ConditionalAction(bundle.getString("Analisi_dei_costi"), e -> print(2), a -> ((OrderDoc) getDoc()).hasContent(true));
        // Each report action is added to the actions list and registered with settings, whose
        // refresh call re-evaluates its enabling condition.
        actions.add(costAnalysis);
        settings.register(costAnalysis);
        ConditionalAction techAnalysis = new ConditionalAction(bundle.getString("Analisi_tec"), e -> print(0), a -> ((OrderDoc) getDoc()).hasContent(true));
        actions.add(techAnalysis);
        settings.register(techAnalysis);
        ConditionalAction groupAnalysis = new ConditionalAction(bundle.getString("Analisi_rag"), e -> print(1), a -> ((OrderDoc) getDoc()).hasContent(false));
        actions.add(groupAnalysis);
        settings.register(groupAnalysis);
        //
        ConditionalAction optimizeAction = new ConditionalAction(bundle.getString("Ottimizzazione"), e -> {
            prepareWindows(0);
            getArrange().startPrinting(() -> optimize(), ((OrderDoc) getDoc()).getName(), "ot", null, printJob -> {
                // The path is the output folder joined with the order name, or null when cutting
                // export is off or the user declines it.
                String exportPath = cuttingExportPath(new File(Arrange.getOutputFolder(), ((OrderDoc) getDoc()).getName()));
                for (KeyP.Material material : KeyP.Material.values()) {
                    addMaterialDetails(printJob, material, exportPath); 
                }
            }, null);
        }, a -> ((OrderDoc) getDoc()).hasContent(true));
        actions.add(optimizeAction);
        settings.register(optimizeAction);
        //
        if (getInstance().hasFeature((short) 64)) {
            // Price list: for every window a copy is scaled to each width and height of its
            // measure range, priced and placed in one grid of values; an XML file, PNG images and
            // a colour price file may be written beside the printout.
            ConditionalAction listinoAction = new ConditionalAction(bundle.getString("Listino"), e -> {
                ProgressDialog progressDialog = new ProgressDialog(getInstance(), bundle.getString("Preparazione_listino"), "", 0, 1, ((OrderDoc) getDoc()).m_currPrice);
                getArrange().startPrinting(null, ((OrderDoc) getDoc()).getName(), "pl", null, printJob -> {
                    OrderDoc doc = (OrderDoc) getDoc();
                    // The price basis is asked inside the print callback; cancelling here returns
                    // before any output or progress is made.
                    if (!getInstance().confirmWithCancel(priceBasisCombo, bundle.getString("Listino"))) return;
                    int priceBasis = priceBasisCombo.getSelectedIndex();
                    //
                    int key = 0;
                    ArrayList<ActualWindow> list = new ArrayList<>();
                    // When collectWindows returns true only a warning is shown; the collected
                    // windows are still priced.
                    if (doc.collectWindows(list, true))
                        JOptionPane.showMessageDialog(getInstance(), bundle.getString("NotAssembled"));
                    // number of measure combinations of all windows
                    int maxCount = list.stream().mapToInt(
                        w -> (int) ((int) Math.ceil(1.0 + (w.m_maxMeasureX - w.m_minMeasureX) / w.m_stepX) * 
                                Math.ceil(1.0 + (w.m_maxMeasureY - w.m_minMeasureY) / w.m_stepY)))
                        .sum();
                    //
                    Document document = null;
                    Element rootElement = null, tipologieElement = null;
                    boolean bExportPreferences = true;
                    File exportFolder = new File(Arrange.getOutputFolder(), doc.getName());
                    // XML export needs an output path and an m_xpl that allows it: 0 never
                    // exports, 2 exports after a confirmation, any other value always exports.
                    if (printJob.outputPath != null) {
                        switch (getInstance().m_xpl) {
                            case 0:
                                bExportPreferences = false;
                                break;
                            case 2:
                                if (!getInstance().confirm(bundle.getString("Esporta_listino"), null)) {
                                    bExportPreferences = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        bExportPreferences = false;
                    }
                    if (bExportPreferences) {
                        try {
                            // The XML root records the export time and the order name, then one
                            // group element per non-directory node under the type folder, holding
                            // its path relative to that folder with backslashes turned into
                            // slashes: a node 'root\Doors\Two' under 'root' gives 'Doors/Two'.
                            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                            rootElement = (Element) document.appendChild(document.createElement("dataroot"));
                            rootElement.setAttribute("date", Utils.formatDateTime(LocalDateTime.now()));
                            rootElement.setAttribute("name", doc.getName());
                            //folders
                            new File(exportFolder, "img").mkdirs();
                            ConfigNode root = getInstance().getFolder("Tipologia");
                            for (ConfigNode node : NorriNix.listSorted(root)) {
                                if (!node.isDirectory()) {
                                    Element element = (Element) rootElement.appendChild(document.createElement("group"));
                                    element.setAttribute("Origin", node.description().substring(root.description().length()+1).replaceAll("\\\\", "/"));
                                }
                            }
                            //colors
                            for (String color : getInstance().archive.finishIdsByUse((byte) 1)) {
                                Element element = (Element) rootElement.appendChild(document.createElement("intCol"));
                                element.setAttribute("Color", color);
                            }
                            for (String color : getInstance().archive.finishIdsByUse((byte) 2)) {
                                Element element = (Element) rootElement.appendChild(document.createElement("extCol"));
                                element.setAttribute("Color", color);
                            }
                        } catch (FactoryConfigurationError | ParserConfigurationException ex) {
                            // If no XML builder can be made the error is logged and document stays
                            // null, so every later XML step is skipped and only the printout is
                            // produced.
                            SystemHelper.logException(ex);
                        }
                    }
                    progressDialog.setMaximum(maxCount);
                    // Gathers colour prices from every prepareSheet call across all windows and
                    // sizes; it is written to a text file only after the last window.
                    HashMap<String,Double> rawColors = new HashMap<>();
                    for (ActualWindow w : list) {
                        // key numbers the windows from 1 in list order and ties each tipologie
                        // element to its prezzi children through their fkey element.
                        key++;
                        if (document != null) {
                            tipologieElement = (Element) rootElement.appendChild(document.createElement("tipologie"));
                            Element series = (Element) tipologieElement.appendChild(document.createElement("Serie"));
                            // Serie holds the first non-empty label in ArchiveIf.Kind order; when
                            // every label is empty the element stays without text.
                            for (ArchiveIf.Kind kind : ArchiveIf.Kind.values()) {
                                String seriesName = w.labels().get(kind.ordinal());
                                if (!seriesName.isEmpty()) {
                                    series.appendChild(document.createTextNode(seriesName));
                                    break;
                                }
                            }
                            Element element = (Element) tipologieElement.appendChild(document.createElement("Tipologia"));
                            element.appendChild(document.createTextNode(w.m_name));
                            element = (Element) tipologieElement.appendChild(document.createElement("Soluzione"));
                            element.appendChild(document.createTextNode(w.division.paths[0]));
                            element = (Element) tipologieElement.appendChild(document.createElement("Vetro"));
                            Accessory accessory = w.window.findAccessory();
                            element.appendChild(document.createTextNode(accessory != null ? accessory.getID() : ""));
                            element = (Element) tipologieElement.appendChild(document.createElement("Origine"));
                            element.appendChild(document.createTextNode(w.label.replaceAll("\\\\", "/")));
                            element = (Element) tipologieElement.appendChild(document.createElement("Key"));
                            element.appendChild(document.createTextNode(Integer.toString(key)));
                            try {
                                // With m_bImgPL set, a copy scaled to 2000 by 2000 is rendered at
                                // 500 by 500 pixels and written as img/<label>/1.png under the
                                // export folder; an ArchiveException skips only this image, while
                                // an IOException ends the callback as a RuntimeException.
                                if (getInstance().m_bImgPL) {
                                    RealPoint point = new RealPoint(2000.0, 2000.0);
                                    try {
                                        VirtualWindow scaled = w.window.cloneAndScale(getInstance().archive, point, w.order.m_currPrice);
                                        File imageFile = new File(exportFolder,
                                                "img/" + w.label.replaceAll("\\\\", "/") + "/1." + ImgWriter.Format.PNG.ext);
                                        imageFile.getParentFile().mkdirs();
                                        Dimension dimension = new Dimension(500, 500);
                                        ImgWriter.reset();
                                        ImgWriter.write(scaled.renderImage(getInstance().archive, dimension, new Dimension(0, 0),
                                                getInstance().m_fillType | 0x40 | 8, false, false, false), imageFile,
                                                ImgWriter.Format.PNG, 300);
                                    } catch (ArchiveException ex) {
                                        // the image is skipped
                                    }
                                }
                            } catch (IOException e1) {
                                throw new RuntimeException(e1);
                            }
                        }
                        // Each window restarts the section sequence, so its summary row and its
                        // measure grid use the same two sections as every other window.
                        printJob.firstSection();
                        ArrayList<ArrayList<String>> measureRows = new ArrayList<>();
                        ArrayList<String> excluded = new ArrayList<>();
                        // Widths run from m_minMeasureX and, for each, heights from m_minMeasureY,
                        // adding the step and clamping to the maximum; a loop ends after the cell
                        // at the maximum, so the last step may be short: 600 to 1000 by 300 gives
                        // 600, 900 and 1000.
                        double dx = w.m_minMeasureX;
                        while (true) {
                            double dy = w.m_minMeasureY;
                            ArrayList<String> row = new ArrayList<>();
                            while (true) {
                                RealPoint measures = new RealPoint(dx, dy);
                                // Cancelling closes the dialog and leaves the callback at once, so
                                // no further window is priced and the colour file is not written.
                                if (progressDialog.isCanceled()) {
                                    progressDialog.close();
                                    return;
                                }
                                progressDialog.setNote(MessageFormat.format(bundle.getString("_0_1_x_2_"), w.m_name, Double.valueOf(dx), Double.valueOf(dy)));
                                progressDialog.advance(1);
                                // Each cell prices a fresh ActualWindow built from w with no
                                // division and scaled by cloneAndScale to the cell's measures; an
                                // ArchiveException shows its message and ends the whole price
                                // list.
                                ActualWindow currw = new ActualWindow(doc, null, w, null);
                                try {
                                    currw.window = currw.window.cloneAndScale(getInstance().archive, measures, doc.m_currPrice);
                                } catch (ArchiveException ex) {
                                    ex.showMessage(getInstance());
                                    return;
                                }
                                currw.update();
                                ArrayList<StockPiece> myPieces = new ArrayList<>();
                                List<AccInfo> myAccessories = new ArrayList<>();
                                // The parts are priced with the name and price settings of the
                                // source window's division, as the scaled copy was built without a
                                // division.
                                doc.addWindowParts(false, myPieces, myAccessories, currw, 
                                        w.division.m_name, w.division.m_priceSection, w.division.m_priceFin);
                                List<CutLine> cuts = new ArrayList<>();
                                // Accessories whose unit is KeyA.UM.mq are summed as glassPrice
                                // from their prices and as glassMq from amount times factor.
                                double glassPrice = myAccessories.stream()
                                    .filter(x -> x.getUnit() == KeyA.UM.mq)
                                    .mapToDouble(x -> x.m_price)
                                    .sum();
                                double glassMq = myAccessories.stream()
                                    .filter(x -> x.getUnit() == KeyA.UM.mq)
                                    .mapToDouble(x -> x.amount * x.factor)
                                    .sum();
                                // prepareSheet fills cuts and rawColors; lines with a negative
                                // category are exclusions, and each such label is kept once per
                                // window in excluded for the summary note.
                                currw.prepareSheet(myPieces, myAccessories, cuts, 0.0, rawColors);
                                for (CutLine line : cuts) {
                                    if (line.category < 0 && !excluded.contains(line.label)) {
                                        excluded.add(line.label);
                                    }
                                }
                                // The grid cell follows priceBasis; the cost is divided by
                                // doc.m_currency and shown as whole currency, weights and glass as
                                // plain numbers.
                                switch (priceBasis) {
                                    case 0: row.add(Utils.formatWholeCurrency(currw.workspace.totalCostWithQty / doc.m_currency)); break;
                                    case 1: row.add(Utils.formatNumber(glassMq)); break;
                                    case 2: row.add(Utils.formatNumber(currw.workspace.materialWeight[0])); break;
                                    case 3: row.add(Utils.formatNumber(currw.workspace.materialWeight[1])); break;
                                    case 4: row.add(Utils.formatNumber(currw.workspace.materialWeight[2])); break;
                                    case 5: row.add(currw.uwText(false)); break;
                                    default: break;
                                }
                                // One prezzi element per cell: prices are divided by m_currency
                                // and truncated to whole numbers, so 1234.9 gives 1234; prezzoWG
                                // leaves out glassPrice, each ml value is materialQty divided by
                                // 1000, and accPrice is otherCost less glassPrice.
                                if (document != null) {
                                    Element prices = (Element) tipologieElement.appendChild(document.createElement("prezzi"));
                                    Element fkey = (Element) prices.appendChild(document.createElement("fkey"));
                                    fkey.appendChild(document.createTextNode(Integer.toString(key)));
                                    Element L = (Element) prices.appendChild(document.createElement("L"));
                                    L.appendChild(document.createTextNode(Utils.formatGrouped(dx, 0)));
                                    Element H = (Element) prices.appendChild(document.createElement("H"));
                                    H.appendChild(document.createTextNode(Utils.formatGrouped(dy, 0)));
                                    Element price = (Element) prices.appendChild(document.createElement("prezzo"));
                                    price.appendChild(document.createTextNode(Integer.toString((int)(currw.workspace.totalCostWithQty / doc.m_currency))));
                                    price = (Element) prices.appendChild(document.createElement("prezzoWG"));
                                    price.appendChild(document.createTextNode(Integer.toString((int)((currw.workspace.totalCostWithQty - glassPrice)/doc.m_currency))));
                                    price = (Element) prices.appendChild(document.createElement("uw"));
                                    price.appendChild(document.createTextNode(currw.uwText(false)));
                                    for (int n2 = 0; n2 < currw.workspace.materialWeight.length; n2++) {
                                        price = (Element) prices.appendChild(document.createElement("peso" + n2));
                                        price.appendChild(document.createTextNode(Utils.formatNumber(currw.workspace.materialWeight[n2])));
                                    }
                                    for (int n2 = 0; n2 < currw.workspace.materialQty.length; n2++) {
                                        price = (Element) prices.appendChild(document.createElement("ml" + n2));
                                        price.appendChild(document.createTextNode(Utils.formatNumber(currw.workspace.materialQty[n2]/1000.)));
                                    }
                                    price = (Element) prices.appendChild(document.createElement("glassMq"));
                                    price.appendChild(document.createTextNode(Utils.formatNumber(glassMq)));
                                    price = (Element) prices.appendChild(document.createElement("glassPrice"));
                                    price.appendChild(document.createTextNode(Utils.formatNumber(glassPrice/doc.m_currency)));
                                    price = (Element) prices.appendChild(document.createElement("mq"));
                                    price.appendChild(document.createTextNode(Utils.formatNumber(currw.workspace.windowArea)));
                                    price = (Element) prices.appendChild(document.createElement("accPrice"));
                                    price.appendChild(document.createTextNode(Utils.formatNumber((currw.workspace.otherCost - glassPrice)/doc.m_currency)));
                                    for (int n2 = 0; n2 < currw.workspace.colorCost.length; n2++) {
                                        price = (Element) prices.appendChild(document.createElement("colorPrice" + n2));
                                        price.appendChild(document.createTextNode(Utils.formatNumber(currw.workspace.colorCost[n2]/doc.m_currency)));
                                    }
                                    for (int n2 = 0; n2 < currw.workspace.materialCost.length; n2++) {
                                        price = (Element) prices.appendChild(document.createElement("price" + n2));
                                        price.appendChild(document.createTextNode(Utils.formatNumber(currw.workspace.materialCost[n2]/doc.m_currency)));
                                    }
                                    price = (Element) prices.appendChild(document.createElement("uw_u"));
                                    price.appendChild(document.createTextNode(Utils.formatNumber(currw.calc.sumUArea())));
                                    price = (Element) prices.appendChild(document.createElement("uw_d"));
                                    price.appendChild(document.createTextNode(Utils.formatNumber(currw.calc.sumArea())));
                                }
                                if (dy == w.m_maxMeasureY)
                                    break;
                                dy = Math.min(w.m_maxMeasureY, w.m_stepY + dy);
                            }
                            // One row per width holds the values for every height in order;
                            // addMeasureGrid later turns each row into one column of the grid.
                            measureRows.add(row);
                            // After the last width the window's summary row is printed, its grid
                            // added when the next section is enabled, and the XML file rewritten,
                            // so each write holds every window done so far and the last one holds
                            // them all.
                            if (dx == w.m_maxMeasureX) {
                                if (printJob.hasContent()) {
                                    SectionWriter job = printJob.writeText(null);
                                    String[] dims = w.splitLists();
                                    // Excluded labels are joined with spaces after the 'Esclusi'
                                    // text and appended to the window note; with none the note is
                                    // printed alone.
                                    String s1 = excluded.isEmpty() ? "" : excluded.stream().collect(Collectors.joining(" ", bundle.getString("Esclusi"), ""));
                                    job.addRow(w.render(new Dimension(100,100), false, true), 
                                            w.m_name, 
                                            w.window.getName2(),
                                            w.m_finish.m_finInt, 
                                            w.m_finish.m_finExt, 
                                            w.m_note + s1,
                                            dims[0]);
                                }
                                if (printJob.nextSection())
                                    addMeasureGrid(w, measureRows, printJob);
                                if (document != null) {
                                    try {
                                        DtdXmlReader.write(document, new File(exportFolder, doc.getName() + ".xml").getPath(), "http://dtd.example/dtd/pricelist.dtd");
                                    } catch (StorageException ex) {
                                        SystemHelper.logException(ex);
                                    }
                                }
                                break;
                            }
                            dx = Math.min(w.m_maxMeasureX, w.m_stepX + dx);
                        }
                    }
                    if (!rawColors.isEmpty()) {
                        // Colour prices gathered by prepareSheet over all windows and sizes go to
                        // '<order>-price.txt' beside the export folder, one tab-separated pair per
                        // line.
                        try (PrintStream out = new PrintStream(exportFolder.getPath()+"-price.txt")) {
                            for (String colorKey : rawColors.keySet()) {
                                out.println(colorKey+"\t"+Utils.formatCurrency(rawColors.get(colorKey).doubleValue()));
                            }
                        } catch (IOException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                    // The archive cache is cleared once every window and size has been priced.
                    ArchiveIf.clearCache();
                }, o -> progressDialog.close());
            }, a -> ((OrderDoc) getDoc()).hasContent(false));
            actions.add(listinoAction);
            settings.register(listinoAction);
        } 
        //
        ConditionalAction labelCE = new ConditionalAction(bundle.getString("LabelCE"), e -> {
            getArrange().print(((OrderDoc) getDoc()).getName(), "ce", printJob -> {
                OrderDoc doc = (OrderDoc) getDoc();
                // The label year is read from orderDate, so a missing date is set to today and the
                // order marked modified before anything prints.
                if (doc.orderDate == null) {
                    doc.orderDate = LocalDate.now();
                    doc.markModified();
                }
                //
                boolean groupByCode = getInstance().dUnique;
                ArrayList<ActualWindow> list = new ArrayList<>();
                if (doc.collectWindows(list, true))
                    JOptionPane.showMessageDialog(getInstance(), bundle.getString("NotAssembled"));
                // the last certificate of each code
                Map<?, CEInfo> ceList = list.stream()
                    .filter(x -> x.selectedCe != null)
                    .map(x -> x.selectedCe)
                    .collect(Collectors.groupingBy(x -> x.m_code, Collectors.reducing(null, (x, y) -> y)));
                // Windows without a selected certificate are skipped, so they get neither label
                // sections nor a certificate.
                for (ActualWindow w : list) {
                    if (w.selectedCe != null) {
                        printJob.firstSection();
                        if (printJob.hasContent()) {
                            SectionWriter job = printJob.writeText(" ");
                            job.addRow(getInstance().stampImage);
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            job.addRow(getInstance().logoImage, MessageFormat.format(
                                    getInstance().getText("CE_CompanyD", "NorriNix.Res"),
                                    doc.m_company,
                                    doc.m_address,
                                    doc.m_tel,
                                    doc.m_fax,
                                    doc.m_city,
                                    doc.companyVat)
                                );
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            // Only the last two digits of the order year are printed.
                            job.addRow(DateTimeFormatter.ofPattern("yy").format(doc.orderDate));
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            job.addRow(w.selectedCe.copies);
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            job.addStyledRow(StyledText.Style.boldStyle, 
                                    getInstance().getText("Norm", "NorriNix.Res")+" "+
                                    getInstance().archive.getNorDescription(w.selectedCe.m_norm));
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            job.addRow("\n"+w.selectedCe.subtitle);
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            // The origin shown is the part of w.label after the last file
                            // separator; a label without a separator is used whole.
                            String origin = w.label;
                            int lastIndexOf = origin.lastIndexOf(File.separatorChar);
                            if (lastIndexOf >= 0)
                                origin = origin.substring(lastIndexOf+1);
                            job.addRow(MessageFormat.format(
                                        getInstance().getText("CE_Serie", "NorriNix.Res"),
                                        w.firstLabel(),
                                        origin,
                                        w.window.getSystem(),
                                        MessageFormat.format(getInstance().getText("Ref_fmt", "NorriNix.Res"), doc.getName(), w.m_rif),
                                        w.uwText(false))
                                );
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            job.addRow("\n"+w.selectedCe.m_code+"\n"+w.selectedCe.m_descr);
                        }
                        if (printJob.nextSection()) {
                            SectionWriter job = printJob.writeText("");
                            job.addRow(
                                    getInstance().getText("ProdY", "NorriNix.Res"),
                                    w.selectedCe.m_year,
                                    getInstance().getText("Itt_no", "NorriNix.Res")
                            );
                            for (Itt itt : w.selectedCe.m_itt) {
                                job.addRow(
                                    itt.getXText(getInstance().archive),
                                    itt.getYText(getInstance().archive),
                                    itt.getWText(getInstance().archive));
                            }
                        }
                    }
                }
                // The mark set here is where each certificate restarts, so the certificates follow
                // every label section.
                printJob.markSection();
                // Grouped certificates come in the map's iteration order and carry only the order
                // name; otherwise each window with a certificate gets its own, carrying that
                // window's reference.
                if (groupByCode) {
                    ceList.values().forEach(x -> addCertificate(printJob, x, null));
                } else {
                    list.stream()
                        .filter(x -> x.selectedCe != null)
                        .forEach(x -> addCertificate(printJob, x.selectedCe, x.m_rif));
                }
            });
        }, a -> ((OrderDoc) getDoc()).hasContent(false));
        actions.add(labelCE);
        settings.register(labelCE);
        // data section
        if (getInstance().hasFeature((short) 8)) {
            ConditionalAction sectionsAction = new ConditionalAction(bundle.getString("Sezioni"), 
                    e -> addSectionRows(false), a -> ((OrderDoc) getDoc()).hasContent(false));
            actions.add(sectionsAction);
            settings.register(sectionsAction);
            ConditionalAction sectionsReport = new ConditionalAction(bundle.getString("Sezioni_Report"),
                    e -> addSectionRows(true), a -> ((OrderDoc) getDoc()).hasContent(false));
            actions.add(sectionsReport);
            settings.register(sectionsReport);
        }
        //
        ConditionalAction trasmittanza = new ConditionalAction(bundle.getString("Trasmittanza"), e -> {
            // Prints the Uw formula, the order's own U description, one row per window from
            // addUValue and a bold order total; the action is always enabled and prints nothing
            // when the job has no content.
            getArrange().print(((OrderDoc) getDoc()).getName(), "aa", printJob -> {
                if (!printJob.hasContent()) {
                    return;
                }
                OrderDoc doc = (OrderDoc) getDoc();
                double[] params = new double[3];
                StringBuilder builder = new StringBuilder();
                StyledText text = new StyledText("Uw = (AUf + AUg + AUp + PLg) / (Af + Ag + Ap)", StyledText.Style.italicStyle);
                printJob.addText(text, false);
                double u = doc.appendUValueDescription(builder);
                SectionWriter job = printJob.writeCell(null, builder.toString());
                ArrayList<ActualWindow> list = new ArrayList<>();
                if (doc.collectWindows(list, true))
                    JOptionPane.showMessageDialog(getInstance(), bundle.getString("NotAssembled"));
                for (ActualWindow w : list) {
                    job.addRow(w.addUValue(params, u));
                }
                // Uw is params[0] over params[2]; with m_fshut above 0 it is multiplied by 1 - f +
                // f / (1 + params[1] / params[2]): params 3, 0.5, 2 and f 0.2 give 1.5 × 0.96 =
                // 1.44.
                double uw = params[0] / params[2];
                if (doc.m_fshut > 0)
                    uw *= 1. - doc.m_fshut + doc.m_fshut / (1. + params[1] / params[2]);
                job.addStyledRow(StyledText.Style.boldStyle,
                        null, null, null, null, null, null, null, null, null, null, Double.valueOf(uw));
                printJob.addText("UwS", true);
            });
        }, a -> true);
        actions.add(trasmittanza);
        settings.register(trasmittanza);
        //
        ConditionalAction accessoriSolution = new ConditionalAction(bundle.getString("Soluzione_Accessori"), e -> {
            // Only divisions with m_bPrint set are listed; for each non-null choice set of a
            // division and each scheme type a section titled with the key and type lists that
            // type's scheme entries that have a choice map, one row per AccChoice.
            getArrange().print(((OrderDoc) getDoc()).getName(), "sa", printJob -> {
                if (!printJob.hasContent()) {
                    return;
                }
                OrderDoc doc = (OrderDoc) getDoc();
                doc.getDivisions().stream()
                    .filter(division -> division.m_bPrint)
                    .forEach(division -> division.getChoices().forEach((s, choices) -> {
                        if (choices != null) {
                            for (Schemes.Scheme type : Schemes.Scheme.values()) {
                                SectionWriter job = printJob.writeText(s+" - "+type.toString());
                                getInstance().scheme.streamOf(EnumSet.range(type, type))
                                    .map(x->new Couple<>(x,choices.map(x.m_idx)))
                                    .filter(x->x.getSecond() != null)
                                    .forEach(x->{
                                        x.getSecond().forEach((tag,value)->{
                                            for (AccChoice c : value) {
                                                // The choice size is formatted by the kind of the
                                                // scheme entry's type before it goes into the row.
                                                String t = x.getFirst().m_type.kind().format(c.m_size);
                                                job.addRow(
                                                        x.getFirst().m_id,
                                                        tag,
                                                        c.m_id,
                                                        c.m_howmany,
                                                        t);
                                            }});
                                    });
                            }
                        }
                    }));
                });
            }, a -> true);
        actions.add(accessoriSolution);
        settings.register(accessoriSolution);
        //
        ConditionalAction labelAction = new ConditionalAction(bundle.getString("Label"), e -> {
            // Labels need optimized bars, so the piece lists are prepared and optimize runs before
            // the callback writes one label row per fitted piece of every material that has
            // totals.
            prepareWindows(0);
            getArrange().startPrinting(() -> optimize(), ((OrderDoc) getDoc()).getName(), "et", null, printJob -> {
                if (!printJob.hasContent()) 
                    return;
                for (KeyP.Material material : KeyP.Material.values()) {
                    int idx = material.ordinal();
                    // Materials with no totals produced no bars and are skipped.
                    if (materialTotals[idx] == null) 
                        continue;
                    Collections.sort(bestFitLists.get(idx));
                    for (PieceGroup group : bestFitLists.get(idx)) {
                        for (BarItem item : group.m_barItems) {
                            for (FitItem item1 : item.getFitItems()) {
                                // Six parallel arrays, one per work column, each as long as the
                                // count of exported works: id, name, offset, the two limits and
                                // use; an offset outside the side's length is bold.
                                Object[][] info = new Object[6][];
                                int exportedCount = (int) item1.side.m_works.stream().filter(x -> x.isExported()).count();
                                for (int k = 0; k < 6; k++)
                                    info[k] = new Object[exportedCount];
                                int k = 0;
                                for (Works work : item1.side.m_works) {
                                    if (work.isExported()) {
                                        info[0][k] = work.id();
                                        info[1][k] = work.name();
                                        info[2][k] = new StyledText(Double.valueOf(work.getOffset()),
                                                work.isInside(item1.side.m_length) ? EnumSet.noneOf(StyledText.Style.class) : EnumSet.of(StyledText.Style.boldStyle));
                                        info[3][k] = work.getLimit(false);
                                        info[4][k] = work.getLimit(true);
                                        info[5][k] = work.getUse();
                                        k++;
                                    }
                                }
                                SectionWriter job = printJob.writeText("");
                                // Column 0 stays null until a barcode built from the row text
                                // fills it; angles are converted to degrees and lengths and angles
                                // printed with no decimals.
                                Object[] row = new Object[]{
                                    null,
                                    item1.side.m_family, 
                                    item1.side.m_label,
                                    item1.side.m_rif,
                                    ArchiveIf.prefix(group.m_id),
                                    ArchiveIf.suffix(group.m_id),
                                    item1.side.m_comment,
                                    group.m_descr,
                                    group.m_finish,
                                    Utils.formatPlain(group.m_maxLen, 0),
                                    Utils.formatPlain(Math.toDegrees(item1.m_angleL), 0),
                                    Utils.formatPlain(Math.toDegrees(item1.m_angleR), 0),
                                    item1.side.m_lotNo,
                                    Utils.formatPlain(item1.length, 0),
                                    Utils.formatPlain(item1.getWaste(((OrderDoc) getDoc()).bestFit), 0), 
                                    info[0], info[1], info[2], info[3], info[4], info[5]
                                };
                                // A barcode failure is logged and the label is still printed,
                                // without an image in column 0.
                                try {
                                    BufferedImage barImage = 
                                        AbstractBarcode.create(getInstance().barcodePage.buildText(row), 0, getInstance().barcodePage.m_width, getInstance().barcodePage.m_height);
                                    if (barImage != null) {
                                        row[0] = new ImageEntry(barImage, ImgWriter.Format.PNG, 150);
                                    }
                                } catch (Exception ex) {
                                    SystemHelper.logException(ex);
                                }
                                job.addRow(row);
                            }
                        }
                    }
                }
            }, null);
        },
            a -> ((OrderDoc) getDoc()).hasContent(false));
        actions.add(labelAction);
        settings.register(labelAction);
        //
        ConditionalAction exportP = new ConditionalAction(bundle.getString("ExportP"), e -> {
            // Writes '<output folder>/<order name>.csv' with one semicolon-separated line per
            // export item: order name, window reference, code suffix, an empty field, count times
            // window quantity, row, column and today's date.
            prepareWindows(0);
            ArrayList<ActualWindow> list = new ArrayList<>();
            ((OrderDoc) getDoc()).collectWindows(list, true);
            try (PrintStream out = new PrintStream(new File(Arrange.getOutputFolder(), ((OrderDoc) getDoc()).getName() + ".csv"))) {
                for (ActualWindow w : list) {
                    ArrayList<VirtualWindow.ExportItem> items = new ArrayList<>();
                    w.window.collectItems(items, new Dimension(400,400));
                    for (VirtualWindow.ExportItem exportItem : items) {
                        out.print(((OrderDoc) getDoc()).getName());
                        out.print(';');
                        out.print(w.m_rif);
                        out.print(';');
                        out.print(ArchiveIf.suffix(exportItem.m_code));
                        out.print(';');
                        out.print(';');
                        out.print(exportItem.count * w.quantity);
                        out.print(';');
                        out.print(exportItem.row);
                        out.print(';');
                        out.print(exportItem.column);
                        out.print(';');
                        out.print(Utils.formatShortDate(LocalDate.now()));
                        out.println();
                    }
                }
            } catch (IOException ex) {
                // A write error is logged and lines already written stay in the file.
                SystemHelper.logException(ex);
            }
            }, a -> ((OrderDoc) getDoc()).hasContent(false));
        actions.add(exportP);
        settings.register(exportP);
        // left part ------------------------------------------------------------
        JPanel panel = new JPanel();
        // The left panel stacks the two count labels, the division combo, the price-list label and
        // the division buttons in column 0, with the window list beside them.
        GridHelper grid = new GridHelper(panel, new Insets(1, 1, 1, 1));
        totalLabel.setBorder(new EmptyBorder(0, 3, 0, 3));
        grid.add(totalLabel, 0, 0);
        grid.add(countLabel, 0, 1);
        //
        divisionCombo.setModel(divisionModel);
        // When the user picks a division, the model is refreshed for the old division, the
        // document's current division is switched, the model refreshed again and the new
        // division's first window shown, or the tabs cleared when it has none.
        divisionCombo.addActionListener(e -> {
            OrderDoc doc = (OrderDoc) getDoc();
            if (updatingCombo)
                return;
            if (windowsModel.doc.getCurrentDivision() != null)
                windowsModel.refresh();
            doc.setCurrentDivision((SolDivision) divisionCombo.getValue());
            windowsModel.refresh();
            if (windowsModel.getSize() > 0) {
                windowList.getList().setSelectedIndex(0);
                selectWindow(doc.getCurrentDivision().getWindow(0));
            } else {
                selectWindow((ActualWindow) null);
            }
            validate();
            settings.refresh();
        });
        grid.add(divisionCombo, 0, 2, 3, 1, 2);
        grid.add(listinoLabel, 0, 5);
        ConsumerAction freezeAction = new ConsumerAction(
                freezeIcon, bundle.getString("Congela"), e -> {
                    OrderDoc doc = (OrderDoc) getDoc();
                    // The answers follow freezeOptions: 0 toggles m_bPrint on the current division
                    // only, 1 clears it on every division and 2 sets it on every division; closing
                    // the dialog returns -1 and changes nothing.
                    int showOptionDialog = JOptionPane.showOptionDialog(getInstance(), 
                            bundle.getString("Congela"), null, 
                            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, 
                            null, freezeOptions, freezeOptions[0]);
                    SolDivision division = doc.getCurrentDivision();
                    ComboItem<SolDivision> item = null;
                    switch (showOptionDialog) {
                        case 0: 
                            item = updateComboItem(
                                        doc.getCurrentDivision(),
                                        !doc.getCurrentDivision().m_bPrint
                                        ); break;
                        case 1: 
                        case 2: 
                            for (SolDivision division1 : doc.getDivisions()) {
                                // item keeps the combo entry of the current division so it can be
                                // reselected after the loop updates every entry.
                                ComboItem<SolDivision> item1 = updateComboItem(division1, showOptionDialog == 2);
                                if (division == division1) {
                                    item = item1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (item != null) {
                        // With updatingCombo set, reselecting the entry redraws its new icon
                        // without the listener switching divisions or windows.
                        updatingCombo = true;
                        divisionCombo.setSelectedIndex(-1); // forces the reselection of the same item
                        divisionCombo.setSelectedItem(item);
                        updatingCombo = false;
                        doc.markModified();
                    }
                });
        grid.add(new JButton(freezeAction), 0, 6);
        //
        ConsumerAction addAction = new ConsumerAction(
                newIcon, bundle.getString("Aggiungi_lotto"), 
                e -> {
                    // addDivision returns true when a division was added; the tabs are then
                    // cleared until a window is picked.
                    if (((OrderDoc) getDoc()).addDivision(true, (SolDivision)null)) {
                        selectWindow((ActualWindow) null);
                    }
                });
        grid.add(new JButton(addAction), 0, 7);        
        //
        ConsumerAction editAction = new ConsumerAction(
                editIcon, bundle.getString("Modifica_lotto"), 
                e -> {
                    ((OrderDoc) getDoc()).recomputeCurrentDivision(false, ArchiveIf.Kind.Normal);
                });
        grid.add(new JButton(editAction), 0, 8);        
        //
        ConsumerAction duplicateAction = new ConsumerAction(
                duplicateIcon, bundle.getString("Duplica_Lotto"), 
                e -> {
                    OrderDoc doc = (OrderDoc) getDoc();
                    // The duplicate is built from the current division through the same
                    // addDivision call the add button uses with null.
                    doc.addDivision(true, doc.getCurrentDivision());
                });
        grid.add(new JButton(duplicateAction), 0, 9);        
        if (getInstance().hasFeature((short) 8)) {
            ConsumerAction exportSectionsAction = new ConsumerAction(
                    exportIcon, bundle.getString("Esporta_sezioni"),
                    e -> {
                        OrderDoc doc = (OrderDoc) getDoc();
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        doc.exportSections(false);
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    });
            grid.add(new JButton(exportSectionsAction), 0, 10);        
        }
        //
        ConsumerAction componentsAction = new ConsumerAction(
                componentsIcon, bundle.getString("Mostra_componenti"), e -> showComponents(false));
        grid.add(new JButton(componentsAction), 0, 11);        
        //
        ConditionalAction deleteDivision = new ConditionalAction(
                null,deleteIcon, bundle.getString("Cancella_lotto"), e -> {
                OrderDoc doc = (OrderDoc) getDoc();
                // The delete is confirmed with the division's name; declining leaves the division
                // and the combo as they were.
                if (!getInstance().confirmDelete(bundle.getString("Lotto"), doc.getCurrentDivision().m_name)) {
                    return;
                }
                // The listener is muted while the entry and the division are removed; selecting
                // index 0 afterwards, with the listener active, loads the first remaining division
                // and its windows.
                updatingCombo = true;
                SolDivision division1 = doc.getCurrentDivision();
                divisionModel.removeElement(new ComboItem<>(division1));
                doc.removeCurrentDivision();
                updateCountLabel();
                updatingCombo = false;
                divisionCombo.setSelectedIndex(0);
                }, a -> divisionCombo.getItemCount() > 1);
        settings.register(deleteDivision);
        grid.add(new JButton(deleteDivision), 0, 12);
        //
        grid.add(windowList, 1, 0, 13, 2, 1);
        // Delete, Ctrl+C and Ctrl+V on the window list run the same actions as the tool bar
        // buttons.
        windowList.getList().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DELETE");
        windowList.getList().getActionMap().put("DELETE", deleteAction);
        windowList.getList().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), "COPY");
        windowList.getList().getActionMap().put("COPY", copyAction);
        windowList.getList().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), "PASTE");
        windowList.getList().getActionMap().put("PASTE", pasteAction);
        add(panel, BorderLayout.SOUTH);
        // right part -----------------------------------------------------------
        add(tabs, BorderLayout.CENTER);
        // The tab order here is the order of getAll; the zoom buttons compare the showing tab
        // against dataTree and pricesPanel.
        tabs.addTab(bundle.getString("Dati"), dataTree);
        tabs.addTab(bundle.getString("Quote"), pricesPanel);
        tabs.addTab(bundle.getString("Profili"), profilesList);
        tabs.addTab(bundle.getString("Accessori"), accessoriesList);
        tabs.addTab(bundle.getString("Lavorazioni"), worksList);
        tabs.addTab(bundle.getString("Costi"), costsPanel);
    }
    
    @Override
    public final List<FormPanel> getAll() {
        // Both accessors delegate to the tab pane, so the current form is always whichever tab is
        // showing.
        return tabs.getAll();
    }
    
    @Override
    public final Optional<FormPanel> getCurrent() {
        return tabs.getCurrent();
    }
    
    /**
     * Opens the profiles dialog on this order's ProfilesEditor, creating the dialog once; a result
     * of 1 marks the order modified and refreshes the actions, any other result changes nothing
     * here.
     */
    private void openProfiles() {
        if (profilesDialog == null) {
            profilesDialog = new SingleDialog<>(getInstance(), bundle.getString("AProfili"));
        }
        profilesDialog.setPanel(profileContext);
        profileContext.m_order = (OrderDoc) getDoc();
        if (profilesDialog.showDialog() == 1) {
            ((OrderDoc) getDoc()).markModified();
            settings.refresh();
        }
    }
    
    /** Sums weights, lengths, masses and costs of the optimized bars of a material. */
    private void computeMaterialTotals(int index) {
        // Needs materialTotals[index] created before the call, as optimize does for every material
        // whose list is not empty.
        double fullCost = 0;
        for (PieceGroup group : bestFitLists.get(index)) {
            materialTotals[index].weight += group.m_weight;
            // The first piece's m_peso is applied to the whole group, both for the group weight
            // and for each bar's mass.
            StockPiece piece = group.pieces().get(0);
            materialTotals[index].m_peso += group.m_weight * piece.m_peso;
            for (int i2 = 0; i2 < group.barCount(); i2++) {
                double length = group.barLength(i2, true);
                materialTotals[index].length += length;  
                materialTotals[index].barsMass += piece.m_peso * length; 
                materialTotals[index].m_price += piece.cost(length);
                // avgCost first sums cost times bar length; the division after the loop turns it
                // into a length-weighted average: bars of 6000 at 10 and 3000 at 20 give 120000 /
                // 9000 = 13.33.
                materialTotals[index].avgCost += group.m_avgCost * length;
            }
            // fullCost adds (m_price + m_cost) × m_pieces for every piece of every group; the
            // reduce starts from the running total, so a group of 2 pieces at 5 + 1 adds 12 to
            // what earlier groups gave.
            fullCost = group.pieces()
                    .stream()
                    .map(p -> (p.m_price + p.m_cost) * p.m_pieces)
                    .reduce(Double.valueOf(fullCost), Double::sum);
        }
        materialTotals[index].avgCost /= materialTotals[index].length;
        materialTotals[index].fullCost = fullCost;
    }
    //
    private boolean optimize() {
        // Runs the optimizer per material, moves the children of composite pieces into their own
        // materials' lists, then computes totals; returns true when any material has at least one
        // group.
        OrderDoc doc = (OrderDoc) getDoc();
        for (KeyP.Material m : KeyP.Material.values()) {
            int i = m.ordinal();
            materialTotals[i] = null;
            bestFitLists.get(i).clear();
            // A piece goes to the optimizer when its group matches the material, its m_lineIdx is
            // not negative, and either its m_stockPrice is not positive or doc.m_bXclCurve is off.
            doc.bestFit.optimize(getInstance(), 
                    optimizeProgress, 
                    profileLists
                        .stream()
                        .flatMap(l->l.stream())
                        .filter(p->p.group==i && p.m_lineIdx>=0 && (!(p.m_stockPrice>0.0) || !doc.m_bXclCurve)), 
                    bestFitLists.get(i)
                    );
        }
        //split groups of composite pieces into their children
        @SuppressWarnings("unchecked")
        ArrayList<PieceGroup>[] list = (ArrayList<PieceGroup>[]) new ArrayList[KeyP.Material.count()];
        for (KeyP.Material m : KeyP.Material.values()) {
            int i = m.ordinal();
            list[i] = new ArrayList<>();
            // A group whose first piece has children is replaced by one child PieceGroup per
            // child, numbered from 1 and filed under the child's own material; n1-- keeps the loop
            // on the element that moves into the freed slot.
            for (int n1 = 0; n1 < bestFitLists.get(i).size(); n1++) {
                PieceGroup group = bestFitLists.get(i).get(n1);
                int childCount = group.pieces().get(0).m_children.size();
                if (childCount > 0) {
                    for (int n2 = 0; n2 < childCount; n2++) {
                        PieceGroup child = new PieceGroup(group, n2+1);
                        list[child.pieces().get(0).group].add(child);
                    }
                    bestFitLists.get(i).remove(n1--);
                }
            }
        }
        for (KeyP.Material m : KeyP.Material.values()) {
            int i = m.ordinal();
            for (PieceGroup child : list[i]) {
                // Children wait in list until every material has been split, so the splitting loop
                // never examines them, and each is then merged into its material's groups.
                PieceGroup.mergeAll(child, bestFitLists.get(i));
            }
            // Materials left empty keep a null total, which the material table, labels and
            // priceDeltaPercent treat as nothing to report.
            if (!bestFitLists.get(i).isEmpty()) {
                materialTotals[i] = new MaterialTotals();
                computeMaterialTotals(i);
            }
        }
        return bestFitLists.stream().anyMatch(l -> !l.isEmpty());
    }
    
    /**
     * Prints one material's bar table: each group's first bar carries the group's drawing, code,
     * description and weights, later bars only their own figures, then a bold totals row; with a
     * non-null exportFolder the material's cutting files are exported as well.
     */
    private void addMaterialTable(Arrange.PrintJob printJob, KeyP.Material m, String exportFolder) {
        int i = m.ordinal();
        if (materialTotals[i] == null) 
            return;
        SectionWriter job = printJob.writeText(null);
        OrderDoc doc = (OrderDoc) getDoc();
        // The groups are sorted in place by PieceGroup's own order, so reports that read
        // bestFitLists afterwards see the same order.
        Collections.sort(bestFitLists.get(i));
        for (PieceGroup group : bestFitLists.get(i)) {
            boolean f = true;
            for (int i2 = 0; i2 < group.barCount(); i2++) {
                Bar bar = group.bar(i2);
                StockPiece piece = group.pieces().get(0);
                job.addRow(f?piece.render(40):null,
                            f?ArchiveIf.prefix(group.m_id):"",
                            f?ArchiveIf.suffix(group.m_id):"",
                            f?piece.m_descrizione:"",
                            f?group.m_finish:"",
                            f?Double.valueOf(group.m_weight):null,
                            f?Double.valueOf(group.m_weight * piece.m_peso):null,
                            bar.capacity,
                            (bar.flagged?bundle.getString("Crop"):"")+Utils.formatNumber(group.barLength(i2, false)),
                            group.barLength(i2, true),
                            piece.m_peso * group.barLength(i2, true),
                            f?Double.valueOf(group.m_avgCost):null,
                            doc.formatAmount(piece.m_unitWeight),
                            doc.formatAmount(piece.cost(group.barLength(i2, true)))
                            );
                // Only the first bar of each group shows the group columns; the next bars leave
                // them empty.
                f = false;
            }
        }
        job.addStyledRow(StyledText.Style.boldStyle, 
                null, 
                null, 
                null, 
                null, 
                null, 
                Double.valueOf(materialTotals[i].weight),
                Double.valueOf(materialTotals[i].m_peso),
                null, 
                null,
                Double.valueOf(materialTotals[i].length),
                Double.valueOf(materialTotals[i].barsMass),
                Double.valueOf(materialTotals[i].avgCost),
                null,
                doc.formatAmount(materialTotals[i].m_price)
                );
        if (exportFolder != null) {
            doc.bestFit.exportCroppers(exportFolder, i, doc.getName(), bestFitLists.get(i), getInstance().hasFeature((short) 16));
        }
    }
    
    /**
     * One row per stock piece of the group with a diagram whose capacity is the piece's remainder
     * plus 10, then a bold row with the summed piece count; when column 6 has no width the image
     * cell stays null.
     */
    private void addBarDrawingRows(Arrange.PrintJob printJob, PieceGroup group) {
        // piece rows
        SectionWriter job = printJob.writeText(null);
        int sum = group.pieces().stream().mapToInt(piece -> piece.m_pieces).sum();
        double widthRatio = printJob.widthRatio(6);
        for (StockPiece piece : group.pieces()) {
            ImageEntry entry = null;
            if (widthRatio > 0) {
                BarDiagram diagram = new BarDiagram(printJob, widthRatio, piece.remainder() + 10.0);
                diagram.drawProfile(piece, false, true);
                entry = diagram.entry;
            }
            job.addRow(Utils.formatGrouped(piece.m_length, 2),
                        piece.m_pieces,
                        piece.m_family,
                        piece.m_label,
                        piece.m_rif,
                        piece.m_lotNo,
                        entry,
                        Math.toDegrees(piece.m_angleL),
                        Math.toDegrees(piece.m_angleR)
            );
        }
        job.addStyledRow(StyledText.Style.boldStyle, "", Integer.valueOf(sum), "", "", "", "", "", "", "");
    }
    
    /**
     * Called twice per group: with displayAllowed every fitted piece is listed in an untitled
     * section; without it only the pieces the bestFit rejects are listed, under a title opened on
     * the first such piece, so nothing is printed when all fit.
     */
    private void addBarItemRows(Arrange.PrintJob printJob, PieceGroup group, boolean displayAllowed) {
        SectionWriter job = null;
        BestFit fit = ((OrderDoc) getDoc()).bestFit;
        for (BarItem item : group.m_barItems) {
            boolean f = true;
            double p1 = item.price;
            if (!displayAllowed) {
                item.getFitItems().stream()
                    .filter(x-> x.isAllowed(fit))
                    .map(x -> x.length * x.group)
                    .reduce(Double.valueOf(p1), Double::sum);
            }
            for (FitItem fitItem : item.getFitItems()) {
                // totalLength sets one flag per end in bSet, and a set flag prints that end's
                // angle in bold.
                boolean[] bSet = new boolean[2];
                fitItem.totalLength(fit, bSet);
                boolean allowed = fitItem.isAllowed(fit);
                if (displayAllowed) {
                    if (job == null) {
                        job = printJob.writeText(null);
                    }
                } else if (!allowed) { 
                    if (job == null) {
                        job = printJob.writeText(printJob.getSectionTitle() + " " + bundle.getString("Troncatrice_scartati"));
                    }
                } else
                    continue;
                // Only the first row of a bar item shows its index, fill and price; rejected
                // pieces have their count, length, waste and reference in bold.
                job.addRow(
                    f ? Integer.valueOf(item.index) : null,
                    f ? Utils.formatGrouped(item.fill, 2) : "",
                    f ? Utils.formatGrouped(item.price, 2) : "",
                    new StyledText(Integer.valueOf(fitItem.group), allowed ? 
                        EnumSet.noneOf(StyledText.Style.class) : 
                        EnumSet.of(StyledText.Style.boldStyle)),
                    new StyledText(Double.valueOf(Math.toDegrees(fitItem.m_angleL)), 
                        bSet[0] ? 
                            EnumSet.of(StyledText.Style.boldStyle) : 
                            EnumSet.noneOf(StyledText.Style.class)),
                    new StyledText(Double.valueOf(Math.toDegrees(fitItem.m_angleR)), 
                        bSet[1] ? 
                            EnumSet.of(StyledText.Style.boldStyle) : 
                            EnumSet.noneOf(StyledText.Style.class)),
                    new StyledText(Utils.formatGrouped(fitItem.length, 2), 
                        allowed ? 
                            EnumSet.noneOf(StyledText.Style.class) : 
                            EnumSet.of(StyledText.Style.boldStyle)),
                    new StyledText(Utils.formatGrouped(fitItem.getWaste(fit), 2), 
                        allowed ? 
                            EnumSet.noneOf(StyledText.Style.class) : 
                            EnumSet.of(StyledText.Style.boldStyle)),
                    new StyledText(fitItem.side.m_rif, 
                        allowed ? 
                            EnumSet.noneOf(StyledText.Style.class) : 
                            EnumSet.of(StyledText.Style.boldStyle)),
                    item.index * fitItem.group,
                    fitItem.side.m_lotNo,
                    fitItem.side.m_family
                    );
                f = false;
            }
        }
    }
    
    /**
     * One row per bar item: a diagram of its fitted pieces, each drawn group times and struck
     * through when rejected, then the index, the fill and the price followed by size minus price
     * in brackets, so size 6000 and price 5800 end in '(200)'.
     */
    private void addBarDrawingRows2(Arrange.PrintJob printJob, PieceGroup group) {
        // bar rows
        SectionWriter job = printJob.writeText(null);
        for (BarItem item : group.m_barItems) {
            double widthRatio = printJob.widthRatio(0);
            ImageEntry entry = null;
            if (widthRatio > 0) {
                BarDiagram d = new BarDiagram(printJob, widthRatio, item.fill);
                for (FitItem item2 : item.getFitItems()) {
                    for (int i = 0; i < item2.group; i++)
                        d.drawProfile(item2.side, !item2.isAllowed(((OrderDoc) getDoc()).bestFit), false);
                }
                // A vertical line marks the band's end, and the closed path outlines the whole
                // band in the diagram's second row over the drawn pieces.
                d.graphics.draw(new RealPoint(d.area.width + d.area.x, d.area.y + rowHeight).lineTo(new RealPoint(d.area.width + d.area.x, d.area.height + d.area.y + rowHeight)));
                d.path.reset();
                d.path.moveTo((float) d.area.x, (float) d.area.y + rowHeight);
                d.path.lineTo((float) (d.area.x + d.area.width), (float) d.area.y + rowHeight);
                d.path.lineTo((float) (d.area.x + d.area.width), (float) (d.area.y + d.area.height + rowHeight));
                d.path.lineTo((float) d.area.x, (float) (d.area.y + d.area.height + rowHeight));
                d.path.closePath();
                d.graphics.draw(d.path);
                entry = d.entry;
            }
            job.addRow(
                entry,
                item.index,
                Utils.formatGrouped(item.fill, 2),
                Utils.formatGrouped(item.price, 2) + " (" + Utils.formatNumber(item.size - item.price) + ')'
                );
        }
    }
    
    /**
     * For each group of the material the job restarts its section sequence: a header cell with the
     * cropper name, the bar list with its totals, piece drawings, fitted and rejected piece rows
     * and bar drawings; the material table follows once after all groups.
     */
    private void addMaterialDetails(Arrange.PrintJob printJob, KeyP.Material m, String exportFolder) {
        printJob.firstSection();
        for (PieceGroup group : bestFitLists.get(m.ordinal())) {
            printJob.firstSection();
            if (printJob.hasContent()) {
                StockPiece first = group.pieces().get(0);
                SectionWriter job = printJob.writeCell(group.m_id, ((OrderDoc) getDoc()).bestFit.getCropperName(group.m_cropperIdx));
                job.addRow(
                    first.render(60),
                    ArchiveIf.prefix(group.m_id),
                    ArchiveIf.suffix(group.m_id),
                    group.m_finish,
                    Utils.formatGrouped(group.m_avgCost,2),
                    Utils.formatGrouped(first.m_rifA,2),
                    Utils.formatGrouped(first.m_rifB,2),
                    Utils.formatGrouped(first.m_scrap90,2),
                    Utils.formatGrouped(first.m_scrap45,2)
                );
            }
            if (printJob.nextSection()) {
                double totalLength = 0;
                SectionWriter job = printJob.writeText(null);
                StockPiece first = group.pieces().get(0);
                // The bar list closes with the group's m_sheetCount, the summed bar length and
                // that length times the first piece's m_peso.
                for (int i2 = 0; i2 < group.barCount(); i2++) {
                    Bar bar = group.bar(i2);
                    job.addRow(bar.capacity, 
                            (bar.flagged ?
                                bundle.getString("Crop") :
                                "") + Utils.formatNumber(group.barLength(i2, false)),
                            group.barLength(i2, true),
                            first.m_peso * group.barLength(i2, true));
                    totalLength += group.barLength(i2, true);
                }
                job.addStyledRow(StyledText.Style.boldStyle, Integer.valueOf(group.m_sheetCount), null,
                        Double.valueOf(totalLength), Double.valueOf(first.m_peso * totalLength));
            }
            if (printJob.nextSection()) {
                addBarDrawingRows(printJob, group);
            }
            if (printJob.nextSection()) {
                addBarItemRows(printJob, group, true);
                addBarItemRows(printJob, group, false);
            }
            if (printJob.nextSection()) {
                addBarDrawingRows2(printJob, group);
            }
        }
        if (printJob.nextSection()) {
            addMaterialTable(printJob, m, exportFolder);
        }
    }
    
    /**
     * Returns the model units per drawing unit needed to fit the box from p1 to p2 plus a margin
     * of 20 into imgSize, after taking stepCount units off the height when idx is 0 or off the
     * width when idx is 1; a 1000 by 500 box in 600 by 400 gives max(1020/600, 520/400) = 1.7.
     */
    private static double scaleFactor(int idx, int stepCount, Rectangle imgSize, RealPoint p1, RealPoint p2) {
        double d1 = (p2.x - p1.x + 20) / (imgSize.width - stepCount * idx),
               d2 = (p2.y - p1.y + 20) / (imgSize.height - stepCount * (idx^1));
        return Math.max(d1, d2);
    }
    /**
     * Counts the drawing units the box spans along the coordinate picked by idx == 0 at the given
     * factor, rounded up; factors below 1 count as 1.
     */
    private static int stepCount(int idx, double factor, RealPoint p1, RealPoint p2) {
        return (int) Math.ceil((p2.getCoordinate(idx==0) - p1.getCoordinate(idx==0)) / Math.max(factor,1));
    }
    
    /** Returns the path where to export cutting files or null.
     * @param file  the export path 
     * @return the path of the file or null
     */
    private static String cuttingExportPath(File file) {
        // Feature 4 must be on; then m_xbf 0 turns export off, 2 asks first and any other value
        // exports without asking.
        if (!getInstance().hasFeature((short) 4)) return null;
        switch (getInstance().m_xbf) {
            case 0: return null;
            case 2: if (!getInstance().confirm(bundle.getString("Esporta_tagli"), null)) return null;
                break;
            default:
                break;
        }
        return file.getPath();
    }
    
    /**
     * Draws a window with its two section profiles into an image sized to the job's width share
     * and page height, choosing a scale that fits both profiles and the window and then snapping
     * it to the window's scale settings; withLegend adds the describe list and the scale beside
     * the image.
     */
    private void addWindowDrawing(Arrange.PrintJob printJob, ActualWindow.SectionCut cut, boolean withLegend) {
        SectionWriter job = printJob.writeText(" ");
        double widthRatio = printJob.widthRatio(0);
        // When the column has no width the method returns after opening the section, leaving it
        // without a row.
        if (Utils.isNear(0., widthRatio))
            return;
        Rectangle2D.Double bounds = printJob.getBounds();
        // Without a legend more height is kept free, 145 against 65, for the description row the
        // caller prints below the drawing.
        int h = withLegend ? 65 : 145;
        Rectangle offscreenSize = new Rectangle((int) ((widthRatio*bounds.width - 40) / 0.75), (int) ((bounds.height - h) / 0.75));
        Rectangle impactSize = new Rectangle((int) ((widthRatio*bounds.width - 40) / 2.8346457481384277), (int) ((bounds.height - h) / 2.8346457481384277));
        // 1 when the drawing area is wider than high
        int dir = impactSize.width > impactSize.height ? 1 : 0;
        //find the best scale factor and the number of steps in the specified direction
        int steps = 0;
        resetScale(cut);
        double[] factors = new double[2];
        RealPoint[] limit1 = new RealPoint[2];
        RealPoint[] limit2 = new RealPoint[2];
        // Profiles are measured along the longer side first: with dir 1 profiles[1] comes before
        // profiles[0], and the steps the first one takes are taken off the space left for the
        // second.
        for (int i = 0; i < 2; i++) {
            int a = i ^ dir;
            if (cut.profiles[a] != null) {
                limit1[a] = new RealPoint();
                limit2[a] = new RealPoint();
                cut.profiles[a].bounds(limit2[a], limit1[a]); //box around profile
                factors[a] = scaleFactor(dir, steps, impactSize, limit2[a], limit1[a]);
                steps = stepCount(dir, factors[a], limit2[a], limit1[a]);
                if (factors[a] > cut.scale)
                    cut.scale = factors[a];
            }
        }
        //increase the smaller factor while the two directions stay unbalanced
        for (int c = 0; c < 10 && factors[0] > 0 && factors[1] > 0 && factors[dir] * 1.1 < factors[dir^1]; c++) {
            // At most ten rounds while both factors are set and unbalanced: each raises
            // factors[dir] by 10% and recomputes the other with the space the first now takes; the
            // loop stops once that factor is within 0.1 of cut.scale, otherwise cut.scale takes
            // the larger factor.
            factors[dir] *= 1.1;
            factors[dir^1] = scaleFactor(dir, 
                    stepCount(dir, factors[dir], limit2[dir], limit1[dir]),
                    impactSize, limit2[dir^1], limit1[dir^1]);
            if (Math.abs(factors[dir^1] - cut.scale) < 0.1) {
                break;
            }
            cut.scale = Math.max(factors[0],factors[1]);
        }
        ActualWindow w = cut.window;
        double factor = cut.scale;
        // An enabled window has its scale rounded with ceilToStep to a 0.5 step; otherwise its
        // preset is used when large enough, else the largest preset after it up to index 6 if that
        // is large enough, else the computed factor stays; the result is never below 1.
        if (w.bEnabled)
            factor = Utils.ceilToStep(factor, 0.5);
        else if (ActualWindow.scales[w.scaleIndex] >= factor) {
            factor = ActualWindow.scales[w.scaleIndex];
        } else {
            OptionalDouble max = Arrays.stream(ActualWindow.scales, w.scaleIndex+1, 7).max();
            if (max.isPresent() && max.getAsDouble() >= factor) 
                factor = max.getAsDouble();
        }
        cut.scale = factor<1?1.:factor;
        //
        Rectangle2D.Double d2 = new Rectangle2D.Double(0, 0, offscreenSize.width, offscreenSize.height);
        BufferedImage image = new BufferedImage(offscreenSize.width, offscreenSize.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D d3 = FitOptions.prepareGraphics(image);
        d3.setClip(offscreenSize);
        // The transforms flip y and map model units to pixels at the chosen scale; profile 0 sits
        // at the lower left and takes its height plus 20 off the window area, profile 1 sits at
        // the right and takes its width plus 20.
        double scale = 1. / cut.scale * 3.7795276641845703;
        for (int i = 0; i < 2; i++) {
            if (cut.profiles[i] == null)
                continue;
            AffineTransform m = AffineTransform.getScaleInstance(scale,-scale);
            if (i>0) {
                m.translate(offscreenSize.width*cut.scale/3.7795276641845703-limit1[1].x, limit2[1].y-limit1[1].y-10);
                d2.width -= scale*(limit1[1].x - limit2[1].x) + 20;
            } else {
                m.translate(-limit2[0].x+10, -offscreenSize.height*cut.scale/3.7795276641845703-limit2[0].y);
                d2.height -= scale*(limit1[0].y - limit2[0].y) + 20;
            }
            cut.profiles[i].draw(d3, m, null, DxfColorModel.getDefault(), (short)7);
        }
        // The window is painted into whatever remains of d2 after both profiles have claimed their
        // strips, with the cut passed along.
        cut.window.window.paint(getInstance().archive, d3, d2, getInstance().m_fillType | 4 | 0x10, true, false, true, false, cut, null);
        if (withLegend) {
            // Each legend entry is prefixed with the resource text of columnKeys at its index and
            // set in continueStyle; the scale entry reads '1 : 2.5' for a scale of 2.5.
            ArrayList dim = cut.window.describe(false, false);
            dim.add("1 : "+Utils.formatNumber(cut.scale));
            for (int i = 0; i < dim.size(); i++) {
                dim.set(i, new StyledText(
                        "&#b"+getInstance().getText(columnKeys[i], "NorriNix.Res")+"&#p "+dim.get(i)+"\n\n", 
                        StyledText.Style.continueStyle));
            }
            job.addRow(image, dim.toArray());
        } else
            job.addRow(image);
    }

    /**
     * Each drawing starts from scale 1, which the fitting steps in addWindowDrawing only raise.
     */
    private static void resetScale(ActualWindow.SectionCut cut) {
        cut.scale = 1.0;
    }
    
    /**
     * Carries the three options that visit reads for a dispatched list, and also writes the packed
     * groups as a semicolon-separated cut list.
     */
    public static class CsvExporter implements app.export.ListExporter {
        boolean includeCosts;
        boolean worksOnly;
        boolean showOccurrences;
        
        /**
         * Package-private; the public no-argument constructor leaves all three options false.
         */
        CsvExporter(boolean includeCost, boolean onlyWorks, boolean showOcs) {
            includeCosts = includeCost;
            worksOnly = onlyWorks;
            showOccurrences = showOcs;
        }
        public CsvExporter() {}

        @Override
        public void export(BestFit fit, String folder, String fileName, List<PieceGroup> list, boolean exportWorks) {
            // Writes '<folder>/<fileName>.csv' starting with one header line; an IOException is
            // logged and leaves whatever was written.
            try (PrintWriter out = new PrintWriter(new File(folder, fileName + ".csv"))) {
                out.println("profile_code;"
                        + "plc_code;"
                        + "profile_title;"
                        + "profile_height;"
                        + "mould_factor;"
                        + "profile_length;"
                        + "is_million;"
                        + "order;"
                        + "pos_no;"
                        + "cut_lenght;"
                        + "opposite_lenght;"
                        + "quantity;"
                        + "left_angle;"
                        + "right_angle;"
                        + "customer;"
                        + "handle;"
                        + "water_release;"
                        + "horizontal;"
                        + "dealername;"
                        + "extra1;"
                        + "extra2;"
                        + "extra3;"
                        + "extra4;"
                        + "color;"
                        + "user_barcode;"
                        + "picture;"
                        + "double_cut;"
                        + "leftover");
                for (final PieceGroup grp : list) {
                    for (BarItem item : grp.m_barItems) {
                        // A bar item stands for item.index identical bars, each with fitItem.group
                        // copies of the piece: 2 bars with 3 copies give 6 lines.
                        for (int p = 0; p < item.index; p++) {
                            for (FitItem fitItem : item.getFitItems()) {
                                for (int ip = 0; ip < fitItem.group; ip++) {
                                    final StockPiece side = fitItem.side;
                                    // The first fixed fields are code suffix, an empty field,
                                    // description, stock length, 0, the bar item's size and 0;
                                    // lengths print with no decimals.
                                    out.print(ArchiveIf.suffix(grp.m_id) + ";;" + grp.m_descr + ";"
                                            + String.format("%.0f", Double.valueOf(side.m_stockLen)) + ";0;"
                                            + String.format("%.0f", Double.valueOf(item.size)) + ";0;");
                                    out.print(Integer.toString(side.m_orderNo)+";");
                                    out.print(Integer.toString(side.m_side)+";");
                                    out.printf("%.0f;", Double.valueOf(fitItem.getTotalLength(fit)));
                                    out.printf("%.0f;", Double.valueOf(side.remainder()));
                                    out.print(Integer.toString(side.m_qty)+";");
                                    // Angles print in degrees as four zero-padded digits, so a
                                    // 45-degree cut gives '0045'.
                                    out.printf("%04.0f;", Double.valueOf(Math.toDegrees(fitItem.m_angleL)));
                                    out.printf("%04.0f;", Double.valueOf(Math.toDegrees(fitItem.m_angleR)));
                                    out.print(side.m_client+";");
                                    out.print("0;0;");
                                    // A lot number of exactly 'H' writes 1 and any other writes 0;
                                    // commas in family and label become dashes before they are
                                    // written.
                                    out.print(side.m_lotNo.equals("H")?"1":"0");
                                    out.print(";;;");
                                    out.print(side.m_family.replace(',','-')+";");
                                    out.print(side.m_label.replace(',','-')+";");
                                    out.print(Integer.toString(side.m_wingIdx)+";");
                                    out.print(grp.m_finish);
                                    out.print(";;;0;");
                                    // Each line ends with 1 for a locked bar item and 0 otherwise.
                                    out.println(item.locked?"1":"0");
                                }
                            }
                        }
                    }
                }
            } catch (final IOException ex) {
                SystemHelper.logException(ex);
            }
        }
    }
    
    /**
     * Prints every section cut of each window; report mode draws each cut with its legend,
     * otherwise the drawing leaves room for a following row with the window's dimensions and
     * scale.
     */
    private void addSectionRows(boolean report) {
        getArrange().print(((OrderDoc) getDoc()).getName(), report ? "sr" : "sz",
               printJob -> {
                   ArrayList<ActualWindow> list = new ArrayList<>();
                   ((OrderDoc) getDoc()).collectWindows(list, false);
                   boolean first = true;
                   for (ActualWindow w : list) {
                       ((OrderDoc) getDoc()).getName();
                       // m_bMeasure decides which cuts getSections returns for each window.
                       for (ActualWindow.SectionCut cut : w.getSections(getInstance().m_bMeasure)) {
                           // Every cut after the first starts a new page, so the printout never
                           // opens with an empty page.
                           if (!first) 
                               printJob.newPage();
                           first = false;
                           printJob.firstSection();
                           if (printJob.hasContent()) {
                               addWindowDrawing(printJob, cut, report);
                           }
                           if (!report && printJob.nextSection()) {
                               SectionWriter job = printJob.writeText(cut.window.m_name);
                               ArrayList dims = cut.window.describe(false, false);
                               dims.add("1 : "+Utils.formatNumber(cut.scale));
                               job.addRow(dims.toArray());
                           }
                       }
                   }
               });
    }
    
    /**
     * windowRef is a window reference; when it is null, only the order name is printed.
     */
    private void addCertificate(Arrange.PrintJob printJob, CEInfo ceInfo, String windowRef) {
        OrderDoc doc = (OrderDoc) getDoc();
        // Each certificate begins with restart, nextSection and newPage, so it opens on its own
        // page at the same section sequence.
        printJob.restart();
        printJob.nextSection();
        printJob.newPage();
        if (printJob.hasContent()) {
            SectionWriter job = printJob.writeText(" ");
            job.addStyledRow(StyledText.Style.boldStyle, 
                    getInstance().getText("Conforme", "NorriNix.Res")+Integer.toString(ceInfo.copies));
        }
        if (printJob.nextSection()) {
            SectionWriter job = printJob.writeText("");
            StringBuilder builder = new StringBuilder();
            // Lab lines are deduplicated by W text; an empty W text, or a lab description that is
            // empty or '-', adds no line, and kept lines are joined by newlines.
            HashSet<String> strings = new HashSet<>();
            for (Itt itt : ceInfo.m_itt) {
                String wText = itt.getWText(getInstance().archive);
                if (!wText.isEmpty() && !strings.contains(wText)) {
                    strings.add(wText);
                    String labDescription = itt.getLabDescription(getInstance().archive);
                    if (!labDescription.isEmpty() && !labDescription.equals("-")) {
                        if (builder.length() > 0)
                            builder.append("\n");
                        builder.append(MessageFormat.format(getInstance().getText("CEFmt", "NorriNix.Res"), labDescription, ceInfo.getTestingLabel(), wText));
                    }
                }
            }
            job.addRow(getInstance().getText("CE1", "NorriNix.Res"), ceInfo.m_code);
            // CE2 shows only the order name when windowRef is null, otherwise the order name with
            // the window reference through the Ref_fmt text.
            job.addRow(getInstance().getText("CE2", "NorriNix.Res"), windowRef == null ? doc.getName() : MessageFormat.format(getInstance().getText("Ref_fmt", "NorriNix.Res"), doc.getName(), windowRef));
            job.addRow(getInstance().getText("CE3", "NorriNix.Res"), ceInfo.subtitle);
            job.addRow(getInstance().getText("CE4", "NorriNix.Res"), MessageFormat.format("{0}, {1} {2}",
                                doc.m_company, 
                                doc.m_address, 
                                doc.m_city));
            job.addRow(getInstance().getText("CE5", "NorriNix.Res"), getInstance().getText("NotAppl", "NorriNix.Res"));
            job.addRow(getInstance().getText("CE6", "NorriNix.Res"), ceInfo.getTestingLabel());
            job.addRow(getInstance().getText("CE7", "NorriNix.Res"), builder.toString());
            job.addRow(getInstance().getText("CE8", "NorriNix.Res"), getInstance().getText("NotAppl", "NorriNix.Res"));
            job.addRow(getInstance().getText("CE9", "NorriNix.Res"), "");
        }
        if (printJob.nextSection()) {
            SectionWriter job = printJob.writeText("");
            for (Itt itt : ceInfo.m_itt) {
                job.addRow("  "+itt.getXText(getInstance().archive),
                            itt.getYText(getInstance().archive),
                            getInstance().archive.getNorDescription(ceInfo.m_norm)
                );
            }
        }
        if (printJob.nextSection()) {
            SectionWriter job = printJob.writeText("");
            job.addRow(getInstance().getText("CE_Footer", "NorriNix.Res"));
            job.addRow(MessageFormat.format(getInstance().getText("CE_Footer2", "NorriNix.Res"),
                            doc.m_legal,
                            doc.m_city,
                            Utils.formatShortDate(doc.orderDate)));
        }
    }
    
    /**
     * Splits one window's width rows into grids that fit the page, one width per column and one
     * height per row, each grid after the first on a new page.
     */
    private void addMeasureGrid(ActualWindow w1,
            ArrayList<ArrayList<String>> rows,
            Arrange.PrintJob printJob) {
        Rectangle2D.Double bounds = printJob.getBounds();
        // Columns per grid are m_nRows times the number of 128-unit blocks in the page's smaller
        // side; the rows are then split into equal chunks: 10 widths and 4 columns give 3 pages of
        // up to 4, so 4, 4 and 2.
        int columns = ((OrderDoc) getDoc()).m_nRows * (int) Math.floor(Math.min(bounds.width,bounds.height) / 128.0);
        int size = rows.size();
        int pages = (size + columns - 1) / columns;
        int len = (size + pages - 1) / pages;
        
        for (int i0 = 0; i0 < size; i0 += len) {
            // n is the chunk's width count plus the HL heading column; each heading gives its
            // width as min(maxX, minX + stepX × index).
            int n = Math.min(size - i0, len) + 1;
            ColumnSpec[] cs = new ColumnSpec[n];
            cs[0] = new ColumnSpec(bundle.getString("HL"), 0, 0, -1);
            for (int i = 1; i < n; i++) {
                double x = Math.min(w1.m_maxMeasureX, w1.m_minMeasureX + w1.m_stepX * (i0 + i - 1));
                cs[i] = new ColumnSpec(Utils.formatNumber(x), 0, i, -1);
            }
            if (i0 > 0)
                printJob.newPage();
            SectionWriter job = printJob.writeGrid("-", cs);
            // The row count comes from the chunk's first width, as every width holds the same
            // count of heights.
            ArrayList<String> r1 = rows.get(i0);
            for (int i = 0; i < r1.size(); i++) {
                Object row[] = new Object[n];
                // Column 0 gives the height as min(maxY, minY + stepY × i) in bold, so 600, 900
                // and 1000 for 600 to 1000 by 300.
                row[0] = new StyledText(Double.valueOf(Math.min(w1.m_maxMeasureY, w1.m_minMeasureY + w1.m_stepY * i)), StyledText.Style.boldStyle);
                for (int j1 = 1; j1 < n; j1++) {
                    r1 = rows.get(i0 + j1 - 1);
                    row[j1] = r1.get(i);
                }
                job.addRow(row);
            }
        }
    }
    
    /**
     * One row per export item of each window, with its count times the window quantity; the
     * section is opened on the first item, so when no window has items nothing is written.
     */
    private static void addGlassRows(Arrange.PrintJob printJob, ArrayList<ActualWindow> list) {
        SectionWriter job = null;
        for (ActualWindow w : list) {
            ArrayList<VirtualWindow.ExportItem> items = new ArrayList<>();
            w.window.collectItems(items, new Dimension(400,400));
            for (VirtualWindow.ExportItem exportItem : items) {
                if (job == null)
                    job = printJob.writeText(null);
                job.addRow(
                    exportItem.image,
                    ArchiveIf.suffix(exportItem.m_code),
                    exportItem.label,
                    w.division.m_name,
                    w.m_rif,
                    exportItem.m_descr,
                    exportItem.count*w.quantity
                );
            }
        }
    }
    
    /**
     * One row per discount of the chosen kind, taken from the accessory or the section discounts
     * of the order.
     */
    private void addDiscountRows(Arrange.PrintJob printJob, boolean accessories) {
        OrderDoc doc = (OrderDoc) getDoc();
        SectionWriter job = printJob.writeText(null);
        for (Object o : accessories ? doc.accessoryDiscounts : doc.sectionDiscounts) {
            job.addRow(((Discount) o).getValues());
        }
    }
    
    /**
     * Prints one row per window, then a bold profiles row when looseProfileCosts exists, then the
     * order total. withCosts turns on the money columns, including the price per m_minQ unit.
     */
    private void addTotalRows(Arrange.PrintJob printJob, boolean withCosts, ArrayList<ActualWindow> windows, CostAccumulator orderCosts, CostAccumulator looseProfileCosts) {
        SectionWriter job = printJob.writeText(null);
        OrderDoc doc = (OrderDoc) getDoc();
        for (ActualWindow window : windows) {
            job.addRow(
                window.describe(withCosts, true).toArray()
            );
        }
        if (looseProfileCosts != null)
            job.addStyledRow(StyledText.Style.boldStyle,
                    null, bundle.getString("AProfili"),
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null,
                    withCosts?doc.formatAmount(looseProfileCosts.totalCostWithQty):null);
        // The unit price divides totalCostWithQty by m_minQ: 1500 over 3 units gives 500;
        // multiplier is the summed window quantity.
        job.addStyledRow(StyledText.Style.boldStyle,
                null,null,null,null,null,null,null,
                Integer.valueOf(orderCosts.multiplier),
                null,null,null,null,null,null,null,null,null,
                withCosts?Double.valueOf(orderCosts.m_minQ):null,
                withCosts?doc.formatAmount(orderCosts.totalCostWithQty/orderCosts.m_minQ):null,
                null,
                withCosts?doc.formatAmount(orderCosts.totalCostWithQty):null
        );
    }
    
    /**
     * Equal pieces are merged, into copies, for the profile list. The cut list (key other than 2)
     * gets the pieces as passed in. Key 2 prints this window's cost lines instead.
     */
    private void addWindowSection(Arrange.PrintJob printJob, ActualWindow w, ArrayList<StockPiece> pieces, ArrayList<AccInfo> accessories, int key, ArrayList<CutLine> cutLines) {
        // equal pieces are merged
        ArrayList<StockPiece> list = new ArrayList<>();
        // Equal pieces are merged into copies, so the first matching copy absorbs later ones:
        // three matching pieces leave one entry after two merges, while the pieces passed in are
        // not changed by the list.
        pieces.forEach(p1 -> {
            Optional<StockPiece> first = list.stream().filter(p2 -> p2.matches(p1)).findFirst();
            if (first.isPresent()) {
                first.get().merge(p1, 0);
            } else {
                list.add((StockPiece) p1.copy());
            }
        });
        // Profiles are dispatched to visit with costs only for key 2; the accessories follow in
        // the next section with the same options.
        getArrange().dispatch(printJob, this, list, new CsvExporter(key==2, false, false));
        printJob.nextSection();
        getArrange().dispatch(printJob, this, accessories, new CsvExporter(key==2, false, false));
        if (key == 2) {
            if (printJob.nextSection()) {
                SectionWriter job = printJob.writeText(null);
                OrderDoc doc = (OrderDoc) getDoc();
                // Lines of category 0 and up print label, size and value sums; categories below 4
                // also show sizeSum as a share of the window's unitsTotal, so 25 of 200 gives
                // 12.5%; category 5 leaves the value empty, unitType 4 prints plain numbers, group
                // 255 is bold.
                cutLines.stream()
                    .filter(v->v.category>=0)
                    .forEach(v -> {
                        EnumSet<StyledText.Style> styles = v.m_group==255?
                            EnumSet.of(StyledText.Style.boldStyle):
                            EnumSet.noneOf(StyledText.Style.class);
                        job.addRowWithStyles(
                            styles, new Object[]{
                            getInstance().getText(v.label, "NorriNix.Res"), 
                            v.unitType==4?
                                Utils.formatNumber(v.sizeSum):
                                doc.formatAmount(v.sizeSum),
                            v.category!=5?
                                v.unitType==4?
                                    Utils.formatNumber(v.valueSum):
                                    doc.formatAmount(v.valueSum):
                                "",
                            v.category<4 ? Utils.formatNumber(100.*v.sizeSum/w.workspace.unitsTotal) + "%" : "",
                            v.formatValue(),
                            v.unitType==3 ? Double.valueOf(v.costSum) : ""}
                        );
                    });
                // Excluded lines follow the cost lines in bold, one row per line.
                cutLines.stream()
                    .filter(v->v.category<0)
                    .forEach(v -> job.addStyledRow(
                            StyledText.Style.boldStyle, 
                            bundle.getString("Esclusi1"), v.label, "", "", ""));
            }
        } else {
            //cuts
            printJob.nextSection();
            // The cut list uses the pieces as passed in, unmerged, with worksOnly set.
            getArrange().dispatch(printJob, this, pieces, new CsvExporter(key==2, true, false));
        }
    }
    
    /**
     * Builds the analysis report of the given kind: parts are prepared, the optimizer runs as the
     * job's first step, then one block per window plus one for the order's sections, then the
     * order-level tables, in a fixed section order that every skip must keep in step.
     */
    private void print(int kind) {
        prepareWindows(kind);
        getArrange().startPrinting(() -> {
                    optimize();
                    return true;
                },
                ((OrderDoc) getDoc()).getName(), reportCodes[kind], null, printJob -> {
                    OrderDoc doc = (OrderDoc) getDoc();
                    CostAccumulator looseProfileCosts = null;
                    ArrayList<AccInfo> allAccessories = new ArrayList<>();
                    // The accessories of all windows go to mergeAccessories as new AccInfo objects
                    // built from the per-window entries, to form the order-wide accessory list.
                    doc.mergeAccessories(allAccessories, accessoryLists.stream().flatMap(l->l.stream()).map(info->new AccInfo(info)).collect(Collectors.toList()));
                    List<StockPiece> allPieces = profileLists.stream().flatMap(l->l.stream()).collect(Collectors.toList());
                    ArrayList<CutLine> cutLines = new ArrayList<>();
                    CutLine v = null;
                    CostAccumulator orderCosts = new CostAccumulator();
                    ArrayList<ActualWindow> windows = new ArrayList<>();
                    doc.collectWindows(windows, true);
                    // The loop runs once more than the window count when the order has sections;
                    // that pass has no window, reads the trailing sections profile list and uses
                    // an empty accessory list.
                    for (int n1 = 0; n1 < windows.size() + (doc.m_sections.isEmpty() ? 0 : 1); n1++) {
                        ArrayList<CutLine> lines = new ArrayList<>();
                        // Kind 1 keeps every part in list 0, so every pass reads the same shared
                        // lists.
                        ArrayList<StockPiece> p2 = profileLists.get(kind==1 ? 0 : n1);
                        ActualWindow window = null;
                        ArrayList<AccInfo> acc;
                        if (n1 < windows.size()) {
                            window = windows.get(n1);
                            acc = accessoryLists.get(kind==1 ? 0 : n1);
                            getArrange().setStatus(MessageFormat.format(bundle.getString("Lotto_0_"), window.division.m_name));
                            // multiplier sums the window quantities over the order: windows of
                            // quantity 2 and 3 give 5.
                            orderCosts.multiplier += window.quantity;
                        } else {
                            acc = new ArrayList<>();
                        }
                        //
                        if (kind == 2) {
                            if (window != null) {
                                // Window costs are computed per unit with the optimizer's price
                                // delta and added to orderCosts multiplied by the window's
                                // quantity.
                                window.prepareSheet(p2, acc, lines, priceDeltaPercent(), null);
                                orderCosts.m_minQ += window.workspace.m_minQ * window.quantity;
                                orderCosts.unitsTotal += window.workspace.unitsTotal * window.quantity;
                                orderCosts.totalCostWithQty += window.workspace.totalCostWithQty * window.quantity;
                                orderCosts.otherCost += window.workspace.otherCost * window.quantity;
                                orderCosts.totalMaterialCost += window.workspace.totalMaterialCost * window.quantity;
                            } else {
                                (looseProfileCosts=new CostAccumulator()).order = doc;
                                looseProfileCosts.multiplier = 1;
                                looseProfileCosts.accumulate(p2, acc, lines, null, null, priceDeltaPercent());
                                orderCosts.totalMaterialCost += looseProfileCosts.totalMaterialCost;
                                orderCosts.unitsTotal += looseProfileCosts.unitsTotal;
                                orderCosts.totalCostWithQty += looseProfileCosts.totalCostWithQty;
                            }
                            // Cost lines of category 0 and up merge into running order totals
                            // through the last merged line; excluded lines are added once per
                            // label.
                            for (CutLine line : lines) {
                                if (line.category >= 0) {
                                    v = line.merge(cutLines, v);
                                } else {
                                    if (!cutLines.stream().anyMatch(x -> x.category < 0 && x.label.equals(line.label)))
                                        cutLines.add(line);
                                }
                            }
                        }
                        if (window != null) {
                            printJob.firstSection();
                            if (printJob.hasContent()) {
                                // With cost details the header shows m_minQ, the quantity times
                                // m_minQ, the unit total per m_minQ, the unit total and that total
                                // times quantity; otherwise couplesText and empty cells.
                                ActualWindow w = window; boolean costDetails = kind == 2;
                                SectionWriter job = printJob.writeText(w.m_name + " " + w.m_note);
                                job.addRow(w.m_rif,
                                        w.window.getName2(),
                                        w.m_finish.m_finInt,
                                        w.m_finish.m_finExt,
                                        w.quantity,
                                        w.window.getSystem(),
                                        costDetails?
                                            Utils.formatNumber(w.workspace.m_minQ):
                                            w.couplesText(),
                                        costDetails?Double.valueOf(w.quantity*w.workspace.m_minQ):null,
                                        costDetails?
                                            doc.formatAmount(w.workspace.unitsTotal / w.workspace.m_minQ):
                                            "",
                                        costDetails?
                                            doc.formatAmount(w.workspace.unitsTotal):
                                            "",
                                        costDetails?
                                            doc.formatAmount(w.workspace.unitsTotal * w.quantity):
                                            "");
                            }
                            // Each window's drawing is a fresh SectionCut of it, drawn with the
                            // legend.
                            if (printJob.nextSection())
                                addWindowDrawing(printJob, window.new SectionCut(), true);
                            printJob.nextSection();
                            if (kind != 1) {
                                addWindowSection(printJob, window, p2, acc, kind, lines);
                            }
                        }
                    }
                    // With no windows the per-window sections are skipped so the order-level
                    // sections that follow keep their places.
                    if (windows.isEmpty()) {
                        printJob.nextSection();
                        printJob.nextSection();
                        printJob.nextSection();
                        printJob.nextSection();
                    }
                    if (kind == 2) {
                        // The order-level cost lines use valueSum and the order's unitsTotal for
                        // the share column, and are printed only when any line was gathered.
                        if (printJob.nextSection() && !cutLines.isEmpty()) {
                            CostAccumulator w = orderCosts;
                            SectionWriter job = printJob.writeText(null);
                            cutLines.stream()
                                .filter(v2->v2.category>=0)
                                .forEach(v2 -> {
                                    EnumSet<StyledText.Style> styles = v2.m_group==255?
                                        EnumSet.of(StyledText.Style.boldStyle):
                                        EnumSet.noneOf(StyledText.Style.class);
                                    job.addRowWithStyles(
                                        styles, new Object[]{
                                        getInstance().getText(v2.label, "NorriNix.Res"), 
                                        v2.unitType==4?
                                            Utils.formatNumber(v2.valueSum):
                                            ((OrderDoc) getDoc()).formatAmount(v2.valueSum),
                                        v2.category<4 ? Utils.formatNumber(100.*v2.valueSum/w.unitsTotal) + "%" : "",
                                        v2.formatValue(),
                                        v2.unitType==3 ? Double.valueOf(v2.costSum) : ""}
                                    );
                                }
                            );
                            cutLines.stream()
                                .filter(v2->v2.category<0)
                                .forEach(v2 -> job.addStyledRow(
                                        StyledText.Style.boldStyle, 
                                        bundle.getString("Esclusi1"), v2.label)
                                );
                        }
                    } else if (kind == 1) {
                        // For kind 1 the shared lists print once here with no window and key 1, so
                        // the cut list follows the profiles and accessories.
                        addWindowSection(printJob, null, profileLists.get(0), accessoryLists.get(0), kind, null);
                    }
                    getArrange().setStatus(Utils.localize(printJob.getSectionTitle(), bundle));
                    File folder = new File(Arrange.getOutputFolder(), doc.getName());
                    if (printJob.nextSection()) {
                        // The export path is decided once before the loop, so the user is asked at
                        // most once for all materials.
                        String exportPath = cuttingExportPath(folder);
                        for (KeyP.Material material : KeyP.Material.values()) {
                            addMaterialTable(printJob, material, exportPath); 
                        }
                    }
                    //
                    printJob.nextSection();
                    // The order's accessories are dispatched with showOccurrences, so visit prints
                    // occurrence rows with a totals row.
                    getArrange().dispatch(printJob, this, allAccessories, new CsvExporter(kind==2,false,true));
                    if (kind == 2) {
                        if (printJob.nextSection()) {
                            addDiscountRows(printJob, false);
                        }
                        if (printJob.nextSection()) {
                            addDiscountRows(printJob, true);
                        }
                    } else {
                        printJob.nextSection();
                        getArrange().dispatch(printJob, this, allPieces, new CsvExporter(kind==2,true,true));
                    }
                    // The totals table is written only when the order has windows.
                    if (printJob.nextSection() && !windows.isEmpty()) 
                        addTotalRows(printJob, kind == 2, windows, orderCosts, looseProfileCosts);
                    if (kind != 2 && printJob.nextSection()) {
                        addGlassRows(printJob, windows);
                    }
                    // The commercial export needs kind 2 and feature 8 … 32; m_xcm 0 skips it, 2
                    // asks first, other values export; a skip returns from the callback, which is
                    // its last step.
                    if (kind == 2 && getInstance().hasFeature((short) 32)) {
                        switch (getInstance().m_xcm) {
                            case 0: return;
                            case 2: if (!getInstance().confirm(bundle.getString("Esporta_commerciale"), null)) return;
                                break;
                            default:
                                break;
                        }
                        try { 
                            getArrange().setStatus(bundle.getString("Esporta_commerciale"));
                            // export to custom formats
                            ArrayList<Couple<ActualWindow,ArrayList<AccInfo>>> windowParts = new ArrayList<>();
                            // Each window goes with its own accessory list; kind is 2 here, so the
                            // index is the window's own position.
                            for (int i = 0; i < windows.size(); i++) {
                                ActualWindow w = windows.get(i);
                                ArrayList<AccInfo> acc = accessoryLists.get(kind == 1 ? 0 : i);
                                windowParts.add(new Couple<>(w, acc));
                            }
                            CommercialIf commercial = CommercialIf.createByName(getInstance().m_commercial);
                            // The exporter is created by the name in m_commercial; any Throwable
                            // from it is logged, so the report already printed is kept.
                            commercial.exportCommercial(doc.bestFit, folder, windowParts, bestFitLists, allAccessories);
                        } catch (Throwable exc) {
                            SystemHelper.logException(exc);
                        }                    
                    }
                }, null);
    }
    
    /**
     * Refills profileLists and accessoryLists for a report: one pair per collected window, or one
     * shared pair for kind 1, then the order's printable sections as one more profile list or into
     * the shared one.
     */
    private void prepareWindows(int kind) {
        OrderDoc doc = (OrderDoc) getDoc();
        profileLists.clear();
        accessoryLists.clear();
        ArrayList<ActualWindow> windows = new ArrayList<>();
        // A true result from collectWindows only brings a warning; the collected windows are still
        // prepared.
        if (doc.collectWindows(windows, true))
            JOptionPane.showMessageDialog(getInstance(), bundle.getString("NotAssembled"));
        for (ActualWindow w: windows) {
            ArrayList<StockPiece> list1;
            ArrayList<AccInfo> list2;
            if (kind == 1) {
                if (profileLists.isEmpty()) {
                    profileLists.add(new ArrayList<>());
                }
                list1 = profileLists.get(0);
                if (accessoryLists.isEmpty()) {
                    accessoryLists.add(new ArrayList<>());
                }
                list2 = accessoryLists.get(0);
            } else {
                list1 = new ArrayList<>();
                profileLists.add(list1);
                list2 = new ArrayList<>();
                accessoryLists.add(list2);
            }
            // The first argument asks addWindowParts for cost details only for kind 2.
            doc.addWindowParts(
                kind==2, 
                list1, list2, w, w.division.m_name, w.division.m_priceSection, w.division.m_priceFin);
        }
        //sections
        if (!doc.m_sections.isEmpty()) {
            ArrayList<StockPiece> list1;
            if (kind == 1) {
                if (profileLists.isEmpty()) {
                    profileLists.add(new ArrayList<>());
                }
                list1 = profileLists.get(0);
            } else {
                list1 = new ArrayList<>();
                profileLists.add(list1);
            }
            // Only sections with isPrint set add parts; they take no accessories and use the order
            // name, the section's reference and a quantity of 1.
            for (Section section : doc.m_sections) {
                if (section.isPrint()) {
                    doc.addSectionParts(false, 
                        list1, 
                        null, 
                        null, 
                        section, 
                        doc.getName(),
                        section.getRif(), 
                        "", 
                        1, 
                        (byte) 0, 
                        (byte) 0);
                }
            }
        }
    }
    
    //
    private void showComponents(boolean showOrder) {
        // Shows the shared components dialog for the whole order or for the current division only,
        // reusing the dialog after its first creation.
        OrderDoc doc = (OrderDoc) getDoc();
        if (componentsDialog == null) {
            componentsDialog = new TabbedDialog<>(getInstance(), bundle.getString("Componenti"), 128);
        }
        componentsProfiles.owner = this;
        componentsAccessories.owner = this;
        componentsWorks.owner = this;
        if (showOrder) {
            componentsProfiles.m_obj = doc;
            componentsAccessories.m_obj = doc;
            componentsWorks.m_obj = doc;
            componentsCosts.m_obj = doc;
        } else {
            componentsProfiles.m_obj = doc.getCurrentDivision();
            componentsAccessories.m_obj = doc.getCurrentDivision();
            componentsWorks.m_obj = doc.getCurrentDivision();
            componentsCosts.m_obj = doc.getCurrentDivision();
        }
        // The works panel takes the optimizer's oppositeVerse setting, read anew on every call.
        componentsWorks.oppositeVerse = doc.bestFit.isOppositeVerse();
        componentsCosts.owner = this;
        componentsDialog.setPanel(componentsProfiles);
        componentsDialog.setPanel(componentsAccessories);
        componentsDialog.setPanel(componentsWorks);
        componentsDialog.setPanel(componentsCosts);
        componentsDialog.showDialog();
    }
    
    /**
     * Sets the division's m_bPrint and refreshes its combo entry's name, tooltip and icon to
     * match; the division must already have an entry in divisionModel.
     */
    private ComboItem<SolDivision> updateComboItem(SolDivision division, boolean selected) {
        division.m_bPrint = selected;
        ComboItem<SolDivision> item = divisionModel.getElementAt(divisionModel.getIndexOf(new ComboItem<>(division)));
        item.assign(division, division.m_name, division.paths[1]+"-"+division.paths[2], 
                division.m_bPrint? printIcon:null, 0);
        return item;
    }
    
    //
    private void selectWindow(ActualWindow window) {
        // storageRoot becomes '<app name> - <window>', or ends in '- ' when no window is shown;
        // onNavigationBlocked copies it to the frame title.
        storageRoot = getInstance().getAppName() + " - " + (window == null?"":window.toString());
        OrderDoc doc = (OrderDoc) getDoc();
        // Every tab is pointed at the window, or at null to clear it; the data tree also gets the
        // virtual window and the finish labels.
        dataTree.window = window;
        dataTree.virtualWindow = window==null?null:window.window;
        dataTree.finishCodes = window==null?null:window.labels();
        dataTree.setOrder(doc);
        dataTree.m_canEdit = true;
        profilesList.m_obj = window;
        accessoriesList.m_obj = window;
        worksList.m_obj = window;
        worksList.oppositeVerse = doc.bestFit.isOppositeVerse();
        pricesPanel.activeWindow = window;
        pricesPanel.currentWindow = null;
        pricesPanel.orderDoc = doc;
        costsPanel.m_obj = window;
        costsPanel.owner = this;
        // After all fields are set the showing tab receives tryCommit(false), then the count label
        // is rewritten.
        tabs.getCurrent().ifPresent(panel -> panel.tryCommit(false));
        updateLengthLabel();
    }
    
    /**
     * Shows the summed window quantities of the current division over those of all divisions: 3
     * and 10 give '( 3/10 )'.
     */
    private void updateLengthLabel() {
        countLabel.setText("( " + Integer.toString(((OrderDoc) getDoc()).getCurrentDivision().sumQuantity())
                + "/" + Integer.toString(((OrderDoc) getDoc()).getDivisions().stream().mapToInt(SolDivision::sumQuantity).sum()) + " )");
    }
    
    /**
     * Gives the window its order back reference and refreshes its icon; with selected true it also
     * refreshes the actions and the list, and selects and shows it.
     */
    private void showWindow(ActualWindow w, boolean selected) {
        w.order = (OrderDoc) getDoc();
        w.refreshIcon(true);
        if (selected) {
            settings.refresh();
            windowsModel.refresh();
            windowList.getList().setSelectedValue(w, true);
            selectWindow(w);
        }
    }
    
    /** Percent difference between the cost of the optimized bars and the cost of the full bars. */
    private double priceDeltaPercent() {
        // Percent by which the packed bars' cost differs from the full pieces' cost: 900 against
        // 1000 gives -10; it is 0 when the full cost is near zero or no material has totals.
        double d0 = 0, d1 = 0;
        for (MaterialTotals m : materialTotals) {
            if (m != null) {
                d0 += m.m_price;
                d1 += m.fullCost;
            }
        }
        if (Utils.isNear(d1, 0)) return 0;
        return 100*(d0/d1 - 1);
    }
    
    /**
     * Shows the number of entries in the division combo.
     */
    private void updateCountLabel() {
        totalLabel.setText(Integer.toString(divisionModel.getSize()));
    }
    
    /**
     * Adds a combo entry for the division, or updates the existing one, then selects it; that
     * selection fires the combo listener unless updatingCombo is set, as it is while onDocUpdate
     * loads the order.
     */
    private void addDivisionItem(SolDivision division) {
        ComboItem<SolDivision> item = new ComboItem<>(division, division.m_name, 
                division.paths[1]+"-"+division.paths[2], 
                division.m_bPrint ? printIcon:null);
        int index;
        if ((index = divisionModel.getIndexOf(item))<0) {
            divisionModel.addElement(item);
        } else {
            ComboItem<SolDivision> existing = divisionModel.getElementAt(index);
            existing.assign(division, division.m_name, item.getTooltip(), item.getIcon(), 0);
        }
        updateCountLabel();
        divisionCombo.setSelectedItem(item);
    }

    /**
     * A null message loads the whole order into the view; other messages update only the parts
     * they concern, and the price-list label, actions and drawing are always refreshed at the end.
     */
    @Override
    public final void onDocUpdate(Enum msg, Object[] args) {
        WinDoc.UpdateMsg msg1 = (WinDoc.UpdateMsg)msg;
        OrderDoc doc = (OrderDoc) getDoc();
        if (msg1 == null) {
            windowsModel.doc = doc;
            // The listener stays muted while every division and its windows are added, then
            // selecting index 0 with it active shows the first division.
            updatingCombo = true;
            doc.load();
            for (SolDivision division : doc.getDivisions()) {
                addDivisionItem(division);
                for (int i1 = 0; i1 < division.windowCount(); i1++)
                    showWindow(division.getWindow(i1), false);
            }
            updatingCombo = false;
            divisionCombo.setSelectedIndex(0);
            // An order with sections but no windows opens the profiles dialog right after loading.
            if (doc.countWindows() == 0 && !doc.m_sections.isEmpty()) {
                openProfiles();
            }
        } else {
            switch (msg1) {
                case addDiv:
                    addDivisionItem((SolDivision) args[0]);
                    windowsModel.refresh();
                    if (windowsModel.getSize() > 0) {
                        windowList.getList().setSelectedIndex(0);
                    } else
                        windowList.getList().clearSelection();
                    break;
                case addWindow:
                    showWindow((ActualWindow) args[0], true);
                    break;
                case updateActions:
                    updateLengthLabel();
                    break;
                case invalidate:
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // A true argument reselects the shown window so every tab recomputes, and
                    // recommits the costs panel.
                    if ((Boolean) args[0]) {
                        selectWindow(dataTree.window);
                        costsPanel.tryCommit(false);
                    }
                    if (windowsModel.doc.getCurrentDivision() != null)
                        windowsModel.refresh();
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    break;
                case changePrefs:
                    doc.reloadWindows((NorriNix.Reload) args[0]);
                    selectWindow(dataTree.window);
                    costsPanel.tryCommit(false);
                    break;
                default:
                    break;
            }
        }
        // m_currPrice counts from 0 while the label counts from 1, so m_currPrice 0 shows price
        // list 1.
        listinoLabel.setText(MessageFormat.format(bundle.getString("ListinoN"), Integer.valueOf(doc.m_currPrice + 1)));
        settings.refresh();
        repaint();
    }
    
    /**
     * A non-null panel committed outside leaving gets tryCommit(false) and the method reports true
     * whatever tryCommit returned.
     */
    @Override
    public final boolean commit(Commitable field, boolean leaving) {
        FormPanel panel = (FormPanel) field;
        // A call on leaving never commits and returns false.
        if (panel != null && !leaving) {
            panel.tryCommit(false);
            return true;
        }
        return false;
    }

    /**
     * Renders one dispatched list with options taken from the CsvExporter context: an unselected
     * grouping is skipped, occurrence mode prints summed rows, otherwise one row per item and,
     * with costs, a totals row.
     */
    @Override
    public final void visit(Arrange.PrintJob printJob, List list, Object context) {
        CsvExporter options = (CsvExporter) context;
        List<?> items = list;
        SortKey firstItem = (SortKey) items.get(0);
        // The grouping is found from the first item's group and index, so every item in the list
        // is taken to share them.
        Group option = getArrange().getGroupings()[firstItem.group].getGroup(firstItem.index);
        if (!option.isSelected())
            return;
        OrderDoc doc = (OrderDoc) getDoc();
        // In works-only mode a list with no group-0 item carrying works is skipped; the cast to
        // StockPiece is reached only for group-0 items.
        if ((options.worksOnly && !items.stream().anyMatch(x -> ((SortKey) x).group == 0 && !((StockPiece) x).m_works.isEmpty()))
                || !printJob.hasContent())
            return;
        boolean includeCosts = options.includeCosts;
        Piece first = (Piece) items.get(0);
        if (options.showOccurrences) {
            SectionWriter job = printJob.writeText((options.worksOnly ? printJob.getSectionTitle() : option.getName()) + bundle.getString("occorrenti"));
            if (first instanceof AccInfo) {
                items.stream().map(x -> (AccInfo) x).forEach(info -> {
                    // Without costs the two price columns, 9 and 10, are left out of each
                    // occurrence row.
                    List<Integer> excluded = includeCosts ? null : Arrays.asList(Integer.valueOf(9), Integer.valueOf(10));
                    // Packages are amount over package size rounded up: amount 25 with size 10
                    // prints '3 (10)'; a package size of 0 leaves the cell empty.
                    job.addRowExcluding(excluded, new Object[]{
                        ArchiveIcons.loadImage(info.m_code, 40),
                        ArchiveIf.prefix(info.m_name),
                        ArchiveIf.suffix(info.m_name),
                        info.m_finish,
                        info.m_descrizione,
                        info.formatAmount(),
                        info.m_peso,
                        info.m_peso * info.amount,
                        info.m_confezione > 0.0
                            ? Utils.formatGrouped(Math.ceil(info.amount / info.m_confezione), 0) + " ("
                                + Utils.formatNumber(info.m_confezione) + ")" : "",
                        doc.formatAmount(info.totalPrice),
                        doc.formatAmount(info.m_price),
                        info.label});
                });
                try {
                    // The totals row merges every item into a new instance of the first item's
                    // class with merge mode 3; when that class cannot be made this way the row is
                    // left out.
                    Piece sum = first.getClass().newInstance();
                    sum.group = firstItem.group;
                    for (Object x : items) {
                        sum.merge((Piece) x, 3);
                    }
                    AccInfo total = (AccInfo) sum;
                    List<Integer> excluded = includeCosts ? null : Arrays.asList(Integer.valueOf(9), Integer.valueOf(10));
                    job.addRowExcludingStyles(excluded, EnumSet.of(StyledText.Style.boldStyle), new Object[]{
                        null, null, null, null, null,
                        Utils.formatNumber(total.factor),
                        null, null, null, null,
                        doc.formatAmount(total.m_price),
                        total.getUnit() == KeyA.UM.mq ? Double.valueOf(total.amount) : null});
                } catch (IllegalAccessException | InstantiationException ex) {
                    // no totals row
                }
                return;
            }
            // In occurrence mode stock pieces print only work rows, and only when worksOnly is
            // set; otherwise the section keeps just its heading.
            if (options.worksOnly) {
                for (Object x : items) {
                    addWorksRows(job, (StockPiece) x);
                }
            }
            return;
        }
        SectionWriter job = printJob.writeText(options.worksOnly ? printJob.getSectionTitle() + " - " + option.getName() : option.getName());
        for (Object x : items) {
            if (first instanceof AccInfo) {
                AccInfo info = (AccInfo) x;
                // With costs the family, label, reference and label columns (0, 1, 2 and 11) are
                // dropped; without costs the three money columns (12 to 14) are dropped.
                List<Integer> excluded = includeCosts
                        ? Arrays.asList(Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(11))
                        : Arrays.asList(Integer.valueOf(12), Integer.valueOf(13), Integer.valueOf(14));
                job.addRowExcluding(excluded, new Object[]{
                    info.m_family,
                    info.m_label,
                    info.m_rif,
                    ArchiveIf.prefix(info.m_name),
                    ArchiveIf.suffix(info.m_name),
                    info.m_finish,
                    info.m_descrizione,
                    info.formatSize(),
                    info.formatAmount(),
                    info.m_peso,
                    info.m_peso * info.amount,
                    info.label,
                    doc.formatAmount(info.totalPrice),
                    doc.formatAmount(info.m_price),
                    doc.formatAmount(info.m_price * info.amount / info.factor)});
                continue;
            }
            StockPiece piece = (StockPiece) x;
            // the code columns are left empty when the code repeats the previous one
            boolean same = items.indexOf(x) > 0 && piece.m_code.equals(first.m_code);
            // With costs, lengths print in metres by dividing by 1000, with weights and prices for
            // one piece and for all pieces.
            if (includeCosts) {
                job.addRow(
                    same ? null : piece.render(40),
                    same ? null : ArchiveIf.prefix(piece.m_code),
                    same ? null : ArchiveIf.suffix(piece.m_code),
                    same ? null : piece.m_descrizione,
                    piece.m_type.getName(getInstance().getLanguage()),
                    piece.m_finish,
                    piece.m_length / 1000.0,
                    piece.m_peso * piece.m_length / 1000.0,
                    piece.m_length * piece.m_pieces / 1000.0,
                    piece.m_peso * piece.m_length * piece.m_pieces / 1000.0,
                    doc.formatAmount(piece.m_unitWeight),
                    doc.formatAmount(piece.m_price + piece.m_cost),
                    doc.formatAmount((piece.m_price + piece.m_cost) * piece.m_pieces));
            } else if (options.worksOnly) {
                addWorksRows(job, piece);
            } else {
                // The bar diagram goes in column 10 and is drawn only when that column has width.
                double widthRatio = printJob.widthRatio(10);
                ImageEntry entry = null;
                if (widthRatio > 0.0) {
                    BarDiagram diagram = new BarDiagram(printJob, widthRatio, piece.remainder() + 10.0);
                    diagram.drawProfile(piece, false, true);
                    entry = diagram.entry;
                }
                job.addRow(
                    piece.m_family,
                    piece.m_label,
                    piece.m_rif,
                    same ? null : piece.render(40),
                    same ? null : ArchiveIf.prefix(piece.m_code),
                    same ? null : ArchiveIf.suffix(piece.m_code),
                    piece.m_comment,
                    same ? null : piece.m_descrizione,
                    piece.m_type.getName(getInstance().getLanguage()),
                    piece.m_finish,
                    entry,
                    Math.toDegrees(piece.m_angleL),
                    Math.toDegrees(piece.m_angleR),
                    piece.m_lotNo,
                    piece.m_length,
                    piece.remainder(),
                    piece.m_stockPrice > 0.0 ? Double.valueOf(piece.m_stockPrice) : null,
                    piece.m_cutAllow > 0.0 ? Double.valueOf(piece.m_cutAllow) : null,
                    piece.m_qty,
                    piece.m_pieces);
            }
            // first now tracks the previous piece, so the next row compares its code against this
            // one.
            first = piece;
        }
        // The totals row uses merge mode 1 and prints stock-piece or accessory columns depending
        // on the merged class.
        if (includeCosts) {
            try {
                Piece sum = first.getClass().newInstance();
                sum.group = firstItem.group;
                for (Object x : items) {
                    sum.merge((Piece) x, 1);
                }
                if (sum instanceof StockPiece) {
                    StockPiece total = (StockPiece) sum;
                    job.addStyledRow(StyledText.Style.boldStyle, null, null, null, null, null, null,
                            Double.valueOf(total.m_length / 1000.0), Double.valueOf(total.m_peso),
                            Double.valueOf(total.m_length * total.m_pieces / 1000.0), Double.valueOf(total.m_peso * total.m_pieces), null,
                            doc.formatAmount(total.m_price + total.m_cost), doc.formatAmount((total.m_price + total.m_cost) * total.m_pieces));
                    return;
                }
                AccInfo total = (AccInfo) sum;
                job.addStyledRow(StyledText.Style.boldStyle, null, null, null, null, total.formatSize(), total.formatAmount(), null, null,
                        null, doc.formatAmount(total.totalPrice), doc.formatAmount(total.m_price));
            } catch (IllegalAccessException | InstantiationException ex) {
                // no totals row
            }
        }
    }

    /** One row for each exported work of the piece. */
    private static void addWorksRows(SectionWriter job, StockPiece piece) {
        // Only exported works get a row; the piece columns are filled on the row for index 0 only,
        // and an offset outside the piece length is bold.
        for (int i = 0; i < piece.m_works.size(); i++) {
            Works works = piece.m_works.get(i);
            if (works.isExported()) {
                job.addRow(i > 0 ? null : piece.m_family, i > 0 ? null : piece.m_label, i > 0 ? null : piece.m_rif,
                        i > 0 ? null : new Object[]{piece.render(40), piece.fullCode()}, i > 0 ? null : piece.m_lotNo,
                        works.getOffset(), i > 0 ? null : piece.m_comment, works.id(), works.name(),
                        new StyledText(Double.valueOf(works.getOffset()),
                        works.isInside(piece.m_length) ? EnumSet.noneOf(StyledText.Style.class)
                        : EnumSet.of(StyledText.Style.boldStyle)), works.getLimit(false), works.getLimit(true),
                        works.getUse());
            }
        }
    }
    
    /**
     * Draws pieces one after another into a grayscale image three rows high: a band in the middle
     * row with each piece as a slanted quadrilateral, its reference and lot above and its length
     * inside.
     */
    final class BarDiagram {
        /**
         * Running offset along the bar in model units, advanced by scraps and piece lengths; scale
         * turns it into pixels.
         */
        private double position = 0;
        /**
         * Right-end angle of the last drawn piece, starting at π/2; reversible pieces compare
         * their own angles against it.
         */
        private double lastAngle = Math.PI / 2.;
        private boolean upright = true;
        private RealPoint[] corners = new RealPoint[4];
        GeneralPath path = new GeneralPath();
        Rectangle2D.Double area;
        Graphics2D graphics;
        ImageEntry entry;
        private double scale;
        
        /**
         * Resolution is 150 when the job's zoom is below 1, else 96; the width is the job width
         * times widthRatio times resolution/72, less 12: 500 × 0.5 at 96 gives about 321 pixels.
         */
        BarDiagram(Arrange.PrintJob printJob, double widthRatio, double capacity) {
            int resolution = printJob.getZoom() < 1.0 ? 150 : 96;
            int width = (int) (printJob.getBounds().width * widthRatio / (72F / resolution) - 12.0);
            int height = 3 * rowHeight;
            area = new Rectangle2D.Double(0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            graphics = FitOptions.prepareGraphics(image);
            entry = new ImageEntry(image, ImgWriter.Format.PNG, resolution);
            graphics.setClip(new Rectangle(0, 0, width, height));
            // The band spans the width less 12 pixels and one row high; drawing code shifts it
            // down one row, leaving the top row for labels.
            area.setRect(3, 3, width - 12, rowHeight);
            // Pixels per model unit, so the given capacity fills the band: a 300-pixel band for
            // 6000 gives 0.05.
            scale = area.width / capacity; 
        }
        
        /**
         * Draws one piece after the previous one: adds the start scrap, computes the four corners
         * from the cut angles, advances by the piece length and the end scrap, then fills,
         * outlines and labels the shape.
         */
        final void drawProfile(StockPiece p, boolean strike, boolean sideCut) {
            FontRenderContext fontRenderContext = graphics.getFontRenderContext();
            graphics.setFont(strike ? boldFont : regularFont);
            double angleR = p.m_angleR;
            double angleL = p.m_angleL;
            double length = p.remainder();
            if (p.m_bReversibile) {
                // a reversible piece is turned to share the cut with the previous one
                if (Utils.isNearlyEqual(p.m_angleL + lastAngle, Math.PI / 2.)) {
                    // When the left angle plus the previous right angle makes π/2 the piece steps
                    // back by its stock length and flips; when the right angle does, its angles
                    // are also swapped; otherwise it is drawn upright.
                    position -= p.m_stockLen;
                    upright = !upright;
                } else if (Utils.isNearlyEqual(p.m_angleR + lastAngle, Math.PI / 2.)) {
                    angleR = p.m_angleL;
                    angleL = p.m_angleR;
                    position -= p.m_stockLen;
                    upright = !upright;
                } else {
                    upright = true;
                }
            }
            // The scrap before the cut is m_scrap90 for a square cut and m_scrap45 for any other
            // angle.
            position += Utils.isNearlyEqual(angleL, Math.PI / 2.) ? p.m_scrap90 : p.m_scrap45;
            double bottom = area.height + area.y + rowHeight,
                    top = area.y + rowHeight;
            corners[0] = new RealPoint(position * scale + area.x, upright ? top : bottom);
            // The slanted corner is offset by cos(angle) × band height: 0 for a square cut, about
            // 14 pixels for a 45-degree cut in a 20-pixel band.
            corners[1] = new RealPoint(position * scale + Math.cos(angleL) * area.height + area.x, upright ? bottom : top);
            lastAngle = angleR;
            position += length;
            corners[3] = new RealPoint(position * scale + area.x, upright ? top : bottom);
            corners[2] = new RealPoint(position * scale - Math.cos(angleR) * area.height + area.x, upright ? bottom : top);
            position += Utils.isNearlyEqual(angleR, Math.PI / 2.) ? p.m_scrap90 : p.m_scrap45;
            path.reset();
            // An m_sideCount with 2 set notches the start end, and one with 1 set notches the
            // finish end, with a 6-pixel step. This happens only when sideCut is asked for.
            if (sideCut && (p.m_sideCount & 2) != 0) {
                path.moveTo((float)corners[0].x+6.0F, (float)corners[0].y);
                path.lineTo((float)corners[0].x+6.0F, (float)corners[0].y+6.0F);
                path.lineTo((float)corners[0].x, (float)corners[0].y+6.0F);
                path.lineTo((float)corners[1].x, (float)corners[1].y-6.0F);
                path.lineTo((float)corners[1].x+6.0F, (float)corners[1].y-6.0F);
                path.lineTo((float)corners[1].x+6.0F, (float)corners[1].y);
            } else {
                path.moveTo((float)corners[0].x, (float)corners[0].y);
                path.lineTo((float)corners[1].x, (float)corners[1].y);
            }
            if (sideCut && (p.m_sideCount & 1) != 0) {
                path.lineTo((float)corners[2].x-6.0F, (float)corners[2].y);
                path.lineTo((float)corners[2].x-6.0F, (float)corners[2].y-6.0F);
                path.lineTo((float)corners[2].x, (float)corners[2].y-6.0F);
                path.lineTo((float)corners[3].x, (float)corners[3].y+6.0F);
                path.lineTo((float)corners[3].x-6.0F, (float)corners[3].y+6.0F);
                path.lineTo((float)corners[3].x-6.0F, (float)corners[3].y);
            } else {
                path.lineTo((float)corners[2].x, (float)corners[2].y);
                path.lineTo((float)corners[3].x, (float)corners[3].y);
            }
            path.closePath();
            // Pieces are filled yellow and outlined in black.
            graphics.setBackground(Color.white);
            graphics.setColor(Color.yellow);
            graphics.fill(path);
            graphics.setColor(Color.black);
            graphics.draw(path);
            // text
            TextLayout layout = new TextLayout(MessageFormat.format("{0}({1})", p.m_rif, p.m_lotNo), graphics.getFont(), fontRenderContext);
            Rectangle2D bounds = layout.getBounds();
            RealPoint point = corners[upright ? 1 : 0].midpoint(corners[upright ? 2 : 3]);
            layout.draw(graphics, (float) (point.x - bounds.getWidth()/2.0), (float) (point.y - rowHeight - bounds.getHeight()/2.0));
            TextLayout layout1 = new TextLayout(Utils.formatGrouped(length, 2), graphics.getFont(), fontRenderContext);
            Rectangle2D bounds1 = layout1.getBounds();
            layout1.draw(graphics, (float) (point.x - bounds1.getWidth()/2.0), (float) (point.y + 1.0 - bounds1.getHeight()/2.0));
        }
    }

    /**
     * Totals of one material's packed bars, filled by computeMaterialTotals and printed in the
     * bold row of the material table.
     */
    final class MaterialTotals {
        /**
         * Sum of the groups' m_weight.
         */
        double weight;
        double length;      //overall length of the bars
        /**
         * Sum of each group's weight times its first piece's m_peso.
         */
        double m_peso;
        double barsMass;    //mass of the bars
        double m_price;
        double fullCost;    //cost of the full bars
        double avgCost;     //average price of the bars
    }
}
