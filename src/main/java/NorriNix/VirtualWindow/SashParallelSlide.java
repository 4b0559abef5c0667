/*
 * Parallel slide sash with two wings and two slots, reversed and with a shared rabbet. It must be
 * inside a frame, not under another sash, and rectangular. It reports that every state needs a
 * hinge yet draws none. Its handle indices and side lookup depend on whether m_totWings is 1.
 */
package NorriNix.VirtualWindow;

import Comps.Scheme.Schemes;

import java.awt.Graphics2D;

/**
 * Parallel slide sash virtual element
 */
public class SashParallelSlide extends VWWing {

	static final long serialVersionUID=-2352232709840920603L;
	public SashParallelSlide() {
		super(res.getString("Anta_scorrevole"));
		isReversed=hasSharedRabbet=true;
		init();
	}
	@Override
	public final byte getWingCount() {
		return 2;
	}
	@Override
	public final byte getSlotCount() {
		return 2;
	}
	@Override
	final void refreshLayout() throws SpaceException {
		if (!hasAncestor(VWFrame.class)) throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
		if (getParent()==null) throw new IllegalArgumentException();
		if (getParent().hasAncestor(VWSash.class))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		validateRectangle();
	}
	@Override
	final boolean hasFixedSide() {
		return true;
	}
	@Override
	final Schemes.Scheme getScheme() {
		if ((flags&0x2)!=0) return Schemes.Scheme.fake;
		return Schemes.Scheme.parallelSlide;
	}
	@Override
	final boolean needsHinge(int state) {
		return true;
	}
	/**
	 * A single wing uses handle indices 0 and 1; any other wing total uses the pair 10 and -10.
	 */
	@Override
	public final int[] getHandleIndices() {
		int[] ret=new int[2];
		if (m_totWings==1) {
			ret[0]=0;
			ret[1]=1;
		} else {
			ret[0]=0xa;
			ret[1]=-0xa;
		}
		return ret;
	}
	@Override 
	final void drawOpeningLine(Graphics2D g, int state) {
		drawTriangleAt(g,false,true,state);
	}
	@Override
	final int sideIndex(int counter,boolean n, boolean hingeOnOtherSide) {
		if (m_totWings==1)
			return super.sideIndex(counter,n,hingeOnOtherSide);
		if (counter==0) return -1;
		return 0;
	}
	/**
	 * Draws nothing, even though needsHinge returns true for every state.
	 */
	@Override
	final void drawHinges(Graphics2D g, int state) {		
	}
}
