package Comps.Scheme;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyHA;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Scelte accessori di uno schema (schemeIndex): una riga AccChoice per accessorio, valida per la
 * sezione m_idSection o per tutte ("").
 */
public class ChoiceState extends FormPanel {
    static final long serialVersionUID = 1L;
    static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    /**
     * Column order follows AccChoice: id (system and code), description, section, quantity, size.
     */
    private static final ColumnDef[] columns = {
            new ColumnDef(res.getString("Sistema"), 60, 2),
            new ColumnDef(res.getString("Codice"), 100, 2),
            new ColumnDef(res.getString("Descrizione"), 200, 2),
            new ColumnDef(res.getString("Valido_solo_su"), 100, 2),
            new ColumnDef(res.getString("Quantit_"), 60, 4),
            new ColumnDef(res.getString("H"), 60, 4),
            new ColumnDef(res.getString("L"), 60, 4)};

    CompsArchive archive;
    int schemeIndex;
    /**
     * Series whose accessories can be chosen; when null, the selection name is the series.
     */
    String key;
    String m_idSection;
    Schemes.Scheme m_type;
    /**
     * The scheme takes the quantity from the choice (m_howmany), else from its rules.
     */
    boolean m_flag;
    /**
     * Size of the slot for schemes that depend on it, else null.
     */
    RealPoint m_size;
    String title;
    String selectionName;

    private final ChoiceModel model = new ChoiceModel();
    final List<AccChoice> choices = model.getRows();
    private final JLabel titleLabel = new JLabel();
    private boolean modified;

    public ChoiceState() {
        super(new BorderLayout());
        add(titleLabel, BorderLayout.NORTH);
        add(new JScrollPane(new DataTable(model)), BorderLayout.CENTER);
        model.getDataPanel().createControls(AccChoice.class, res);
        model.setModifiersFunction(i -> TableModelSb.editModes);
        model.setChangeListener(() -> modified = true);
    }

    /**
     * Prepares the choice for a slot of section m_idSection. A slot without size shows the
     * choices stored so far, which store then replaces; a slot with a size starts empty, and store
     * adds the new choices to those of the other sizes.
     */
    final void fill(HashMap<String, List<AccChoice>> acm) {
        load(m_size == null ? acm : null);
        titleLabel.setText(title);
    }

    /**
     * Shows the choices of map, each with the section code it is stored under.
     */
    final void load(HashMap<String, List<AccChoice>> map) {
        choices.clear();
        if (map != null)
            map.forEach((section, list) -> list.forEach(a -> {
                AccChoice c = new AccChoice(a);
                c.m_idSection = section;
                c.m_descr = describe(c.m_id);
                choices.add(c);
            }));
        ArrayList<ComboItem<String>> sections = new ArrayList<>();
        sections.add(new ComboItem<>("-"));
        if (m_idSection != null && !m_idSection.isEmpty())
            sections.add(new ComboItem<>(m_idSection));
        model.getDataPanel().setComboModel("m_idSection", new ItemListModel<>(sections));
        model.getDataPanel().setControlEnabled("m_howmany", m_flag);
        titleLabel.setText(selectionName);
        model.fireTableDataChanged();
    }

    /**
     * Writes the shown choices into map under their section code; with all, map holds only them.
     */
    final void store(HashMap<String, List<AccChoice>> map, boolean all) {
        if (all)
            map.clear();
        for (AccChoice c : choices)
            map.computeIfAbsent(c.m_idSection == null ? "" : c.m_idSection, s -> new ArrayList<>()).add(new AccChoice(c));
    }

    /**
     * @param check false marks the shown choices as unchanged and shows them again
     * @return whether the user changed the choices since they were shown
     */
    final boolean checkChanges(boolean check) {
        if (!check) {
            modified = false;
            model.fireTableDataChanged();
        }
        return modified;
    }

    private String describe(String id) {
        KeyA k = (KeyA) new KeyA(id).locate(archive);
        return k == null ? "" : k.displayName(archive);
    }

    final class ChoiceModel extends TableModelSb<AccChoice> {
        ChoiceModel() {
            super(columns, AccChoice.class);
        }

        /**
         * A new row is an accessory of the scheme that the series holds.
         */
        @Override
        public final AccChoice createRow() throws DataException {
            String series = key != null ? key : selectionName;
            JComboBox<ComboItem<String>> combo = new JComboBox<>();
            Utils.toStream(archive.iterateMatches(new KeyHA(schemeIndex)))
                    .filter(ha -> series == null || new KeyAS(ha.id(), series).exists(archive))
                    .forEach(ha -> combo.addItem(new ComboItem<>(ha.id(), ha.id() + ' ' + describe(ha.id()))));
            if (combo.getItemCount() == 0 || JOptionPane.showConfirmDialog(ChoiceState.this, combo, res.getString("Accessori"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
                throw new DataException();
            AccChoice c = new AccChoice();
            c.m_id = ((ComboItem<String>) combo.getSelectedItem()).value;
            c.m_descr = describe(c.m_id);
            c.m_idSection = m_idSection == null ? "" : m_idSection;
            c.m_howmany = 1;
            // without a slot size, any size the row form accepts (0.5 to 200)
            c.m_size = m_size == null ? new RealPoint(200, 0.5) : new RealPoint(m_size);
            return c;
        }
    }
}
