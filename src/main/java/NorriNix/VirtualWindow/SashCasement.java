/*
 * Casement sash, marked reversed, with a shared rabbet and a moved wing before init. refreshLayout
 * requires a frame ancestor and a compatible or absent enclosing sash. It also requires a convex
 * shape with at least one usable side from cornerOf. It then sets tiltMode from whether any vertex
 * has an empty use. getScheme and drawOpeningLine branch on tiltMode.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;
import Comps.Scheme.Schemes;

import java.awt.Graphics2D;
import java.util.stream.IntStream;

/**
 * Casement (turn) sash virtual element
 */
public class SashCasement extends VWWing {

	static final long serialVersionUID=-5829612976708677636L;
	public SashCasement() {
		super(res.getString("Anta_battente"));
		isReversed=hasSharedRabbet=wingMoved=true;
		init();
	}
	@Override
	public final byte getWingCount() {
		return 30;
	}
	@Override
	final boolean hasFixedLeaf() {
		return true;
	}
	@Override
	final void refreshLayout() throws SpaceException {
		if (!hasAncestor(VWFrame.class)) throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
		if (getParent()==null) throw new IllegalArgumentException();
		// Only six sash kinds may enclose a casement; with no sash ancestor the check passes.
		if (getParent().findAncestor(VWSash.class).map(w->!(w instanceof SashCasement||w instanceof SashWindDoor||
				w instanceof SashSlideWG||w instanceof SashHopper||w instanceof SashSwingDoor||
				w instanceof SashShutter)).orElse(false))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		if (concaveCount()!=0) throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		int from=cornerOf(0,false);
		int to=cornerOf(-1,false);
		// Fails only if both lookups are negative; one found side is enough to continue to the use
		// check.
		if (from<0&&to<0) throw new SpaceException(SpaceException.Error.NOTVERTICAL);
		if (!((from>=0&&!isEmptyUse(from))||
				(to>=0&&!isEmptyUse(to)))) throw new SpaceException(SpaceException.Error.LAT_MISSING);
		// 0 when any vertex index has an empty use, 1 otherwise.
		tiltMode=(byte)(IntStream.range(0,vertexCount()).anyMatch((i)->isEmptyUse(i))?0:0x1);
	}
	@Override
	final boolean hasFixedSide() {
		return true;
	}
	@Override
	final Schemes.Scheme getScheme() {
		if (tiltMode==0x2) return Schemes.Scheme.tiltTurn;
		if (m_kind==ArchiveIf.Kind.Normal) {
			if ((flags&0x2)!=0) return Schemes.Scheme.fake;
			return Schemes.Scheme.casement;
		}
		return Schemes.Scheme.internalDoor;
	}
	@Override 
	final void drawOpeningLine(Graphics2D g, int state) {
		super.drawOpeningLine(g,state);
		// The triangle is added only when tiltMode is 0x2 and state equals m_handle/2 in integer
		// division, so m_handle 2 or 3 matches state 1.
		if (tiltMode!=0x2||state!=m_handle/0x2) return;
		drawTriangleAt(g,false,true,state);
	}
}
