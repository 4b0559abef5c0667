/*
 * A sliding sash on a track. refreshLayout checks only closed sides and rectangular geometry, not
 * the parent. resolveType accepts two leaf and bank pairs. prepareSections adds the track
 * sections, and once sections exist matchesNode compares nodes against this sash's own mark.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.Rules;
import Comps.Scheme.Schemes;
import Comps.Section.SectionInp;

/**
 * Anta scorrevole su binario.
 */
public class SashSlideWG extends VWSliding {

	public SashSlideWG()	{
		super(res.getString("Anta_scorrevole_con"),"|Ws");
		guideType = 1;
		angleType = 3;
		init();
	}
	@Override public final byte getWingCount() {
		return 2;
	}

	static final long serialVersionUID = -4574475326291994487L;

	@Override final void refreshLayout() throws SpaceException  {
		checkAllClosed(false);
		if(!isRectangular2())
			throw new SpaceException(SpaceException.Error.NOTRECT);
	}
	@Override final Schemes.Scheme getScheme() {
		return Schemes.Scheme.slideWG;
	}
	/**
	 * Only leafCount 2 with bankMask 1 (scor2_0) and leafCount 1 with bankMask 0 (scor1_1) give a
	 * type. Every other pair breaks out to null.
	 */
	@Override final Rules.Type resolveType(byte bankMask,byte leafCount)  {
		switch(leafCount)  {
		case 2:
			if(bankMask==1)
				return Rules.Type.scor2_0;
			break;
		case 1:
			if(bankMask==0)
				return Rules.Type.scor1_1;
			break;
		}
		return null;
	}

	@Override final boolean matchesNode(CrossNode cn, int pos, int edge) {
		if(sectionCount()>0)
			//Se ha già delle sezioni, confronta il nodo con il proprio contrassegno
			return cn.hasMark(getMark(), edge);
		return super.matchesNode(cn, pos, edge);
	}

	@Override final void prepareSections(BuildContext bc) throws ArchiveException {
		//Binario superiore e, se la guida è doppia, anche inferiore
		bc.m_way = ArchiveIf.Way.internalWay;
		SectionInp r = new SectionInp(ArchiveIf.Use.Track,m_kind,bc.m_way);
		r.setPos(ArchiveIf.Pos.superiore);
		r.setMode(SectionInp.Idx.positional);
		// The upper track goes on the top horizontal corner. The same SectionInp is then switched
		// to inferiore for the bottom corner, which happens only when guideType is 2; the
		// constructor sets it to 1.
		addSectionInp(r, bc,-1, cornerOf(-1, true),false);
		if(guideType==2) {
			r.setPos(ArchiveIf.Pos.inferiore);
			addSectionInp(r, bc, -1, cornerOf(0, true),false);
		}
	}
}
