/*
 * Base for an element with a single child whose side is placed m_width along y from this element's
 * first horizontal side. bindChild rebuilds the child with its ends moved by that amount.
 * layoutChildren copies this element's geometry into a built child and lays it out, or binds the
 * child when nothing is built yet. refreshLayout requires that first horizontal side to exist and
 * have no profile, and both of its neighbouring sides to have one. updateSpace passes the child's
 * y values back to a target Space.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.ClassListMap;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JPanel;

public abstract class VWBase extends VWSide implements Externalizable {

    static final long serialVersionUID = 1;
    /**
     * Offset along y between the bottom side and the side inserted by bindChild.
     */
    double m_width;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Written after the superclass data, in the same position readExternal reads it from.
        super.writeExternal(out);
        out.writeDouble(m_width);
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        m_width = oi.readDouble();
    }

    public VWBase(final ArchiveIf.Use use, final String descr) {
        super(use, descr);
    }

    @Override
    final int childIndex(final boolean rear) {
        // When rear is set, the side index comes from the first child instead of this element.
        return rear ? children[0].firstHorizontalCorner() : firstHorizontalCorner();
    }

    @Override
    public final int sideOf(final Section S) {
        // The same value for every section; S is not read.
        return -2;
    }

    @Override
    final void bindChild(final VirtualWindow other) throws SpaceException {
        // For example, with corners at (0,0) and (1000,0) and m_width 25, the child is rebuilt
        // with ends at (0,25) and (1000,25).
        final int bottom = firstHorizontalCorner();

        other.rebuildWithEnds(this, bottom,
                new RealPoint(position(bottom).x, position(bottom).y + m_width),
                new RealPoint(position(next(bottom)).x,
                        position(next(bottom)).y + m_width));

        // The child is rebuilt before the superclass binding runs.
        super.bindChild(other);
    }

    @Override
    final void layoutChildren(final CompsArchive D, final RealPoint P) throws ArchiveException {
        if (isBuilt()) {
            // Assumes children[0] exists; once built, the child takes this element's geometry and
            // is laid out over all sections from index 0.
            children[0].copyFrom(this);

            layoutAndApply(children[0], 0, sectionCount());
        } else {
            bindChild(children[0]);
        }

        super.layoutChildren(D, P);
    }

    @Override
    public boolean isApplicable(final boolean UC) {
        return false;
    }

    @Override
    final void refreshLayout() throws SpaceException {
        int CS;

        // Checked in order: no horizontal corner gives INF_PARL, a profile on that side gives
        // PROFILE_NOTOPEN, and an empty side on either neighbour gives LAT_MISSING.
        if ((CS = this.firstHorizontalCorner()) < 0) {
            throw new SpaceException(SpaceException.Error.INF_PARL);
        } else if (!isEmptyUse(CS)) {
            throw new SpaceException(SpaceException.Error.PROFILE_NOTOPEN);
        } else if (isEmptyUse(prev(CS))
                || isEmptyUse(next(CS))) {
            throw new SpaceException(SpaceException.Error.LAT_MISSING);
        }
    }

    @Override
    public void fillPanel(final CompsArchive D, final ClassListMap M, final Frame C, final JPanel PA, final Rectangle R) throws ArchiveException {
    }

    @Override
    final void updateSpace(final boolean vertical, Space target) {
        // Only when vertical is true and the element is built is the vertical coordinate of the
        // child's bottom-side endpoints copied into target.
        if (vertical) {
            if (isBuilt()) {
                int F0 = firstHorizontalCorner();

                target.position(F0).setCoordinate(vertical,
                        children[0].position(firstHorizontalCorner()).getCoordinate(vertical));
                target.position(next(F0)).setCoordinate(vertical,
                        children[0].position(next(firstHorizontalCorner())).getCoordinate(vertical));
            }
        }
    }
}
