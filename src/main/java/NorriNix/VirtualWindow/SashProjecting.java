package NorriNix.VirtualWindow;

import Comps.Scheme.Schemes;

import java.util.Optional;

/**
 * Anta a sporgere.
 */
public class SashProjecting	extends VWWing {

	public SashProjecting() {
		super(res.getString("Anta_a_sporgere"));
		// These fields are set before init, so init already sees them.
		vertical = true;
		flags = 1;
		init();
	}

	static final long serialVersionUID = 3319749716485588562L;

	// METHODS

	@Override final boolean hasFixedLeaf() {
		return true;
	}
	/** Verifica che l'anta sia in un'altra anta ammessa o in un telaio, poi controlla che
	 * non ci siano rientranze, che i lati siano chiusi e che ci sia il lato superiore. */
	@Override final void refreshLayout() throws SpaceException {
		if(getParent()==null)	throw new SpaceException(SpaceException.Error.INV_PARENT);
		// A nested sash may sit only inside the listed sash types. Without a sash ancestor, a
		// frame is required.
		Optional<? extends VirtualWindow> p = getParent().findAncestor(VWSash.class);
		if(p.isPresent()) {
			VirtualWindow w = p.get();
			if(!(w instanceof SashCasement) &&
				!(w instanceof SashProjecting) &&
				!(w instanceof SashWindDoor) &&
				!(w instanceof SashSwingDoor) &&
				!(w instanceof SashShutter))
				throw new SpaceException(SpaceException.Error.INV_PARENT);
		}
		else if(!hasAncestor(VWFrame.class)) throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
		// Any concave corner makes the space invalid.
		if(concaveCount()!=0)	throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		checkAllClosed(true);
		// An upper horizontal side is required.
		if(cornerOf(-1, true)<0)	throw new SpaceException(SpaceException.Error.SUP_PARL);
	}

	@Override final boolean hasFixedSide() {
		return true;
	}
	@Override final Schemes.Scheme getScheme() {
		// Bit 2 of flags selects the fake scheme.
		return (flags & 2)!=0 ? Schemes.Scheme.fake : Schemes.Scheme.projecting;
	}
	@Override final void updateHandle() {
		m_handle = 1;
	}
}
