/*
 * Manages named print layouts, each with optional grouping sets and one or more print definitions,
 * loaded from an XML storage node into a shared static list and written back when that list
 * changes. init must run first: it stores the frame, logo, bundles and output folder, then calls
 * load, which builds one Arrange per child of the root element. A working instance copies a stored
 * definition by id and name, and the dialogs edit that copy and push it back into the list on
 * Save. startPrinting runs a PrintJob on a background task: begin picks the output path and
 * document writer, the worker callback writes sections through the job, and finish closes the
 * writer and can open the result.
 */
package com.mirivia.printing;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.ThreadedTask;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.Splash;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.ExtensionFileFilter;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Working instances are separate from the entries in the static arranges list, because copyFrom
 * duplicates groupings, prints and sections in both directions, so edits to an instance reach the
 * list only through handleAction Save.
 */
public final class Arrange {
    /**
     * Supplies display names for the Font constants and every user message in this class, such as
     * logo errors and the printing splash title.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
    /**
     * Localizes text passed to PrintJob.addText; replaced by init or setBundle.
     */
    static ResourceBundle bundle = null;

    static {
        new Character('\u00b6');
    }

    /**
     * Fonts used in a print, with their attribute name, RTF style name and default value.
     */
    enum Font {
        normal("font", "Normal", "Arial-PLAIN-9"),
        header("fontH", "heading 1", "Arial-BOLD-14"),
        table("fontT", "heading 2", "Arial-BOLD-9");

        /**
         * XML attribute name that save uses for this font on the Style element.
         */
        final String descr;
        /**
         * Also fed into the DTD template in load, and save omits a font equal to it, so the stored
         * file only holds changed fonts.
         */
        final String def;
        final String rtf;

        Font(String descr, String rtf, String def) {
            this.descr = descr;
            this.rtf = rtf;
            this.def = def;
        }

        /**
         * Looks up the constant name in res, so every constant needs a key in that bundle.
         */
        @Override
        public final String toString() {
            return res.getString(name());
        }
    }

    private String m_id;
    private String m_name;
    private String m_note;
    /**
     * Stays rtf unless the loaded element has a non-empty fmt attribute or a Save picks another
     * file filter.
     */
    private DocType docType = DocType.rtf;

    private boolean enabled = true;
    /**
     * Null when the definition has no Grouping element with children; createEditor and fireChanged
     * check for null before using it.
     */
    private GroupingSet[] groupings = null;
    private BufferedImage image = null;
    /**
     * Rebuilt on every load call from the print.dtd resource template, with the font defaults and
     * document type names formatted in.
     */
    private static String dtdText;
    /**
     * Created lazily by handleAction or PrintJob.begin and kept per instance, so the chosen filter
     * and path persist between prints.
     */
    private PrintFileChooser fileDialog = null;
    /**
     * Set only when load receives a ConfigNode; while it is null save writes nothing.
     */
    private static ConfigNode storage = null;
    /**
     * Shared dirty flag: set by an upgraded document, Save and Delete; cleared by init, load and a
     * completed save.
     */
    private static boolean modified = false;
    /**
     * Passed to PrintJob.finish after a worker completes without error, to open the produced file.
     */
    static boolean openAfterPrint = true;
    /**
     * When null, PrintJob.begin returns false and nothing is printed.
     */
    private static File outputFolder = null;
    /**
     * Shared by all instances; load fills it only when it is empty, so a second init keeps the
     * definitions already held.
     */
    private static ArrayList<Arrange> arranges = new ArrayList<>();
    static AppFrame frame;
    static BufferedImage logoImage = null;
    static ImageIcon logoIcon = null;
    /**
     * Set only when the frame implements HeaderProvider; fireChanged hands it every instance that
     * has groupings.
     */
    static HeaderProvider changeListener = null;
    static boolean interactive = false;

    /**
     * Blank instance filled field by field by load or through copyFrom by handleAction Save.
     */
    Arrange() {
    }

    /**
     * One entry per Print element; PrintJob selects one through printIndex or the file chooser.
     */
    Xprint[] prints = null;

    /**
     * Creates a default arrange with one print holding a section for each column row
     *
     * @param columns  the column specifications of each section
     * @param suffix   print suffix
     */
    public Arrange(List<ColumnSpec[]> columns, String suffix) {
        m_id = "";
        m_name = "Default";
        m_note = "";
        prints = new Xprint[1];
        prints[0] = new Xprint();
        prints[0].suffix = suffix == null ? "" : suffix;
        prints[0].sections = new Xsection[columns.size()];
        int ix = 0;
        for (ColumnSpec[] row : columns) {
            prints[0].sections[ix] = new Xsection();
            prints[0].sections[ix++].setColumns(row);
        }
    }

