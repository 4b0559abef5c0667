package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.SectionInp;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JPanel;

/**
 * Virtual component of window representing a skirting.
 */
public class Skirting extends VWBase implements Externalizable {

    static final long serialVersionUID = 01L;

    private transient SkirtingPanel skirtingData = null;

    private transient SingleDialog dialog = null;

    private boolean m_subSkirting = false;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // readExternal reads this flag in the same place, right after the base data.
        out.writeBoolean(m_subSkirting);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_subSkirting = in.readBoolean();
    }

    /**
     * Creates a virtual skirting.
     */
    public Skirting() {
        super(ArchiveIf.Use.Skirting, res.getString("Zoccolo"));
        // Default width is 96.0.
        m_width = 96.0;
    }

    /**
     * Copies all properties and values of skirting.
     * <p>
     *
     * @param modelWindow the window skirting
     */
    @Override
    public final void copyState(VirtualWindow modelWindow) {
        super.copyState(modelWindow);
        Skirting modelSkirting = (Skirting) modelWindow;
        m_subSkirting = modelSkirting.m_subSkirting;
    }

    /**
     * Copies sub skirting property from a skirting.
     * <p>
     *
     * @param modelWindow the model skirting
     */
    @Override
    public final void takeSettings(VirtualWindow modelWindow) {
        // Only the sub-skirting flag is copied. The base style is not touched.
        m_subSkirting = ((Skirting) modelWindow).m_subSkirting;
    }
    
    /**
     * Opens the dialog, then edits the properties.
     * <p>
     * 
     * @param parent the parent frame
     * @param archive the archive
     * @param origin the origin point
     * @throws ArchiveException if operation has missed in archive
     */
    @Override
    final void editProperties(Frame parent, CompsArchive archive, RealPoint origin) throws ArchiveException {
        // A cancelled dialog throws before super.editProperties is reached.
        fillPanel(archive, null, parent, null, null);
        super.editProperties(parent, archive, origin);
    }

    /**
     * Generates a dialog for verifying skirting and input if needed.
     * <p>
     *
     * @param archive the archive
     * @param classMap the class list map or null if opening from user dialog
     * @param parent the parent frame
     * @param scr the panel
     * @param info the rectangle
     * @throws ArchiveException if operation has missed in archive
     */
    @Override
    public final void fillPanel(CompsArchive archive, ClassListMap classMap, Frame parent, JPanel scr, Rectangle info)
            throws ArchiveException {
        if (dialog == null) {
            skirtingData = new SkirtingPanel();
            // The dialog is created once and reused, keeping the parent and mode of the first
            // call.
            dialog = new SingleDialog<>(parent, res.getString("Scegli_il_tipo_di"), classMap == null ? 0 : ActionDialog.COPY);
        }
        skirtingData.helper = classMap;
        skirtingData.window = this;
        skirtingData.m_subSkirting = m_subSkirting;
        dialog.setPanel(skirtingData);
        // Any result other than 1 aborts with NOERROR and leaves the flag unchanged.
        if (dialog.showDialog() != 1) {
            throw new SpaceException(SpaceException.Error.NOERROR);
        }
        applyShape(skirtingData, classMap != null);
    }

    /**
     * Applies data from modal dialog.
     * <p>
     *
     * @param s the dialog data
     * @param enabled the enabled
     */
    @Override
    final void applyShape(WindowDialog s, boolean enabled) {
        m_subSkirting = ((SkirtingPanel) s).m_subSkirting;
    }

    /**
     * Accepts any frame.
     *  @param enblock the enblock
     *
     */
    @Override
    public final boolean isApplicable(boolean enblock) {
        return true;
    }

    /**
     * Builds skirting from parameters set in archive.
     * The way is temporarily switched to the solution way when they differ.
     * <p>
     *
     * @param system the type code buffer
     * @param vs the build context
     */
    @Override
    final void buildRecursive(StringBuilder system, BuildContext vs) throws ArchiveException {
        WayInfo sd = new WayInfo();
        findWay(vs.getCompsSolution(), sd);
        ArchiveIf.Way bWay = vs.m_way;
        // The way is switched only when the solution gives a specific way that differs from the
        // current one and there is no sill.
        if (sd.way != ArchiveIf.Way.anyWay && sd.way != vs.m_way) {
            if (!sd.hasSill) {
                vs.m_way = sd.way;
            }
        }
        // Only wing 0 is built, starting from its lower side.
        VirtualWindow wing = children[0];
        int side = wing.cornerOf(0, true);
        buildWindow(side, vs);
        if (m_subSkirting) {
            // If the archive has no sub-skirting, the skirting is built without it.
            try {
                addSectionInp(new SectionInp(ArchiveIf.Use.SubSkirting, vs.m_way),
                        vs, 0, side, false);
            } catch (ArchiveException ex) {
            }
        }
        // The way is restored so later builds on the same context see the original.
        vs.m_way = bWay;
    }

}
