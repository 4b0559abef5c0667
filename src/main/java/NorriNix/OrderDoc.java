/*
 * Holds a whole order: its divisions of windows, loose sections read from text files, discount
 * lists, company and client data and price settings, and turns them into priced cut and accessory
 * lists. Windows come from template or pattern documents, from another order, or from an XML order
 * file. They are placed in the current division, given a two-digit reference and assembled by
 * AssemblyTask on a background thread. addWindowParts walks a window tree and feeds
 * buildSolutionPart and addAccessory, which price each piece against the discount lists and merge
 * it into the caller's lists. Most operations act on currentDivision, which is not serialized and
 * must be set before windows are added or assembled. writeExternal and readExternal share one
 * field order, and reads are gated by the stored format version.
 */
package NorriNix;

import BestFit.AccInfo;
import BestFit.BestFit;
import BestFit.Piece;
import BestFit.StockPiece;

import Comps.ArchiveException;
import Comps.Accessory.Accessory;
import Comps.ArchiveIf;
import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.Discount.DiscountValue;
import Comps.Section.CompositeSection;
import Comps.Section.Section;
import Comps.Section.SectionP;
import Comps.WinAidApp;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.ProgressDialog;

import NorriNix.VirtualWindow.VirtualWindow;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.printing.Arrange;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.ThreadedTask;
import com.mirivia.swingEx.TypeComboModel;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.ExtensionFileFilter;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Couple;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderDoc extends WinDoc implements Externalizable, Iterable<ActualWindow> {

    static final long serialVersionUID = 1;

    /**
     * Shared by all orders: the type folder backs the combo editor of the import table's type
     * column and is also searched when an imported item name is resolved to a type.
     */
    private static TypeComboModel typeOptions = new TypeComboModel(NorriNix.getInstance().getFolder("Tipologia"));
    /**
     * Columns of the XML import review table; only the type column gets a combo editor, and which
     * columns may be edited is decided by importTableModel.
     */
    private static final ColumnDef[] importColumns = {new ColumnDef(NorriNix.bundle.getString("Riferimento"), 200, 2),
        new ColumnDef(NorriNix.bundle.getString("Posizione"), 200, 2),
        new ColumnDef(NorriNix.bundle.getString("Tipologia"), 500, 2, typeOptions),
        new ColumnDef(NorriNix.bundle.getString("InsertM"), 100),
        new ColumnDef(NorriNix.bundle.getString("Lotto"), 200, 2),
        new ColumnDef(NorriNix.bundle.getString("Col_Int_"), 200, 2),
        new ColumnDef(NorriNix.bundle.getString("Col_Est_"), 200, 2)};
    /**
     * Any selected path not ending in xml is read as a text file of sections, one per line; the
     * rest are parsed as XML orders.
     */
    private static final ExtensionFileFilter[] fileFilters
            = {new ExtensionFileFilter("txt", NorriNix.bundle.getString("Ottimizzazione1")),
                new ExtensionFileFilter("xml", NorriNix.bundle.getString("OrderD"))};
    /**
     * Indexed by ConfirmItem.kind: 0 labels the order itself, 1 a profile solution and 2 an
     * accessory solution.
     */
    private static final String[] docTypeLabels = {NorriNix.bundle.getString("Commessa"),
            NorriNix.bundle.getString("Soluzione_Profili"),
            NorriNix.bundle.getString("Soluzione_Accessori")};

    /**
     * Yields windows only from divisions whose m_bPrint flag is set and that hold at least one
     * window, so counts built on this iterator leave hidden divisions out.
     */
    @Override
    public Iterator<ActualWindow> iterator() {
        return new ActualWindowIterator();
    }

    /**
     * Walks the divisions in order and the windows of each in order; divisionIndex always rests on
     * a printed, non-empty division or past the end, which is what lets hasNext test just two
     * bounds.
     */
    final class ActualWindowIterator implements Iterator {

        private int windowIndex = 0;
        /**
         * Starts at -1 because skipEmptyDivisions increments before it tests, so the constructor's
         * first call lands on division 0 or on the first usable one after it.
         */
        private int divisionIndex = -1;

        ActualWindowIterator() {
            skipEmptyDivisions();
        }

        /**
         * Example: with divisions A (not printed), B (no windows) and C (two windows), starting
         * from -1 this stops at 2; with no usable division at all it stops at divisions.size().
         */
        private void skipEmptyDivisions() {
            do {
                divisionIndex++;
            } while (divisionIndex < divisions.size()
                    && (!divisions.get(divisionIndex).m_bPrint
                    || divisions.get(divisionIndex).windowCount() <= 0));
        }

        @Override
        public final boolean hasNext() {
            if (divisionIndex < divisions.size()
                    && windowIndex < divisions.get(divisionIndex).windowCount()) {
                return true;
            }
            return false;
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Must only be called after hasNext returned true. Taking the last window of a division
         * moves on to the next usable division and resets windowIndex, so hasNext stays a plain
         * bounds test.
         */
        @Override
        public final Object next() {
            ActualWindow window = divisions.get(divisionIndex).getWindow(windowIndex);
            windowIndex++;
            if (windowIndex == divisions.get(divisionIndex).windowCount()) {
                skipEmptyDivisions();
                windowIndex = 0;
            }
            return window;
        }
    }

    /**
     * One row of the XML import table: tip holds the resolved type path and stays empty when no
     * type matched, and such rows are skipped on import; hm is the window quantity and the colors
     * are kept only when they differ from the order's.
     */
    class ImportTableData implements TableData {

        String pos;
        String name;
        String tip;
        boolean bMirror;
        String lotto;
        String intCol;
        String extCol;
        String solution;
        int width;
        int height;
        int hm;
        String note;
    }
    /**
     * Columns 0, 2, 3 and 4, headed by the Riferimento, Tipologia, InsertM and Lotto labels, can
     * be changed before the import is confirmed; the remaining columns are read only.
     */
    private final TableModelSb<ImportTableData> importTableModel
            = new TableModelSb<ImportTableData>(importColumns) {
            @Override
            public final boolean isCellEditable(int row, int column) {
                if (column == 0 || column == 2 || column == 3 || column == 4) {
                    return true;
                }
                return false;
            }
        };
    private final DataTable importTable = new DataTable(importTableModel);
    /**
     * Created on first use and shared by import and export, which each reset its filters and
     * selection mode before showing it.
     */
    private JFileChooser fileChooser2 = null;
    /**
     * Target of addWindow, runAssembly, edit and the assembly progress title; transient, so it is
     * null after reading until something sets it.
     */
    private transient SolDivision currentDivision;
    /**
     * Numbers default division names; raised on every addDivision call that passes the demo check,
     * and reset to the division count by initialize and readExternal.
     */
    private transient int divisionCounter = 0;
    Costs costs;
    /**
     * Kept across saves; init reuses a deserialized instance and only updates its source.
     */
    BestFit bestFit = null;
    /**
     * When false, mergeAccessories zeroes every packaging size, so accessories are priced per
     * piece.
     */
    boolean packagingEnabled = true;
    boolean m_bXclCurve;
    double m_currency;
    /**
     * Key looked up in the comuni groups by appendUValueDescription when no explicit m_uw is set.
     */
    String m_com;
    double m_fshut;
    int m_nRows;
    /**
     * A value above zero overrides the comuni lookup in appendUValueDescription.
     */
    double m_uw;
    int m_sampleUw;
    String m_client;
    int m_orderNo;
    String m_company;
    String m_address;
    String m_city;
    String m_tel;
    String m_fax;
    String companyOthers;
    String m_legal;
    String companyVat;
    String companyChamberCommerce;
    String companyChamberNumber;
    LocalDate orderDate;
    /**
     * Replaced by a new, shorter list in demo mode by load, not trimmed in place.
     */
    private List<SolDivision> divisions = new ArrayList<SolDivision>();
    /**
     * Loose sections from text imports; a line matching an existing section adds its count to it
     * instead of adding a row.
     */
    ArrayList<Section> m_sections = new ArrayList<Section>();
    /**
     * Applied in list order by computeSectionPrice and applyAccessoryPricing, each matching entry
     * working on the previous result.
     */
    ArrayList<DiscountSection> sectionDiscounts = new ArrayList<DiscountSection>();
    ArrayList<DiscountAccessory> accessoryDiscounts = new ArrayList<DiscountAccessory>();

    /**
     * readExternal reads these values in exactly this order, skipping some by stored format
     * version, so a change here must be matched there.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(bestFit);
        out.writeObject(arrange.getName());
        out.writeBoolean(packagingEnabled);
        out.writeBoolean(m_bXclCurve);
        out.writeDouble(m_currency);
        out.writeInt(m_nRows);
        out.writeObject(m_com);
        out.writeDouble(m_fshut);
        out.writeInt(m_currPrice);
        out.writeDouble(m_uw);
        out.writeInt(m_sampleUw);
        out.writeObject(m_client);
        out.writeInt(m_orderNo);
        out.writeObject(divisions);
        out.writeObject(sectionDiscounts);
        out.writeObject(accessoryDiscounts);
        out.writeObject(costs);
        out.writeObject(m_company);
        out.writeObject(m_address);
        out.writeObject(m_tel);
        out.writeObject(m_fax);
        out.writeObject(companyOthers);
        out.writeObject(m_legal);
        out.writeObject(companyVat);
        out.writeObject(companyChamberCommerce);
        out.writeObject(companyChamberNumber);
        out.writeObject(m_city);
        out.writeObject(orderDate);
        out.writeObject(m_sections);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        bestFit = (BestFit) in.readObject();
        arrange = new Arrange("Commessa", (String) in.readObject());
        packagingEnabled = in.readBoolean();
        // Files before version 10 did not store this flag, leaving it false.
        if (StorageFactory.readVersion() >= 10) {
            m_bXclCurve = in.readBoolean();
        }
        m_currency = in.readDouble();
        m_nRows = in.readInt();
        m_com = (String) in.readObject();
        if (StorageFactory.readVersion() < 43) {
            // older versions stored an extra value that is no longer used
            in.readObject();
        }
        m_fshut = in.readDouble();
        // Formats before version 3 had no price index, so 0 is used.
        if (StorageFactory.readVersion() < 3) {
            m_currPrice = 0;
        } else {
            m_currPrice = in.readInt();
        }
        if (StorageFactory.readVersion() < 9) {
            m_uw = 0;
            m_sampleUw = 0;
        } else {
            m_uw = in.readDouble();
            m_sampleUw = in.readInt();
        }
        // Client and order number exist from version 16; older files keep the values set by the
        // constructor.
        if (StorageFactory.readVersion() >= 16) {
            m_client = (String) in.readObject();
            m_orderNo = in.readInt();
        }
        divisions = (List<SolDivision>) StorageFactory.readObject(in);
        // Before version 43 the stored discounts are converted into the lists the constructor
        // created through DiscountValue.copyInto; later versions store the lists themselves, which
        // replace them.
        if (StorageFactory.readVersion() < 43) {
            DiscountValue.copyInto(sectionDiscounts, (List<DiscountSection>) StorageFactory.readObject(in));
            DiscountValue.copyInto(accessoryDiscounts, (List<DiscountAccessory>) StorageFactory.readObject(in));
        } else {
            sectionDiscounts = (ArrayList<DiscountSection>) StorageFactory.readObject(in);
            accessoryDiscounts = (ArrayList<DiscountAccessory>) StorageFactory.readObject(in);
        }
        costs = (Costs) in.readObject();
        m_company = (String) in.readObject();
        m_address = (String) in.readObject();
        m_tel = (String) in.readObject();
        m_fax = (String) in.readObject();
        companyOthers = (String) in.readObject();
        m_legal = (String) in.readObject();
        companyVat = (String) in.readObject();
        companyChamberCommerce = (String) in.readObject();
        companyChamberNumber = (String) in.readObject();
        // City and date exist only after version 30; versions 31 to 40 stored a java.util.Date,
        // turned into a LocalDate in the system default zone, with a null date staying null.
        if (StorageFactory.readVersion() > 30) {
            m_city = (String) in.readObject();
            if (StorageFactory.readVersion() > 40) {
                orderDate = (LocalDate) in.readObject();
            } else {
                Date d = (Date) in.readObject();
                orderDate = d == null ? null : d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            }
        }
        // Loose sections are stored from version 24 on; older orders keep an empty list.
        if (StorageFactory.readVersion() > 23) {
            m_sections = (ArrayList<Section>) StorageFactory.readObject(in);
        }
        // Sets the division and order links of each valid window and drops invalid ones through
        // the division iterator. m_ref is raised to the highest numeric reference so new windows
        // continue after it: refs 03, 07 and A1 raise it to 7, A1 being ignored.
        for (SolDivision p : divisions) {
            for (Iterator<ActualWindow> it = p.iterator(); it.hasNext();) {
                ActualWindow w = it.next();
                if (w.isValid()) {
                    w.division = p;
                    w.order = this;
                    try {
                        int x = Integer.parseInt(w.m_rif);
                        if (x > m_ref) {
                            m_ref = x;
                        }
                    } catch (NumberFormatException e) {
                    }
                } else {
                    it.remove();
                }
            }
        }
        // Default names of divisions added later continue from the loaded count.
        divisionCounter = getDivisionCount();
        init();
    }

    /**
     * Shared by initialize and readExternal: stamps the print layout with the logo and a
     * client/order note, and gives BestFit the cfg folder plus the archive's CTS entries as
     * index/description pairs, creating a BestFit only when none was read.
     */
    private void init() {
        arrange.setImage(NorriNix.getInstance().logoImage);
        // Client C1 and order 12 give the note "C1 12".
        arrange.setNote(m_client + " " + m_orderNo);
        List<Couple<Integer, String>> ctss = NorriNix.getInstance().archive.getIndexes(CompsArchive.Idxs.CTS)
                .mapToObj(i -> new Couple<>(i, NorriNix.getInstance().archive.getDescription(CompsArchive.Idxs.CTS, i)))
                .collect(Collectors.toList());
        ConfigNode cfgNode = NorriNix.getInstance().getFolder("cfg");
        if (bestFit != null) {
            bestFit.setSource(cfgNode, ctss);
        } else {
            bestFit = new BestFit(cfgNode, ctss);
        }
    }

    /**
     * Company header fields come from getConfig(true) and pricing defaults from getConfig(false);
     * readExternal overwrites them for stored orders, except fields its version tests skip.
     */
    public OrderDoc() {
        m_company = NorriNix.getInstance().getConfig(true).getString("CE_Company");
        m_address = NorriNix.getInstance().getConfig(true).getString("CE_Address");
        m_city = NorriNix.getInstance().getConfig(true).getString("CE_City");
        m_tel = NorriNix.getInstance().getConfig(true).getString("CE_Tel");
        m_fax = NorriNix.getInstance().getConfig(true).getString("CE_Fax");
        companyOthers = NorriNix.getInstance().getConfig(true).getString("CE_Others");
        m_legal = NorriNix.getInstance().getConfig(true).getString("CE_Legal");
        companyVat = NorriNix.getInstance().getConfig(true).getString("CE_IVA");
        companyChamberCommerce = NorriNix.getInstance().getConfig(true).getString("CE_CCIAA");
        companyChamberNumber = NorriNix.getInstance().getConfig(true).getString("CE_CCIAAN");
        m_client = new String();
        m_currency = NorriNix.getInstance().getConfig(false).getDouble("Currency");
        m_com = NorriNix.getInstance().getConfig(false).getString("COM");
        m_fshut = NorriNix.getInstance().getConfig(false).getDouble("FShut");
        // Rows in the price list: 4 to 8, as the preferences offer; 4 until one is chosen.
        m_nRows = NorriNix.getInstance().getConfig(false).getInt("NofRows", 4);
    }

    /**
     * Prices are kept in the base unit and divided by m_currency for display, so m_currency must
     * not be zero: 1200 with m_currency 1.2 is formatted as 1000.
     */
    final String formatAmount(double pri) {
        return Utils.formatCurrency(pri / m_currency);
    }

    /**
     * Numbers the windows of all divisions, printed or not, as 01, 02 and so on in division order,
     * reaching three digits from 100; m_ref ends at the window count, so addWindow continues the
     * sequence.
     */
    public final void renumberWindows() {
        m_ref = 0;
        for (SolDivision p : divisions) {
            for (Iterator<ActualWindow> it = p.iterator(); it.hasNext();) {
                ActualWindow w = it.next();
                w.m_rif = String.format("%02d", ++m_ref);
            }
        }
    }

    @Override
    public final boolean canPrint() {
        return true;
    }

    /**
     * Builds a check list of what may need saving: the order itself when modified (kind 0) and,
     * for administrators only, the non-empty profile and accessory solution paths of divisions
     * marked pending by a cancelled assembly (kinds 1 and 2).
     */
    @Override
    public final boolean confirmClose() {
        ArrayList<ConfirmItem> toConfirm = new ArrayList<>();
        if (isModified()) {
            toConfirm.add(new ConfirmItem(getName(), 0, null));
        }
        if (NorriNix.getInstance().role == WinAidApp.Role.Admin) {
            for (SolDivision division : divisions) {
                if (division.pending) {
                    if (!division.paths[1].isEmpty()) {
                        toConfirm.add(new ConfirmItem(division.paths[1], 1, division));
                    }
                    if (!division.paths[2].isEmpty()) {
                        toConfirm.add(new ConfirmItem(division.paths[2], 2, division));
                    }
                }
            }
        }
        if (toConfirm.isEmpty()) {
            return true;
        }
        boolean noDocs = true;
        // OK_OPTION has the same value as YES_OPTION, so the YES case handles OK. Ticked items are
        // saved or reimported in list order and the first failure keeps the document open; items
        // already handled stay done.
        switch (JOptionPane.showConfirmDialog(NorriNix.getInstance(), new CheckList(toConfirm),
                NorriNix.bundle.getString("Quali_dei_seguenti"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return false;
            case JOptionPane.YES_OPTION:
                for (ConfirmItem o : toConfirm) {
                    if (o.isSelected()) {
                        noDocs = false;
                        switch (o.kind) {
                            case 0:
                                if (!save()) {
                                    return false;
                                }
                                break;
                            case 1:
                                if (!o.division.importSolutions(o.division.getSolutions())) {
                                    return false;
                                }
                                break;
                            case 2:
                                if (!o.division.importChoices(o.division.getChoices())) {
                                    return false;
                                }
                                break;
                        }
                    }
                }
                // Nothing ticked means every listed item would be lost, so a second confirmation
                // is required.
                if (noDocs) {
                    if (!NorriNix.getInstance().confirm(NorriNix.bundle.getString("Sei_sicuro_"),
                            NorriNix.bundle.getString("Nessun_documento"))) {
                        return false;
                    }
                }
        }
        return true;
    }

    /**
     * Demo mode keeps at most the first two divisions and four windows in each, the same caps
     * addDivision, addWindow and showIn apply.
     */
    final void load() {
        if (NorriNix.getInstance().isDemo() && getDivisionCount() > 2) {
            divisions = divisions.stream().limit(2).collect(Collectors.toList());
        }
        for (SolDivision lo : divisions) {
            if (NorriNix.getInstance().isDemo() && lo.windowCount() > 4) {
                lo.limitWindows(4);
            }
        }
    }

    final void setCurrentDivision(SolDivision current) {
        currentDivision = current;
    }

    final SolDivision getCurrentDivision() {
        return currentDivision;
    }

    final List<SolDivision> getDivisions() {
        return divisions;
    }

    final int getDivisionCount() {
        return divisions.size();
    }

    /**
     * currentDivision still refers to the removed division afterwards.
     */
    final void removeCurrentDivision() {
        divisions.remove(currentDivision);
        markModified();
    }

    /**
     * Adds a division with a default name and shows the lotto dialog.
     */
    final boolean addDivision(boolean copyIt, SolDivision source) {
        return addDivision(copyIt, source, "", true);
    }

    /**
     * Windows are counted through the order's iterator, so those in unprinted divisions do not
     * count; with includeSecs, loose sections count too.
     */
    final boolean hasContent(boolean includeSecs) {
        return countWindows() > 0 || (includeSecs && !m_sections.isEmpty());
    }

    /**
     * Returns false when demo mode already has two divisions or the lotto dialog is cancelled,
     * adding nothing. divisionCounter is raised before the dialog, so after a cancel the next
     * default name skips a number.
     */
    private boolean addDivision(boolean copyIt, SolDivision source, String sName, boolean bAttachChoices) {
        if (NorriNix.getInstance().isDemo() && getDivisionCount() >= 2) {
            JOptionPane.showMessageDialog(NorriNix.getInstance(), NorriNix.bundle.getString("Demo"));
            return false;
        }
        divisionCounter++;
        // A source is copied into a new division bound to this order; without one an empty
        // division is made.
        SolDivision current = source != null ? new SolDivision(this, source, false) : new SolDivision();
        if (sName.isEmpty()) {
            // The default name fills the Lotto_0_ pattern with the counter, so the third call gets
            // number 3.
            sName = MessageFormat.format(NorriNix.bundle.getString("Lotto_0_"), divisionCounter);
        }
        current.m_name = sName;
        if (bAttachChoices && !current.showLottoDialog(divisions, false, ArchiveIf.Kind.Normal)) {
            return false;
        }
        divisions.add(current);
        markModified();
        // Views hear of the division and, for a copy, of each of its windows only when copyIt is
        // set.
        if (copyIt) {

            notifyUpdate(WinDoc.UpdateMsg.addDiv, current);
            if (source != null) {
                for (ActualWindow w : current) {
                    notifyUpdate(WinDoc.UpdateMsg.addWindow, w);
                }
            }
        }
        // Only a copied division can already hold windows, so only then is reassembly offered.
        if (source != null) {
            askRerunSolution(current);
        }
        return true;
    }

    /**
     * Adds to al every active window that is selected, or every active one when bAllWindows is
     * set, and returns true if any visited window, collected or not, is not built yet; only
     * printed, non-empty divisions are visited.
     */
    final boolean collectWindows(ArrayList<ActualWindow> al, boolean bAllWindows) {
        boolean bUnbuiltWins = false;
        for (ActualWindow window : this) {
            if (!window.window.isBuilt()) {
                bUnbuiltWins = true;
            }
            if (window.isActive() && (bAllWindows || window.bSelected)) {
                al.add(window);
            }
        }
        return bUnbuiltWins;
    }

    @Override
    protected final String getDocName() {
        return "Commessa";
    }

    /**
     * Dropping another order copies its divisions here, each renamed "<other order>_<division>",
     * with invalid windows removed and views told of each remaining window; any other document
     * becomes one window in the current division.
     */
    @Override
    public final void showIn(DocNode node, boolean add) {
        if (node.getDocument() instanceof OrderDoc) {
            OrderDoc other = (OrderDoc) node.getDocument();
            int divisionCount = other.getDivisionCount();
            if (NorriNix.getInstance().isDemo() && divisionCount > 2) {
                divisionCount = 2;
            }
            for (int i = 0; i < divisionCount; i++) {
                SolDivision s = other.divisions.get(i);
                // The division is announced before demo trimming and the removal of invalid
                // windows, while the window notifications below see the trimmed list.
                SolDivision copy = new SolDivision(this, s, true);
                copy.m_name = other.getName() + '_' + s.m_name;
                divisions.add(copy);
                notifyUpdate(WinDoc.UpdateMsg.addDiv, copy);
                int windowCount = copy.windowCount();
                if (NorriNix.getInstance().isDemo() && windowCount > 4) {
                    copy.limitWindows(4);
                }
                copy.removeInvalid();
                for (int j = 0; j < copy.windowCount(); j++) {
                    notifyUpdate(WinDoc.UpdateMsg.addWindow, copy.getWindow(j));
                }
            }
        } else {
            // The add flag decides whether a template is rebuilt from the archive; changeMaterial
            // is true, so an unbuilt window is assembled after it is shown.
            addWindow(node.getDocument(), node.getFile(), true, add).ifPresent(
                    window -> notifyUpdate(WinDoc.UpdateMsg.addWindow, window));
        }
        markModified();
    }

    /**
     * Needs currentDivision set. Returns empty when the demo cap of four windows is hit, a rebuild
     * fails (the error is reported) or the window is invalid; otherwise returns the window the
     * division added.
     */
    private Optional<ActualWindow> addWindow(WinDoc source, ConfigNode node, boolean changeMaterial, boolean rebuild) {
        SolDivision current = currentDivision;
        if (NorriNix.getInstance().isDemo() && current.windowCount() >= 4) {
            JOptionPane.showMessageDialog(NorriNix.getInstance(), NorriNix.bundle.getString("Demo"));
            return Optional.empty();
        }
        ActualWindow copy;
        if (source instanceof TypeDoc) {
            // A template document yields a new ActualWindow made from its template, while a
            // pattern document's own window object is passed on as is.
            copy = new ActualWindow(((TypeDoc) source).template);
            if (rebuild) {
                try {
                    copy.window.buildFrom(NorriNix.getInstance().archive, false);
                } catch (Exception e) {
                    NorriNix.getInstance().reportError(e);
                    return Optional.empty();
                }
            }
        } else {
            copy = ((PatternDoc) source).window;
        }
        if (!copy.isValid()) {
            return Optional.empty();
        }
        copy.m_name = node.getName();
        // The description still carries the template folder prefix here: folder description
        // "Types" and node description "Types/Door" are cut to "Door", the prefix and one
        // separator character dropped.
        copy.label = node.description();
        // strip the template folder prefix from the description
        copy.label = copy.label.substring(1 + NorriNix.getInstance()
                .folderOf(NorriNix.docType(NorriNix.DocumentTypeE.typeTemplate)).description().length());
        // The reference continues m_ref, so after 07 the next window gets 08.
        ActualWindow window = current.addWindow(this, copy, String.format("%02d", ++m_ref));
        // A built window only needs its finish applied. An unbuilt one is prepared, and assembled
        // only when changeMaterial is set, once the caller has shown it: the views shown with it
        // (costs among them) must not read it half assembled.
        if (window.window.isBuilt()) {
            window.applyFinish((byte) 1);
            window.window.applyFinish(NorriNix.getInstance().archive,
                    window.m_finish, (byte) 7, m_currPrice);
            ArchiveIf.clearErrors();
        } else {
            window.prepare();
            if (changeMaterial) {
                SwingUtilities.invokeLater(() -> runAssembly(null, window, false));
            }
        }
        return Optional.of(window);
    }

    /**
     * Starts a new order: print layout, BestFit source, default costs (an empty Costs when none
     * are stored), default discount lists and a first division through the lotto dialog; returns
     * false when that dialog is cancelled.
     */
    @Override
    protected final boolean initialize() {
        arrange = new Arrange("Commessa");
        init();
        costs = Costs.loadDefaults();
        if (costs == null) {
            costs = new Costs();
        }
        ConfigNode cn = NorriNix.getInstance().getFolder("cfg");
        // A missing or unreadable default discount file leaves its list empty, since errors are
        // ignored.
        try {
            DiscountValue.copyInto(sectionDiscounts, (List<DiscountSection>) cn.getChild("default.vs").read());
        } catch (Exception ex) {
        }
        try {
            DiscountValue.copyInto(accessoryDiscounts, (List<DiscountAccessory>) cn.getChild("default.va").read());
        } catch (Exception ex) {
        }
        divisionCounter = getDivisionCount();
        return addDivision(false, null);
    }

    /**
     * Counts the active windows of printed divisions, as collectWindows finds them.
     */
    final int countWindows() {
        ArrayList<ActualWindow> windows = new ArrayList<ActualWindow>();
        collectWindows(windows, true);
        return windows.size();
    }

    /**
     * Entries of source with equal code, finish and size are merged into one before joining
     * target, in no fixed order. Then every entry of target, including earlier ones, is priced:
     * with packaging, totalPrice times the amount passed through Utils.ceilToStep with the
     * packaging size; without, m_price times amount over count, so 2.5 with amount 12 and count 4
     * gives 7.5.
     */
    final void mergeAccessories(List<AccInfo> target, List<AccInfo> source) {
        target.addAll(source.stream().collect(Collectors.toMap(
                k -> k.m_code + "/" + k.m_finish + "/" + k.m_size.formatPair(),
                Function.identity(),
                (info1, info2) -> {
                    info1.merge(info2, 0);
                    return info1;
                }
        )).values());
        for (AccInfo info : target) {
            // With packaging switched off for the order, the packaging size is zeroed, so the
            // per-piece branch below is taken.
            if (!packagingEnabled) {
                info.m_confezione = 0;
            }
            if (info.m_confezione > 0) {
                info.m_price = info.totalPrice * Utils.ceilToStep(info.amount, info.m_confezione);
            } else {
                info.m_price *= (info.amount / info.count);
            }
        }
    }

    /**
     * Builds one accessory line for a section or window element: amount is pieces per unit times
     * the window quantity, so 2 pieces and quantity 3 give 6, and Piece.mergeAll folds the line
     * into acc1. Accessories measured in wk are left out.
     */
    private void addAccessory(List<AccInfo> acc1, Accessory acc, String coor, String sItemCode, String zone, int stdMultiplier) {
        AccInfo info = new AccInfo();
        if (acc.getUm() == KeyA.UM.wk) {
            return;
        }
        // Accessory groups are offset by the number of materials, so they never share a number
        // with section groups, which use the material ordinal alone.
        info.group = acc.getUm().ordinal() + KeyP.Material.count();
        applyAccessoryPricing(info, acc);
        info.m_family = zone;
        info.m_label = coor;
        info.m_rif = sItemCode;
        info.m_confezione = acc.getPackaging();
        info.m_count = acc.getClassT();
        info.m_descrizione = acc.description();
        info.m_code = acc.getID();
        info.m_name = acc.name();
        info.m_finish = acc.subtitle();
        info.m_peso = acc.getWeight();
        info.count = acc.getPieces();
        info.amount = acc.getPieces() * stdMultiplier;
        info.m_size = acc.getSize();
        info.factor = acc.getAreaFactor();
        Piece.mergeAll(info, acc1);
    }

    /**
     * Every discount in accessoryDiscounts matching the accessory's code prefix and class is
     * applied in list order, each on the previous result, to both the unit price and the price.
     */
    final void applyAccessoryPricing(AccInfo info, Accessory accessory) {
        info.totalPrice = accessory.getUnitPrice();
        info.m_price = accessory.getPrice();
        accessoryDiscounts.stream()
                .filter(discount -> discount.appliesTo(ArchiveIf.prefix(accessory.getID()), accessory.getClassC()))
                .forEach(discount -> {
                    info.totalPrice = discount.applyVariation(info.totalPrice);
                    info.m_price = discount.applyVariation(info.m_price);
                });
    }

    /**
     * The KbnExporter carries the bar length in and brings back line cost, unit price, bar length,
     * finish color and price type, while computePrice's own result is an extra cost.
     */
    final void computeSectionPrice(SectionP profile, StockPiece solDetail, List<String> sType, byte stdPrice, byte variable) {
        solDetail.m_length = profile.getLength();
        solDetail.m_peso = profile.getPeso();
        var kbnExportTask = new SectionP.KbnExporter();
        kbnExportTask.m_barLen = solDetail.m_barLen;
        double extraCost = profile.computePrice(NorriNix.getInstance().archive, stdPrice, variable, m_currPrice, kbnExportTask);
        solDetail.m_cost = kbnExportTask.lineCost;
        solDetail.m_unitWeight = kbnExportTask.unitPrice;
        solDetail.m_barLen = kbnExportTask.m_barLen;
        solDetail.m_color = kbnExportTask.finishColor;
        solDetail.m_fixedCount = kbnExportTask.priceType;
        // Matching section discounts are chained in list order on the unit price, the line cost
        // and the extra cost.
        for (DiscountSection discount : sectionDiscounts) {
            if (discount.appliesTo(sType, profile.getMaterial(), profile.isTermico(), solDetail.m_type)) {
                solDetail.m_unitWeight = discount.applyVariation(solDetail.m_unitWeight, true, 0);
                solDetail.m_cost = discount.applyVariation(solDetail.m_cost, false, 0);
                extraCost = discount.applyVariation(extraCost, false, 0);
            }
        }
        // Priced by weight unless a fixed price type is set: unit 4, weight 1.5 and length 2000
        // give 4 × 1.5 × 2000 / 1000 = 12, and with m_fixedCount above zero the weight is dropped,
        // giving 8.
        solDetail.m_price = solDetail.m_unitWeight * (solDetail.m_fixedCount > 0 ? 1 : solDetail.m_peso)
                * solDetail.m_length / (1000 * 1);
        // The extra cost is added only after m_price is computed, so it changes the stored unit
        // price but not this price.
        solDetail.m_unitWeight += extraCost;
    }

    /**
     * section is the composite part when one is given; otherwise the bar itself is used. The
     * reference ends in m_rif and the zone in m_family. The returned piece is the parent that
     * later composite parts attach to.
     */
    private StockPiece buildSolutionPart(List<StockPiece> stockSol, VirtualWindow virtualWindow, Section barDetail, String coord, String sRef, String zone, int quantity, byte stdPrice, byte orderPrice, SectionP section, StockPiece parentAlu) {
        boolean bNewBar = section != null;
        if (!bNewBar) {
            // without a composite part the bar itself is used
            section = barDetail;
        }
        StockPiece result;
        result = new StockPiece();
        // Match data come from the bar, not the composite part; without a match the note is empty
        // and the factor is 0.
        result.m_note = Optional.ofNullable(barDetail.getMatch()).map(o -> o.getID()).orElse("");
        result.m_weightFactor = Optional.ofNullable(barDetail.getMatch()).map(o -> o.getLength()).orElse(0.0);
        result.m_sideCount = barDetail.getButtings();
        result.m_label = coord;
        result.m_code = section.getID();
        result.m_descrizione = section.getDescrizione();
        result.m_type = section.getType();
        result.m_count = section.getClassT();
        result.m_finish = section.getFinish();
        result.m_barLen = section.getBarLen();
        result.m_diffs.clear();
        result.m_diffs.addAll(section.getDiffs());
        result.m_angleL = section.getAngleL();
        result.m_angleR = section.getAngleR();
        result.m_yield = section.getControsagoma();
        result.m_quote = section.getQuotes();
        // Quantity per window is the bar's slot count times the part's slot index.
        result.m_qty = barDetail.getSlotCount() * section.getSlotIndex();
        result.m_mirror = section.isMirror();
        result.m_orientation = section.getOrientation();
        if (section.isFlagged() && NorriNix.getInstance().hasFeature((short) 16)) {
            Utils.copyList(barDetail.getWorks(), result.m_works);
        }
        result.m_family = zone;
        result.m_orderNo = m_orderNo;
        result.m_client = m_client;
        // m_pieces multiplies the per-window quantity by the window quantity.
        result.m_pieces = result.m_qty * quantity;
        result.m_rif = sRef;
        if (virtualWindow != null) {
            result.m_bLocked = barDetail.isReversed();
            // Packs mark, wing, type letter and side: mark 3, wing index 0, a type whose text
            // starts with T and side 2 give "0301T2".
            result.m_comment = MessageFormat.format("{0,number,00}{1,number,00}{2}{3}", virtualWindow.getMark(),
                    barDetail.getWingIdx() + 1,
                    result.m_type.toString().charAt(0), barDetail.getSide());
            result.m_edge = virtualWindow.slotOf(barDetail);
            double[] positions;
            // Stock price and cut allowance are set only when the window reports positions for
            // this bar.
            if ((positions = virtualWindow.getPositions(barDetail)) != null) {
                result.m_stockPrice = positions[0];
                result.m_cutAllow = positions[1];
            }
        } else {
            result.m_edge = barDetail.getSide();
        }
        result.m_side = barDetail.getSide();
        // Sides outside SIDES_LABEL, such as -1, get the label X.
        result.m_material = result.m_side >= 0 && result.m_side < StockPiece.SIDES_LABEL.length()
                ? Character.toString(StockPiece.SIDES_LABEL.charAt(result.m_side)) : "X";
        result.m_wingIdx = barDetail.getWingIdx();
        // Stored one-based, with every negative index mapped to 1: -1 and 0 both give 1, and 2
        // gives 3.
        result.m_wingIdx = result.m_wingIdx < 0 ? 1 : result.m_wingIdx + 1;
        result.m_lotNo = Section.formatSideValue(result.m_edge);
        result.m_bReversibile = barDetail.isReversibile();
        result.m_stockLen = barDetail.getTotalDepth();
        result.m_minScrap = barDetail.getMinScrap();
        result.group = section.getMaterial().ordinal();
        computeSectionPrice(section, result, Arrays.asList(section.getSs()), stdPrice, orderPrice);
        StockPiece merged = Piece.mergeAll(result, stockSol);
        // Only Un composites build a tree: the bar's own merged line becomes the parent and loses
        // its old children, and each composite part's merged line is added to it as a child.
        if (barDetail.getComp() == KeyP.Composite.Un) {
            if (bNewBar) {
                result.m_lineIdx = -1;
                parentAlu.m_children.add(merged);
            } else {
                result.m_lineIdx = 1;
                parentAlu = merged;
                parentAlu.m_children.clear();
            }
        }
        // For other composites parentAlu is returned as it was passed in.
        return parentAlu;
    }

    /**
     * For an Un bar or one without composite parts, the bar itself is listed first and becomes the
     * parent; composite parts follow when bAlu is set or the bar is not Un. So an Un bar gives one
     * piece without bAlu, and with bAlu its parts are attached as its children.
     */
    final void addSectionParts(boolean bAlu, List<StockPiece> stockSol, List<AccInfo> accinfo, VirtualWindow virtualWindow, Section barDetail, String sCoor, String sRef, String zone, int quantity, byte stdPrice, byte orderPrice) {
        StockPiece parentAlu = null;
        if (barDetail.getComp() == KeyP.Composite.Un || barDetail.isCompositeEmpty()) {
            parentAlu = buildSolutionPart(stockSol, virtualWindow, barDetail, sCoor, sRef, zone, quantity, stdPrice, orderPrice, null, null);
        }
        if (bAlu || barDetail.getComp() != KeyP.Composite.Un) {
            for (CompositeSection section : barDetail.getComposite()) {
                parentAlu = buildSolutionPart(stockSol, virtualWindow, barDetail, sCoor, sRef, zone, quantity, stdPrice, orderPrice, section, parentAlu);
            }
        }
        if (accinfo != null) {
            for (Accessory acc : barDetail.getAccs()) {
                addAccessory(accinfo, acc, sCoor, sRef, zone, quantity);
            }
        }
    }

    /**
     * The window's name, reference and quantity label every piece of its element tree.
     */
    final void addWindowParts(boolean bAlu, List<StockPiece> stockSol, List<AccInfo> accinfo, ActualWindow window, String zone, byte stdPrice, byte orderPrice) {
        addWindowPieces(bAlu, stockSol, accinfo, window.window, window.m_name,
                window.m_rif, zone, window.quantity, stdPrice, orderPrice);
    }

    /**
     * Depth first: the printable sections of this element, then its accessories, then each child
     * element with the same labels and quantity.
     */
    private void addWindowPieces(boolean bAlu, List<StockPiece> stockSol, List<AccInfo> accinfo, VirtualWindow virtualWindow, String sCoor, String sRef, String zone, int quantity, byte stdPrice, byte orderPrice) {
        virtualWindow.collectSections(false).stream().filter(section -> section.isPrint()).forEachOrdered(detail -> addSectionParts(bAlu, stockSol, accinfo, virtualWindow, detail, sCoor,
                sRef, zone, quantity, stdPrice, orderPrice));
        virtualWindow.getAccessories().forEach(acc -> addAccessory(accinfo, acc, sCoor, sRef, zone, quantity));
        virtualWindow.getChildren().forEach(child -> addWindowPieces(bAlu, stockSol, accinfo, child, sCoor, sRef, zone, quantity, stdPrice, orderPrice));
    }

    /**
     * Asks first, then makes the given division current and reassembles its windows that need it.
     */
    private void askRerunSolution(SolDivision current) {
        if (current.windowCount() > 0 && NorriNix.getInstance().confirm(NorriNix.bundle.getString("Rilanciare_l"), null)) {
            currentDivision = current;
            runAssembly(current.iterator(), null, false);
        }
    }

    /**
     * Marks the order modified before the lotto dialog and refreshes the division's view even when
     * nothing changed; reassembly is offered only when the dialog reports changed parameters.
     */
    final void recomputeCurrentDivision(boolean bNeedRules, ArchiveIf.Kind kind) {
        SolDivision sol = currentDivision;
        markModified();
        boolean paramsChanged = sol.showLottoDialog(divisions, bNeedRules, kind);
        notifyUpdate(WinDoc.UpdateMsg.addDiv, sol);
        if (paramsChanged) {
            askRerunSolution(sol);
        }
    }

    /**
     * Commits pending edits first so assembly reads current values. A single window w is assembled
     * even when frozen, while from an iterator only unfrozen windows are taken; with nothing to
     * assemble no task is started.
     */
    final void runAssembly(Iterator<ActualWindow> it, ActualWindow w, boolean bNeedRules) {
        NorriNix.getInstance().flushEdits();
        // The task's progress title reads the current division's name, so currentDivision must be
        // set.
        final var task = new AssemblyTask(false);
        if (w != null) {
            task.addWindow(w);
        } else if (it != null) {
            while (it.hasNext()) {
                ActualWindow window = it.next();
                if (window.isUnfrozen()) {
                    task.addWindow(window);
                }
            }
        }
        if (task.windowNames.isEmpty()) {
            return;
        }
        task.start();
    }

    /**
     * Opens the dialog of element vw of a window in the current division; once confirmed, that
     * window is assembled again. A cancelled dialog is not reported as an error.
     */
    final void edit(VirtualWindow vw) {
        try {
            vw.fillPanel(NorriNix.getInstance().archive, NorriNix.getInstance().clipboard, NorriNix.getInstance(), null, null);
        } catch (ArchiveException e) {
            if (e.isError()) {
                NorriNix.getInstance().reportError(e);
            }
            return;
        }
        markModified();
        // Windows are matched by the identity of their root element, so only the window owning vw
        // is assembled again.
        for (ActualWindow window : currentDivision) {
            if (window.window == vw.getRoot()) {
                runAssembly(null, window, false);
            }
        }
    }

    /**
     * Reads loose sections from a text file into m_sections, or an XML order into a review table
     * whose confirmed rows become windows. Any exception ends the import with a reported error,
     * and what was added before it stays.
     */
    final void importSections() {
        if (fileChooser2 == null) {
            fileChooser2 = new JFileChooser();
            fileChooser2.setSelectedFile(Arrange.getOutputFolder());
        }
        fileChooser2.setAcceptAllFileFilterUsed(false);
        fileChooser2.resetChoosableFileFilters();
        for (ExtensionFileFilter fileFilter : fileFilters) {
            fileChooser2.addChoosableFileFilter(fileFilter);
        }
        fileChooser2.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fileChooser2.showOpenDialog(NorriNix.getInstance()) == JFileChooser.APPROVE_OPTION) {
            String sPath = fileChooser2.getSelectedFile().getPath();
            // Rows of the review table may be copied.
            importTableModel.setModifiersFunction(row -> {
                return EnumSet.of(TableModelSb.Modify.canCopy);
            });
            try {
                if (!sPath.endsWith("xml")) {
                    double aLen;
                    double aAng1;
                    double aAng2;
                    try (FileReader fileReader = new FileReader(sPath);
                            BufferedReader lineReader = new BufferedReader(fileReader)) {
                        String line;
                        while ((line = lineReader.readLine()) != null) {
                            Section vMatch = new Section();
                            String[] sPieceData;
                            // Fields are split on File.pathSeparator, ';' on Windows and ':'
                            // elsewhere; each line needs exactly eight: code, length, left angle,
                            // right angle, quantity, finish, side and reference.
                            sPieceData = line.split(File.pathSeparator);
                            if (sPieceData.length != 8) {
                                throw new DataException();
                            }
                            try {
                                aLen = Utils.parseDouble(sPieceData[1]);
                            } catch (ParseException ex) {
                                throw new DataException(NorriNix.bundle.getString("Lunghezza_non_valida"));
                            }
                            // Lengths below 30 are refused, and each angle must lie between 1 and
                            // 179 degrees inclusive.
                            if (aLen < 30) {
                                throw new DataException(NorriNix.bundle.getString("Lunghezza_non_valida"));
                            }
                            try {
                                aAng1 = Utils.parseDouble(sPieceData[2]);
                            } catch (ParseException ex) {
                                throw new DataException(NorriNix.bundle.getString("Angolo_sinistro_non"));
                            }
                            try {
                                aAng2 = Utils.parseDouble(sPieceData[3]);
                            } catch (ParseException ex) {
                                throw new DataException(NorriNix.bundle.getString("Angolo_destro_non"));
                            }
                            if (aAng1 < 1 || aAng1 > 179) {
                                throw new DataException(NorriNix.bundle.getString("Angolo_sinistro_non"));
                            }
                            if (aAng2 < 1 || aAng2 > 179) {
                                throw new DataException(NorriNix.bundle.getString("Angolo_destro_non"));
                            }
                            short aQty;
                            // A non-numeric quantity throws NumberFormatException, which the outer
                            // handler reports like any other error.
                            if ((aQty = Short.parseShort(sPieceData[4])) <= 0) {
                                throw new DataException(NorriNix.bundle.getString("Quantit_non_valida"));
                            }
                            vMatch.setID(sPieceData[0]);
                            // The code must load from the archive with the finish given on the
                            // line, or the line is refused.
                            if (!vMatch.loadFromArchive(NorriNix.getInstance().archive,
                                    new Finish(sPieceData[5], sPieceData[5], ""), ArchiveIf.Use.Empty, (byte) 3, 0)) {
                                throw new DataException(NorriNix.bundle.getString("Section_inv"));
                            }
                            vMatch.setNum(aQty);
                            String aWing;
                            int wingIdx;
                            // Side H maps to wing -1 and L to -2, and anything else must be an
                            // integer: "H" gives -1, "HX" is refused and "3" gives 3.
                            if ((aWing = sPieceData[6]).length() <= 0) {
                                throw new DataException(NorriNix.bundle.getString("Immettere_un_lato"));
                            } else {
                                switch (aWing.charAt(0)) {
                                    case 'H':
                                        if (aWing.length() > 1) {
                                            throw new DataException(NorriNix.bundle.getString("Lato_profilo_non"));
                                        }
                                        wingIdx = -1;
                                        break;
                                    case 'L':
                                        if (aWing.length() > 1) {
                                            throw new DataException(NorriNix.bundle.getString("Lato_profilo_non"));
                                        }
                                        wingIdx = -2;
                                        break;
                                    default:
                                        wingIdx = Integer.parseInt(aWing);
                                }
                            }
                            vMatch.setWing(0, wingIdx);
                            vMatch.setRif(sPieceData[7]);
                            // Angles are read in degrees and stored in radians.
                            vMatch.setAngles(Math.toRadians(aAng1), Math.toRadians(aAng2));
                            try {
                                vMatch.setLength(aLen);
                            } catch (ArchiveException ex) {
                                throw new DataException(ex.getMessage());
                            }
                            Optional<Section> sTwin;
                            // Duplicate lines add up: a matching section of count 2 already
                            // present plus a line of 3 leave one section of 5.
                            if ((sTwin = vMatch.findMatch(m_sections)).isPresent()) {
                                sTwin.get().setNum((short) (vMatch.getSlotCount() + sTwin.get().getSlotCount()));
                            } else {
                                m_sections.add(vMatch);
                            }
                        }
                    }
                } else {
                    // The file is validated against the inline DTD, so an Order needs at least one
                    // Item and each Item needs Name, Width, Height, Hm, Pos and Sol.
                    Element root;
                    var reader = new DtdXmlReader(
                            "http://java.sun.com/dtd/order.dtd",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<!-- DTD for preferences -->"
                            + "<!ELEMENT Order (Item+,Optional*) >"
                            + "<!ATTLIST Order          Client CDATA #IMPLIED          Date CDATA #IMPLIED          IntColor CDATA #IMPLIED          ExtColor CDATA #IMPLIED          AccColor CDATA #IMPLIED          Note CDATA #IMPLIED >"
                            + "<!ELEMENT Item (Type*) >"
                            + "<!ATTLIST Item          Name CDATA #REQUIRED          Width CDATA #REQUIRED          Height CDATA #REQUIRED          Hm CDATA #REQUIRED          Pos CDATA #REQUIRED          Note CDATA #IMPLIED          Lotto CDATA #IMPLIED          Specchiato CDATA #IMPLIED          Sol CDATA #REQUIRED >"
                            + "<!ELEMENT Type (Optional*) >"
                            + "<!ATTLIST Type          Name CDATA #IMPLIED          Width CDATA #IMPLIED          Height CDATA #IMPLIED          WidthR CDATA #IMPLIED          HeightR CDATA #IMPLIED          Hm CDATA #IMPLIED          Series CDATA #IMPLIED          IntColor CDATA #IMPLIED          ExtColor CDATA #IMPLIED          AccColor CDATA #IMPLIED          Price CDATA #IMPLIED          Discount1 CDATA #IMPLIED          Discount2 CDATA #IMPLIED          Discount3 CDATA #IMPLIED>"
                            + "<!ELEMENT Optional EMPTY >"
                            + "<!ATTLIST Optional          Name CDATA #IMPLIED          Price CDATA #IMPLIED          Hm CDATA #IMPLIED          Measure CDATA #IMPLIED          RifM CDATA #IMPLIED          Um CDATA #IMPLIED          Value CDATA #IMPLIED          PriceT CDATA #IMPLIED          Discount1 CDATA #IMPLIED          Discount2 CDATA #IMPLIED          Discount3 CDATA #IMPLIED>");
                    var doc = reader.parse(sPath);
                    root = doc.getDocumentElement();
                    String sIntCol = root.getAttribute("IntColor");
                    String sExtCol = root.getAttribute("ExtColor");
                    NodeList nodes = root.getChildNodes();
                    importTableModel.clearRows();
                    List<ConfigNode> trs = typeOptions.getRoot().listChildren(true);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element item;
                        if (nodes.item(i) instanceof Element
                                && (item = (Element) nodes.item(i)).getNodeName().equals("Item")) {
                            ImportTableData newData;
                            newData = new ImportTableData();
                            newData.name = item.getAttribute("Name");
                            newData.tip = "";
                            // The type is found by exact path first, otherwise by case-insensitive
                            // name anywhere under the type folder, stored relative to it; with no
                            // match tip stays empty and the row is skipped on import.
                            if (typeOptions.getRoot().getChild(newData.name).exists()) {
                                newData.tip = newData.name;
                            } else {
                                trs.stream()
                                        .filter(tr -> tr.getName().equalsIgnoreCase(newData.name))
                                        .findFirst()
                                        .ifPresent(tr -> newData.tip = tr.relativeTo(typeOptions.getRoot()));
                            }
                            newData.bMirror = "true".equalsIgnoreCase(item.getAttribute("Specchiato"));
                            newData.lotto = item.getAttribute("Lotto");
                            newData.solution = item.getAttribute("Sol");
                            // Width, height and Hm must be integers; any other text aborts the
                            // whole import.
                            newData.width = Integer.parseInt(item.getAttribute("Width"));
                            newData.height = Integer.parseInt(item.getAttribute("Height"));
                            newData.hm = Integer.parseInt(item.getAttribute("Hm"));
                            newData.pos = item.getAttribute("Pos");
                            newData.note = item.getAttribute("Note");
                            // colors of the first type of the item
                            Element firstType = (Element) item.getChildNodes().item(0);
                            String aIntCol = firstType == null ? null : firstType.getAttribute("IntColor");
                            String aExtCol = firstType == null ? null : firstType.getAttribute("ExtColor");
                            // A color equal to the order-level one is stored as null, so only
                            // deviations are kept.
                            newData.intCol = sIntCol.equals(aIntCol) ? null : aIntCol;
                            newData.extCol = sExtCol.equals(aExtCol) ? null : aExtCol;
                            importTableModel.addRow(newData);
                        }
                    }
                    // Nothing is created until the user confirms the review table.
                    if (NorriNix.getInstance().confirmWithCancel(new JScrollPane(importTable),
                            NorriNix.bundle.getString("Importa"))) {
                        for (ImportTableData data : importTableModel.getRows()) {
                            if (data.tip == null || data.tip.isEmpty()) {
                                continue;
                            }
                            try {
                                ConfigNode xx;
                                WinDoc type = (WinDoc) (xx = typeOptions.getRoot().getChild(data.tip)).read();
                                Optional<SolDivision> sletto;
                                // Without a lotto the row joins the first division loaded from the
                                // same solution path; with one, the first division of that name.
                                if (data.lotto.isEmpty()) {
                                    sletto = divisions.stream()
                                            .filter(diva -> data.solution.equals(diva.paths[0]))
                                            .findFirst();
                                } else {
                                    sletto = divisions.stream()
                                            .filter(diva -> data.lotto.equals(diva.m_name))
                                            .findFirst();
                                }
                                // No division found: one is loaded from the named solution, taking
                                // the order's colors where they are given, and if loading fails it
                                // starts empty. addDivision skips the lotto dialog here, and the
                                // last division in the list is taken as the new one.
                                if (!sletto.isPresent()) {
                                    SolDivision divi = null;
                                    if (!data.solution.isEmpty()) {
                                        try {
                                            divi = SolDivision.load(NorriNix.getInstance().getFolder(NorriNix.solutionNames[0]).getChild(data.solution));
                                            divi.paths[0] = data.solution;
                                            if (!sIntCol.isEmpty()) {
                                                divi.m_finish.m_finInt = sIntCol;
                                            }
                                            if (!sExtCol.isEmpty()) {
                                                divi.m_finish.m_finExt = sExtCol;
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                    addDivision(true, divi, data.lotto, false);
                                    sletto = Optional.of(divisions.get(divisions.size() - 1));
                                }
                                currentDivision = sletto.get();
                                notifyUpdate(WinDoc.UpdateMsg.addDiv, currentDivision);
                                // The mirror flag is passed as the rebuild argument and
                                // changeMaterial is false, so the window is not assembled now; it
                                // then takes the row's note, quantity and reference and is scaled
                                // to the row's width and height.
                                addWindow(type, xx, false, data.bMirror).ifPresent(window -> {
                                    window.m_note = data.note;
                                    window.quantity = data.hm;
                                    window.m_rif = data.pos;
                                    try {
                                        window.window = window.window.cloneAndScale(NorriNix.getInstance().archive,
                                                new RealPoint(data.width, data.height),
                                                m_currPrice);
                                        notifyUpdate(WinDoc.UpdateMsg.addWindow, window);
                                    } catch (ArchiveException ex) {
                                        NorriNix.getInstance().reportError(ex);
                                    }
                                });
                            } catch (StorageException ex) {
                                // A type that cannot be read is reported and the next row is
                                // tried.
                                NorriNix.getInstance().reportError(ex);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                NorriNix.getInstance().reportError(e);
            }
        }
    }

    /**
     * Visits every division, printed or not: components refreshes each window's finish from the
     * archive, descr reloads descriptions, and for any other value the window is only updated.
     */
    final void reloadWindows(NorriNix.Reload reload) {
        for (SolDivision division : divisions) {
            division.iterator().forEachRemaining(window -> {
                switch (reload) {
                    case components:
                        window.window.refreshFinish(NorriNix.getInstance().archive,
                                window.m_finish, (byte) 1, m_currPrice);
                        break;
                    case descr:
                        window.window.loadDescriptions(NorriNix.getInstance().archive);
                        break;
                }
                window.update();
            });
        }
    }

    /**
     * Asks for a folder, then exports on a background task either every printed division (batch)
     * or only the current one.
     */
    final void exportSections(boolean batch) {
        if (fileChooser2 == null) {
            fileChooser2 = new JFileChooser();
        }

        fileChooser2.setAcceptAllFileFilterUsed(true);
        fileChooser2.resetChoosableFileFilters();
        fileChooser2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser2.setSelectedFile(Arrange.getOutputFolder());
        if (fileChooser2.showSaveDialog(NorriNix.getInstance()) == JFileChooser.APPROVE_OPTION) {
            List<SolDivision> divisionsToExport;
            if (batch) {
                divisionsToExport = divisions.stream().filter(division -> division.m_bPrint).collect(Collectors.toList());
            } else {
                divisionsToExport = Arrays.asList(currentDivision);
            }
            var task = new SectionExportTask(divisionsToExport, fileChooser2.getSelectedFile().getPath());
            task.start();
        }
    }

    /**
     * Returns the value and appends its description to sb: an explicit m_uw above zero wins;
     * otherwise m_com is looked up in the first comuni group listing it and its zone value is
     * taken from zoneValues for czt. When neither applies, 10 is returned and nothing is appended.
     */
    final double appendUValueDescription(StringBuilder sb) {
        double result;
        if (m_uw > 0.0) {
            result = m_uw;
            sb.append(MessageFormat.format(NorriNix.bundle.getString("_0_1_Zona_"), Utils.formatNumber(result)));
        } else if (m_com != null) {
            Map.Entry<?, HashMap<String, String>> group = NorriNix.getInstance().comuni.entrySet()
                    .stream()
                    .filter(e -> e.getValue().containsKey(m_com))
                    .findFirst()
                    .orElse(null);
            if (group != null) {
                String zone = group.getValue().get(m_com);
                result = NorriNix.getInstance().zoneValues.get(NorriNix.getInstance().czt).get(zone);
                sb.append(MessageFormat.format(NorriNix.bundle.getString("_0_1_Zona_2_W_m2K_3_"), m_com,
                        group.getKey(), zone, Utils.formatNumber(result)));
            } else {
                result = 10;
            }
        } else {
            result = 10;
        }
        return result;
    }

    /**
     * Exports each chosen division's panes to path off the event thread; the progress maximum is
     * the total pane count, and the dialog closes even when an export throws.
     */
    final class SectionExportTask extends ThreadedTask {

        private List<SolDivision> divisionsToExport;
        private String path;
        private ProgressDialog progress = new ProgressDialog(NorriNix.getInstance(),
                NorriNix.bundle.getString("Esporta_sezioni"), "", 0, 1, m_currPrice);

        SectionExportTask(List<SolDivision> divisions, String path) {
            super(NorriNix.getInstance());
            this.divisionsToExport = divisions;
            this.path = path;
        }

        @Override
        public final void doInBackground() {
            int total = divisionsToExport.stream().mapToInt(division -> division.countPanes()).reduce(0, Integer::sum);
            try {
                progress.setMaximum(total);
                divisionsToExport.stream().forEach(div -> div.exportTo(progress, path));
            } finally {
                progress.close();
            }
        }
    }

    /**
     * Assembles the collected windows of the current division in order; addWindow fills
     * windowNames and windowList together, so index i of one matches index i of the other.
     */
    final class AssemblyTask extends ThreadedTask {

        ArrayList<String> windowNames;
        private ArrayList<ActualWindow> windowList = new ArrayList<>();
        private ProgressDialog progress;

        AssemblyTask(boolean shown) {
            super(NorriNix.getInstance());
            progress = new ProgressDialog(NorriNix.getInstance(),
                    NorriNix.bundle.getString("Montaggio_per") + getCurrentDivision().m_name,
                    "", 0, 1,
                    m_currPrice);
            progress.shown = shown;
            windowNames = new ArrayList<>();
        }

        final void addWindow(ActualWindow w) {
            windowNames.add(w.kindCode);
            windowList.add(w);
        }

        @Override
        public final void doInBackground() {
            markModified();
            SolDivision sol = getCurrentDivision();
            // The maximum is the sum of countWindows over each window's element tree.
            progress.setMaximum(windowList.stream().mapToInt(window -> window.window.countWindows()).sum());
            ArchiveIf.Kind armInvalid = null;
            ActualWindow currentWindow = null;
            try {
                for (int i = 0; i < windowList.size(); i++) {
                    currentWindow = windowList.get(i);
                    currentWindow.applyArchive(progress, windowNames.get(i), sol);
                }
                // A cancelled run marks the division pending, which confirmClose checks for
                // administrators.
                if (progress.cancelled) {
                    sol.pending = true;
                }
            } catch (ArchiveException e) {
                // An archive error stops the run at the current window, whose marks are reset; its
                // kind then reopens the lotto dialog with rules required, after the progress
                // dialog is closed.
                e.showMessage(NorriNix.getInstance());
                armInvalid = e.getKind();
                if (currentWindow != null) {
                    currentWindow.window.resetMarks();
                }
            } catch (Throwable e) {
                SystemHelper.logException(e);
                if (currentWindow != null) {
                    currentWindow.window.resetMarks();
                }
            } finally {
                progress.close();
                ArchiveIf.clearErrors();
                // Views are invalidated whether the run finished, was cancelled or failed.
                notifyUpdate(WinDoc.UpdateMsg.invalidate, true);
                if (armInvalid != null) {
                    recomputeCurrentDivision(true, armInvalid);
                }
            }
        }
    }

    /**
     * Reprices every division with the given update kind, one progress step each, then refreshes
     * the loose sections from the archive with their own finish and reapplies their length.
     */
    final class UpdateDataTask extends ThreadedTask {

        private byte updateKind;
        private ProgressDialog progress = new ProgressDialog(NorriNix.getInstance(),
                NorriNix.bundle.getString("Aggiornamento_dati"), "", 0, getDivisionCount(), m_currPrice);

        UpdateDataTask(byte updateKind) {
            super(NorriNix.getInstance());
            this.updateKind = updateKind;
        }

        @Override
        public final void doInBackground() {
            try {
                for (SolDivision division : divisions) {
                    // On cancel, divisions already repriced keep their new prices, but views are
                    // not invalidated and the order is not marked modified.
                    if (progress.isCanceled()) {
                        progress.close();
                        return;
                    }
                    progress.setNote(division.m_name);
                    progress.advance(1);
                    division.applyPrice(updateKind);
                }
                try {
                    for (Section section : m_sections) {
                        section.refreshSection(NorriNix.getInstance().archive,
                                new Finish(section.getFinish(), section.getFinish(), ""),
                                updateKind, m_currPrice);
                        section.setLength(section.getLength());
                    }
                } catch (ArchiveException e) {
                    // The first archive error stops the remaining sections; the message is shown
                    // and the divisions stay repriced.
                    e.showMessage(NorriNix.getInstance());
                } finally {
                    ArchiveIf.clearErrors();
                }
                notifyUpdate(WinDoc.UpdateMsg.invalidate, true);
                markModified();
            } finally {
                progress.close();
            }
        }
    }

    final class ConfirmItem extends CheckItem {

        int kind;
        SolDivision division;

        ConfirmItem(String path, int kind, SolDivision d) {
            super(docTypeLabels[kind] + " - " + path + (d != null ? " - " + d.m_name : ""));
            this.kind = kind;
            this.division = d;
        }
    }
}