    public Arrange(String id) {
        this(id, "Default");
    }

    /**
     * Falls back to the "Default" definition with the same id when the name is not found, and
     * throws only if neither exists. copyFrom does not touch the note, so it is set to an empty
     * string here.
     */
    public Arrange(String id, String name) {
        int ix;
        if ((ix = indexOf(id, name)) < 0) {
            ix = indexOf(id, "Default");
        }
        if (ix < 0) {
            throw new IllegalArgumentException("Cannot find a definition for " + id);
        }
        copyFrom(arranges.get(ix));

        m_note = "";
        fireChanged();
    }

    public final String getName() {
        return m_name;
    }

    public final String getNote() {
        return m_note;
    }

    /**
     * Save maps the chooser's current filter back to a type by comparing instances with ==, so the
     * chooser must hold these same filter objects.
     */
    public enum DocType {
        html (new ExtensionFileFilter("html", "html files")),
        docx (new ExtensionFileFilter("docx", "docx files")),
        rtf  (new ExtensionFileFilter("rtf", "rtf files")),
        pdf  (new ExtensionFileFilter("pdf", "pdf files")),
        direct  (null);

        ExtensionFileFilter fileFilter;

        DocType(ExtensionFileFilter fileFilter) {
            this.fileFilter = fileFilter;
        }
    }

