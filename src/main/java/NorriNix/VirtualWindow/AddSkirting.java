/*
 * A skirting piece bound to one side of the parent window, chosen by the side nearest the point
 * the user picks. editProperties stores that side in m_side and rejects unusable sides. bindChild
 * asks the parent to rebuild with two end points pushed 96 units along the side, so the space is
 * left free. layoutChildren then lays out child 0 with the glazing quote of the section on that
 * side. m_side is also what childIndex, hitIndex, buildRecursive, copyState and serialization work
 * from.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.ClassListMap;

import java.awt.Frame;
import java.io.Externalizable;

public class AddSkirting extends VWSide implements Externalizable {
	static final long serialVersionUID = 1L;
	/**
	 * Index of the parent side this piece sits on. The (m_side + 2) % 4 step in buildChildren
	 * treats it as one of four sides.
	 */
	private int m_side;

    public AddSkirting() {
        super(ArchiveIf.Use.AddSkirting, res.getString("Zoccolo_riportato"));
    }

	@Override
    final int childIndex(boolean lastSelected) {
        return m_side;
    }

    @Override
    final int hitIndex() {
        return m_side;
    }

    public final boolean isResizable() {
        return false;
    }

    /**
    Determines space to leave free */
    final void bindChild(VirtualWindow parent) throws SpaceException {
        RealPoint p1, p2;
        // Concave sides flip the direction of both offsets. (-dir * 3) << 5 is -96 for a convex
        // side and +96 for a concave one, and the second end uses the opposite sign.
        int dir = isConcave(m_side) ? -1 : 1;
        // Both end points must stay on their neighbouring segments. Both checks run before
        // rebuildWithEnds, so nothing is reserved when either one fails.
        if (!(p1 = pointAlongSegment(position(m_side), m_side, -dir * 3 << 5, false))
            .isOnSegment(position(prev(m_side)), position(m_side))) {
            throw new SpaceException(SpaceException.Error.INV_AREA);
        }
        if (!(p2 = pointAlongSegment(position(next(m_side)), m_side, dir * 3 << 5, true))
            .isOnSegment(position(next(m_side)), position(next(next(m_side))))) {
            throw new SpaceException(SpaceException.Error.INV_AREA);
        }
        parent.rebuildWithEnds(this, m_side, p1, p2);
        super.bindChild(parent);
    }

    final void buildChildren(CompsArchive arch, boolean forDraw) throws ArchiveException {
        // The side moves to the opposite one when its oddness differs from forDraw. For example
        // m_side 1 with forDraw false becomes 3, and m_side 0 with forDraw true becomes 2. The
        // change stays in m_side, so later calls start from the new side.
        if ((m_side % 2 != 0) ^ forDraw) {
            m_side = (m_side + 2) % 4;
            layoutChildren(arch, (RealPoint) null);
        }
        super.buildChildren(arch, forDraw);
    }

    final void buildRecursive(StringBuilder sb, BuildContext ctx) throws ArchiveException {
        buildWindow(m_side, ctx);
    }

    final void layoutChildren(CompsArchive arch, RealPoint q) throws ArchiveException {
        // Once built, child 0 takes this piece's state. Its value array is all zero except on
        // m_side, which gets the alaVetro quote of the section there. If no section is hit on that
        // side, the method fails with ArchiveException. Before the piece is built, bindChild
        // reserves the space instead.
        if (isBuilt()) {
            children[0].copyFrom(this);
            children[0].setUse(m_side, use);
            double[] ds = new double[children[0].vertexCount()];
            Section s = this
                .findSectionHit(m_side)
                .orElseThrow(() -> new ArchiveException());
            ds[m_side] += s.getQuote(SectionP.Quote.alaVetro);
            children[0].setAllValues(ds);
            layoutAndApply(children[0], 0, sectionCount());
        } else {
            bindChild(children[0]);
        }
        super.layoutChildren(arch, q);
    }

    public final boolean isApplicable(boolean allowCopy) {
        return false;
    }

    public final void fillPanel(CompsArchive arch, ClassListMap plist,
        java.awt.Frame owner, javax.swing.JPanel panel,
        java.awt.Rectangle NTR) throws ArchiveException {
    }

    final void refreshLayout() throws SpaceException {
        if (getParent() == null) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
    }

    /**
     * from must be an AddSkirting, or the cast fails after the base state has already been copied.
     */
    public final void copyState(VirtualWindow from) {
        super.copyState(from);
        m_side = ((AddSkirting)from).m_side;
    }

    final void editProperties(Frame owner, CompsArchive arch, RealPoint p) throws ArchiveException {
        // The checks run in order, and super.editProperties runs only when all of them pass.
        m_side = nearestSide(p)
            .orElseThrow(() -> new SpaceException(SpaceException.Error.INV_ELEMENT));
        if (isEmptyUse(m_side)) {
            throw new SpaceException(SpaceException.Error.PROFILE_NOTCLOSE);
        }
        if (isConcave(m_side)) {
            throw new SpaceException(SpaceException.Error.INV_ELEMENT);
        }
        if (touchesCurve(m_side)) {
            throw new SpaceException(SpaceException.Error.INV_CURVE);
        }
        // Both neighbouring sides need a use, because bindChild places its end points on those
        // neighbours.
        if (isEmptyUse(prev(m_side)) || isEmptyUse(next(m_side))) {
            throw new SpaceException(SpaceException.Error.LAT_MISSING);
        } else {
            super.editProperties(owner, arch, p);
        }
    }

    /**
     * Writes the side after the base data. readExternal reads it back in the same order.
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        super.writeExternal(out);
        out.writeInt(m_side);
    }

    public void readExternal(java.io.ObjectInput in) throws java.io.IOException,
        ClassNotFoundException {
        super.readExternal(in);
        m_side = in.readInt();

    }

}
