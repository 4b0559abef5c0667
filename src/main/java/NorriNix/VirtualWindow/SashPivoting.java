package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.SamReport;
import Comps.Scheme.Schemes;
import Comps.Section.Section;
import Comps.compsarchive.CompsSolution;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Couple;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Anta a bilico.
 *
 * L'apertura è orizzontale o verticale a seconda dell'orientamento del bilico.
 */
public class SashPivoting extends VWWing {

	public SashPivoting()	{
		super(res.getString("Anta_bilico"), "Fn|Rb Wb;Fm|Rb Wb;Fi|Rb Wb;Wc|Wb");
		isReversed = true;
		init();
	}

	static final long serialVersionUID = 5748692763507354768L;

	// METHODS

	@Override final boolean hasFixedLeaf() {
		return !isCircle();
	}

	/** Verifica che l'anta sia in un telaio e non in altre ante
	 * (eccetto portafinestre e porte battenti); quindi controlla che i lati siano chiusi.
	 * Se l'anta è piena ne ricava l'orientamento; altrimenti verifica che la geometria sia
	 * rettangolare. */
	@Override final void refreshLayout() throws SpaceException {
		if(!hasAncestor(VWFrame.class))
			throw new SpaceException(SpaceException.Error.SASH_IN_FRAME);
		if(getParent()==null) throw new IllegalArgumentException();
		//Verifica che non sia dentro un'anta
		if(getParent().findAncestor(VWSash.class)
			.map(w->!(w instanceof SashWindDoor) && !(w instanceof SashSwingDoor))
			.orElse(false))
			throw new SpaceException(SpaceException.Error.INV_PARENT);

		checkAllClosed(true);
		// flags stores the pivot orientation only for a full sash. It is 0 when side 0 is
		// horizontally aligned and 1 otherwise. A sash that is not full keeps its earlier flags.
		if(isCircle()) flags = (byte)(isAxisAligned(0, true) ? 0 : 1);
		else {
			if(!isRectangular2())	throw new SpaceException(SpaceException.Error.NOTRECT);	//TODO Potremmo imporre anche la simmetria
		}
	}
	@Override public final boolean isVertical() {
		// Any non-zero flags value counts as a vertical pivot.
		return flags!=0;
	}
	@Override final boolean isOpeningOutward() {
		return false;
	}
	@Override final void updateHandle() {
		m_handle = 1;
	}
	@Override public final void collectProperties(ArrayList<Couple<String, Object>> ret) {
		super.collectProperties(ret);
		// The label is the opposite of the orientation: a vertical pivot opens horizontally, and
		// the reverse.
		ret.add(new Couple<String, Object>(res.getString("Apertura"),
			isVertical() ? res.getString("Orizzontale") : res.getString("Verticale")));
	}
	/**
	 * A full sash reverses every side. Otherwise only sides whose alignment matches the pivot
	 * orientation are reversed.
	 */
	private boolean needsPivotReversal(int vertexIndex) {
		if(isCircle()) return true;
		if(isAxisAligned(vertexIndex, true)==isVertical())
			return true;
		return false;
	}
	@Override final void addToWings(Section s, int idx) {
		for(int e = 0; e<vertexCount(); e++) {
			//I lati che richiedono l'inversione ricevono una sezione in più
			if(needsPivotReversal(e))
				appendSection(new Section(s), idx, e, (BuildContext) null);
			appendSection(new Section(s), idx, e, (BuildContext) null);
		}
	}
	@Override public final int sideOf(Section s) {
		if(s.matchesUse(ArchiveIf.Use.RiportoTA)) {
			// 1 marks a carried-over section on a reversed side, -1 one on any other side, and 0
			// any section that is not carried over.
			if(needsPivotReversal(s.getSide())) return 1;

			return -1;
		}
		return 0;
	}