    public final DocType getDocType() {
        return docType;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public static File getOutputFolder() {
        return outputFolder;
    }

    public final BufferedImage getImage() {
        return image;
    }

    /**
     * Returns null for a null node. A stream that ImageIO cannot decode gives InvLogoF; a decoded
     * image must be 40 to 720 pixels wide and 40 to 120 high, so 800 by 100 gives InvLogoD.
     * Storage and IO failures are reported as InvLogoF followed by the cause message in
     * parentheses.
     */
    public static BufferedImage readLogo(ConfigNode logoNode) throws DataException {
        BufferedImage img = null;
        try {
            if (logoNode != null) {
                try (InputStream is = logoNode.getInputStream()) {
                    img = ImageIO.read(is);
                }
                if (img == null) {
                    throw new DataException(res.getString("InvLogoF"));
                }
                if (img.getWidth() > 720 || img.getWidth() < 40 || img.getHeight() > 120 || img.getHeight() < 40) {
                    throw new DataException(res.getString("InvLogoD"));
                }
            }
        } catch (StorageException | IOException ex) {
            throw new DataException(MessageFormat.format("{0} ({1})", res.getString("InvLogoF"), ex.getMessage()));
        }
        return img;
    }

    public final GroupingSet[] getGroupings() {
        return groupings;
    }

    public final void setDocType(DocType dt) {
        docType = dt;
    }

    public final void disable(boolean b) {
        enabled = false;
    }

    public final void setImage(BufferedImage image) {
        this.image = image;
    }

    public final void setNote(String note) {
        m_note = note;
    }

    /**
     * Copies id, name, type, groupings and prints, but not note, image or enabled. Groupings are
     * replaced only when the source has some; otherwise this instance keeps its current ones. Each
     * print is rebuilt field by field with a cloned page format, copied font array and copied
     * sections, so later edits to either side stay separate.
     */
    final void copyFrom(Arrange other) {
        m_id = other.m_id;
        m_name = other.m_name;
        docType = other.docType;
        if (other.groupings != null) {
            groupings = new GroupingSet[other.groupings.length];
            Arrays.setAll(groupings, ix -> other.groupings[ix].copy());
        }
        prints = new Xprint[other.prints.length];
        Arrays.setAll(prints, ix -> {
            Xprint original = other.prints[ix];
            Xprint pr = new Xprint();
            pr.title = original.title;
            pr.suffix = original.suffix;
            pr.tableType = original.tableType;
            pr.vAlign = original.vAlign;
            pr.interLeave = original.interLeave;
            pr.invertHF = original.invertHF;
            pr.ftCenter = original.ftCenter;
            pr.ftLeft = original.ftLeft;
            pr.ftRight = original.ftRight;
            pr.hdLeft = original.hdLeft;
            pr.hdCenter = original.hdCenter;
            pr.hdRight = original.hdRight;
            // Copies into the target's existing font array, which must be at least as long as the
            // source's.
            System.arraycopy(original.m_fonts, 0, pr.m_fonts, 0, original.m_fonts.length);
            pr.pageFormat = (PageFormat)original.pageFormat.clone();
            pr.sections = new Xsection[original.sections.length];
            for (int i = 0; i < original.sections.length; i++) {
                pr.sections[i] = original.sections[i].copy();
            }
            return pr;
        });
    }

    /**
     * Chooses the print that PrintJob methods read; begin sets it only on the path without a
     * frame.
     */
    int printIndex = 0;

    /**
     * A null suffix selects the first print, and an unknown suffix gives -1. For suffixes "" and
     * "A", "A" gives 1 and "B" gives -1.
     */
    final int findPrintIndex(String loadSuffix) {
        return loadSuffix == null ? 0 : IntStream.range(0, prints.length)
                .filter(ix -> prints[ix].suffix.equals(loadSuffix))
                .findFirst()
                .orElse(-1);
    }

    /**
     * Return the cell titles of the first section of the specified printing
     */
    public final String[] getSectionTexts(String loadSuffix, int sect) {
        int ix;
        if ((ix = findPrintIndex(loadSuffix)) < 0 || prints[ix].sections.length <= 0) {
            return null;
        }
        String[] headers = new String[prints[ix].sections[0].getCellCount()];
        Arrays.setAll(headers, i -> prints[ix].sections[0].getCell(i).getLocalizedTitle());
        return headers;
    }

    /**
     * Instances without groupings are never passed to the listener.
     */
    public final void fireChanged() {
        if (groupings != null) {
            changeListener.attach(this);
        }
    }

    private static Desktop desktop = null;

    /**
     * Caches the Desktop and returns null where it is unsupported, so each caller checks for null.
     */
    private static Desktop getDesktop() {
        if (desktop == null && Desktop.isDesktopSupported()) {
            desktop = Desktop.getDesktop();
        }
        return desktop;
    }

    /**
     * A failure to open the folder is swallowed, so the call has no visible effect in that case.
     */
    public static void openOutput() {
        try {
            Desktop desktop = getDesktop();
            if (desktop != null) {
                desktop.open(outputFolder);
            }
        } catch (IOException ex) {
        }
    }

    public static void setBundle(ResourceBundle bnd) {
        bundle = bnd;
    }

    /**
     * Initialize the printing module
     *
     * @param frame          parent frame to be used for popups
     * @param outputPath     working folder path
     * @param source         storage node of the print definitions
     * @param logoFileUrl    the URL of the logo file
     * @param uiBundle       ResourceBundle for translation of user interface words
     * @param isInteractive  if set indicates an interactive user interface frame is present
     */
    public static void init(AppFrame frame, File outputPath, ConfigNode source, URL logoFileUrl, ResourceBundle uiBundle, boolean isInteractive) throws ParserConfigurationException, IOException, StorageException, SAXException {
        Arrange.frame = frame;
        if (logoFileUrl != null) {
            logoIcon = new ImageIcon(logoFileUrl);
            logoImage = ImageIO.read(logoFileUrl);
        }
        if (frame instanceof HeaderProvider) {
            changeListener = (HeaderProvider) frame;
        }
        bundle = uiBundle;
        interactive = isInteractive;
        modified = false;
        outputFolder = outputPath;
        if (outputFolder != null && !outputFolder.exists()) {
            outputFolder.mkdirs();
        }
        load(frame instanceof PrintSupport ? (PrintSupport) frame : null, source);
    }

    /**
     * The source is either a ConfigNode, which also becomes the save target, or an InputStream;
     * any other type fails the cast. If the frame's upgrade changes the parsed document, modified
     * is set so the next save writes the upgraded form.
     */
    private static void load(PrintSupport pf, Object source) throws ParserConfigurationException, IOException, StorageException, SAXException {
        dtdText = MessageFormat.format(SystemHelper.readResource("com/mirivia/printing/print.dtd"),
            Font.normal.def, Font.header.def, Font.table.def, DocType.docx.name(), DocType.rtf.name(), DocType.pdf.name(), DocType.html.name(),
            Integer.valueOf(5), Integer.valueOf(1)
        );
        modified = false;
        if (arranges.isEmpty()) {
            DtdXmlReader reader = new DtdXmlReader("http://java.sun.com/dtd/printing.dtd", dtdText);
            Document doc;
            if (source instanceof ConfigNode) {
                storage = (ConfigNode) source;
                doc = reader.parse(storage);
            } else {
                doc = reader.parse((InputStream) source);
            }
            if (doc != null) {
                if (pf != null && pf.upgrade(doc)) {
                    modified = true;
                }
                NodeList nodeLst = doc.getDocumentElement().getChildNodes();
                for (int s = 0; s < nodeLst.getLength(); s++) {
                    try {
                        // lets the catch below handle an undeclared TransformerException
                        if (false) {
                            throw (TransformerException) null;
                        }
                        Element line = (Element) nodeLst.item(s);
                        Arrange arrange = new Arrange();
                        arrange.m_id = line.getAttribute("ID");
                        arrange.m_name = line.getAttribute("Name");
                        String dt;
                        // An empty fmt keeps the rtf default; an unknown name makes valueOf throw
                        // IllegalArgumentException, which the TransformerException catch does not
                        // handle.
                        if (!(dt = line.getAttribute("fmt")).isEmpty()) {
                            arrange.docType = DocType.valueOf(dt);
                        }
                        NodeList list = line.getChildNodes();
                        for (int ix = 0; ix < list.getLength(); ix++) {
                            Element e = (Element) list.item(ix);
                            // A Grouping element sets groupings only when it has children; any
                            // other child element replaces prints with one Xprint per child.
                            if (e.getNodeName().equals("Grouping")) {
                                NodeList l1;
                                if ((l1 = e.getChildNodes()).getLength() > 0) {
                                    arrange.groupings = new GroupingSet[l1.getLength()];
                                    Arrays.setAll(arrange.groupings, i -> GroupingSet.fromXml((Element) l1.item(i)));
                                }
                            } else {
                                NodeList l2 = e.getChildNodes();
                                arrange.prints = new Xprint[l2.getLength()];
                                Arrays.setAll(arrange.prints, i -> Xprint.fromXml((Element) l2.item(i)));
                            }
                        }
                        // Notifies the listener before the definition is added to the list.
                        arrange.fireChanged();
                        arranges.add(arrange);
                    } catch (TransformerException exc) {
                        SystemHelper.logException(exc);
                    }
                }
            }
        }
    }

    /**
     * Runs only when storage exists, is writable and something changed, and rebuilds the whole
     * tree from the shared list. Attributes equal to their default are left out: fmt for direct,
     * tableType Continue, vAlign Center, hdLeft Factory, the other header and footer slots None,
     * and fonts equal to their def.
     */
    public static void save() throws StorageException, ParserConfigurationException {
        if (storage != null && storage.isWritable() && modified) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element template = (Element) doc.appendChild(doc.createElement("Arranges"));
            for (Arrange arrange : arranges) {
                Element arrNode = (Element) template.appendChild(doc.createElement("Arrange"));
                arrNode.setAttribute("ID", arrange.m_id);
                arrNode.setAttribute("Name", arrange.m_name);
                if (arrange.docType != DocType.direct) {
                    arrNode.setAttribute("fmt", arrange.docType.name());
                }
                if (arrange.groupings != null) {
                    Element grNode = (Element) arrNode.appendChild(doc.createElement("Grouping"));
                    for (GroupingSet groups : arrange.groupings) {
                        groups.writeXml(doc, grNode);
                    }
                }
                // A Printing element is always written, even when a print has no sections, because
                // load needs it to rebuild the prints array.
                Element pNode = (Element) arrNode.appendChild(doc.createElement("Printing"));
                for (Xprint pr : arrange.prints) {
                    Element details = (Element) pNode.appendChild(doc.createElement("Print"));
                    details.setAttribute("title", pr.title);
                    if (pr.suffix.length() > 0) {
                        details.setAttribute("suffix", pr.suffix);
                    }
                    Element prStyle = (Element) details.appendChild(doc.createElement("Style"));
                    if (pr.interLeave) {
                        prStyle.setAttribute("interLeave", "true");
                    }
                    if (pr.invertHF) {
                        prStyle.setAttribute("invertHF", "true");
                    }
                    if (pr.tableType != Xprint.TableType.Continue) {
                        prStyle.setAttribute("tableType", pr.tableType.name());
                    }
                    if (pr.vAlign != Xprint.AlignType.Center) {
                        prStyle.setAttribute("vAlign", pr.vAlign.name());
                    }
                    if (pr.hdLeft != Xprint.Style.Factory) {
                        prStyle.setAttribute("hdLeft", pr.hdLeft.name());
                    }
                    if (pr.hdCenter != Xprint.Style.None) {
                        prStyle.setAttribute("hdCenter", pr.hdCenter.name());
                    }
                    if (pr.hdRight != Xprint.Style.None) {
                        prStyle.setAttribute("hdRight", pr.hdRight.name());
                    }
                    if (pr.ftLeft != Xprint.Style.None) {
                        prStyle.setAttribute("ftLeft", pr.ftLeft.name());
                    }
                    if (pr.ftCenter != Xprint.Style.None) {
                        prStyle.setAttribute("ftCenter", pr.ftCenter.name());
                    }
                    if (pr.ftRight != Xprint.Style.None) {
                        prStyle.setAttribute("ftRight", pr.ftRight.name());
                    }
                    for (Font fnt : Font.values()) {
                        if (!pr.m_fonts[fnt.ordinal()].equals(fnt.def)) {
                            prStyle.setAttribute(fnt.descr, pr.m_fonts[fnt.ordinal()]);
                        }
                    }
                    // Stores the full page geometry in points as decimal text, plus the
                    // orientation constant.
                    Element prPaper = (Element) details.appendChild(doc.createElement("Paper"));
                    prPaper.setAttribute("width", Double.toString(pr.pageFormat.getWidth()));
                    prPaper.setAttribute("height", Double.toString(pr.pageFormat.getHeight()));
                    prPaper.setAttribute("ix", Double.toString(pr.pageFormat.getImageableX()));
                    prPaper.setAttribute("iy", Double.toString(pr.pageFormat.getImageableY()));
                    prPaper.setAttribute("iwidth", Double.toString(pr.pageFormat.getImageableWidth()));
                    prPaper.setAttribute("iheight", Double.toString(pr.pageFormat.getImageableHeight()));
                    prPaper.setAttribute("orientation", Integer.toString(pr.pageFormat.getOrientation()));
                    for (Xsection cl : pr.sections) {
                        cl.writeXml(doc, details);
                    }
                }
            }
            DtdXmlReader.write(doc, storage, "http://java.sun.com/dtd/printing.dtd", false);
            // Cleared only after the write returns, so a failed write leaves the changes pending
            // for the next save.
            modified = false;
        }
    }

