/*
 * Staves pane element that keeps up to two stave angles in radians and a flag saying whether the
 * second one is used. fillPanel shows StavesPage with the angles in degrees. After the user
 * confirms, applyShape copies the values back as normalized radians, and the glazing-bead flag is
 * passed to the enclosing VWSash if there is one. prepareBuild creates one section per active
 * angle, internal then external when the second is on, and layoutChildren reads sectionList by the
 * same indexes, so both must use the same count. Older stream formats are handled through
 * StorageFactory.readVersion.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Utils;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JPanel;

/**
 * Doghe
 *
 */
public class Staves extends VWPane implements Externalizable {

    static final long serialVersionUID = 1;
    /**
     * Angles in radians; index 1 is only used for building when m_bSecond is true.
     */
    private double[] m_angle = new double[2];
    private boolean m_bSecond;

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        
        // Data older than version 39 holds only the first angle as one double; the second angle
        // and m_bSecond keep their current values.
        if(StorageFactory.readVersion() < 39){
            this.m_angle[0] = oi.readDouble();
        }else{
            // The array is replaced by the one stored, so its length comes from the stream, and
            // the loops over m_angle.length follow it.
            m_angle = (double[]) StorageFactory.readObject(oi);
            m_bSecond = oi.readBoolean();
        }
        