	@Override final Schemes.Scheme getScheme() {
		return isVertical() ? Schemes.Scheme.pivotingH : Schemes.Scheme.pivotingV;
	}
	/**
	 * Ripartisce la lunghezza di ogni coppia di sezioni riportate secondo la posizione del bilico,
	 * quindi sposta le sezioni riportate che partono dai vertici estremi.
	 */@Override final void layoutWings(int sn) throws ArchiveException {
	 // BR is the horizontal span difference between the outline and the first leaf. Half of it is
	 // taken off each moved section's offset.
	 double r=nominalWeight(0, 2),
	 BR=wings[0].span(false)-children[0].span(false);
	 for(int j=0; j<sn; j++) {
		 Section s = sectionAt(j);
		 if(s.matchesUse(ArchiveIf.Use.RiportoTA)) {
			 if(sideOf(s) == 1) {
				 // The partner is consumed here, so the outer loop never visits it on its own.
				 j++;
				 //Le sezioni riportate vengono a coppie
				 Section rs = sectionAt(j);
				 if(!rs.matchesUse(ArchiveIf.Use.RiportoTA)) throw new IllegalArgumentException();

				 // The original length is kept because setLength overwrites it, and the partner
				 // and the vertex shift both need it.
				 double sLengthBeforeAdjust = s.getLength();
				 s.setLength(sLengthBeforeAdjust * r);
				 // If both sections start at 1000 with r 0.4, they end at 400 and 600.
				 rs.addLength(-sLengthBeforeAdjust * r);
				 //Sposta il vertice fra la coppia di sezioni
				 if(!isCircle()) {
					 boolean abVertical = isVertical();
					 // Sides 2 and up flip the sign relative to the orientation. Java evaluates
					 // the comparison before the XOR.
					 int sign = s.getSide()/2 > 0 ^ abVertical ? 1 : -1;
					 rs.adjustVertex(s, 0, abVertical, sign * sLengthBeforeAdjust * r);
				 }
			 }

			 double dBeyondVertical = s.getSpost() - BR/2.;
			 Boolean unmToLengthForward = null;	//Verso di allungamento; se null non viene chiamato moveBy
			 // Only sections starting at the first or last vertical corner of the first leaf are
			 // moved. The first grows backward and the last forward.
			 if(s.getSide()==children[0].cornerOf(-1, false))
				 unmToLengthForward = false;
			 else if(s.getSide()==children[0].cornerOf(-1, true))
				 unmToLengthForward = true;
			 if(unmToLengthForward!=null)
				 s.moveBy(dBeyondVertical, unmToLengthForward);
		 }
	 }
	 // The parent layout runs only after the lengths and offsets have been redistributed.
	 super.layoutWings(sn);
	}
	@Override final void setSolutionShapes(CompsSolution sol, BuildContext buildContext) {
		// Any bevel not listed leaves the shapes and way in buildContext unchanged.
		switch(gbPosOf(sol)) {
		case internal:
			buildContext.leftShape = buildContext.rightShape = ArchiveIf.Shape.T;
			buildContext.m_way = ArchiveIf.Way.externalWay;
			break;
		case external:
			buildContext.leftShape = buildContext.rightShape = ArchiveIf.Shape.T;
			buildContext.m_way = ArchiveIf.Way.internalWay;
			break;
		case no:
			buildContext.leftShape = buildContext.rightShape = ArchiveIf.Shape.Tinf;
			buildContext.m_way = ArchiveIf.Way.externalWay;
		}
	}