    /**
     * Needs an exact match on both id and name and returns the first such index, or -1.
     */
    private static int indexOf(String id, String name) {
        return IntStream.range(0, arranges.size()).filter(i -> {
            if (arranges.get(i).m_id.equals(id) && arranges.get(i).m_name.equals(name)) {
                return true;
            }
            return false;
        }).findFirst().orElse(-1);
    }

    /**
     * Returns null when there are no groupings, so callers must handle that case.
     */
    protected final FormPanel createEditor() {
        if (groupings == null) {
            return null;
        }
        return new GroupDialog(this);
    }

    /**
     * Lists only definitions with this instance's id and preselects the one whose name matches, if
     * any.
     */
    final void fillCombo(JComboBox<Arrange> cb) {
        List<Arrange> list = arranges.stream().filter(i -> i.m_id.equals(m_id)).collect(Collectors.toList());
        cb.setModel(new ItemListModel<>(list));
        list.stream().filter(i -> m_name.equals(i.m_name)).findFirst().ifPresent(i -> cb.setSelectedItem(i));
    }


    /**
     * Invoked from the arrange dialog when one of its buttons is pressed
     *
     * @param action name of the pressed button
     * @param param the name to save under, or the arrange to load or delete
     */
    final void handleAction(String action, Object param) {
        if (fileDialog == null) {
            fileDialog = new PrintFileChooser(this, outputFolder);
        }
        switch (action) {
            case "Save":
                FileFilter ff = fileDialog.getFileFilter();
                Arrays.stream(DocType.values()).filter(dt -> dt.fileFilter == ff).findFirst().ifPresent(dt -> docType = dt);
                m_name = param.toString();
                Arrange arr = new Arrange();
                arr.copyFrom(this);
                int ix;
                if ((ix = indexOf(m_id, m_name)) < 0) {
                    arranges.add(arr);
                } else {
                    arranges.set(ix, arr);
                }
                modified = true;
                break;
            case "Load":
                // Pulls the stored definition into this instance and syncs the chooser filter with
                // its document type.
                copyFrom((Arrange) param);
                dialog.setActive(false);
                fileDialog.setFileFilter(docType.fileFilter);
                break;
            case "Delete":
                // Compares by display name, because toString returns the name, so any definition
                // named "Default" is kept.
                if (param.toString().equals("Default")) {
                    JOptionPane.showMessageDialog(dialog, res.getString("Cannot_delete"));
                    return;
                }
                arranges.remove((Arrange) param);
                modified = true;
                break;
        }
    }

