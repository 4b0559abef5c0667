/*
 * Hopper sash that is always vertical. refreshLayout requires a frame ancestor, an absent or
 * compatible enclosing sash, a convex shape, and a side found by cornerOf(0,true). It uses the
 * hopper scheme unless flag bit 0x2 selects fake, and it fixes the handle index at 0.
 */
package NorriNix.VirtualWindow;

import Comps.Scheme.Schemes;

/**
 * Hopper sash virtual element
 */
public class SashHopper extends VWWing {

	static final long serialVersionUID=48479100217009225L;
	
	public SashHopper() {
		super(res.getString("Anta_wasistas"));
		vertical=true;
		init();
	}

	@Override
	final boolean hasFixedLeaf() {
		return true;
	}

	@Override
	final void refreshLayout() throws SpaceException {
		if (!hasAncestor(VWFrame.class)) throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
		if (getParent()==null) throw new IllegalArgumentException();
		// Five sash kinds may enclose a hopper; SashShutter, which SashCasement accepts, is not
		// one of them.
		if (getParent().findAncestor(VWSash.class).map(w->!(w instanceof SashCasement||w instanceof SashSwingDoor||
				w instanceof SashSlideWG||w instanceof SashHopper||w instanceof SashWindDoor)).orElse(false))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		if (concaveCount()!=0) throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		// The axis is set before the side lookup. A missing side from cornerOf(0,true) fails with
		// INF_PARL.
		vertical=true;
		if (cornerOf(0,true)<0) throw new SpaceException(SpaceException.Error.INF_PARL);
	}

	@Override
	final boolean hasFixedSide() {
		return true;
	}

	@Override
	final Schemes.Scheme getScheme() {
		if ((flags&0x2)!=0) return Schemes.Scheme.fake;
		return Schemes.Scheme.hopper;
	}
	@Override
	final void updateHandle() {
		m_handle=0;
	}
}
