/*
 * Models a sliding sash that divides its outline into side-by-side wings joined at junctions, and
 * derives geometry, sections and drawing from a rule type that getRuleType resolves from the open
 * type and the wing count. isSectionActive decides, per rule type, which wing sides carry an
 * active junction. That answer steers section positions in buildSections, wing widths in
 * computeWingSizes and placeSash, outline wedges in getOutline and junction marks in drawAll.
 * Optional guides are kept in guideSpace, rebuilt by applyGuidesTo and drawn by drawAll. fillPanel
 * edits the settings through a reusable modal dialog and, for an empty leaf, rebuilds the wings
 * from them.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf.Pos;
import Comps.ArchiveIf.Use;
import Comps.Scheme.Rules.Type;
import Comps.Scheme.TypedScheme;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyS;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.stream.IntStream;

import javax.swing.JPanel;

public class VWSliding extends VWSash 
{
	static final long serialVersionUID = 3403117423869741016L;
	/**
	 * Created on the first fillPanel call and reused on later calls, together with dialogData;
	 * writeExternal writes neither.
	 */
	private transient SingleDialog dialog = null;
	private transient SashPanel dialogData = null;

	/**
	 * Neither written nor read by the external form; fillPanel hands it to the dialog as wingMask.
	 */
	transient byte angleType;
	/**
	 * Together with m_totWings it selects the rule type through resolveType; on fillPanel's
	 * non-rebuild path the dialog may not change it.
	 */
	private byte m_openType;
	/**
	 * 0 means no guide, 1 a guide on the last horizontal edge only, 2 guides on both horizontal
	 * edges, as collectProperties, applyGuidesTo and drawAll read it.
	 */
	byte guideType;
	/**
	 * Rebuilt by applyGuidesTo whenever guideType is non-zero; copyState builds a new Space from
	 * the source's instead of sharing the reference.
	 */
	private Space guideSpace = new Space();

	@Override
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// The order written here must match readExternal exactly: superclass data, open type,
		// guide type, then the guide space object.
		super.writeExternal(out);
		out.writeByte(m_openType);
		out.writeByte(guideType);
		out.writeObject(guideSpace);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		// Reads back in writeExternal's order; angleType is not restored here.
		super.readExternal(in);
		m_openType = in.readByte();
		guideType = in.readByte();
		guideSpace = (Space) in.readObject();
	}
	
	public VWSliding(String descr, String rules) 
	{
		// Starts as two wings with no skirting, no guide and open type 0, so the rule type
		// resolves from open type 0 and two wings until changed.
		super(descr, rules);
		this.m_skirting = 0;
		this.m_totWings = 2;
		this.guideType = 0;
		m_openType = 0;
	}

	@Override
	public final void collectProperties(ArrayList<Couple<String, Object>> out) 
	{
		super.collectProperties(out);
		// The guide entry appears only when a guide exists; 1 reports the single-guide label, any
		// larger value the two-guide label.
		if (guideType > 0)
			out
					.add(new Couple<String, Object>(res.getString("Guida"), guideType == 1 ? res
							.getString("Superiore") : res
							.getString("Superiore_e_inferiore")));
	}

	@Override
	public final byte getSlotCount() 
	{
		// Same value as getLayer, so the count follows the rule type, e.g. 4 for scor4_1.
		return getLayer();
	}
	
	@Override
	public final void copyState(VirtualWindow src) 
	{
		super.copyState(src);
		// src must be a VWSliding, otherwise the cast throws ClassCastException.
		VWSliding vws = (VWSliding) src;
		this.m_openType = vws.m_openType;
		this.guideType = vws.guideType;
		this.guideSpace = new Space(vws.guideSpace);
	}

	@Override
	void refreshLayout() throws SpaceException 
	{
		// A sliding sash may not sit under a sash: when the parent reports a VWSash ancestor,
		// layout stops with INV_PARENT before the rectangle is validated.
		if (this.getParent() != null && this.getParent().hasAncestor(VWSash.class))
			throw new SpaceException(SpaceException.Error.INV_PARENT);
		this.validateRectangle();
	}

	/**
	 * Picks the junction position for one side of a wing, side 1 being the first side and 0 the
	 * second. An inactive junction gives tipo4; an active one gives tipo3X only when two is set,
	 * the type is not scor2_0, scor4_2 or scor4_4, and the wing differs from the reference wing
	 * (side with no handle, m_totWings - 2 + side with a handle); otherwise tipo2X. Example, no
	 * handle, first side: wing 1 gets tipo2X, wing 2 tipo3X.
	 */
	private Pos getPos(int wing, int side, boolean two) 
	{
		Pos pos;
		if (this.isSectionActive(wing, side != 0, false))
		{
			Type type = this.getRuleType();
			if (two && type != Type.scor2_0 
				&& type != Type.scor4_2 && type != Type.scor4_4 
				&& wing != (this.m_handle != 0 ? this.m_totWings - 2
								+ side : side))
				pos = Pos.tipo3X;
			else
				pos = Pos.tipo2X;
		} else
			pos = Pos.tipo4;
		return pos;
	}

	/**
	 * Maps a boolean side to a corner by calling cornerOf with 0 for the first side and -1 for the
	 * second, along the sash's orientation.
	 */
	private int findIndex(Space spc, boolean side) 
	{
		return spc.cornerOf(side ? 0 : -1, vertical);
	}

	/**
	 * Counts consecutive wings, from wing toward wing 0 with no handle or toward the last wing
	 * with a handle, whose movable junction on the handle-dependent side is active. The walk stops
	 * at the first wing whose fixed junction is active but movable one is not; wings with neither
	 * are passed without counting. scor4_2, scor4_4 and scor3_2 add one when there is no handle
	 * and the walk starts at wing 0.
	 */
	private int countVisibleWings(int wing) 
	{
		int w = this.m_handle != 0 ? -1 : 1;
		int lw = this.m_handle != 0 ? this.m_totWings - 1 : 0;
		int count = 0;
		Type type = this.getRuleType();
		if ((type == Type.scor4_2 || type == Type.scor4_4 || type == Type.scor3_2)
				&& this.m_handle == 0 && wing == 0)
			count++;
		// Multiplying by w (1 or -1) lets one condition serve both directions: it reads wing >= 0
		// with no handle and wing <= m_totWings - 1 with one.
		while (wing * w >= lw * w) 
		{
			if (this.isSectionActive(wing, this.m_handle == 0, true))
				count++;
			else if (this.isSectionActive(wing, this.m_handle == 0,
					false))
				break;
			wing -= w;
		}
		return count;
	}

	@Override
	final double getFirstSectionSize() 
	{
		// The section at the first wing's second-side corner gives the size; if none sits there
		// the call throws IllegalArgumentException.
		Section sez = this.sectionAtPos(this.findIndex(this.children[0], false), 0);
		if (sez == null)
			throw new IllegalArgumentException();
		return sez.getLength();
	}

	@Override
	final double[] computeWingSizes(boolean skirting) 
			throws SpaceException 
	{
		// Two border widths per wing, [2w] at its first side and [2w+1] at its second; with one
		// wing the array stays all zeros. Example, two wings with wing 1 last, sumAB = {10, 10}
		// and one junction total of 30: avg = 50 / 2 = 25, so with skirting wing 0 gets {10, 15}
		// and wing 1 {15, 10}, each summing to 25.
		double[] resultSizes = new double[2 * this.m_totWings];
		if (this.m_totWings > 1) 
		{
			double[] sumAB = new double[2];
			// Fills sumAB with the two outer amounts and returns the section index the scan below
			// starts from.
			int i = this.computeShifts(sumAB);
			double totAde = 0.0;
			// One running total per junction: index j collects the amounts on both sides of the
			// junction between wing j and wing j + 1.
			double[] sumADI = new double[3];
			for (Section sez : this.subSections(i, this.sectionCount())) 
			{
				int wi = sez.getWingIdx();
				boolean right = sez.getSide() == this.findIndex(this.children[wi], true);
				int sc = this.findIndex(this.children[wi], false);
				double ade = 0.0;
				// Central added profiles contribute half the tube quote when their junction side
				// is active, otherwise the central offset plus the whole tube quote.
				if (sez.matchesUse(Use.CentralAddP)) 
				{
					ade = this.isSectionActive(sez.getWingIdx(), right, false) 
							? sez.getQuote(SectionP.Quote.quotaTubolare) / 2.0 
							: (sez.getSpostCentrale() + sez.getQuote(SectionP.Quote.quotaTubolare));
					sumADI[wi - (right ? 1 : 0)] += ade;
				} 
				else
				{
					// Other sections add their overlap quote at inner junction sides only: the
					// first side of a wing after wing 0 and the second side of a wing before the
					// last.
					if (wi > 0 && right) 
					{
						ade = sez.getQuote(SectionP.Quote.alaBattuta);
						sumADI[wi - 1] += ade;
					}
					if (!this.isLastWing(wi) && sez.getSide() == sc) 
					{
						ade = sez.getQuote(SectionP.Quote.alaBattuta);
						sumADI[wi] += ade;
					}
				}
				totAde += ade;
			}
			
			// avg is each wing's equal share of all outer and junction amounts; size then runs
			// along the chain, each first-side width being the junction total minus the previous
			// second-side width, and a middle wing's second side being avg minus its first side.
			double avg = (totAde + sumAB[0] + sumAB[1]) 
						/ this.m_totWings;
			double size = avg - sumAB[0];
			for (int w = 0; w < this.m_totWings; w++) 
			{
				if (w == 0)
				{
					if (skirting)
						resultSizes[0] = sumAB[0];
					resultSizes[1] = size;
				} 
				else if (this.isLastWing(w)) 
				{
					resultSizes[2 * w] = size;
					if (skirting)
						resultSizes[2 * w + 1] = sumAB[1];
				}
				else 
				{
					resultSizes[2 * w] = size;
					resultSizes[2 * w + 1] = (size = avg
							- size);
				}
				if (w < this.m_totWings - 1)
					size = sumADI[w] - size;
			}
		}
		return resultSizes;
	}

	@Override
	final void layoutWings(int i) throws ArchiveException 
	{
		if (this.m_totWings > 1) {
			for (Section sez : this.sectionsFrom(i)) 
			{
				if (sez.matchesUse(Use.CentralAddP))
					sez.setVerticesOffset(this.children[sez.getWingIdx()]
							.segmentEnds(sez.getSide()), null);
			}
			double[] allSizes = this.computeWingSizes(false);
			for (int w = 0; w < this.m_totWings; w++) 
			{
				VirtualWindow wing = this.children[w];
				double[] wingSizes = new double[wing.vertexCount()];
				wingSizes[this.findIndex(wing, true)] = allSizes[2 * w];
				wingSizes[this.findIndex(wing, false)] = allSizes[2 * w + 1];
				wing.setAllValues(wingSizes);
				int end = this.nextIndexOf(i, w);
				int j;
				// Walks backwards from the range end while sections are central added profiles; j
				// counts them so layoutAndApply stops before them.
				for (j = 0; this.sectionAt(end - j - 1).matchesUse(Use.CentralAddP); j++) 
				{
					Section sez = this.sectionAt(end - j - 1);
					int side = sez.getSide();
					double offset = this.findSectionAt(side, i,
							end - j).get()
							.getQuote(SectionP.Quote.alaBattuta);
					offset *= side == this.findIndex(wing, false) ? 1 : -1;
					this.placeSection(sez, wing, new RealPoint(
							this.vertical ? 0.0 : offset, this.vertical ? offset : 0.0));
				}
				this.layoutAndApply(wing, i, end - j);
				i = end;
			}
		} 
		else 
			this.attachWindow(this.children[0], i, this.sectionCount());
	}

	@Override
	double getSlotWeight(int side, Section section, int wing) 
	{
		double w = 0.0;
		// A negative wing takes the whole offset. For a wing, inner vertical sides weigh 0: kind 1
		// counts only on the first wing and kind 3 only on the last.
		if (wing < 0)
			w = section.getSpost();
		else 
		{
			// Corners 0 and 2 take the section's inferiore and superiore offsets for every wing;
			// any other corner index leaves the weight at 0.
			switch (this.children[wing].cornerIndex(side)) 
			{
				case 0:
					w = section.getSpostInferiore();
					break;
				case 1:
					if (wing <= 0)
						w = section.getSpost();
					else
						w = 0.0;
					break;
				case 2:
					w = section.getSpostSuperiore();
					break;
				case 3:
					if (this.isLastWing(wing))
						w = section.getSpost();
					else
						w = 0.0;
			}
		}
		return w;
	}

	/**
	 * Tells whether the junction on one side of a wing is present under the current rule type;
	 * side true is the first side. movable true is the test used for outline wedges, drawing,
	 * shown sections and visible-wing counts; false is used for positions and widths. Example,
	 * scor4_2 with movable false: wing 1's second side and wing 2's first side are inactive, so
	 * only the middle junction drops; with movable true only wing 0's second side and wing 3's
	 * first side stay active.
	 */
	private boolean isSectionActive(int wing, boolean side, boolean movable) 
	{
		boolean rightHandle = this.m_handle != 0;
		// Wing 0 has no junction on its first side and the last wing none on its second.
		// getOutline relies on this for wings[k-1] and wings[k+1].
		if (wing == 0 && side)
			return false;
		if (this.isLastWing(wing) && !side)
			return false;
		switch (this.getRuleType()) 
		{
			// With no junctions at all, getPos gives tipo4 on every inner side.
			case scor2_0:
				return false;
			case scor2_1:
			case scor2_2:
				if (movable && rightHandle == side)
					return false;
				return true;
			case scor3_1:
				if (movable && rightHandle == side)
					return false;
				return true;
			case scor3_2:
				if (movable) 
				{
					if (rightHandle) 
					{
						if (wing != 1)
							return false;
					} 
					else
					{
						if (wing == 1)
							return false;
					}
				}
				return true;
			case scor3_3:
				if (movable) 
				{
					// break leaves the switch and reports the junction active; return false
					// reports it absent.
					if (wing == 1 && rightHandle != side)
						break;
					return false;
				}
				// Exactly one wing and side pair is inactive here, e.g. no handle and the first
				// side: wing 2.
				if (wing != (rightHandle ? 0 : 1)
						+ (side ? 1 : 0))
					break;
				return false;
			case scor4_1:
				if (movable && rightHandle == side)
					return false;
				return true;
			case scor4_2:
			case scor4_4:
				if (movable)
				{
					if (wing == (side ? 3 : 0))
						break;
					return false;
				}
				if (wing != (side ? 2 : 1))
					break;
				return false;
			case scor4_3: 
				if (movable) 
				{
					if (wing == 1 || wing == 2) 
					{
						if (rightHandle != side)
							break;
						return false;
					} 
					return false;
				} 
				if (wing != (rightHandle ? 0 : 2)
						+ (side ? 1 : 0))
					break;
				return false;
			default:
				return false;
		}
		return true;
	}

	final boolean isSectionShown(Section sez) 
	{
		// Uses the movable test on the section's own wing, taking the first side when the section
		// sits at that wing's first corner.
		return this.isSectionActive(sez.getWingIdx(), sez
				.getSide() == this.findIndex(this.children[sez
				.getWingIdx()], true), true);
	}

	@Override
	final double scaleByType(double v) 
	{
		// Scales an offset by a factor per rule type, e.g. 10 becomes 30 for scor4_1 and 20 for
		// scor3_1; types not listed keep it unchanged.
		switch (this.getRuleType()) 
		{
			case scor3_1:
			case scor3_2:
				v *= 2;
				break;
			case scor4_1:
				v *= 3;
				break;
			case scor4_2:
			case scor4_4:
			case scor4_3:
				v *= 2;
		}
		return v;
	}

	@Override
	final void markFlags(boolean[] flags) 
	{
		// getAsInt throws NoSuchElementException if there are no wings.
		int maxWings = IntStream.range(
				0, 
				this.m_totWings)
				.map(this::countVisibleWings)
				.max()
				.getAsInt();
		// flags[0] marks the first wing and flags[1] the last when their visible-wing count is
		// below the largest of any wing.
		flags[0] = this.countVisibleWings(0) < maxWings;
		flags[1] = this.countVisibleWings(this.m_totWings - 1) < maxWings;
	}

	@Override
	final byte getLayer() 
	{
		// Types not listed, like scor1_1, get 1 layer.
		byte result;
		switch (this.getRuleType()) 
		{
			case scor2_1:
			case scor2_2:
				result = 2;
				break;
			case scor2_0:
				result = 1;
				break;
			case scor3_1:
				result = 3;
				break;
			case scor3_2:
			case scor3_3:
				result = 2;
				break;
			case scor4_1:
				result = 4;
				break;
			case scor4_2:
			case scor4_4:
				result = 2;
				break;
			case scor4_3:
				result = 3;
				break;
			default:
				result = 1;
		}
		return result;
	}

	@Override
	final boolean isMeasurable(int wing) 
	{
		// Wing 1 and a lone wing are never measurable; two wings with open type 1 or 2, and three
		// wings with open type 1, are not either.
		if (wing == 1)
			return false;
		switch (this.m_totWings) 
		{
			case 1:
				return false;
			case 2:
				if (this.m_openType == 1
						|| this.m_openType == 2)
					return false;
				break;
			case 3:
				if (this.m_openType == 1)
					return false;
				break;
		}
		return true;
	}

	@Override
	final void applyGuidesTo(Space guideSpc, byte[] wingSide, boolean onlyH) throws SpaceException 
	{
		if (this.guideType != 0) 
		{
			// The guide outline is rebuilt from this sash with the last horizontal edge shifted by
			// 32 in y; type 2 also shifts the first horizontal edge the other way.
			int lastCorner = this.lastHorizontalCorner();
			RealPoint rp[] = this.segmentEnds(lastCorner);
			this.guideSpace.rebuildWithEnds(this, lastCorner,
					new RealPoint(rp[0].x, rp[0].y - 32.0),
					new RealPoint(rp[1].x, rp[1].y - 32.0));
			if (this.guideType == 2) 
			{
				int firstCorner = this.firstHorizontalCorner();
				rp = this.segmentEnds(firstCorner);
				// The copy is needed because guideSpace is both source and target of this second
				// rebuild.
				Space tspc = new Space(this.guideSpace);
				this.guideSpace.rebuildWithEnds(tspc, firstCorner,
						new RealPoint(rp[0].x, rp[0].y + 32.0),
						new RealPoint(rp[1].x, rp[1].y + 32.0));
			}
			// Only the local parameter is replaced: the superclass receives guideSpace, while the
			// caller's own space is unchanged.
			guideSpc = this.guideSpace;
		}
		super.applyGuidesTo(guideSpc, wingSide, onlyH);
	}

	@Override
	final void placeSash(Space outer,
			byte[] mutIndices, double poff) 
			throws SpaceException 
	{
		// Splits the outer span into one rectangle per wing. free is the span plus the type-scaled
		// offset, less skirting borders of the first mutIndices[0] + 1 wings once built; each wing
		// gets free times its nominal weight, and neighbours overlap by poff where the second-side
		// junction is active. Example: span 1000, poff 20, scor2_1, weights 0.5: free 1020, each
		// wing 510, wing 1 starting at 490 and ending at 1000.
		Space spaceX = new Space(outer);
		double[] borders = null;
		if (this.isBuilt())
			borders = this.computeWingSizes(true);
		double scaledOff = this.scaleByType(poff);
		double free = spaceX.span(this.vertical) + scaledOff;
		if (borders != null) 
		{
			for (int i = 0; i < mutIndices[0] + 1; i++)
				free -= borders[2 * i] + borders[2 * i + 1];
		}
		double crd = spaceX.minCoord(this.vertical);
		for (int i = 0; i < this.m_totWings; i++) 
		{
			double wingSpan = free * this.nominalWeight(i, this.m_totWings);
			Type type;
			if ((type = this.getRuleType()) == Type.scor2_0 && i == 0)
				crd += wingSpan - poff / 2.0;
			else if (this.m_totWings == 1 && this.m_handle == 1)
				crd += wingSpan - poff;
			if (borders != null)
				wingSpan += borders[2 * i] + borders[2 * i + 1];
			Space tspc = this.wings[i];
			tspc.clear();
			tspc.addVertex(new RealPoint(crd, spaceX.minCoord(!this.vertical),
					this.vertical));
			tspc.addVertex(new RealPoint(crd, spaceX.maxCoord(!this.vertical),
					this.vertical));
			tspc.addVertex(new RealPoint(crd + wingSpan, spaceX.maxCoord(!this.vertical),
					this.vertical));
			tspc.addVertex(new RealPoint(crd + wingSpan, spaceX.minCoord(!this.vertical),
					this.vertical));
			tspc.normalizeOrientation();
			tspc.normalizeVertices();
			// The next wing starts poff earlier when this wing's fixed second-side junction is
			// active, so the two overlap.
			crd += wingSpan - (this.isSectionActive(i, false, false) ? poff : 0.0);
		}
	}

	@Override
	public final void fillPanel(CompsArchive archive, ClassListMap mapC,
			Frame pFrame, JPanel owner, Rectangle location) 
			throws ArchiveException 
	{
		// isN marks the rebuild path: no class map and an empty leaf.
		boolean isN = mapC == null && this.isEmptyLeaf();
		if (this.dialog == null) 
		{
			this.dialog = new SingleDialog(pFrame, null);
			this.dialogData = new SashPanel();
		}
		this.dialog.setTitle(this.toString());
		// Exactly one group size is required, since the rebuild writes the wing count minus one
		// into groupSizes[0].
		if (this.groupSizes.length != 1)
			throw new IllegalArgumentException();
		int ol = this.m_totWings;
		this.dialogData.m_totWings = this.m_totWings;
		this.dialogData.m_openType = this.m_openType;
		this.dialogData.m_handle = this.m_handle;
		this.dialogData.enabledFlag = isN;
		this.dialogData.wingMask = this.angleType;
		this.dialogData.m_angleType = this.angle;
		this.dialogData.sash = this;
		this.dialogData.m_drip = this.m_drip;
		this.dialogData.m_bCR = this.m_bCR;
		this.dialogData.m_guida = this.guideType > 1;
		this.dialogData.initialized = false;
		this.dialog.setPanel(this.dialogData);
		// A result of 0 aborts: the wing count saved in ol is restored and a NOERROR
		// SpaceException ends the call before anything else changes.
		if (this.dialog.showDialog() == 0) 
		{
			this.m_totWings = (byte) ol;
			throw new SpaceException(SpaceException.Error.NOERROR);
		}
		if (isN) 
		{
			try
			{
				// A fresh sash of the same class takes the dialog's choices and empty wings, then
				// copyFromSash moves its structure here; if instantiation fails the catches
				// swallow it and only the angle, bCR and drip settings below are applied.
				VWSliding np2 = (VWSliding) this.getClass().newInstance();
				np2.vertical = this.vertical;
				np2.copyState(this);
				np2.m_totWings = this.dialogData.m_totWings;
				np2.groupSizes = new byte[this.groupSizes.length];
				System.arraycopy(this.groupSizes, 0, np2.groupSizes, 0,
						this.groupSizes.length);
				np2.groupSizes[0] = (byte) (np2.m_totWings - 1);
				np2.m_openType = this.dialogData.m_openType;
				np2.children = new VirtualWindow[np2.m_totWings];
				np2.wings = new Space[np2.m_totWings];
				for (int j = 0; j < np2.m_totWings; j++) 
				{
					np2.setChild(j, new VWEmpty());
					np2.wings[j] = new Space();
				}
				// Shares not set by the switch stay 0.0: one wing gets 0.5, and open type 1 gets
				// 0.25 each for two wings or 0.25, 0.5, 0.25 for three.
				np2.shares = new double[np2.m_totWings];
				switch (np2.m_totWings) 
				{
					case 1:
						np2.shares[0] = 0.5;
						break;
					case 2:
						if (this.dialogData.m_openType == 1) 
						{
							np2.shares[0] = 0.25;
							np2.shares[1] = 0.25;
						}
						break;
					case 3:
						if (this.dialogData.m_openType == 1) 
						{
							np2.shares[0] = 0.25;
							np2.shares[1] = 0.5;
							np2.shares[2] = 0.25;
						}
						break;
				}
				// Only a SashSlideWG carries guides: 2 when the dialog asks for both, otherwise 1;
				// any other class gets 0.
				np2.guideType = (byte) (this instanceof SashSlideWG
						? (this.dialogData.m_guida ? 2 : 1)
						: 0);
				np2.m_handle = this.dialogData.m_handle;
				np2.applyGuidesTo(np2, np2.groupSizes, false);
				this.copyFromSash(np2.m_totWings, np2,
						np2.groupSizes);
				this.guideSpace = np2.guideSpace;
				this.guideType = np2.guideType;
				this.m_handle = this.dialogData.m_handle;
				this.m_openType = this.dialogData.m_openType;
			} 
			catch (IllegalAccessException e) 
			{
			} 
			catch (InstantiationException e) 
			{
			}
		} 
		else 
		{
			// Copy the new settings to current node
			this.guideType = (byte) (this instanceof SashSlideWG ? (this.dialogData.m_guida
							? 2
							: 1)
					: 0);
			// Se il tipo di scorrimento è cambiato, qualcosa è andato storto
			if (this.m_openType != this.dialogData.m_openType)
				throw new IllegalArgumentException();
			this.m_handle = this.dialogData.m_handle;
			this.applyGuidesTo(this, this.groupSizes, false);
		}
		this.angle = this.dialogData.m_angleType;
		this.m_bCR = this.dialogData.m_bCR;
		this.m_drip = this.dialogData.m_drip;
	}

	Type resolveType(byte openType, byte wings) 
	{
		return null;
	}

	@Override
	final Type getRuleType() 
	{
		// The type-dependent switches in this class read the type through here, from the current
		// open type and wing count.
		return this.resolveType(this.m_openType, this.m_totWings);
	}

	@Override
	final void addSections(VirtualWindow.BuildContext ctx,
			boolean forQuote) throws ArchiveException 
	{
		// Collects reports, writes the scheme tagged with the rule type, then builds the schemes.
		ArrayList arrS = new ArrayList<>();
		this.collectSamReports(arrS, false);
		this.writeScheme(ctx, new TypedScheme(this
				.getScheme(), this.getRuleType()), arrS);
		this.buildSchemes(ctx, false);
	}

	@Override
	final boolean buildSections(VirtualWindow.BuildContext ctx)
			throws ArchiveException 
	{
		// The rpScor series flag becomes getPos's two argument, enabling tipo3X positions.
		boolean link = ctx.archive.hasSeriesFlag(ctx.getCompsSolution().m_ss, 
											KeyS.Flags.rpScor);
		int nextID = this.sectionCount();
		for (int i = 0; i < this.m_totWings; i++) 
		{
			VirtualWindow wing = this.children[i];
			Pos posR = Pos.laterale;
			Pos lPos = Pos.laterale;
			if (i > 0)
				lPos = this.getPos(i, 1, link);
			if (!this.isLastWing(i))
				posR = this.getPos(i, 0, link);
			for (int k = 0; k < wing.vertexCount(); k++) 
			{
				SectionInp ss = new SectionInp(wing.useOf(k), this.m_kind,
						ctx.m_way, ctx.leftShape);
				ss.setMode(SectionInp.Idx.positional);
				ss.setStyle(ctx.getCompsSolution().m_styleOpen);
				ss.setTubol(ctx.getCompsSolution().m_tubolSash);
				// Horizontally the junction positions go on corners 1 (first side) and 3 (second);
				// vertically on corners 0 and 2.
				if (!this.vertical) 
				{
					switch (wing.cornerIndex(k)) 
					{
						case 0:
							ss.setPos(Pos.inferiore);
							break;
						case 1:
							ss.setPos(i > 0 ? lPos : Pos.laterale);
							break;
						case 2:
							ss.setPos(Pos.superiore);
							break;
						default:
							ss.setPos(this.isLastWing(i) ? Pos.laterale : posR);
							break;
					}
				} 
				else 
				{
					switch (wing.cornerIndex(k)) 
					{
						case 0:
							ss.setPos(i > 0 ? lPos : Pos.inferiore);
							break;
						case 1:
						case 3:
							ss.setPos(Pos.laterale);
							break;
						default:
							ss.setPos(this.isLastWing(i) ? Pos.superiore : posR);
					}
				}

				this.addSectionInp(ss, ctx, i, k, true);
			}
			this.addDrips(ctx, i);
			if (i > 0) 
			{
				SectionInp ss2 = new SectionInp(Use.CentralAddP,
						this.m_kind, ctx.m_way);
				ss2.setPos(lPos);
				if ((lPos == Pos.tipo2X || lPos == Pos.tipo3X)
						&& !this.isSectionActive(i, true, true))
					ss2.setPos(lPos == Pos.tipo2X ? Pos.tipo2I : Pos.tipo3I);
				ss2.setMode(SectionInp.Idx.positional);
				try {
					this.addSectionInp(ss2, ctx, i, this
						.findIndex(wing, true), false);
					} 
					catch(ArchiveException ignored) {}
			}
			// On the second side the profile is added only when the junction is active, i.e. posR
			// is not tipo4.
			if (!this.isLastWing(i) && posR != Pos.tipo4) 
			{
				SectionInp ss3 = new SectionInp(
					Use.CentralAddP, this.m_kind, ctx.m_way);
				ss3.setPos(posR);
				if ((posR == Pos.tipo2X || posR == Pos.tipo3X)
						&& !this.isSectionActive(i, false, true))
					ss3.setPos(posR == Pos.tipo2X ? Pos.tipo2I : Pos.tipo3I);
				ss3.setMode(SectionInp.Idx.positional);
				try
				{
					this.addSectionInp(ss3, ctx, i, this
					.findIndex(wing, false), false);
				}
				catch(ArchiveException ignored) {}
			}
			this.addClosingRods(ctx, i);
			// Each section added for this wing, from nextID on, takes its shift from the wing's
			// visible-wing count.
			while (nextID < this.sectionCount())
				this.sectionAt(nextID++).computeShift(
					this.countVisibleWings(i));
		}
		return false;
	}

	@Override
	final double getHorizontalSpan() 
	{
		double result = super.getHorizontalSpan();
		// scor1_1 halves the span; scor2_0 sums both wings' horizontal spans less half the first
		// skirting border, keeping the inherited span if the widths fail.
		switch (this.getRuleType()) 
		{
			case scor1_1:
				result /= 2;
				break;
			case scor2_0:
			{
				try 
				{
					result = this.wings[0].span(false)
							+ this.wings[1].span(false)
							- this.computeWingSizes(true)[0] / 2;
				} 
				catch (SpaceException e) 
				{
				}
				break;
			}
		}
		return result;
	}

	@Override
	final boolean needsHinge(int i) 
	{
		// Every wing index reports that it needs a hinge.
		return true;
	}

	@Override
	final int sideIndex(int wing, boolean leftSide, boolean first) 
	{
		// Returns 0, -1 or 1 per rule type, with 1 whenever no case returns; e.g. scor3_1 gives 1
		// for wing 1, -1 for wing 2 and 0 otherwise.
		switch (this.getRuleType()) 
		{
			case scor2_1:
				return wing % 2 != 0 ? -1 : 0;
			case scor1_1:
				return first ^ leftSide ? 0 : -1;
			case scor2_2:
				if (wing == (leftSide ? 0 : 1)) 
				{
					return leftSide ? 0 : -1;
				}
				break;
			case scor2_0:
				if (this instanceof SashLift || wing == 1) 
				{
					return wing % 2 != 0 ? 0 : -1;
				}
				break;
			case scor3_1:
			case scor3_2:
				return wing == 1 ? 1 : wing == 2
						? -1
						: 0;
			case scor3_3:
				if (wing == 1) 
				{
					return leftSide ^ first
							? -1
							: 0;
				} 
				else 
				{
					return wing == 2 ? -1 : 0;
				}
			case scor4_1:
				return wing == 0 ? 0 : isLastWing(wing)
						? -1
						: 1;
			case scor4_2:
				if (this instanceof SashLift || wing != 1) 
				{
					return wing % 2 != 0 ? -1 : 0;
				}
				break;
			case scor4_4:
				if (wing != 0 && wing != 3) 
				{
					return wing % 2 != 0 ? -1 : 0;
				} 
				else 
				{
					return 1;
				}
			case scor4_3:
				return wing == 0 ? 0 : wing == (leftSide ? 2
						: 1) ? leftSide ? -1 : 0 : isLastWing(wing)
						? -1
						: 1;
		}
		return 1;
	}

	@Override
	public final Shape getOutline() 
	{
		// Adds a wedge toward the neighbouring wing for every active movable junction;
		// isSectionActive's end-wing rule keeps wings[k + 1] and wings[k - 1] in range. For
		// scor2_0 a wedge is subtracted per wing, corners 2 and 1 for wing 0 and 0 and 3 for wing
		// 1.
		Area result = new Area(super.getOutline());
		for (int k = 0; k < this.m_totWings; k++) 
		{
			Space spaceX = this.wings[k];
			int sc = this.findIndex(spaceX, false);
			int fc = this.findIndex(spaceX, true);
			if (this.isSectionActive(k, false, true))
				addWedge(result, spaceX, this.wings[k + 1],
						fc, sc, false);
			if (this.isSectionActive(k, true, true))
				addWedge(result, spaceX, this.wings[k - 1], sc,
						fc, false);
			if (this.getRuleType() == Type.scor2_0)
				addWedge(result, spaceX, this, 2 - 2
						* k, 1 + 2 * k, true);
		}
		return result;
	}

	private static void addWedge(Area mainArea, Space spaceX, Space other,
			int id1, int id2, boolean subtract) 
	{
		// Builds a quadrilateral from spaceX's segment at id2, across to other's corner id1, along
		// to id3 (next corner, or previous when subtracting) and back, then adds it to or
		// subtracts it from the area.
		int id3 = subtract ? other.prev(id1) : other.next(id1);
		GeneralPath gp = new GeneralPath();
		gp.append(spaceX.segmentLine(id2), true);
		gp.append(
				spaceX.position(spaceX.next(id2))
						.lineTo(other.position(id1)), true);
		gp.append(other.position(id1).lineTo(other.position(id3)), true);
		gp.append(other.position(id3).lineTo(spaceX.position(id2)), true);
		gp.closePath();
		if (subtract)
			mainArea.subtract(new Area(gp));
		else
			mainArea.add(new Area(gp));
	}

	@Override
	public final void drawAll(CompsArchive archive, Graphics2D gr,
			byte mode) 
	{
		super.drawAll(archive, gr, mode);
		RealPoint rp[];
		if (this.guideType != 0) 
		{
			// Each guide edge is drawn twice, the second line offset by one pixel and dark grey
			// when mode's low two bits equal 1.
			this.draw(gr);
			rp = this.guideSpace.segmentEnds(this.guideSpace.lastHorizontalCorner());
			gr.draw(rp[0].lineTo(rp[1]));
			gr.setColor((mode & 3) == 1 ? Color.darkGray : Color.black);
			rp[0].x += 1;
			rp[0].y += 1;
			rp[1].x -= 1;
			rp[1].y += 1;
			gr.draw(rp[0].lineTo(rp[1]));
			gr.setColor(Color.black);
			if (this.guideType == 2) 
			{
				rp = this.guideSpace
					.segmentEnds(this.guideSpace
								.firstHorizontalCorner());
				gr.draw(rp[0].lineTo(rp[1]));
				gr.setColor((mode & 3) == 1 
						? Color.darkGray 
						: Color.black);
				rp[0].x -= 1;
				rp[0].y -= 1;
				rp[1].x += 1;
				rp[1].y -= 1;
				gr.draw(rp[0].lineTo(rp[1]));
			}
			gr.setColor(Color.black);
		}
		for (int i = 0; i < this.m_totWings; i++) 
		{
			Space spaceX = this.wings[i];
			int sc = this.findIndex(spaceX, false);
			int fc = this.findIndex(spaceX, true);
			// Per-corner marks for drawOpenings: 1 on an active junction corner and 2 on the
			// corner after it; sides without one are drawn as plain outline.
			byte[] tab = new byte[4];
			if (this.isSectionActive(i, false, true)) 
			{
				tab[sc] = 1;
				tab[spaceX.next(sc)] = 2;
			} 
			else
				gr.draw(spaceX.sideShape(sc));
			if (this.isSectionActive(i, true, true)) 
			{
				tab[fc] = 1;
				tab[spaceX.next(fc)] = 2;
			} 
			else 
				gr.draw(spaceX.sideShape(fc));
			this.drawOpenings(gr, (mode & 3) == 1,
					this.children[i], spaceX, this.angle, this.use, tab);
			this.drawWing(archive, gr, i,
					(mode & 0x10) != 0);
		}

	}

}
