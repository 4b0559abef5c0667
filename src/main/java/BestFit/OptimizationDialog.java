/*
 * Swing form for the optimization settings of each section: a searchable combo selects the
 * SectionOpt being edited, and a card panel shows the controls for its optimization type. verify
 * binds widget values to the selected section and validates them; its first call that does not
 * come from a widget also builds the cropper and section combo models. Choosing a cropper copies
 * its scrap, reference and method settings into the section. Copy, paste and copy-to-all move
 * sections through the shared clipboard, keyed by this dialog. Two table models edit the section's
 * lists of crop lengths and refuse any crop shorter than the section's required length.
 */
package BestFit;

import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.ItemListModel;
import com.mirivia.swingEx.combo.GuardedListModel;
import com.mirivia.swingEx.combo.ListComboModel;
import com.mirivia.swingEx.combo.SearchableComboBox;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.RangeException;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class OptimizationDialog extends FormPanel {
    static final ResourceBundle res = ResourceBundle.getBundle("BestFit.Res");
    /**
     * Column definitions are built in the static block from the resource bundle before any dialog
     * exists.
     */
    private static ColumnDef[] lengthColumns;
    private static ColumnDef[] stockColumns;
    private BestFit bestFit;
    private final SearchableComboBox<SectionOpt> sectionSelector;
    private final JPanel cardPanel;
    private final JPanel[] typePanels;
    private final CropTableModel diffTable;
    private final CropAmountTableModel cropsTable;
    private final ClassListMap clipboard;
    boolean initialized;
    ArrayList<SectionOpt> sections;

    public OptimizationDialog(BestFit parentFit, ClassListMap clipboard) {
        super(new BorderLayout());
        this.sectionSelector = new SearchableComboBox();
        this.cardPanel = new JPanel(new CardLayout());
        // One panel per SectionOpt type, indexed by ordinal.
        this.typePanels = new JPanel[SectionOpt.Type.values().length];
        this.diffTable = new OptimizationDialog.CropTableModel(lengthColumns);
        this.cropsTable = new OptimizationDialog.CropAmountTableModel(stockColumns);
        // Stays true until the first verify call that does not come from a widget builds the combo
        // models.
        this.initialized = true;
        this.sections = new ArrayList();
        this.setTitle(res.getString("Ottimizzazione"));
        this.clipboard = clipboard;
        this.bestFit = parentFit;
        this.setBorderTitle(this.sectionSelector, res.getString("Tagli"));
        this.add(this.sectionSelector, "North");
        JPanel father = new JPanel(new PanelLayout());
        JPanel method = new JPanel();
        JPanel equal = new JPanel(new PanelLayout());
        this.setBorderTitle(method,
                res.getString("Metodi_di"));
        father.add(method);
        SectionOpt.Type[] types;
        int length = (types = SectionOpt.Type.values()).length;
        // Each type panel is registered in the card layout under its enum name, which
        // showSectionCard uses to pick it.
        for (int i = 0; i < length; i++) {
            SectionOpt.Type type = types[i];
            this.typePanels[type.ordinal()] = new JPanel(new PanelLayout());
            this.typePanels[type.ordinal()].setPreferredSize(new Dimension(200, 120));
            this.cardPanel.add(this.typePanels[type.ordinal()], type.name());
        }
        this.cardPanel.setPreferredSize(new Dimension(200, 120));
        JPanel panelEditor = new JPanel();
        this.createControls(SectionOpt.class, res, father
                , this.typePanels[SectionOpt.Type.Ideale.ordinal()]
                , method
                , equal
                , panelEditor
                , this.typePanels[SectionOpt.Type.Diverse.ordinal()]);
        father.add(equal);
        this.add(father, "West");
        this.add(panelEditor, "Center");
        this.add(this.cardPanel, "South");

        // Reacts only while the section model's selectionAllowed flag is false. The chosen
        // cropper's scrap values, the section material's references and its method bits overwrite
        // the section, then those five fields are pushed back to the widgets. Data errors during
        // that refresh are ignored.
        addChangeListener("m_cropperIdx"
                , (comp) -> {
                    if (!((GuardedListModel) this.sectionSelector.getModel()).selectionAllowed) {
                        CropperParams params =
                                this.bestFit.getParams(((JComboBox<?>) comp).getSelectedIndex());
                        SectionOpt section;
                        (section = this.selectedSection()).m_scrap45 = params.m_scrap45;
                        section.m_scrap90 = params.m_scrap90;
                        section.m_rifA = params.materials[section.sortKey].m_refA;
                        section.m_rifB = params.materials[section.sortKey].m_refB;
                        // Clearing and then OR-ing copies the cropper's method bits into the
                        // section's existing set.
                        section.m_optEff.clear();
                        section.m_optEff.or(params.m_bestFitMethods);

                        try {
                            this.transferData(false, section,
                                    new String[]{"m_scrap45", "m_scrap90", "m_rifA", "m_rifB",
                                            "m_optEff"});
                        } catch (DataException ignored) {
                        }
                    }
                });
        // The new type is read from its widget into the section before the matching card is shown.
        this.addChangeListener("m_typeOpt"
                , (comp) -> {
                    try {
                        this.transferData(true, this.selectedSection(),
                                new String[]{"m_typeOpt"});
                    } catch (DataException ignored) {
                    }

                    this.showSectionCard();
                });
        // Six check entries, labelled 1 to 6 with padding spaces.
        this.setComboModel("m_optEff", new ItemListModel(
                IntStream.rangeClosed(1, 6)
                        .mapToObj((i) -> new CheckItem(new StringBuilder()
                                .append("  ").append(Integer.toString(i))
                                .append("  ").toString()))));
        this.setComboModel("m_crops", this.cropsTable);
        // The Standard card holds a caption and an empty label at component index 1, which verify
        // fills with the section's accLength.
        this.typePanels[SectionOpt.Type.Standard.ordinal()].add(new JLabel(res.getString("Lunghezza")));
        this.typePanels[SectionOpt.Type.Standard.ordinal()].add(new JLabel());
        this.setBorderTitle(this.typePanels[SectionOpt.Type.Ideale.ordinal()],
                res.getString("Parametri_ideale"));
        this.setComboModel("m_diff", this.diffTable);
        this.diffTable.getDataPanel().createControls(Crop.class, res);
        // Rows of this table are created with a count of 0, so the count field is hidden in its
        // editor.
        this.diffTable.getDataPanel().hideField("howmany");
        this.cropsTable.getDataPanel().createControls(Crop.class, res);
    }

    public final SectionOpt selectedSection() {
        return (SectionOpt) this.sectionSelector.getSelectedItem();
    }

    @Override
    public final void verify(boolean fromWidget) throws DataException {
        // The combo models are built lazily here. Each section gets an icon sized to the combo's
        // font height plus 4, and the dialog guards the section model.
        if (!fromWidget && this.initialized) {
            this.setComboModel("m_cropperIdx",
                    new ListComboModel(this.bestFit.getCropperNames()));
            int height = this.sectionSelector.getFontMetrics(this.sectionSelector.getFont()).getHeight();
            GuardedListModel<SectionOpt> sectionModel;
            (sectionModel = new GuardedListModel(this.sections.stream().map((opt1) -> {
                opt1.icon = Comps.compsarchive.ArchiveIcons.loadIcon(this.sectionSelector, opt1.m_id,
                        height + 4);
                return opt1;
            }))).setGuard(this);
            this.sectionSelector.setModel(sectionModel);
            this.showSectionCard();
            this.initialized = false;
        }

        SectionOpt section;
        transferData(fromWidget, (section = this.selectedSection()));

        // Widget values are checked only when they come from a widget. Standard needs accLength at
        // least the required length. Ideale needs a positive step and a minimum above the required
        // length and below the maximum. Diverse needs at least one row. For example, required 1200
        // with an Ideale minimum of 1200 is rejected.
        if (fromWidget) {
            switch (section.m_typeOpt) {
                case Standard:
                    if (section.accLength < section.getRequiredLength()) {
                        throw new DataException(res.getString("Barra_standard_non"));
                    }
                    break;
                case Ideale:
                    if (section.m_stepIdeal <= 0.0 ||
                            section.m_minIdeal <= section.getRequiredLength() ||
                            section.m_minIdeal >= section.m_maxIdeal) {
                        throw new DataException(res.getString("Barra_ideale_non"));
                    }
                    break;
                case Diverse:
                    if (this.diffTable.getRowCount() == 0) {
                        throw new DataException(res.getString("Barre_non_valide"));
                    }
            }
        } else {
            ((JLabel) this.typePanels[SectionOpt.Type.Standard.ordinal()]
                    .getComponent(1))
                    .setText(Double.toString(section.accLength));
        }

        this.showSectionCard();
    }

    private void showSectionCard() {
        ((CardLayout) this.cardPanel.getLayout())
                .show(this.cardPanel, this.selectedSection().m_typeOpt.name());
    }

    @Override
    public final void paste() {
        ArrayList pastedItems;
        if ((pastedItems = this.clipboard.getAllOf(this)) != null) {
            // Only the first clipboard entry is used, and it overwrites the selected section.
            this.selectedSection().copyFrom((SectionOpt) pastedItems.get(0));
            this.tryCommit(false);
            this.showSectionCard();
        }
    }

    @Override
    public final void copyToSelf() {
        // copySelection commits the selected section and puts it on the clipboard. Every other section
        // then receives it, and the clipboard is emptied.
        if (this.copySelection()) {
            ArrayList copiedItems;
            if ((copiedItems = this.clipboard.getAllOf(this)) != null) {
                for (int i = 0; i < this.sections.size(); ++i) {
                    if (i != this.sectionSelector.getSelectedIndex()) {
                        this.sections.get(i).copyFrom((SectionOpt) copiedItems.get(0));
                    }
                }

                this.clipboard.removeAllOf(this);
            }
        }
    }

    @Override
    public final boolean copySelection() {
        // The selected section must commit before it is copied. The clipboard entries of this
        // dialog are then replaced by a single copy.
        if (this.tryCommit(true)) {
            this.clipboard.removeAllOf(this);

            try {
                SectionOpt clipboardSection = new SectionOpt(this.bestFit);
                clipboardSection.copyFrom(this.selectedSection());
                this.clipboard.addOf(this, clipboardSection);
            } catch (NumberFormatException e1) {
                // A number format error while copying aborts without putting anything on the
                // clipboard.
                return false;
            }

            this.showSectionCard();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean canSwitch(boolean fromWidget) {
        // Switching is allowed for non-widget calls, or when the clipboard holds entries for this
        // dialog.
        if (!fromWidget) {
            return true;
        } else if (this.clipboard.getAllOf(this) != null) {
            return true;
        } else {
            return false;
        }
    }

    static {
        lengthColumns =
                new ColumnDef[]{new ColumnDef(res.getString("Lunghezza"), 100, 4)};
        stockColumns =
                new ColumnDef[]{new ColumnDef(res.getString("Spezzoni"), 100, 4),
                        new ColumnDef(res.getString("Howmany"), 100, 4)};
    }

    /**
     * Table of crop lengths; rows count as duplicates when their lengths are nearly equal. Rows
     * can be inserted and deleted but are not re-sorted, and column 0 is the sort column.
     */
    final class CropTableModel extends TableModelSb {
        private OptimizationDialog dialog;

        public CropTableModel(ColumnDef[] allColumns) {
            super(allColumns);
            this.dialog = OptimizationDialog.this;
            this.setEqualityTest((crop1, crop2) -> {
                return Utils.isNear(((Crop) crop1).len, ((Crop) crop2).len);
            });
            this.setModifiersFunction((i) -> {
                return EnumSet.of(Modify.canDelete, Modify.canInsert, Modify.avoidSort);
            });
            super.sortColumn = 0;
        }

        @Override
        public final TableData createRow() throws DataException {
            return new Crop(0.0D, 0);
        }

        @Override
        public final void showEditor(boolean commit, TableData table) throws DataException {
            Crop crop = (Crop) table;
            CropTableModel model = this;
            super.showEditor(commit, crop);
            // A crop shorter than the required length is refused when the editor's values are
            // committed. The table allows no edits of existing rows, so only inserted rows get here.
            if (commit) {
                SectionOpt section;
                if (crop.len < (section = model.dialog.selectedSection()).getRequiredLength()) {
                    throw new RangeException(false, OptimizationDialog.res.getString("Lunghezza"),
                            Utils.formatNumber(section.getRequiredLength()));
                }
            }

        }
    }

    /**
     * Table of crop lengths with quantities; rows with nearly equal lengths count as duplicates.
     * Only the quantity column is editable in place, and new rows start with a quantity of 1.
     */
    final class CropAmountTableModel extends TableModelSb {
        private OptimizationDialog dialog;

        public CropAmountTableModel(ColumnDef[] allColumns) {
            super(allColumns);
            this.dialog = OptimizationDialog.this;
            this.setEqualityTest((crop1, crop2) -> {
                return Utils.isNear(((Crop) crop1).len, ((Crop) crop2).len);
            });
            this.setModifiersFunction((i) -> {
                return this.insertDeleteModes;
            });
        }

        @Override
        public final boolean isCellEditable(int row, int col) {
            return col > 0;
        }

        @Override
        public final TableData createRow() throws DataException {
            return new Crop(0.0D, 1);
        }

        @Override
        public final void showEditor(boolean commit, TableData table) throws DataException {
            Crop crop = (Crop) table;
            CropAmountTableModel model = this;
            super.showEditor(commit, crop);
            // As in the length table, a committed crop shorter than the section's required length
            // raises a range error quoting that length.
            if (commit) {
                SectionOpt section;
                if (crop.len < (section = model.dialog.selectedSection()).getRequiredLength()) {
                    throw new RangeException(false, OptimizationDialog.res.getString("Lunghezza"),
                            Utils.formatNumber(section.getRequiredLength()));
                }
            }

        }
    }
}