        // Data older than version 28 carries one Section after the angles; it is moved into
        // sectionList and skipped when null.
        if (StorageFactory.readVersion() < 28) {
            Section section = (Section) oi.readObject();
            if (section != null) {
                sectionList.add(section);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // Always writes the current format, matching the version 39 and later branch of
        // readExternal, with no trailing section.
        out.writeObject(m_angle);
        out.writeBoolean(m_bSecond);
    }

    public Staves() {
        super(ArchiveIf.Use.Staves, res.getString("Doghe"));

        Arrays.fill(m_angle, 0);
    }

    @Override
    final boolean acceptsUse(final ArchiveIf.Use use) {
        return use == ArchiveIf.Use.Staves ? true : false;
    }

    @Override
    final void refreshLayout() throws SpaceException {
        super.refreshLayout();

        // Runs after the base checks and rejects circular outlines with INV_CURVE and any concave
        // vertex with INVALID_SPACE.
        if (isCircle()) {
            throw new SpaceException(SpaceException.Error.INV_CURVE);
        }
        if (concaveCount() != 0) {
            throw new SpaceException(SpaceException.Error.INVALID_SPACE);
        }
    }

    @Override
    public final void takeSettings(final VirtualWindow SRC) {
        super.takeSettings(SRC);

        final Staves staves = (Staves) SRC;

        m_bSecond = staves.m_bSecond;
        // Copies as many entries as the source holds, so this array must be at least as long as
        // the source's.
        System.arraycopy(staves.m_angle, 0, m_angle, 0, staves.m_angle.length);

        // Unlike copyState, takeSettings also passes m_flag to the nearest VWSash ancestor;
        // getParent() must not be null here.
        getParent().findAncestor(VWSash.class)
                .ifPresent((TR) -> TR.applyLayer(m_flag));
    }

    @Override
    public final void copyState(final VirtualWindow SRC) {
        super.copyState(SRC);

        final Staves staves = (Staves) SRC;

        m_bSecond = staves.m_bSecond;
        System.arraycopy(staves.m_angle, 0, m_angle, 0, staves.m_angle.length);
    }

    @Override
    final void editProperties(final Frame owner, final CompsArchive archive, final RealPoint anchor) throws ArchiveException {
        // The dialog runs before the base editProperties. Cancelling throws NOERROR, so
        // editProperties stops before super.editProperties and no message is shown.
        fillPanel(archive, null, owner, null, null);

        super.editProperties(owner, archive, anchor);
    }

    /**
     * Both are created on the first fillPanel and reused after that; they are transient and so
     * never serialized.
     */
    private transient StavesPage page = null;
    private transient SingleDialog dialog = null;

    @Override
    public final void fillPanel(final CompsArchive archive, final ClassListMap classMap, final Frame owner, final JPanel panel, final Rectangle bounds) throws ArchiveException {
        // The sash is looked up first so that page.hasSash can tell StavesPage.verify whether the
        // bead-position item may be enabled.
        Optional<VirtualWindow> sash = getParent().findAncestor(VWSash.class);

        if (dialog == null) {
            page = new StavesPage();

            // The COPY action is decided only when the dialog is first created; later calls reuse
            // it whatever classMap they pass.
            dialog = new SingleDialog(owner, res.getString("Propriet_delle_doghe"), classMap == null ? 0 : ActionDialog.COPY);
        }
        dialog.setPanel(page);

        page.helper = classMap;

        page.window = this;
        // The page edits degrees, while the element stores radians.
        Arrays.setAll(page.m_angle, (i) -> Math.toDegrees(m_angle[i]));
        page.m_bSecond = m_bSecond;
        page.hasSash = sash.isPresent();
        page.m_flag = m_flag;
        // A result of 0 is taken as cancel and ends the edit with NOERROR, which callers see as
        // not being an error.
        if (dialog.showDialog() == 0) {
            throw new SpaceException(SpaceException.Error.NOERROR);
        }

        // applyShape does not use the hasHelper argument.
        applyShape(page, classMap != null);

        // The flag chosen in the page is then applied to the enclosing sash, if there is one.
        sash.ifPresent((C2) -> C2.applyLayer(page.m_flag));
    }

    @Override
    final void applyShape(final WindowDialog dialogData, final boolean hasHelper) {
        final StavesPage stavesPage = (StavesPage) dialogData;

        // Converts each page value from degrees back to radians and passes it through
        // Utils.normalizeHalfTurn before storing it.
        Arrays.setAll(m_angle, (i) -> Utils.normalizeHalfTurn(Math.toRadians(stavesPage.m_angle[i]), 0));
        m_bSecond = stavesPage.m_bSecond;
        m_flag = stavesPage.m_flag;
    }

    @Override
    final Space getBaseSpace() {
        return this;
    }

    @Override
    final void layoutChildren(final CompsArchive D, final RealPoint P) throws ArchiveException {
        if (isBuilt()) {
            // The index returned by placeProtectionBar is where layoutAndApply starts, after the
            // stave sections are placed.
            int firstIdx = placeProtectionBar(layoutSpaces());
            // One section per active angle, 1 or 2. sections.get(i) relies on prepareBuild having
            // added them in the same order.
            for (int i = 0; i < (m_bSecond ? m_angle.length : 1); i += 1) {
                // Fills obliquely when the angle is oblique or when the outline is not
                // rectangular.
                fillAlongSpace(space, sectionList.get(i),
                        Utils.isOblique(m_angle[i])
                        || !isRectangular2(),
                        m_angle[i], null);
            }

            layoutAndApply(space, firstIdx, sectionCount());
        }
        super.layoutChildren(D, P);
    }

    @Override
    public final int sideOf(final Section S) {
        // The result depends only on the first angle: -2 when it is a multiple of pi, otherwise
        // -1; S is not read.
        if (Utils.isMultipleOfPi(m_angle[0])) {
            return -2;
        }

        return -1;
    }

    @Override
    final boolean flagDiffers(final boolean M) {
        // Both branches test only the first angle.
        if (M) {
            return Utils.isMultipleOfPi(m_angle[0]);
        }

        return Utils.isOddQuarterTurn(m_angle[0]);
    }

    @Override
    final void prepareBuild(final BuildContext contexts) throws ArchiveException {
        // Cleared first so each build starts from no sections, which also drops a section loaded
        // from data older than version 28.
        sectionList.clear();

        Section S;
        SectionInp SI = new SectionInp(use);
        // The same SectionInp is reused for both sections, and its verse and hint are changed
        // before each addSection call.
        if (m_bSecond) {
            SI.setMode(SectionInp.Idx.way);
        }
        for (int i = 0; i < (m_bSecond ? m_angle.length : 1); i += 1) {
            if (m_bSecond) {
                SectionInp.Verse VE = i == 0 ? SectionInp.Verse.internal : SectionInp.Verse.external;

                SI.setVerse(VE);
                SI.m_hint = VE.toString();
            }

            S = contexts.addSection(SI);

            // Only the first section's thickness is taken off contexts.m_tickness, even when two
            // sections are added.
            if (i == 0) {
                contexts.m_tickness -= S.getTickness();
            }

            sectionList.add(S);
        }
    }

    @Override
    public final void drawAll(final CompsArchive arc, final Graphics2D g, final byte mode) {
        super.drawAll(arc, g, mode);

        // Only the first angle's slope is drawn.
        drawSlope(g, m_angle[0]);

        draw(g);
    }
}
