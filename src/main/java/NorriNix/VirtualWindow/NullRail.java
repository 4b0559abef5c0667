/*
 * A 2-wide horizontal rod with Empty use that may only sit under a NullRail, a NullMullion or no
 * parent. Its outline is a 32-high band built from child 1.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class NullRail extends VWRod {
	static final long serialVersionUID = -2411027234417759204L;

	public NullRail() {
        super(ArchiveIf.Use.Empty, res.getString("Traverso_Nullo"));
        m_width = 2;
        horizontal = true;
    }

    final void refreshLayout() throws SpaceException {
        if (getParent() != null && !(getParent() instanceof NullRail)
            && !(getParent() instanceof NullMullion)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
        super.refreshLayout();
    }

    public final Shape getOutline() {
        // Band 32 high, centred on the top edge of child 1's bounds and as wide as them. For a top
        // at y = 50 the band runs from 34 to 66.
        Area a = new Area(children[1].shape());
        Rectangle2D.Double r = new Rectangle2D.Double();
        r.x = a.getBounds2D().getX();
        r.y = a.getBounds2D().getY() - 16;
        r.height = 32;
        r.width = a.getBounds2D().getWidth();
        a = new Area(r);
        return a;
    }
}
