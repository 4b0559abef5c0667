/*
 * Shows a table of price-variation entries and keeps it in step with the base page's discounts
 * list. The constructor wires the table and the DataPanel editor; verify reloads the series combo
 * before verifyTable runs, and the inner model copies rows to or from discounts on commit.
 * showEditor checks each edited row. It rejects a negative absolute value and rejects rows that
 * carry no variation.
 */
package Comps.Discount;

import com.mirivia.swingEx.checklist.ItemListModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public final class DiscountDialog extends DiscountPageBase<DiscountSection> {
    final static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    /**
     * Seven columns in display order; each entry takes a resource label, a width and a third
     * numeric setting.
     */
    private final static ColumnDef[] columns = new ColumnDef[]{
            new ColumnDef(res.getString("Nome"), 150, 2),
            new ColumnDef(res.getString("Serie"), 100, 2),
            new ColumnDef(res.getString("Data"), 100, 2),
            new ColumnDef(res.getString("Variazione"), 100, 4),
            new ColumnDef(res.getString("Var"), 100, 4),
            new ColumnDef(res.getString("Impiego"), 120, 2),
            new ColumnDef(res.getString("Tipo"), 120, 2),
    };
    private final DiscountModel model;
    private final DataTable table;
    /**
     * Fixed by the constructor; it decides which DataPanel fields are shown and how showEditor
     * treats m_apply.
     */
    private boolean readOnly = false;

    public DiscountDialog(boolean readOnly) {
        model = new DiscountModel(columns);
        table = new DataTable(model);
        this.readOnly = readOnly;
        setTitle(res.getString("Variazioni_Prezzi_Profili"));
        add(new JScrollPane(table));
        DataPanel dp = model.getDataPanel();
        dp.createControls(DiscountSection.class, res);
        dp.setComboModel("m_kind", new DefaultComboBoxModel(DiscountSection.m_uses));
        dp.setComboModel("m_tipo", new DefaultComboBoxModel(DiscountSection.m_typeS));
        // In readOnly mode the editor panel is added under the "apply" title; otherwise the
        // m_apply and m_bAbs fields are hidden from it.
        if (readOnly)
            addPanel((JComponent) dp, res.getString("apply"));
        else {
            dp.hideField("m_apply");
            dp.hideField("m_bAbs");
        }
    }

    @Override
    public final void verify(boolean commit) throws DataException {
        // The series list is reloaded from the archive only when commit is false, and before
        // verifyTable runs.
        if (!commit)
            model.getDataPanel().setComboModel("m_ss", new ItemListModel(archive.getSeriesEntries()));
        verifyTable(model, commit);
    }

    @Override
    final TableModelSb<DiscountSection> getTableModel() {
        return model;
    }

    @Override
    final ExtensionFilter getExtensionFilter() {
        return new ExtensionFilter(".vs");
    }

    final class DiscountModel extends TableModelSb {
        public DiscountModel(ColumnDef[] columns) {
            super(columns, DiscountSection.class);
            setModifiersFunction(i -> editModes);
        }

        @Override
        public final void onCommit(boolean commit) throws DataException {
            // On commit the edited rows replace the discounts list; otherwise the rows are
            // reloaded from it, dropping unsaved edits.
            if (commit)
                Utils.copyList(getRows(), discounts);
            else
                Utils.copyList(discounts, getRows());
        }

        @Override
        public final void showEditor(boolean commit, TableData value) throws DataException {
            DiscountSection value1 = (DiscountSection) value;
            super.showEditor(commit, value1);
            if (commit) {
                // An absolute variation keeps only m_var, so every per-item value is reset to zero
                // before the checks below.
                if (value1.m_bAbs) {
                    Arrays.fill(value1.m_vars, 0);
                }
                if (value1.m_bAbs && value1.m_var < 0)
                    throw new DataException(res.getString("Val_range"));
                // A row counts as varied if any m_vars value or m_var is nonzero. For example,
                // m_bAbs true, m_vars {2,3} and m_var 0 become {0,0} and 0, so the row is
                // rejected.
                boolean varia = Arrays.stream(value1.m_vars).anyMatch(d -> d != 0) || (value1.m_var != 0);
                // In readOnly mode a row whose m_apply is 0 is treated as unvaried even when it
                // holds values.
                if (readOnly && varia && (value1.m_apply == 0))
                    varia = false;
                if (!varia)
                    throw new DataException(res.getString("Nessuna_variazione"));
            }
        }
    }
}
