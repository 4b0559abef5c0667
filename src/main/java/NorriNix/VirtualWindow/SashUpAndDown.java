package NorriNix.VirtualWindow;

import Comps.Scheme.Rules;
import Comps.Scheme.Schemes;
import Comps.Section.Section;

/**
 * Anta a saliscendi.
 */
public class SashUpAndDown extends VWSliding {

	public SashUpAndDown()	{
		super(res.getString("Saliscendi"),"Fd|Wd");
		angleType = 2;
		vertical = true;
		init();
	}
	@Override public final byte getWingCount() {
		return 2;
	}
	/** Verifica che l'anta sia dentro un telaio a saliscendi. */
	@Override final void refreshLayout() throws SpaceException {
		// Only a FrameUpAndDown parent is accepted.
		if(getParent()==null || !(getParent() instanceof FrameUpAndDown)) throw new SpaceException(SpaceException.Error.INV_PARENT);
		super.refreshLayout();
	}
	@Override final Schemes.Scheme getScheme() {
		return Schemes.Scheme.upAndDown;
	}
	@Override final double getSlotWeight(int v, Section s, int leafIndex) {
		// A negative leaf index always uses the plain offset.
		if(leafIndex<0) return s.getSpost();
		//Ai vertici inferiore e superiore della prima anta si usano gli spostamenti dedicati
		if(v==children[leafIndex].cornerOf(0, true)) {
			// Only the first leaf gets the dedicated lower and upper offsets. Later leaves get 0
			// at those corners.
			return leafIndex>0 ? 0 : s.getSpostInferiore();
		}
		if(v==children[leafIndex].cornerOf(-1, true))
			return leafIndex>0 ? 0 : s.getSpostSuperiore();
		return s.getSpost();
	}
	@Override final Rules.Type resolveType(byte id, byte leafCount) {
		// Only two leaves with id 0 or 2 resolve. Every other case returns null.
		if(leafCount==2)
			switch(id) {
			case 0:
				return Rules.Type.scor2_1;
			case 2:
				return Rules.Type.scor2_2;
			}
		return null;
	}
}
