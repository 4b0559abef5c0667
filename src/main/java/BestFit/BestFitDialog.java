/*
 * Presents the best-fit settings as a form: each @Data-annotated field becomes a control through
 * createControls. The constructor lays five panels out in a grid, builds the controls into them,
 * and then attaches item models to the reference combo and the two check lists. verify runs before
 * each data transfer. On a non-committing pass it also enables the class list only when m_idx is
 * positive.
 */
package BestFit;

import BestFit.MaterialParam.Materials;
import Comps.ArchiveIf;

import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.ItemListModel;
import com.mirivia.swingEx.combo.ItemComboModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.GridHelper;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.Couple;

import java.util.BitSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;

public final class BestFitDialog extends FormPanel
{
    /**
     * Shared bundle that supplies the panel titles; it is also handed to createControls along with
     * the panels.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("BestFit.Res");

    @Data(control=Ctrl.TextField, format="Sfrido_Lame45")
    double m_scrap45;

    @Data(control=Ctrl.TextField, format="Sfrido_Lame90")
    double m_scrap90;

    @Data(control=Ctrl.ComboBox, format="Cropper", editable=true)
    BestFit.Croppers m_cropper;

    @Data(control=Ctrl.CheckBox, format="Usa_spezzoni")
    boolean m_bUseCrop;

    /**
     * One slot per Materials constant, shown as an indirect control keyed by that enum.
     */
    @Data(control=Ctrl.Indirect, enumClass=Materials.class, width=1)
    MaterialParam[] m_matP = new MaterialParam[Materials.values().length];

    @Data(control=Ctrl.ComboBoxEx, format="Riferimento_tagli", width=2)
    ArchiveIf.Quote m_refTrunc = ArchiveIf.Quote.Qt1;

    @Data(control=Ctrl.TextField, format="Minimo_45_", width=2)
    double m_minTrunc45;

    @Data(control=Ctrl.TextField, format="Minimo_90_", width=2)
    double m_minTrunc90;

    @Data(control=Ctrl.TextField, format="Massimo_45_90_", width=2)
    double m_maxTrunc;

    @Data(control=Ctrl.TextField, format="Maggiorazione_per_45", width=2)
    double m_truncBounded;

    @Data(control=Ctrl.TextField, format="Maggiorazione_per_curvo", width=2)
    double m_truncCurve;
    
    @Data(control=Ctrl.CheckBox, format="Abilita_tagli_90_", width=2)
    boolean m_bTruncOver90;

    @Data(control=Ctrl.CheckBox, format="Opposite", width=2)
    boolean m_bOppositeVerse;

    /**
     * Required check list with six entries, built in the constructor; the field has no initial
     * BitSet.
     */
    @Data(control=Ctrl.CheckList, toggles={Data.Toggle.horz, Data.Toggle.toogle, Data.Toggle.inPane}, required=true, width=3)
    BitSet m_bestFitMethods;

    /**
     * Required check list whose entries come from the classes list passed to the constructor, in
     * that list's order.
     */
    @Data(control=Ctrl.CheckList, toggles=Data.Toggle.inPane, required=true, width=4)
    BitSet m_classes = new BitSet();

    /**
     * Not annotated, so it gets no control; verify reads it to decide whether the class list is
     * enabled.
     */
    int m_idx;

    //-----------------------------------------------------------------------------------
    public BestFitDialog(List<Couple<Integer, String>> classes)
    {
        GridHelper grid = new GridHelper(this);
        // createControls receives this array, so the panel indices below decide where each group
        // of controls ends up.
        JPanel[] panels = new JPanel[5];

        panels[0] = new JPanel(new PanelLayout());
        setBorderTitle(panels[0], res.getString("Generali"));
        grid.add(panels[0], 0, 0, 2);

        // The layout is sized by the number of materials, matching the length of m_matP.
        panels[1] = new JPanel(new PanelLayout(Materials.values().length, true, true));
        grid.add(panels[1], 1, 0);

        panels[2] = new JPanel(new PanelLayout());
        setBorderTitle(panels[2], res.getString("Tagli"));
        grid.add(panels[2], 0, 1, 1, 2, 3);

        panels[3] = new JPanel();
        setBorderTitle(panels[3], res.getString("Metodi_di"));
        grid.add(panels[3], 2, 0, 2);

        panels[4] = new JPanel();
        grid.add(panels[4], 2, 1);

        // controls are created from the @Data annotated fields into the panels above
        createControls(getClass(), res, panels);
        // Models are attached only after createControls, because these field names refer to
        // controls that createControls creates.
        setComboModel("m_refTrunc", new ItemComboModel(ArchiveIf.quoteItems(false)));
        // The six entries are labelled with their number padded by two spaces on each side, so v =
        // 3 gives "  3  ".
        setComboModel("m_bestFitMethods", new ItemListModel(
                IntStream.rangeClosed(1, 6)
                .mapToObj(v -> new CheckItem("  " + Integer.toString(v) + "  ")))
        );
        // One entry per class, in list order, showing only the second member of each couple.
        setComboModel("m_classes", new ItemListModel(classes.stream()
                    .map(c -> new CheckItem(c.getSecond())).collect(Collectors.toList()))
        );
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final void verify(boolean bCommit) throws DataException
    {
        // On a committing pass the enabled state is left as it was; otherwise the class list is
        // enabled only for m_idx > 0, so an index of 0 disables it.
        if (!bCommit)setControlEnabled("m_classes", m_idx > 0);
        // The same bCommit flag is passed on, so one call serves both directions of the exchange
        // between fields and controls.
        transferData(bCommit, this);
    }
}
