/*
 * Lift sliding sash that must sit directly in a FrameLift, uses the lift scheme, and maps its wing
 * count and opening type to a rule type.
 */
package NorriNix.VirtualWindow;

import Comps.Scheme.Rules;
import Comps.Scheme.Schemes;

/**
 * Lift sash virtual element
 */
public class SashLift extends VWSliding {

	static final long serialVersionUID=6759258250403573021L;
	
	public SashLift() {
		super(res.getString("Alzante"),"Fa|Wa");
		angleType=15;
		init();
	}
	@Override
	public final byte getWingCount() {
		return 4;
	}
	@Override
	final void refreshLayout() throws SpaceException {
		if (getParent()==null||!(getParent() instanceof FrameLift))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		// The parent check runs first, so a wrong parent fails with INV_PARENT before any
		// inherited layout work.
		super.refreshLayout();
	}
	@Override
	final Schemes.Scheme getScheme() {return Schemes.Scheme.lift;}
	
	/**
	 * Wings 1 to 4 each accept certain openType values: wings 3 with openType 1 gives scor3_2, and
	 * wings 4 with openType 2 gives scor4_1. Unmatched pairs, such as wings 1 with openType 1, or
	 * any wings value outside 1 to 4, fall through to null.
	 */
	@Override
	final Rules.Type resolveType(byte openType, byte wings) {
		switch (wings) {
			case 1:
				switch (openType) {
					case 0:
						return Rules.Type.scor1_1;
				}
				break;
			case 2:
				switch (openType) {
					case 0:
						return Rules.Type.scor2_1;
					case 1:
						return Rules.Type.scor2_0;
					case 2:
						return Rules.Type.scor2_2;
				}
				break;
			case 3:
				switch (openType) {
					case 0:
						return Rules.Type.scor3_1;
					case 1:
						return Rules.Type.scor3_2;
					case 2:
						return Rules.Type.scor3_3;
				}
				break;
			case 4:
				switch (openType) {
					case 0:
						return Rules.Type.scor4_2;
					case 1:
						return Rules.Type.scor4_4;
					case 2:
						return Rules.Type.scor4_1;
				}
				break;
			}
		return null;
	}
}