    private ArrangeDialog dialog = null;

    /**
     * The dialog is built once per instance and reused on later calls.
     */
    public final void showDialog() {
        if (dialog == null) {
            dialog = new ArrangeDialog(this);
        }
        dialog.setActive(false);
        JOptionPane.showConfirmDialog(
                frame,
                dialog.panel,
                ResourceHandler.String.BTN_MOD.toString(),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );
        dialog.setActive(true);
    }

    @Override
    public final String toString() {
        return m_name;
    }

    /**
     * Sorts the caller's list in place, so it must be mutable, and reads groupings[key.group], so
     * groupings must be set and each group index must be in range. Each key first gets the index
     * of the group within its set that holds its order, or 0 when none does.
     */
    public final <T> void dispatch(PrintJob pd, RowVisitor<T> visitor, List<? extends SortKey> keys, T data) {
        if (keys.isEmpty()) {
            return;
        }
        for (SortKey key : keys) {
            key.index = groupings[key.group].findGroupOf(key.order()).orElse(0);
        }
        // sort the keys by group index and order
        Collections.sort(keys, (first, second) -> {
            int result;
            // For example, a key in group 1 against one in group 0 gives 1, so the group 0 key
            // sorts first; the group index decides next.
            if ((result = first.group - second.group) == 0) {
                result = first.index - second.index;
            }
            if (result != 0) {
                return result;
            }
            GroupingSet gs = groupings[first.group];
            // Unordered sets with differing orders use the group's own comparison; otherwise the
            // key's natural order decides.
            if (!gs.ordered && second.order() != first.order()) {
                Group group = gs.getGroup(first.index);
                return group.compare(first.order(), second.order());
            } else {
                return first.compareTo(second);
            }
        });
        // group the keys by their combined key and visit the groups in key order
        final Map<Long, ? extends List<? extends SortKey>> map = keys.stream().collect(Collectors.groupingBy(SortKey::combinedKey));
        map.entrySet().stream()
                .sorted((a, b) -> Long.compare(a.getKey(), b.getKey()))
                .forEach(entry -> {
                    if (!entry.getValue().isEmpty()) {
                        visitor.visit(pd, entry.getValue(), data);
                    }
                });
    }

