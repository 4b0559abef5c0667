package NorriNix.VirtualWindow;

import Comps.ArchiveIf.Use;
import Comps.Section.Section;
import Comps.compsarchive.KeyM;

import com.mirivia.utils.Utils;

import java.util.EnumSet;
import java.util.stream.IntStream;

/** Angolo di una sezione con l'eventuale segmento di appoggio.
	*
	*/
public final class SectionAngle {
	/**
	 * A non-zero next looks at the side after the section's side; zero looks at the side before
	 * it. from and to bound the sections of vw that are searched.
	 */
	SectionAngle(VirtualWindow vw, KeyM.Angle a, int next, Section sez, Space space, int from, int to) {
		this.m_angleType=a;

		this.space = space;
		m_side = sez.getSide();
		int oneSide = (next!=0) ? space.next(m_side) : space.prev(m_side);
		cutAngle = (next!=0) ? space.turnAngle(space.next(m_side)) : space.turnAngle(m_side);
		
		// decide se cercare appoggio
		boolean seek;
		if (vw.sideOf(sez)==1) { // cerca un appoggio se la sezione è all'estremo o la sezione adiacente è su un altro lato
			// sez must lie in [from, to), otherwise getAsInt throws NoSuchElementException.
			int pos=IntStream.range(from, to).filter(i -> vw.sectionAt(i)==sez).findFirst().getAsInt();
			seek = (next!=0) ?(pos==to-1 || vw.sectionAt(pos+1).getSide()!=m_side) :(pos==from || vw.sectionAt(pos-1).getSide()!=m_side);
		} else seek= !(sez.containsUse(EnumSet.of(Use.ClosingRod, Use.Drip)));// le sezioni asta di chiusura e gocciolatoio non cercano appoggi

		if (seek) 
			vw.subSections(from,to)
			.stream()
			.filter(s->(sez.matchesUse(Use.Battuta) ^ !s.matchesUse(Use.Battuta)) && s.getSide()== oneSide)
			.findFirst().ifPresent(s -> m_section=s);
		
		// |slope| > 1 means steeper than 45 degrees, which picks angle90_L; otherwise angle90_H.
		if (space.isCurve(m_side))
			m_angleType= (Math.abs(space.segmentSlope(oneSide))>1) ? KeyM.Angle.angle90_L : KeyM.Angle.angle90_H;
		else if (!space.isCurve(oneSide)) {
			// If the turn is not an odd quarter turn the cut is always 45; otherwise the passed
			// angle is kept unless a rule below forces angle90_H.
			if (!Utils.isOddQuarterTurn(cutAngle))
				m_angleType= KeyM.Angle.angle45;
			else { // soglie, spallette e sezioni senza appoggio adatto usano angle90_H
				if (sez.containsUse(EnumSet.of(Use.Skirting,Use.SubSkirting,Use.Threshold)) || m_section==null ||
						m_section.containsUse(EnumSet.of(Use.Threshold, Use.Skirting)))
					m_angleType=KeyM.Angle.angle90_H;
			}
		} else m_angleType= (Math.abs(space.segmentSlope(oneSide))>1) ? KeyM.Angle.angle90_L : KeyM.Angle.angle90_H;
	}

	KeyM.Angle m_angleType;
	Section m_section;
	double cutAngle;
	private Space space;
	/** Indice del lato della sezione nello spazio.
	  */
	private int m_side;
	
	/**
	 * Every type except angle90_L is compared against PI/2; angle90_L is compared against 0.
	 */
	final boolean isAngleAligned() { return Utils.isAngleGreater((m_angleType!=KeyM.Angle.angle90_L) ? Math.PI/2 : 0, space.segmentAngle(m_side)); }
}
