/*
 * Dialog page that edits a Staves element. Its @Data fields become controls through
 * createControls, and verify moves values between the fields and the controls through
 * transferData. Staves.fillPanel sets m_angle (in degrees), m_bSecond, hasSash and m_flag before
 * the dialog is shown, and reads them back after it is confirmed. The second angle's control is
 * enabled only while the double-stave checkbox is ticked.
 */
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
            control = DataPanel.Ctrl.ComboBoxEx,
            format = "Posizione_fermavetri")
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
     * Edited as one text field per Angle constant; the control named "m_angle_1" is the second
     * angle.
     */
    @Data(
            control = DataPanel.Ctrl.TextField,
            enumClass = Angle.class)
    public double[] m_angle = new double[2];

    @Data(
            control = DataPanel.Ctrl.CheckBox,
            format = "DoubleStave",
            toggles = Data.Toggle.toogle)
    public boolean m_bSecond;
    public boolean hasSash;

    public StavesPage() {
        super(new PanelLayout());

        createControls(this.getClass(), res);

        setComboModel("m_flag", new ItemListModel(CompsSolution.gbPosItems()));

        // Keeps the second angle field enabled exactly when the checkbox is ticked, each time it
        // changes.
        addChangeListener("m_bSecond", C -> setControlEnabled("m_angle_1", ((JCheckBox) C).isSelected()));
    }

    @Override
    public final void verify(final boolean B) throws DataException {
    	
        if (B == false) {
            // The item at GbPos.no.ordinal() + 1 can be chosen only when the staves sit inside a
            // sash; for example, if no has ordinal 0, item 1 is the one gated.
            enableItem("m_flag", (byte) CompsSolution.GbPos.no.ordinal() + 1, hasSash);

            // Sets the enabled state again here, because the change listener fires only when the
            // checkbox changes.
            setControlEnabled("m_angle_1", ((JCheckBox) getControl("m_bSecond")).isSelected());
        }

        transferData(B, this, new String[0]);
    }
}
