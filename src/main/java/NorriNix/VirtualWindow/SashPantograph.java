/*
 * Pantograph sash: vertical, starting with flag bit 0x1. It must lie inside a frame but not below
 * another sash, and it must be rectangular. It draws two red hinge boxes. Its opening line is
 * drawn as a Space built from its first child, with every use set to this element's use.
 */
package NorriNix.VirtualWindow;

import Comps.Scheme.Schemes;

import com.beldenex.mathEx.RealPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Pantograph sash virtual element
 */
public class SashPantograph extends VWWing  {

	public SashPantograph() {
		super(res.getString("Anta_pantografo"));
		vertical=true;
		flags=0x1;
		init();
	}
	@Override
	final void refreshLayout() throws SpaceException {
		if (!hasAncestor(VWFrame.class)) throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
		if (getParent()==null||getParent().hasAncestor(VWSash.class))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		validateRectangle();
	}

	@Override
	final Schemes.Scheme getScheme() {
		return Schemes.Scheme.pantograph;
	}

	@Override
	final void updateHandle() {
		m_handle=1;
	}
	@Override 
	final void drawHinges(Graphics2D g, int state) {
		// Each box is 16 wide and |s|/2 tall, centred 16 left of the first corner and 16 right of
		// the last, shifted by s/2; s=400 gives 200-tall boxes.
		double s=coordDelta(cornerOf(-1,false),true);
		RealPoint p=new RealPoint(position(cornerOf(0,true)));
		p.x-=16;p.y-=(s)/2;
		g.setColor(Color.red);
		g.draw(new Rectangle2D.Double(p.x-8,p.y-Math.abs(s/4),16,Math.abs(s/2)));
		p=new RealPoint(position(cornerOf(-1,true)));
		p.x+=16;p.y+=(s)/2;
		g.draw(new Rectangle2D.Double(p.x-8,p.y-Math.abs(s/4),16,Math.abs(s/2)));
		g.setColor(Color.black);
	}
	@Override 
	final void drawOpeningLine(Graphics2D g, int state) {
		try {
			Space space=new Space(children[0]);
			space.setAllUses(use);
			space.draw(g);
		} catch (SpaceException e) {
		}
	}
}
