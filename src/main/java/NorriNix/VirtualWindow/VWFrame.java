/*
 * Models a window frame as a node of the virtual-window tree. It holds the frame's cut angles,
 * counter-frame types, cassonetto state and accessory flags, and saves them through
 * Externalizable. buildRecursive turns the enabled options and the frame sides into sections in a
 * build context, layoutChildren places those sections against the single child window's geometry,
 * and drawAll paints the outline and accessories. Editing runs through editProperties, fillPanel
 * and applyShape, which move values between the fields and a ProfileOptionsPanel and then lay the
 * frame out again, while onPress, onDrag and applyFlags switch which sides carry a profile. Most
 * paths read children[0], so one child window must already be in place.
 */
package NorriNix.VirtualWindow;

import Comps.Accessory.Accessory;
import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyS;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JPanel;

public class VWFrame extends VirtualWindow implements Externalizable
	{
	static final long			serialVersionUID = 1L;
	/**
	 * Created on the first fillPanel call and reused afterwards; being transient, neither is
	 * written by writeExternal, so a deserialized frame creates them again the next time it is
	 * edited.
	 */
	private transient SingleDialog			dialog;
	private transient ProfileOptionsPanel	optionsPanel;
	/**
	 * Copied from the child window whenever a cassonetto is laid out or the top side is lowered,
	 * then read by drawAll, forEachAt and the area of the casing.
	 */
	private Space					frameSpace;	// frame space including the cassonetto
	
	/**
	 * Option flags filled from the options panel (thresholdEnabled also by onDrag) and read by
	 * buildRecursive to decide which accessory sections to append; when autoHeight is true
	 * buildRecursive overwrites height with the archive value.
	 */
	private boolean	autoHeight, m_bDavanzale, hasGuidaTapparella, hasDistanziatore, hasVaschetta, thresholdEnabled, m_bRullo;
	/**
	 * cfType feeds addCounterFrame, while m_cmType drives the CFM sections; the value Assente
	 * turns either one off.
	 */
	private VirtualWindow.CFType	m_cmType, cfType;
	/**
	 * Returned by angleOf for every section type not handled there, and it picks the layout mode
	 * for sliding kinds in buildRecursive.
	 */
	KeyM.Angle	angle;			// angolo tagli spigolo esterno
	private KeyM.Angle	cutAngle,		// angolo tagli controtelaio
				m_cmAngle,		// angolo tagli CFM
				m_sbAngle;		// angolo tagli inversione
	private KeyS.Cassonetto	cassonetto;
	private KeyM.Angle	m_fwAngle,		// angolo tagli ripresa telaio anta
				m_ffAngle;		// angolo tagli raccordo
	/**
	 * Bit mask of corner profiles: bit value 1 for the first vertical corner (m_bPASX), 2 for the
	 * last (m_bPADX), 0 for none.
	 */
	private byte angleProfiles;
	/**
	 * height is the cassonetto height used as the vertical lift of casing sections, measured in
	 * 100..500; offset is subtracted from frame quotas when guide sections are placed, measured in
	 * -200..200.
	 */
	private double height, offset;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
		{
		// The write order is the stream format and must match readExternal field for field; enums
		// go out as ordinals in one byte, and because readByte is signed an ordinal above 127
		// would read back as a negative index.
		super.writeExternal(out);
		out.writeObject(frameSpace);
		out.writeBoolean(autoHeight);
		out.writeBoolean(m_bDavanzale);
		out.writeBoolean(hasGuidaTapparella);
		out.writeBoolean(hasDistanziatore);
		out.writeBoolean(hasVaschetta);
		out.writeBoolean(thresholdEnabled);
		out.writeBoolean(m_bRullo);
		// angle is written before the two counter-frame types, so this order and not the
		// declaration order is what readExternal follows.
		out.writeByte(angle.ordinal());
		out.writeByte(cfType.ordinal());
		out.writeByte(m_cmType.ordinal());
		out.writeByte(cutAngle.ordinal());
		out.writeByte(m_cmAngle.ordinal());
		out.writeByte(m_sbAngle.ordinal());
		out.writeByte(cassonetto.ordinal());
		out.writeByte(m_fwAngle.ordinal());
		out.writeByte(m_ffAngle.ordinal());
		out.writeByte(angleProfiles);
		out.writeDouble(height);
		out.writeDouble(offset);
		}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
		super.readExternal(in);
		// frameSpace is read back as a whole object, so Space must itself be serializable.
		frameSpace = (Space) in.readObject();
		autoHeight = in.readBoolean();
		m_bDavanzale = in.readBoolean();
		hasGuidaTapparella = in.readBoolean();
		// Streams of version below 23 do not contain this boolean, so the field keeps whatever
		// value it held before reading.
		if (StorageFactory.readVersion() >= 23)
			hasDistanziatore = in.readBoolean();
		hasVaschetta = in.readBoolean();
		thresholdEnabled = in.readBoolean();
		m_bRullo = in.readBoolean();
		// An ordinal outside the range of the enum ends the read with
		// ArrayIndexOutOfBoundsException.
		angle = KeyM.Angle.values()[in.readByte()];
		cfType = VirtualWindow.CFType.values()[in.readByte()];
		m_cmType = VirtualWindow.CFType.values()[in.readByte()];
		cutAngle = KeyM.Angle.values()[in.readByte()];
		m_cmAngle = KeyM.Angle.values()[in.readByte()];
		m_sbAngle = KeyM.Angle.values()[in.readByte()];
		cassonetto = KeyS.Cassonetto.values()[in.readByte()];
		m_fwAngle = KeyM.Angle.values()[in.readByte()];
		m_ffAngle = KeyM.Angle.values()[in.readByte()];
		angleProfiles = in.readByte();
		height = in.readDouble();
		offset = in.readDouble();
		}

	/**
	 * Starts with no counter-frame, automatic cassonetto height, no accessories, no cassonetto,
	 * 45° for the corner and side angles and angle90_H for the counter-frame cut.
	 */
	public VWFrame(String name, String code)
		{
		super(ArchiveIf.Use.Frame, name, code);
		frameSpace = new Space();
		cfType = m_cmType = VirtualWindow.CFType.Assente;
		autoHeight = true;
		m_bDavanzale = false;
		hasGuidaTapparella = false;
		hasDistanziatore = false;
		hasVaschetta = false;
		m_bRullo = false;
		thresholdEnabled = false;
		angle = KeyM.Angle.angle45;
		m_cmAngle = KeyM.Angle.angle45;
		cutAngle = KeyM.Angle.angle90_H;
		height = offset = 0;
		angleProfiles = 0;
		m_sbAngle = KeyM.Angle.angle45;
		m_fwAngle = KeyM.Angle.angle45;
		m_ffAngle = KeyM.Angle.angle45;
		cassonetto = KeyS.Cassonetto.No;
		}
	
	@Override
	final KeyM.Angle getAngle()
		{
		return cutAngle;
		}

	@Override
	final void setAngle(KeyM.Angle value)
		{
		cutAngle = value;
		}

	@Override
	final VirtualWindow.CFType getCFType()
		{
		return cfType;
		}

	@Override
	final void setCFType(VirtualWindow.CFType type)
		{
		cfType = type;
		}

	@Override
	public final boolean acceptsSettings()
		{
		return getParent() == null;
		}

	@Override
	final Space getBaseSpace()
		{
		return space;
		}
	
	private boolean isSliding()
		{
		return this instanceof FrameSlide || this instanceof FrameUpAndDown || this instanceof FrameLift;
		}
	
	@Override
	final Section siblingSection(Section section, int edge)
		{
		return createEdge(section, edge);
		}
	
	@Override
	public final int slotOf(Section section)
		{
		if (section.matchesUse(ArchiveIf.Use.CassBomb))
			return -2;
		return super.slotOf(section);
		}
	
	@Override
	final void adjustSection(Section section, RealPoint point)
		{
		switch (section.getType())
			{
			case GuidaTapparella:
			case Frame:
				if (isRectangular2())
					{
					point.set(space.sizeVector());
					point.y += height / 2;
					}
				break;
			case CassSq:
				point.x -= 2 * (section.getQuote(SectionP.Quote.quotaTubolare) + section.getSpostVetro(false));
				point.y = height - 2 * (section.getQuote(SectionP.Quote.quotaTubolare) + section.getSpostVetro(true));
				break;
			case AntaScuro:
				throw new IllegalArgumentException();
			default:
				break;
			}
		}
	
	@Override
	final KeyM.Angle angleOf(Section section)
		{
		final KeyM.Angle angle;
		switch (section.getType())
			{
			case CounterFrame:	angle = cutAngle;	break;
			case CFM:			angle = m_cmAngle;	break;
			case RaccordoTT:
				if (getParent() == null)
					throw new IllegalArgumentException();
				angle = getParent().getAngleOf((byte) 2);
				break;
			default:
				angle = this.angle;
			}
		return angle;
		}

	@Override
	final void hitTestSegment(RealPoint pointS, RealPoint pointE, VirtualWindow.HitInfo region)
		{
		hitTestChildrenAt(pointS, pointE, region);	
		}

	@Override
	final boolean matchesNode(CrossNode node, int pass, int useIdx)
		{
		if (sectionCount() > 0)
			return node.matches(getMark(), useIdx);
		return super.matchesNode(node, pass, useIdx);
		}
	
	final KeyM.Angle frameAngle(byte side)
		{
		KeyM.Angle angle;
		if (isSliding())
			{
			if (getParent() == null)
				throw new IllegalArgumentException();
			angle = getParent().findAncestor(VWFrame.class).map(frame -> ((VWFrame) frame).frameAngle(side)).get();
			}
		else switch (side)
			{
			case 0:	angle = m_sbAngle;	break;
			case 1:	angle = m_fwAngle;	break;
			case 2:	angle = m_ffAngle;	break;
			default:
				throw new IllegalArgumentException();
			}
		return angle;
		}
	
	@Override
	final double getSlotWeight(int side, Section section, int wing)
		{
		double shift = 0;
		if (wing < 0)
			{
			if (!section.containsUse(EnumSet.of(ArchiveIf.Use.Frame, ArchiveIf.Use.Sash)))
				return shift;
			}
		else
			switch (cornerIndex(side))
				{
				case 0:	return shift;
				case 2:	return section.getSpostSuperiore();
				default:	break;
				}
		shift = section.getSpost();
		return shift;
		}

	@Override
	final void applyValues(double[] values, boolean reference) throws ArchiveException
		{
		}

	@Override
	final void applyRange(double top, double bottom, double side, boolean resolve) throws ArchiveException
		{
		}

	@Override
	final void layoutChildren(CompsArchive archive, RealPoint refPoint) throws ArchiveException
		{
		final VirtualWindow window = children[0];
		
		if (isBuilt())
			{
			int pos = 0;
			
			// Space takes the frame outline and the child's side uses, then the child copies it
			// back, so both share geometry and uses before any section reads them.
			space.copyFrom(this);
			for (int i = 0; i < window.vertexCount(); ++i)
				space.setUse(i, window.useOf(i));
			window.copyFrom(space);
			
			// Either corner can be negative when no such side exists, which the later checks with
			// >= 0 handle.
			final int bottomCorner = firstHorizontalCorner(), topCorner = lastHorizontalCorner();
			final RealPoint inc = new RealPoint(0, height);	// maps the frame top onto the cassonetto top
			int wing;
			int next;
			// Walks the sections in groups of equal wing index until one with wing index 0; each
			// case sets next to the first index after its group, so pos ends on the first
			// frame-side section, which is laid out last.
			for (; (wing = sectionAt(pos).getWingIdx()) != 0; pos = next)
				switch (sectionAt(pos).getType())
					{
					// Square casing: side 0 runs along the window top lifted by height, sides 1
					// and 3 are vertical pieces of that height, and side 2 lies on window side 2.
					case CassSq:
						{
						final double lengths[] = new double[4];
						Section section;
						for (next = pos; (section = sectionAt(next)).getWingIdx() == wing; ++next)
							{
							double dimension;
							double angles[] = null;
							// Squared at 90 shortens each piece by twice the tube quota; the other
							// type cuts both ends at 45° and lengthens it by twice the weld limit.
							if (cassonetto == KeyS.Cassonetto.Squadrato_a_90_)
								dimension = -2 * section.getQuote(SectionP.Quote.quotaTubolare);
							else
								{
								angles = new double[]{Math.PI / 4, Math.PI / 4};
								dimension = 2 * section.getPvcWeldLimit();
								}
							final int side = section.getSide();
							switch (side)
								{
								case 0:	section.setVertices(window.position(topCorner).plus(inc), window.position(window.next(topCorner)).plus(inc));	break;
								case 1:	section.setVertices(window.position(topCorner), window.position(topCorner).plus(inc));	break;
								case 2:	section.setVertices(window.position(side), window.position(window.next(side)));	break;
								case 3:	section.setVertices(window.position(next(topCorner)), window.position(next(topCorner)).plus(inc));	break;
								default:	break;
								}
							// Even sides take the window side length, odd sides the cassonetto
							// height; e.g. side 1000 with quota 30 squared gives 940.
							section.setLengthWithAngles((side % 2 == 0 ? window.sideLength(side) : height) + dimension, angles);
							section.setPos(section.getEdgeMidpoint(true));
							section.extendVertices(new RealPoint(-section.getQuote(SectionP.Quote.quotaTubolare), 0, (side % 2) == 0), side > 1);
							}
						// Only the top entry is non-zero, so the window gives up height at its top
						// edge alone, and space and frameSpace follow that reduced window.
						lengths[topCorner] = height;
						window.setAllValues(lengths);
						space.copyFrom(window);
						frameSpace.copyFrom(window);
						break;
						}
					case CFM:
						{
						// The first sizing subtracts the ala battuta of the later Frame and
						// Threshold sections and serves for layoutSections and the top vertex
						// pairs; the two later sizings use the tube quota of this CFM group, and
						// section positions come from the last one.
						final Space subSpace = new Space(window);
						next = nextIndexOf(pos, wing);
						
						subSpace.setAllValues(window.sumBySection(
								sectionsFrom(next),
								section -> section.containsUse(EnumSet.of(ArchiveIf.Use.Frame, ArchiveIf.Use.Threshold)),
								section -> -section.getQuote(SectionP.Quote.alaBattuta)));
						layoutSections(subSpace, pos, next);
						subSections(pos, next).forEach(section -> section.setTopVerticesPair(subSpace.segmentEnds(section.getSide())));
						
						subSpace.setAllValues(window.sumBySection(
								subSections(pos, next),
								section -> true,
								section -> section.getQuote(SectionP.Quote.quotaTubolare)));
						subSpace.setAllValues(window.sumBySection(
								subSections(pos, next),
								section -> true,
								section -> 2 * section.getQuote(SectionP.Quote.quotaTubolare)));
						subSections(pos, next).forEach(section -> section.setPos(subSpace.segmentMidpoint(section.getSide())));
						break;
						}
					case CassBomb:
						{
						// Each curved casing piece sits on the window top segment, is raised by
						// height and offset from the window, then the window gives up the tube
						// quota of the first piece at its top.
						final double lengths[] = new double[4];
						Section section;
						for (next = pos; (section = sectionAt(next)).getWingIdx() == wing; ++next)
							{
							section.setVerticesOffset(window.segmentEnds(topCorner), null);
							section.extendVertices(inc, false);
							applyOffset(section, window, 0, null);
							}
						lengths[topCorner] = sectionAt(pos).getQuote(SectionP.Quote.quotaTubolare);
						window.setAllValues(lengths);
						space.copyFrom(window);
						frameSpace.copyFrom(window);
						break;
						}
					case ProtectionBar:
						// placeProtectionBar returns the index that follows the bar group.
						next = placeProtectionBar(pos);
						break;
					default:
						{
						next = computeSpan(window, pos, wing);
						final Space subSpace = new Space(window);
						
						// Guide sections reduce the space by the quota minus offset of the later
						// Frame sections on the non-horizontal sides, then pull both vertical
						// sides in by the guide's tapparella increment.
						if (sectionAt(pos).matchesUse(ArchiveIf.Use.GuidaTapparella))
							{
							subSpace.setAllValues(window.sumBySection(
									sectionsFrom(next),
									section -> section.getSide() != bottomCorner && section.getSide() != topCorner && section.matchesUse(ArchiveIf.Use.Frame),
									section -> section.getQuota(false) - offset));
							space.copyFrom(subSpace);
							final double[] gtBias = new double[window.vertexCount()];
							gtBias[firstVerticalCorner()] = -sectionAt(pos).getIncTapparella();
							gtBias[lastVerticalCorner()] = -sectionAt(pos).getIncTapparella();
							space.setAllValues(gtBias);
							}
						
						layoutSections(subSpace, pos, next);
						applyLimits(window, pos, next);
						break;
						}
					}
			
			// Without a guide, a rectangular frame keeps the same reduction but subtracts each
			// section's own tapparella increment in place of offset.
			if (isRectangular2() && !hasGuidaTapparella)
				space.setAllValues(window.sumBySection(
						sectionsFrom(pos),
						section -> section.getSide() != bottomCorner && section.getSide() != topCorner && section.matchesUse(ArchiveIf.Use.Frame),
						section -> section.getQuota(false) - section.getIncTapparella()));
			
			// Side lengths are taken before and after computeSpan over the frame sections, giving
			// how much each side shrank; e.g. 1200 before and 1140 after leaves 60.
			final double lengths[] = new double[window.vertexCount()];
			Arrays.setAll(lengths, i -> window.sideLength(i));
			computeSpan(window, pos, 0);
			for (int i = 0; i < window.vertexCount(); ++i)	// length change of each side
				lengths[i] -= window.sideLength(i);
			// Accessory sections placed earlier are shortened by the shrink of the side they
			// follow, so they end flush with the frame profiles.
			for (final Section section : subSections(0, pos))
				switch (section.getType())
					{
					case CassSq:
						if (topCorner >= 0 && (section.getSide() % 2) == 0)
							section.addLength(-lengths[topCorner]);
						break;
					case CFM:
						section.addLength(-lengths[section.getSide()]);
						break;
					case CassBomb:
						if (topCorner >= 0)
							section.addLength(-lengths[topCorner]);
						break;
					case VaschettaCondensa:
						if (bottomCorner >= 0)
							{
							// The condensation tray is also lengthened by the ala battuta of the
							// sections found at each of its two ends at 90°.
							double tmpAlaB = 0;
							for (int i = 0; i < 2; ++i)
								{
								final SectionAngle sa = new SectionAngle(this, KeyM.Angle.angle90_H, i, section, window, pos, sectionCount());
								if (sa.m_section != null)
									tmpAlaB += sa.m_section.getQuote(SectionP.Quote.alaBattuta);
								}
							section.addLength(tmpAlaB - lengths[bottomCorner]);
							}
						break;
					case Davanzale:
						if (bottomCorner >= 0)
							section.addLength(-lengths[bottomCorner]);
						break;
					default:
						break;
					}
			// Frame-side sections from pos to the end are laid out last, after the accessories
			// have been corrected.
			layoutAndApply(window, pos, sectionCount());
			}
		else
			applyFlags(flagsOf(window), window, cassonetto != KeyS.Cassonetto.No);
		super.layoutChildren(archive, refPoint);
		}

	@Override
	final void buildChildren(CompsArchive archive, boolean tubular) throws ArchiveException
		{
		// tubular selects the side pair 0/2, otherwise 1/3.
		final int shift = tubular ? 0 : 1;
		if (children[0].useOf(shift) == use && children[0].useOf(shift + 2) == use)
			{
			super.buildChildren(archive, tubular);
			return;
			}
		else
			{
			// When the pair does not both carry this frame's use, their uses are swapped and the
			// layout is redone before the build.
			final ArchiveIf.Use tmpUse = children[0].useOf(shift);
			children[0].setUse(shift, children[0].useOf(shift + 2));
			children[0].setUse(shift + 2, tmpUse);
			layoutChildren(archive, (RealPoint) null);
			}
		super.buildChildren(archive, tubular);
		}
	
	@Override
	final void buildRecursive(StringBuilder typeString, BuildContext context) throws ArchiveException
		{
		String spec = parseTypeCode(typeString);
		boolean showLowerSash = true;

		// The second character of the type code selects the kind.
		context.m_kind = ArchiveIf.kindOf(spec.charAt(1));
		
		int offset = addCounterFrame(context, cfType);
		final int frameBottom = firstHorizontalCorner();
		
		// addCounterFrame must have returned -1 here, or IllegalArgumentException is thrown.
		if (spec.charAt(0) == 'R')	// raccordo code before the frame code
			{
			if (offset != -1)
				throw new IllegalArgumentException();
			// The code is split at the first 'F' after position 0; with no 'F', substring throws
			// StringIndexOutOfBoundsException.
			final int pos = spec.indexOf('F', 1);
			final String side = spec.substring(0, pos);
	
			spec = spec.substring(pos);
			context.m_kind = ArchiveIf.kindOf(side.charAt(1));
			// An ArchiveException from addSection is ignored and skips the offset decrement; a
			// raccordo on the bottom side turns off the lower sash display.
			try
				{
				final Section step = context.addSection(new SectionInp(ArchiveIf.Use.RaccordoTT, context.m_kind, context.m_way));
				for (int i = 0; i < vertexCount(); ++i)
					if (!isEmptyUse(i))
						{
						appendSection(new Section(step), offset, i, (BuildContext) null);
						if (i == frameBottom)
							showLowerSash = false;
						}
				--offset;
				}
			catch (ArchiveException engExc)
				{
				}
			}
		
		context.m_kind = ArchiveIf.kindOf(spec.charAt(1));
		// The lower sash display also needs the solution's m_bInfL flag, and any L shape turns it
		// off.
		showLowerSash = showLowerSash & context.getCompsSolution().m_bInfL;
		context.m_way = context.getCompsSolution().getWay();
		
		final ArchiveIf.Shape shape;
		
		if ((shape = context.getCompsSolution().getShape()).isLShape())
			showLowerSash = false;
		
		// Shape given to the bottom profile when the lower layout mode is used.
		final ArchiveIf.Shape newShape;		
		if (shape.isInferior())
			newShape = ArchiveIf.Shape.Linf;
		else
			newShape = ArchiveIf.Shape.L;
		
		// One corner-profile section is added per set bit, all sharing one slot.
		if (angleProfiles != 0)
			{
			final Section step = context.addSection(new SectionInp(ArchiveIf.Use.RaccordoAngolo, ArchiveIf.Way.internalWay));
			if ((angleProfiles & 1) != 0)
				appendSection(new Section(step), offset, firstVerticalCorner(), (BuildContext) null);
			if ((angleProfiles & 2) != 0)
				appendSection(new Section(step), offset, lastVerticalCorner(), (BuildContext) null);
			--offset;
			}
		
		if (m_bDavanzale)
			{
			try
				{
				// offset-- is evaluated before the call, so the slot is used up even when the
				// section fails and the exception is ignored.
				addSectionInp(new SectionInp(ArchiveIf.Use.Davanzale, ArchiveIf.Way.internalWay), context, offset--, frameBottom, false);
				}
			catch (ArchiveException engExc)
				{
				}
			}
		if (hasVaschetta)
			{
			try
				{
				addSectionInp(new SectionInp(ArchiveIf.Use.VaschettaCondensa, ArchiveIf.Way.internalWay), context, offset--, frameBottom, false);
				}
			catch (ArchiveException engExc)
				{
				}
			}
		
		// With autoHeight, height is reloaded from the archive for this solution code on every
		// build.
		if (autoHeight)
			height = context.archive.getAltezzaCass(context.getCompsSolution().m_ss);
		// The dialog stores only Squadrato_a_90_ or No; the real casing type comes from the KeyS
		// entry, and when none is found the cassonetto is dropped.
		if (cassonetto != KeyS.Cassonetto.No)
			{
			final String code = context.getCompsSolution().m_ss;
			final KeyS alternative = (KeyS) new KeyS(code).locate(context.archive);
			if (alternative == null)
				cassonetto = KeyS.Cassonetto.No;
			else
				cassonetto = alternative.m_cassType;
			if (cassonetto != KeyS.Cassonetto.No)
				{
				final Section casing = context.addSection(new SectionInp(cassonetto == KeyS.Cassonetto.Bombato ? ArchiveIf.Use.CassBomb : ArchiveIf.Use.CassSq, ArchiveIf.Kind.Normal, ArchiveIf.Way.internalWay));
				// A curved casing is one section on side 2; a square one gets a section on each of
				// four sides.
				if (cassonetto == KeyS.Cassonetto.Bombato)
					appendSection(casing, offset, 2, (BuildContext) null);
				else
					for (int i = 0; i < 4; ++i)
						appendSection(new Section(casing), offset, i, (BuildContext) null);
				--offset;
				}
			}
		
		if (m_bRullo)
			addSectionInp(new SectionInp(ArchiveIf.Use.Rullo, ArchiveIf.Way.internalWay), context, offset--, lastHorizontalCorner(), false);
		// The guide and its spacer share a single slot, so offset drops once for either or both.
		if (hasGuidaTapparella)
			{
			final Section step2 = context.addSection(new SectionInp(ArchiveIf.Use.GuidaTapparella, ArchiveIf.Way.internalWay));
			appendSection(new Section(step2), offset, firstVerticalCorner(), (BuildContext) null);
			appendSection(new Section(step2), offset, lastVerticalCorner(), (BuildContext) null);
			}
		if (hasDistanziatore)
			addSectionInp(new SectionInp(ArchiveIf.Use.DistanziatoreGT), context, offset, lastHorizontalCorner(), false);
		if (hasGuidaTapparella || hasDistanziatore)
			--offset;
		
		final VirtualWindow window = children[0];
		final int bottomCorner = window.firstHorizontalCorner();
		
		// CFM sections are added only for L shapes, internal doors or enblock kinds and when
		// m_cmType is set; a failure is ignored and keeps the slot.
		if ((shape.isLShape() || context.m_kind == ArchiveIf.Kind.InternalDoor || context.m_kind == ArchiveIf.Kind.Enblock)
				&& m_cmType != VirtualWindow.CFType.Assente)
			{
			try
				{
				final Section counterFrame = context.addSection(new SectionInp(ArchiveIf.Use.CFM, context.m_kind == ArchiveIf.Kind.InternalDoor ? context.m_kind : ArchiveIf.Kind.Normal, context.m_way));
				addCFSections(m_cmType, counterFrame, offset);
				--offset;
				}
			catch (ArchiveException engExc)
				{
				}
			}
		// The protection bar takes the current slot without lowering it.
		addProtectionBar(context, offset);
		
		byte trackCount = 0;
		String note = null;
		final SectionInp.Idx layoutType;
		
		// Sliding kinds also record a track count from the window layer and a hint text with the
		// cut angle; any kind not listed throws IllegalArgumentException.
		switch (context.m_kind)
			{
			case Enblock:
				layoutType = SectionInp.Idx.positional;
				break;
			case Normal:
			case SwingDoor:
			case Shutter:
				layoutType = showLowerSash ? SectionInp.Idx.lower : SectionInp.Idx.normal;
				break;
			case Slide:
			case Lift:
			case UpAndDown:
				trackCount = window.getLayer();
				layoutType = angle == KeyM.Angle.angle45 ? (showLowerSash ? SectionInp.Idx.lower : SectionInp.Idx.normal) : SectionInp.Idx.positional;
				note = res.getString("Angoli_di_taglio") + "\t" + (angle == KeyM.Angle.angle45 ? "45\u00b0" : "90\u00b0");
				break;
			case InternalDoor:
			case WindDoor:
				layoutType = SectionInp.Idx.normal;
				break;
			default:
				throw new IllegalArgumentException();
			}

		// Positional mode gives every Frame side a master section whose position comes from its
		// corner, with hflags choosing the alternative lateral value.
		if (layoutType == SectionInp.Idx.positional)
			{
			final boolean hflags[] = new boolean[2];
			children[0].markFlags(hflags);
			for (int i = 0; i < window.vertexCount(); ++i)
				if (window.useOf(i) == ArchiveIf.Use.Frame)
					{
					final SectionInp master = new SectionInp(window.useOf(i), context.m_kind, context.m_way, shape, context.m_tickness);
					if (i == bottomCorner)
						master.setPos(ArchiveIf.Pos.inferiore);
					else if (i == window.lastHorizontalCorner())
						master.setPos(ArchiveIf.Pos.superiore);
					else if (i == window.firstVerticalCorner())
						master.setPos(hflags[0] ? ArchiveIf.Pos.latAlt : ArchiveIf.Pos.laterale);
					else if (i == window.lastVerticalCorner())
						master.setPos(hflags[1] ? ArchiveIf.Pos.latAlt : ArchiveIf.Pos.laterale);
					
					master.m_hint = note;
					master.setStyle(context.getCompsSolution().m_styleFix);
					master.setTubol(context.getCompsSolution().m_tubolFrame);
					master.setMode(layoutType);
					master.setTracks(trackCount);
					addSectionInp(master, context, 0, i, true);
					}
			}
		else
			for (int i = 0; i < window.vertexCount(); ++i)
				if (i != bottomCorner && window.useOf(i) == ArchiveIf.Use.Frame)
					{
					final SectionInp master = new SectionInp(window.useOf(i), context.m_kind != ArchiveIf.Kind.Shutter ? context.m_kind : ArchiveIf.Kind.Normal, context.m_way, shape);
					master.m_hint = note;
					master.setStyle(context.getCompsSolution().m_styleFix);
					master.setTubol(context.getCompsSolution().m_tubolFrame);
					master.setTracks(trackCount);
					addSectionInp(master, context, 0, i, true);
					}
		// A threshold bottom gets a flipped way; a Frame bottom in lower mode also flips the way
		// and takes newShape and the thickness, otherwise it keeps the shape and 0.
		if (bottomCorner >= 0)
			if (window.useOf(bottomCorner) == ArchiveIf.Use.Threshold)
				addSectionInp(new SectionInp(window.useOf(bottomCorner), ArchiveIf.Kind.Normal, context.m_way.flipFor(shape), context.m_tickness), context, 0, bottomCorner, false);
			else if (layoutType != SectionInp.Idx.positional && window.useOf(bottomCorner) == ArchiveIf.Use.Frame)
				{
				final boolean just_inf = layoutType == SectionInp.Idx.lower;
				final SectionInp master = new SectionInp(window.useOf(bottomCorner), context.m_kind != ArchiveIf.Kind.Shutter ? context.m_kind : ArchiveIf.Kind.Normal, (just_inf ? context.m_way.flipFor(shape) : context.m_way), (just_inf ? newShape : shape), (just_inf ? context.m_tickness : 0));
				master.m_hint = note;
				master.setStyle(context.getCompsSolution().m_styleFix);
				master.setTubol(context.getCompsSolution().m_tubolFrame);
				master.setTracks(trackCount);
				master.setMode(layoutType);
				addSectionInp(master, context, 0, bottomCorner, false);
				}
		
		buildSchemes(context, false);
		// The way is flipped for the parts built after the frame.
		context.m_way = context.m_way.flipFor(shape);
		}
	
	@Override
	final void forEachAt(int slot, int bi, Uw uw)
		{
		if (cassonetto != KeyS.Cassonetto.No)
			{
			final RealPoint cassonettovDimension = frameSpace.sizeVector();
			cassonettovDimension.y = span(true) - cassonettovDimension.y;
			uw.uPanelArea += Accessory.getCasingValue(bi) * cassonettovDimension.x * cassonettovDimension.y / 1.0E6;
			uw.areaPanel += cassonettovDimension.x * cassonettovDimension.y / 1.0E6;
			}
		super.forEachAt(slot, bi, uw);
		}

	@Override
	public final void collectProperties(ArrayList<Couple<String, Object>> t)
		{
		super.collectProperties(t);
		t.add(new Couple<String, Object>(res.getString("Angoli_di_taglio"), angle.toString()));
		t.add(new Couple<String, Object>(res.getString("Angoli_di_taglio1"), m_cmAngle.toString()));
		t.add(new Couple<String, Object>(res.getString("Tagli_Inversione"), m_sbAngle.toString()));
		t.add(new Couple<String, Object>(res.getString("Tagli_rip_telaio_anta"), m_fwAngle.toString()));
		t.add(new Couple<String, Object>(res.getString("Tagli_raccordo"), m_ffAngle.toString()));
		t.add(new Couple<String, Object>(res.getString("Rullo"), m_bRullo));
		t.add(new Couple<String, Object>(res.getString("Vaschetta_condensa"), hasVaschetta));
		t.add(new Couple<String, Object>(res.getString("Davanzale"), m_bDavanzale));
		t.add(new Couple<String, Object>(res.getString("Profilo_d_angolo_SX"), (angleProfiles & 1) != 0));
		t.add(new Couple<String, Object>(res.getString("Profilo_d_angolo_DX"), (angleProfiles >> 1) != 0));
		t.add(new Couple<String, Object>(res.getString("Guida_Tapparella"), hasGuidaTapparella));
		t.add(new Couple<String, Object>(res.getString("Distanziatore_Guida"), hasDistanziatore));
		}
	
	@Override
	public final void copyState(VirtualWindow copy)
		{
		super.copyState(copy);
		final VWFrame frame = (VWFrame) copy;
		
		angle				= frame.angle;
		autoHeight			= frame.autoHeight;
		m_bDavanzale		= frame.m_bDavanzale;
		hasGuidaTapparella	= frame.hasGuidaTapparella;
		hasDistanziatore	= frame.hasDistanziatore;
		hasVaschetta		= frame.hasVaschetta;
		m_bRullo			= frame.m_bRullo;
		thresholdEnabled	= frame.thresholdEnabled;
		m_cmAngle			= frame.m_cmAngle;
		m_cmType			= frame.m_cmType;
		cfType				= frame.cfType;
		cutAngle			= frame.cutAngle;
		height				= frame.height;
		offset				= frame.offset;
		angleProfiles		= frame.angleProfiles;
		m_sbAngle			= frame.m_sbAngle;
		m_fwAngle			= frame.m_fwAngle;
		m_ffAngle			= frame.m_ffAngle;
		cassonetto			= frame.cassonetto;
		frameSpace			= new Space(frame.frameSpace);
		}

	@Override
	void refreshLayout() throws SpaceException
		{
		if (getParent() != null && getParent().hasAncestor(VWSash.class))
			throw new SpaceException(SpaceException.Error.FRAME_IN_WING);
		if (vertexCount() < 3 && !isCircle())
			throw new SpaceException(SpaceException.Error.INVALID_SPACE);
		}

	private void applyFlags(byte[] flags, VirtualWindow window, boolean buildCF) throws SpaceException
		{
		if (buildCF)
			{
			final int topCorner = window.lastHorizontalCorner();
			final RealPoint line[] = segmentEnds(topCorner);
			for (int i = 0; i < 2; ++i)	// lower the top side below the cassonetto
				line[i].y -= 128;
			// The child's top side is rebuilt from the frame's top segment moved down, and
			// frameSpace records that window.
			window.rebuildWithEnds(this, topCorner, line[0], line[1]);
			frameSpace.copyFrom(window);
			}
		else
			window.copyFrom(this);

		final int vc = vertexCount();
		final ArchiveIf.Use use[] = new ArchiveIf.Use[vc];
		final double dims[] = new double[vc];
		final int masterBottom = window.firstHorizontalCorner();
		
		for (int i = 0; i < vc; ++i)
			if (flags[i] == 0)
				{
				use[i] = ArchiveIf.Use.Empty;
				dims[i] = 0;
				}
			else if (i == masterBottom && thresholdEnabled)
				{
				use[i] = ArchiveIf.Use.Threshold;
				dims[i] = 16;
				}
			else
				{
				use[i] = this.use;
				dims[i] = 32;
				}
		try
			{
			window.applyConstraints(dims, use);
			}
		catch (SpaceException engExc)
			{
			// The exception is labelled with this frame's description before being rethrown to the
			// caller.
			engExc.setInfo(toString());
			throw engExc;
			}
		}
	
	private static byte[] flagsOf(VirtualWindow window)
		{
		final byte[] flags = new byte[window.vertexCount()];
		for (int i = 0; i < window.vertexCount(); ++i)
			if (window.isCurve(i))
				flags[i] = -1;
			else
				flags[i] = (byte) (window.useOf(i) != ArchiveIf.Use.Empty ? 1 : 0);
		return flags;
		}
	
	@Override
	final void editProperties(Frame owner, CompsArchive archive, RealPoint point) throws ArchiveException
		{
		final VirtualWindow window = VirtualWindow.fromSpace(this);
		
		children = new VirtualWindow[1];
		setChild(0, window);
		
		final ArchiveIf.Use[] uses = new ArchiveIf.Use[vertexCount()];
		final double[] dims = new double[uses.length];
		
		for (int i = 0; i < uses.length; ++i)
			if (i == firstHorizontalCorner() && this instanceof FrameInternalDoor && !window.isCurve(i))
				{
				uses[i] = ArchiveIf.Use.Empty;
				dims[i] = 0;
				}
			else
				{
				uses[i] = use;
				dims[i] = 32;
				}

		window.applyConstraints(dims, uses);
		fillPanel(archive, null, owner, null, null);
		}
	
	@Override
	public final boolean onPress(RealPoint point, boolean setEmpty)
		{
		if (isSliding() || !isEmptyLeaf())
			return false;
		final int idx = nearestSide(point).orElse(-1);
		
		if (idx < 0)	// outside
			return false;
		else
			{
			final byte flag = flagsOf(children[0])[idx];
			if (!setEmpty)
				{
				if (flag == 0)
					return true;
				}
			else
				if (flag == 1 && (!(this instanceof FrameEnblock) || idx == 0 || idx == 2))
					return true;
			}
		return false;
		}
	
	@Override
	public final void onDrag(RealPoint point, boolean disable) throws SpaceException
		{
		if (isSliding())
			return;
		else if (!isEmptyLeaf())
			return;
		final int idx = nearestSide(point).orElse(-1);
		if (idx < 0)	// outside
			return;
		else
			{
			final VirtualWindow window = children[0];
			final byte[] flags = flagsOf(window);
			
			flags[idx] = (byte) (disable ? 0 : 1);
			if (thresholdEnabled)
				{
				final int cIdx = window.firstHorizontalCorner();
				thresholdEnabled &= flags[cIdx] != 0 && flags[window.next(cIdx)] != 0 && flags[window.prev(cIdx)] != 0;
				}
			applyFlags(flags, window, cassonetto != KeyS.Cassonetto.No);
			}
		}
	
	final void markEdges(boolean marks[])
		{
		final VirtualWindow window = children[0];
		final byte[] flags = flagsOf(window);
		
		final int bCorner = window.firstHorizontalCorner();
		marks[0] = bCorner >= 0 && flags[bCorner] != 0;	// base for davanzale / vaschetta
		marks[1] = marks[0] && flags[window.next(bCorner)] != 0 && flags[window.prev(bCorner)] != 0;
		marks[2] = isRectangular2() && flags[window.firstVerticalCorner()] != 0 && flags[window.lastVerticalCorner()] != 0;
		marks[3]	= firstVerticalCorner() >= 0  && isEmptyUse(firstVerticalCorner());
		marks[4]	= lastVerticalCorner()  >= 0  && isEmptyUse(lastVerticalCorner());
		}
	
	@Override
	public final void fillPanel(final CompsArchive archive, ClassListMap helper, Frame owner, JPanel origin, Rectangle box) throws ArchiveException
		{
		final VirtualWindow window = children[0];
		final int bottomCorner = window.firstHorizontalCorner();
		final boolean view_side_panel;
		view_side_panel = (!isSliding());
		final boolean allow_helper = view_side_panel && helper != null;
		
		if (dialog == null)
			{
			dialog = new SingleDialog<>(owner, res.getString("Telaio"), helper == null ? 0 : ActionDialog.COPY);
			optionsPanel = new ProfileOptionsPanel();
			}
		optionsPanel.helper = helper;
		optionsPanel.window = this;
		dialog.setTitle(toString());
		
		final boolean allow_CF = helper == null && isEmptyLeaf();
		
		optionsPanel.m_angleType = this.angle;
		// Threshold and cassonetto controls are enabled only when no helper is given and the frame
		// has no children set up.
		optionsPanel.thresholdEnabled = allow_CF && view_side_panel && bottomCorner >= 0;
		optionsPanel.m_cmAngle = this.m_cmAngle;
		optionsPanel.m_cmType = this.m_cmType;
		optionsPanel.m_threshold = this.thresholdEnabled;
		dialog.setPanel(optionsPanel);
		optionsPanel.cassonettoEnabled = allow_CF && isRectangular2();
		optionsPanel.m_bCassonetto = cassonetto != KeyS.Cassonetto.No;
		optionsPanel.m_bRC = hasVaschetta;
		optionsPanel.m_bDavanzale = m_bDavanzale;
		optionsPanel.m_bGT = hasGuidaTapparella;
		optionsPanel.m_bDG = hasDistanziatore;
		optionsPanel.m_bPASX = (angleProfiles & 1) != 0;
		optionsPanel.m_bPADX = (angleProfiles >> 1) != 0;
		optionsPanel.m_bRullo = m_bRullo;
		
		optionsPanel.setSidePanelVisible(allow_helper);
		if (allow_helper)	// side panel angles only when a helper is present
			{
			optionsPanel.m_sbAngle = m_sbAngle;
			optionsPanel.m_fwAngle = m_fwAngle;
			optionsPanel.m_ffAngle = m_ffAngle;
			}
		if (dialog.showDialog() == 0)
			throw new SpaceException(SpaceException.Error.NOERROR);
		
		final byte[] flags = flagsOf(window);
		// After OK, tray and sill are dropped when the bottom side is empty, and guide and spacer
		// when either vertical side is missing or empty.
		if (optionsPanel.m_bRC && flags[bottomCorner] == 0)
			optionsPanel.m_bRC = false;
		if (optionsPanel.m_bDavanzale && flags[bottomCorner] == 0)
			optionsPanel.m_bDavanzale = false;
		if (firstVerticalCorner() < 0 || lastVerticalCorner() < 0 || (flags[firstVerticalCorner()] == 0 || flags[lastVerticalCorner()] == 0))
			{
			optionsPanel.m_bGT = false;
			optionsPanel.m_bDG = false;
			}
		
		thresholdEnabled = optionsPanel.m_threshold;
		applyShape(optionsPanel, helper != null);
		
		// The dialog only toggles the cassonetto. buildRecursive later resolves the actual type.
		cassonetto = optionsPanel.m_bCassonetto ? KeyS.Cassonetto.Squadrato_a_90_ : KeyS.Cassonetto.No;
		layoutChildren(archive, (RealPoint) null);
		}
	
	@Override
	public final void takeSettings(VirtualWindow copy)
		{
		final VWFrame frame = (VWFrame) copy;
		final boolean values[] = new boolean[5];
		
		markEdges(values);
		if (values[0])
			{
			hasVaschetta	= frame.hasVaschetta;
			m_bDavanzale	= frame.m_bDavanzale;
			}
		if (values[2])
			{
			hasGuidaTapparella	= frame.hasGuidaTapparella;
			hasDistanziatore	= frame.hasDistanziatore;
			m_bRullo	= frame.m_bRullo;
			}
		if (values[3])
			{
			// Takes bit 1 from the other frame and keeps this frame's bit 2; the next block does
			// the reverse.
			angleProfiles	= (byte) ((angleProfiles & 2) | (frame.angleProfiles & 1));
			}
		if (values[4])
			{
			angleProfiles	= (byte) ((angleProfiles & 1) | (frame.angleProfiles & 2));
			}
		angle		= frame.angle;
		m_cmAngle	= frame.m_cmAngle;
		m_cmType	= frame.m_cmType;
		if (!isSliding())
			{
			m_sbAngle = frame.m_sbAngle;
			m_fwAngle = frame.m_fwAngle;
			m_ffAngle = frame.m_ffAngle;
			}
		}

	@Override
	final void applyShape(WindowDialog shape, boolean hasHelper)
		{
		final ProfileOptionsPanel panel = (ProfileOptionsPanel) shape;
		
		angle			= panel.m_angleType;
		m_cmAngle		= panel.m_cmAngle;
		m_cmType		= panel.m_cmType;
		
		if (hasHelper && !isSliding())
			{
			m_sbAngle		= panel.m_sbAngle;
			m_fwAngle		= panel.m_fwAngle;
			m_ffAngle		= panel.m_ffAngle;
			}
		
		m_bDavanzale		= panel.m_bDavanzale;
		hasGuidaTapparella	= panel.m_bGT;
		hasDistanziatore	= panel.m_bDG;
		hasVaschetta		= panel.m_bRC;
		m_bRullo			= panel.m_bRullo;
		angleProfiles		= (byte) ((panel.m_bPASX ? 1 : 0) | (panel.m_bPADX ? 2 : 0));
		}

	@Override
	public final boolean isApplicable(boolean value)
		{
		return true;
		}

	@Override
	final void onHover(RealPoint point, boolean left)
		{
		int idx;
		Section section;
		
		if ((idx = children[0].cornerOf(0, left)) >= 0)
			if ((section = sectionAtPos(idx, 0)) != null)
				{
				final double	minX = section.getVertex(2).getCoordinate(left) + section.getQuote(SectionP.Quote.alaVetro);
				if (minX < point.x)
					point.x = minX;
				}
		if ((idx = children[0].cornerOf(-1, left)) >= 0)
			if ((section = sectionAtPos(idx, 0)) != null)
				{
				final double	maxY = section.getVertex(2).getCoordinate(left) - section.getQuote(SectionP.Quote.alaVetro);
				if (maxY > point.y)
					point.y = maxY;
				}
		super.onHover(point, left);
		}
	
	@Override
	final void measureAt(RealPoint point, MeasureState state, ArrayList<VirtualWindow.Measure>[] zones) throws SpaceException
		{
		sidesWithin(point, 96.0).ifPresent(corner ->
			{
			if (corner.intValue() == lastHorizontalCorner())
				{
				if (cassonetto != KeyS.Cassonetto.No)
					{
					state.unit = 0;
					state.type = MeasureState.Type.frame;
					}
				}
			else if ((corner.intValue() == firstVerticalCorner() || corner.intValue() == lastVerticalCorner()) && hasGuidaTapparella)
				{
				state.unit = 1;
				state.type = MeasureState.Type.frame;
				}
			});
		}

	@Override
	final void measure(MeasureState state) throws ArchiveException
		{
		switch (state.type)
			{
			case frame:
				// Unit 0 edits height in 100..500 with the autoHeight choice, keeping height when
				// automatic; unit 1 edits offset in -200..200.
				if (state.unit == 0)	// cassonetto height
					{
					final boolean values[] = new boolean[]{autoHeight};
					final double dim = state.measureRange(-1, height, 100, 500, values);
					autoHeight = values[0];
					if (!autoHeight)
						height = dim;
					}
				else
					offset = state.measureRange(-1, offset, -200, 200, null);
				break;
			default:
				super.measure(state);
			}
		}

	@Override
	public final void drawAll(CompsArchive archive, Graphics2D target, byte flags)
		{
		super.drawAll(archive, target, flags);
		
		if (childCount() == 0)	// empty
			return;

		// The tray is drawn one unit below the bottom side.
		if (hasVaschetta)
			target.draw(new Line2D.Double(
					position(firstHorizontalCorner()).x,
					position(firstHorizontalCorner()).y + 1,
					position(next(firstHorizontalCorner())).x,
					position(next(firstHorizontalCorner())).y + 1));

		for (int i = 0; i < vertexCount(); ++i)
			target.draw(sideShape(i));
		
		// Inverted drawing is chosen when the two low flag bits equal 1.
		final boolean inverted = ((byte) (flags & 3) == 1);
		
		if (cassonetto != KeyS.Cassonetto.No)
			{
			// The casing line is drawn twice, the second one unit down and right in a colour
			// picked by inverted; bit 0x10 also draws its height dimension.
			final int topCorner = frameSpace.lastHorizontalCorner();
			final RealPoint[] line = frameSpace.segmentEnds(topCorner);
			target.draw(line[0].lineTo(line[1]));
			target.setColor(inverted ? Color.darkGray : Color.black);
			line[0].x += 1;
			line[0].y += 1;
			line[1].x += 1;
			line[1].y += 1;
			target.draw(line[0].lineTo(line[1]));
			target.setColor(Color.black);
			if ((flags & 0x10) != 0)
				{
				final RealPoint point = new RealPoint(position(lastHorizontalCorner()).x + 80, position(lastHorizontalCorner()).y);
				frameSpace.drawDimension(target, point, topCorner, height, false);
				}
			}
		// Counter-frame, corner profiles and openings are drawn against frameSpace when a
		// cassonetto exists, else against the frame outline.
		final Space space = new Space(cassonetto != KeyS.Cassonetto.No ? frameSpace : this);
		if (cfType != VirtualWindow.CFType.Assente)
			drawSpace(target, space, inverted);
		if (angleProfiles != 0)
			drawSectionsWith(target, space, inverted, ArchiveIf.Use.RaccordoAngolo, KeyM.Angle.angle90_H);
		drawOpenings(target, inverted, children[0], space, angle, use);
		}
	}
