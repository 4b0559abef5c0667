package NorriNix.VirtualWindow;

import Comps.compsarchive.CompsSolution;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.layout.PanelLayout;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;

/**
 * Pagina per l'editing delle doghe
 */
public final class StavesPage extends WindowDialog {

    static final ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");

    @Data(
            value = DataPanel.Ctrl.ComboBoxEx,
            description = "Posizione_fermavetri")
    public byte m_flag;

    enum Angle {
        Angolo1,
        Angolo2;
        
        @Override
        public final String toString() {
            
            return res.getString(this.name());
        }
    }

    /**
     * Angles here are in degrees. The Angle constants supply the labels of the two elements,
     * addressed as m_angle_0 and m_angle_1.
     */
    @Data(
            value = DataPanel.Ctrl.TextField,
            dataTo = Angle.class)
    public double[] m_angle = new double[2];

    @Data(
            value = DataPanel.Ctrl.CheckBox,
            description = "DoubleStave",
            toggle = Data.Toggle.toogle)
    public boolean m_bSecond;
    public boolean hasSash;

    public StavesPage() {
        super(new PanelLayout());

        bindFields(this.getClass(), res);

        setModel("m_flag", new ItemListModel(CompsSolution.getGbPositions()));

        // The second angle can be edited only while the double-stave box is ticked.
        addAction("m_bSecond", C -> enableField("m_angle_1", ((JCheckBox) C).isSelected()));
    }

    @Override
    public final void verify(final boolean B) throws DataException {
    	
        if (B == false) {
            // The cast binds to the ordinal alone, so the value is an int one past GbPos.no's
            // ordinal. hasSash is passed along as the third argument.
            setValue("m_flag", (byte) CompsSolution.GbPos.no.ordinal() + 1, hasSash);

            // This syncs the enabled state on the initial pass, because the checkbox action fires
            // only when the box changes.
            enableField("m_angle_1", ((JCheckBox) getField("m_bSecond")).isSelected());
        }

        check(B, this, new String[0]);
    }
}