    /**
     * Class for printing one document into a file
     */
    public class PrintJob {
        /**
         * True after begin or newPage and false once a section starts, so newPage does not break a
         * page that is still empty.
         */
        private boolean pageStarted;
        /**
         * Pending page break taken from the current section's nextPage flag; writeSection consumes
         * it.
         */
        private boolean pageBreak;
        /**
         * Column count currently set on the writer; writeSection switches the writer when a
         * section needs a different count.
         */
        private int columns = 1;
        private int sectionIndex = 0;
        /**
         * -1 until markSection runs, which makes restart do nothing.
         */
        private int markedSection = -1;
        private DocumentWriter writer = null;
        public String outputPath;
        private final String baseName;
        private final String suffix;
        private final BufferedImage logo;
        private Arrange arrange = Arrange.this;

        PrintJob(String baseName, String suffix, BufferedImage logoImage) {
            this.logo = logoImage;
            this.baseName = baseName;
            this.suffix = suffix;
        }

        /**
         * Must be called when the print is finished
         *
         * @throws IOException
         */
        final void finish(boolean open) throws IOException {
            if (writer != null) {
                writer.endSection();
                writer.close();
                Desktop desktop;
                if (open && writer.getName() != null && (desktop = Arrange.getDesktop()) != null) {
                    desktop.open(new File(writer.getName()));
                }
                writer = null;
            }
            if (frame != null) {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        /**
         * Returns false with no output folder or when the chooser is cancelled. With a frame, the
         * chooser decides print, path and type. Without one, the suffix selects the print and the
         * path is built: folder /out, base "Sales", suffix "Q1" and rtf give /out/Sales-Q1.rtf,
         * and an empty suffix gives /out/Sales.rtf.
         */
        final boolean begin() throws IOException {
            Xprint pr;
            DocType dt;
            if (outputFolder == null) {
                outputPath = null;
                return false;
            }
            if (frame != null) {
                if (arrange.fileDialog == null) {
                    arrange.fileDialog = new PrintFileChooser(arrange, outputFolder);
                }
                if ((pr = arrange.fileDialog.chooseOutput(suffix, baseName)) == null) {
                    // cancelled
                    return false;
                }
                outputPath = arrange.fileDialog.selectedPath;
                dt = arrange.fileDialog.docType;
            } else {
                printIndex = arrange.findPrintIndex(suffix);
                dt = getDocType();
                pr = prints[printIndex];
                outputPath = outputFolder + "/" + baseName + (pr.suffix.length() > 0 ? "-" + pr.suffix : "") + "." + dt.name();
            }

            // The wait cursor is reset by finish.
            if (frame != null) {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            switch (dt) {
                case html:
                    writer = new HtmlWriter(arrange, outputPath, pr);
                    break;
                case rtf:
                    writer = new RtfWriter(arrange, outputPath, pr, logo);
                    break;
                case docx:
                    writer = new DocxWriter(arrange, outputPath, pr);
                    break;
                case pdf:
                    writer = new PdfWriter(arrange, outputPath, pr);
                    break;
                case direct:
                    writer = new PrintJobWriter(arrange, outputPath, pr, logo, arrange.fileDialog != null && arrange.fileDialog.previewRequested);
                    break;
                default:
                    throw new java.lang.IllegalArgumentException("Unimplemented document type");
            }
            sectionIndex = 0;
            pageStarted = true;
            pageBreak = false;

            // Looks for the first section with nonzero width and throws NoPar if it reaches the
            // last one without finding any. Widths 0, 0, 5 stop at index 2, while 0, 0, 0 throw.
            // If that section has several columns, the writer is switched before any content.
            if (pr.sections.length > 0) {
                int i;
                for (i = 0; pr.sections.length > 0 && pr.sections[i].width == 0; i++) {
                    if (i == pr.sections.length - 1) {
                        throw new IllegalArgumentException(res.getString("NoPar"));
                    }
                }
                if (pr.sections[i].nCols > 1) {
                    writer.onPage(false, pr.sections[i].nCols, pr.sections[i].spCol);
                    columns = pr.sections[i].nCols;
                }
            }
            return true;
        }

        /**
         * Return the width of cell i in the full width of the line
         *
         * @param   i
         * @return  ratio between 0.0 and 1.0
         */
        public final double widthRatio(int i) {
            Xsection ps = arrange.prints[printIndex].sections[sectionIndex];
            int w = ps.getCell(i).m_width;
            if (w == 0) {
                return 0.0;
            }
            int w1 = i;
            while (w1 > 0) {
                // Proceed to the beginning of our line
                if (ps.getCell(w1).m_break == 1) {
                    break;
                }
                w += ps.getCell(--w1).m_width;
            }
            w1 = i + 1;
            while (w1 < ps.getCellCount()) {
                // Proceed to the end of our line
                if (ps.getCell(w1).m_break == 1) {
                    break;
                }
                w += ps.getCell(w1++).m_width;
            }
            return ps.getCell(i).m_width / (double)w / ps.nCols;
        }

        public final double getZoom() {
            return writer.getFontScale();
        }

        public final Rectangle2D.Double getBounds() {
            return writer.getImageableBounds();
        }

        public final void firstSection() {
            gotoSection(0);
        }

        /**
         * Moving to a section also loads its page-break flag, so the next write honours it.
         */
        private void gotoSection(int ix) {
            pageBreak = arrange.prints[printIndex].sections[sectionIndex = ix].nextPage;
        }

        public final void markSection() {
            markedSection = sectionIndex;
        }

        /**
         * Returns to the section saved by markSection; before any mark, markedSection is -1 and
         * nothing happens.
         */
        public final void restart() {
            // Does nothing until finish has been called.
            if (markedSection >= 0) {
                gotoSection(markedSection);
            }
        }

        public final boolean hasContent() {
            return arrange.prints[printIndex].sections[sectionIndex].width > 0;
        }

        /**
         * Advance to the next physical section, no matter if it is visible
         *
         * @return whether the new section has content
         */
        public final boolean nextSection() {
            if (sectionIndex == arrange.prints[printIndex].sections.length - 1) {
                return false;
            }
            pageBreak = arrange.prints[printIndex].sections[++sectionIndex].nextPage;
            return hasContent();
        }

        public final String getSectionTitle() {
            return arrange.prints[printIndex].sections[sectionIndex].getTitle();
        }

        /**
         * Start a new page unless one has just been started
         */
        public final void newPage() {
            try {
                if (!pageStarted) {
                    writer.endSection();
                    writer.onStart();
                }
                pageStarted = true;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Ends any open section first, and localizes only String values, using the UI bundle.
         */
        public final void addText(Object text, boolean localize) {
            try {
                writer.endSection();
                if (localize && text instanceof String) {
                    text = Utils.localize(text.toString(), bundle);
                }
                writer.writeNormal(text);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Works on a copy of the current section, so the new columns do not change the stored
         * definition.
         */
        public final SectionWriter writeGrid(String title, ColumnSpec[] cols) {
            final Xsection ps = arrange.prints[printIndex].sections[sectionIndex].copy();
            ps.setColumns(cols);
            return writeSection(title, "", ps, 0);
        }

        /**
         * Returns null for a zero-width section, so callers must check. A column change switches
         * the writer and drops any pending break; otherwise a pending break starts a page first.
         * pageStarted is then cleared, the previous section is ended and the new one started.
         */
        private SectionWriter writeSection(String title, String text, Xsection ps, int lineSpacing) {
            if (ps.width == 0) {
                return null;
            }
            try {
                if (title == null) {
                    title = ps.getTitle();
                }
                if (ps.nCols != columns) {
                    writer.onPage(true, ps.nCols, ps.spCol);
                    columns = ps.nCols;
                    pageBreak = false;
                }
                if (pageBreak) {
                    newPage();
                    pageBreak = false;                          // Reset the page head indicator
                }
                pageStarted = false;
                writer.endSection();
                return writer.startSection(ps, title, text, 0);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        public final SectionWriter writeCell(String title, String text) {
            return writeSection(title, text, arrange.prints[printIndex].sections[sectionIndex], 0);
        }

        /**
         * Uses the text as the section title with an empty body.
         */
        public final SectionWriter writeText(String text) {
            return writeCell(text, "");
        }

    }

    /**
     * Does nothing without a splash, which exists only while a frame-based print runs.
     */
    public final void setStatus(String kw) {
        if (splash != null) {
            splash.setMessage(kw);
        }
    }
    Splash splash = null;

    /**
     * Uses intent as the file base name and the first print, with no starter, logo or completion
     * callback.
     */
    public final void print(String intent, Consumer<PrintJob> worker) {
        startPrinting(null, intent, null, null, worker, null);
    }

    /**
     * The report type acts as the suffix that selects the print and names the file.
     */
    public final void print(String intent, String reportType, Consumer<PrintJob> worker) {
        startPrinting(null, intent, reportType, null, worker, null);
    }

    /**
     * The job runs on a background task. It prints only when the optional starter agrees and begin
     * succeeds, then shows a splash if there is a frame, runs the worker and finishes with
     * openAfterPrint. Any failure is logged and shown through the frame. The finally block closes
     * the splash, finishes again to close a writer left open by a failure while ignoring IO
     * errors, and then calls done with null.
     */
    public final void startPrinting(BooleanSupplier starter, String baseName, String reportType, BufferedImage logo, Consumer<PrintJob> worker, Consumer<?> done) {
        final PrintJob pd = new PrintJob(baseName, reportType, logo);
        new ThreadedTask(frame) {
            @Override
            public final void doInBackground() {
                try {
                    if ((starter == null || starter.getAsBoolean())
                            && pd.begin()) {

                        if (frame != null) {
                            splash = new Splash(logoIcon, res.getString("Printing"), baseName, Splash.Mode.left_center);
                            splash.open();
                        }
                        try {
                            worker.accept(pd);
                        } catch (RuntimeException ex) {
                            SystemHelper.logException(ex);
                            // Rethrows the IO failure that the PrintJob methods wrapped, so the
                            // message shown to the user is the original one; any other error as it is.
                            throw ex.getCause() != null ? ex.getCause() : ex;
                        }
                        pd.finish(Arrange.openAfterPrint);
                    }
                } catch (Throwable ex) {
                    SystemHelper.logException(ex);
                    if (frame != null) {
                        frame.error(ex.getMessage(), null);
                    }
                } finally {
                    if (splash != null) {
                        splash.close();
                    }
                    try {
                        pd.finish(false);
                    } catch (IOException ex) {
                    }
                    if (done != null) {
                        done.accept(null);
                    }
                }
            }
        }.start();
    }
}
