package NorriNix.VirtualWindow;

import Comps.Scheme.Schemes;

/**
 * Anta a persiana.
 */
public class SashShutter extends VWWing {

	static final long serialVersionUID = 3639562986475578391L;

	public SashShutter()	{
		super(res.getString("Anta_persiana"),"Fp|Wp;Wp|Wp;|Wp");
		isReversed = true;
		wingMoved = true;
		hasSharedRabbet = true;
		flags = 1;
		init();
	}
	@Override public final byte getWingCount() {
		// The type code 30 is the same one SashSwingDoor returns.
		return 30;
	}
	@Override final boolean hasFixedLeaf() {
		return true;
	}
	/** Se l'anta ha un contenitore, controlla che sia in un telaio normale e non in
	 * altre ante che non siano persiane; quindi controlla che non ci siano rientranze,
	 * che ci siano almeno tre vertici, che il primo o l'ultimo lato sia verticale e che
	 * non manchino entrambi i lati. */
	@Override final void refreshLayout() throws SpaceException {
		// A shutter without a parent skips the container checks and also the missing-side check
		// below.
		if(getParent()!=null) {
			if(!hasAncestor(FrameNormal.class))
				throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
			if(getParent().findAncestor(VWSash.class)
				.map(e->!(e instanceof SashShutter))
				.orElse(false))
				throw new SpaceException(SpaceException.Error.INV_PARENT);
		}
		if(concaveCount()!=0)	{
			throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		}
		// Fewer than three vertices cannot form a valid space.
		if(vertexCount()<3)	{
			throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		}
		int c0 = cornerOf(0, false);
		int c1 = cornerOf(-1, false);
		// One vertical side, first or last, is enough.
		if(c0<0 && c1<0)
			throw new SpaceException(SpaceException.Error.NOTVERTICAL);
		// This fails only when both vertical sides are absent or have an empty use.
		if(getParent()!=null && (c0<0 || isEmptyUse(c0)) && (c1<0 || isEmptyUse(c1)))
			throw new SpaceException(SpaceException.Error.LAT_MISSING);
	}
	@Override final boolean hasFixedSide() {
		return true;
	}
	@Override final Schemes.Scheme getScheme() {
		return (flags & 2)!=0 ? Schemes.Scheme.fake : Schemes.Scheme.sashShutter;
	}
}
