package NorriNix.VirtualWindow;

import Comps.ArchiveIf;
import Comps.Scheme.Schemes;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.KeyS;

/**
 * Porta battente.
 */
public class SashSwingDoor extends VWWing {

	public SashSwingDoor()	{
		super(res.getString("Porta_battente"), "Fc|Wc;Fn|Rc Wc;Fi|Rc Wc;Wc|Wc");
		isReversed = true;
		wingMoved = true;
		hasSharedRabbet = true;
		init();
	}

	static final long serialVersionUID = 698191309203192078L;

	@Override public final byte getWingCount() {
		return 30;
	}

	@Override final boolean hasFixedLeaf() {
		return true;
	}

	@Override final boolean hasFixedSide() {
		return true;
	}

	@Override final Schemes.Scheme getScheme() {
		return (flags & 2)!=0 ? Schemes.Scheme.fake : Schemes.Scheme.swingDoor;
	}

	/** Verifica che l'anta sia dentro a un telaio normale o a un telaio per porta interna
	 * e non in altre ante che non siano porte battenti; quindi controlla che non ci siano
	 * rientranze, che ci sia il lato inferiore e che il primo e l'ultimo lato siano
	 * verticali e non mancanti. */
	@Override final void refreshLayout() throws SpaceException {
		// A frame ancestor is required, and it must be a normal frame or an internal door frame.
		VirtualWindow wct=findAncestor(VWFrame.class).orElseThrow(()->new SpaceException(SpaceException.Error.SASH_IN_FRAME));
		if(!(wct instanceof FrameNormal)
			&& !(wct instanceof FrameInternalDoor))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		// The parent is checked only after the frame lookup has succeeded.
		if(getParent()==null) throw new IllegalArgumentException();
		if(getParent().findAncestor(VWSash.class)
			.map(w->!(w instanceof SashSwingDoor))
			.orElse(false))
			throw new SpaceException(SpaceException.Error.INV_PARENT);

		if(concaveCount()!=0)	{
			throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		}
		// A lower horizontal side is required.
		int idx = cornerOf(0, true);
		if(idx<0)
			throw new SpaceException(SpaceException.Error.INF_PARL);
		//Verificare che il primo e l'ultimo lato siano verticali
		int c0 = cornerOf(0, false), c1 = cornerOf(-1, false);
		// Unlike the shutter, both vertical sides must exist and neither may have an empty use.
		if(c0<0 || c1<0) throw new SpaceException(SpaceException.Error.NOTBOTHVERTICAL);	//Lati orizzontali
		if(isEmptyUse(c0) || isEmptyUse(c1))
			throw new SpaceException(SpaceException.Error.LAT_MISSING);	//Lati mancanti
	}

	@Override final ArchiveIf.Use getUse( CompsArchive ca, CompsSolution m, boolean performRabbets ) {
		// With rabbets, the series flag chooses between the two reversal uses. Without rabbets the
		// swing door use is always returned.
		return performRabbets
			? ca.hasSeriesFlag(m.m_ss, KeyS.Flags.rrSD)
				? ArchiveIf.Use.RabbetReversalRSwingDoor
				: ArchiveIf.Use.RabbetReversal
			: ArchiveIf.Use.RabbetReversalSwingDoor;
	}
	@Override final void findWay(CompsSolution sol, WayInfo bf) {
		// hasSkirt is set before the base call so the base way search sees it.
		bf.hasSkirt= true;
		super.findWay(sol, bf);
	}
}
