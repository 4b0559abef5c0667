/*
 * A 2-wide vertical rod with Empty use that may only sit under a NullRail, a NullMullion or no
 * parent. Its outline is a 32-wide band built from child 0.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class NullMullion extends VWRod {
	static final long serialVersionUID = -8066629253257818869L;

	public NullMullion() {
        super(ArchiveIf.Use.Empty, res.getString("Montante_Nullo"));
        m_width = 2;
        horizontal = false;
    }

    /**
     * The parent check runs before the base layout, so a wrong parent stops the refresh early.
     */
    final void refreshLayout() throws SpaceException {
        if (getParent() != null && !(getParent() instanceof NullRail)
            && !(getParent() instanceof NullMullion)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
        super.refreshLayout();
    }

    public final Shape getOutline() {
        // Band 32 wide, centred on the left edge of child 0's bounds and as tall as them. For an
        // edge at x = 100 the band runs from 84 to 116.
        Area a = new Area(children[0].shape());
        Rectangle2D.Double r = new Rectangle2D.Double();
        r.x = a.getBounds2D().getX() - 16;
        r.y = a.getBounds2D().getY();
        r.height = a.getBounds2D().getHeight();
        r.width = 32;
        a = new Area(r);
        return a;
    }

}