	@Override final void findWay(CompsSolution s, WayInfo buildFlags) {
		//La via la prendo dal primo wing
		buildFlags.wingCount = 0;
		children[0].findWay(s, buildFlags);
	}
	@Override final boolean isMeasurable(int measureIndex) {
		// Negative indices are always measurable. Of the others, only the one matching the
		// orientation is measurable.
		return measureIndex<0 || measureIndex==(isVertical() ? 1 : 0);
	}
	/**
	 * Quote da cui ripartono le misure.
	 *
	 * @return [ inizio, posizione del bilico, fine ]
	 */@Override final double[] getMeasureStarts() {
	 double[] ret=new double[3];
	 boolean isH = isVertical();
	 ret[0]=wings[0].minCoord(isH);
	 // With a minimum of 0, a span of 1200 and a ratio of 0.5, the pivot is at 600.
	 ret[1]=ret[0]+wings[0].span(isH)*nominalWeight(0, 2);
	 ret[2]=wings[0].maxCoord(isH);
	 return ret;
	}
	@Override final double[] getMeasureEnds() throws ArchiveException {
		double[] ret=new double[2];
		double[] r = new double[2];
		computePivotBounds(r);
		// With a deduction of 40, travL of 1000 and a ratio of 0.4, the ends are 380 and 580.
		ret[0]=r[1]*nominalWeight(0, 2)-r[0]/2.;
		ret[1]=r[1]*(1-nominalWeight(0, 2))-r[0]/2.;
		return ret;
	}
	@Override final void measure(MeasureState ms) throws ArchiveException {
		switch(ms.type){
		case internal:
			double pos=nominalWeight(0, 2);
			double[] r = new double[2];
			computePivotBounds(r);
			// The result is kept between 150 and travL minus the deduction minus 150.
			double s = ms.measureRange(-1, pos*r[1]-r[0]/2.0, 150.0, r[1]-r[0]-150.0, null);
			// This inverts the start formula above to get the ratio back from the measured value.
			shares[0]=(s+r[0]/2.)/r[1];
			break;
		default:
			super.measure(ms);
		}
	}
	@Override final void addPivotSectionInfo(List<SamReport> dst) {
		// The report index depends on orientation. It receives the first section with sideOf 1, if
		// there is one.
		SamReport.findByIndex(dst, isVertical() ? -4 : -2)
			.ifPresent(sr->{
				getSections().stream()
					.filter(s->sideOf(s)==1)
					.findFirst()
					.ifPresent(s->{
						sr.setTertiary(s);
					});
				});
	}
	/**
	 * Detrazione e lunghezza complessiva della prima coppia di sezioni riportate.
	 *
	 * @param r = {detrazione, travL }
	 */private void computePivotBounds(double[] r) {
	 // getAsInt throws if no section has sideOf 1. That section must also be followed by a second
	 // carried-over section.
	 int s = IntStream.range(0, sectionCount())
		 .filter(i->sideOf(sectionAt(i))==1)
		 .findFirst().getAsInt();
	 Section rs = sectionAt(s);
	 Section ls = sectionAt(s+1);
	 if(!ls.matchesUse(ArchiveIf.Use.RiportoTA)) throw new IllegalArgumentException();
	 r[0] = rs.getDetrazione() + ls.getDetrazione();
	 r[1] = rs.getLength() + ls.getLength() + r[0];
	}
	@Override final void drawHinges(Graphics2D g, int wing) {
		int h = side(wing);
		boolean b = isVertical();
		int c = cornerOf(h<0 ? 0 : -1, !b);
		if(c<0) return;
		double m = nominalWeight(0, 2);
		double dl = coordDelta(c, b);
		// Markers are drawn only on sides longer than 128. Each marker is a 32-unit square centred
		// on its point.
		if(Math.abs(dl)>128) {
			if(b) dl=-dl;
			RealPoint p = new RealPoint(position(cornerOf(0, b))).plus(new RealPoint(h*dl*m, 0, b));
			Rectangle2D rectangle2D = new Rectangle2D.Double(p.x-16.0, p.y-16.0, 32.0, 32.0);
			g.draw(rectangle2D);
			// The second marker is measured back from the last corner using the complementary
			// ratio.
			p = new RealPoint(position(cornerOf(-1, b))).plus(new RealPoint(-h*dl*(1-m), 0, b));
			rectangle2D = new Rectangle2D.Double(p.x-16.0, p.y-16.0, 32.0, 32.0);
			g.draw(rectangle2D);
		}
	}
	@Override final void drawOpeningLine(Graphics2D g, int wing) {
		//Forma la geometria di apertura.
		//Per prima cosa tratteggia il triangolo che si forma sopra;
		Space b = children[0];
		int p = isVertical() ? 0 : 1;
		RealPoint[] uipic = { b.segmentMidpoint(p), b.segmentMidpoint(b.next(p)), b.segmentMidpoint(b.prev(p)) };
		fillTriangle(g, uipic, wing);
		//quindi quello di sotto.
		p+=2;
		uipic = new RealPoint[]{ b.segmentMidpoint(p), b.segmentMidpoint(b.next(p)), b.segmentMidpoint(b.prev(p)) };
		fillTriangle(g, uipic, wing);
	}
}
