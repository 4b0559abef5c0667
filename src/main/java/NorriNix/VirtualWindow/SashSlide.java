/*
 * A sliding sash that must sit directly inside a FrameSlide. refreshLayout checks that parent
 * before running the checks shared through VWSliding, and resolveType turns a vetriTotali and
 * bankMask pair into a sliding rule type, with null when no type fits.
 */
package NorriNix.VirtualWindow;

import Comps.Scheme.Rules;
import Comps.Scheme.Schemes;

/**
 * Anta scorrevole.
 */
public class SashSlide extends VWSliding {

	public SashSlide()	{
		super(res.getString("Scorrevole"), "Fs|Ws");
		angleType = 15;
		init();
	}

	@Override public final byte getWingCount() {
		return 4;
	}

	static final long serialVersionUID = -7004407265234294449L;

	@Override final void refreshLayout()throws SpaceException  {
		// A null parent or any parent other than FrameSlide fails with INV_PARENT, so
		// super.refreshLayout never runs on a sash placed elsewhere.
		if(getParent()==null || !(getParent() instanceof FrameSlide))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		super.refreshLayout();
	}
	@Override final Schemes.Scheme getScheme() {
		return Schemes.Scheme.slide;
	}
	@Override final Rules.Type resolveType(byte bankMask,byte vetriTotali)  {
		// For example, vetriTotali 4 with bankMask 1 gives scor4_2. Pairs not listed, such as 2
		// with bankMask 2 or any count above 4, return null.
		switch(vetriTotali)  {
		case 4:
			if(bankMask==0)
				return Rules.Type.scor4_1;
			if(bankMask==1) {
				return Rules.Type.scor4_2;
			}
			if(bankMask==2)
				return Rules.Type.scor4_3;
			return null;
		case 3:
			if(bankMask==0)
				return Rules.Type.scor3_1;
			if(bankMask==1) {
				return Rules.Type.scor3_2;
			}
			if(bankMask==2)
				return Rules.Type.scor3_3;
			return null;
		case 2:
			if(bankMask==0)
				return Rules.Type.scor2_1;
			if(bankMask==1)
				return Rules.Type.scor2_0;
			return null;
		case 1:
			if(bankMask==0)
				return Rules.Type.scor1_1;
		}
		return null;
	}
}
