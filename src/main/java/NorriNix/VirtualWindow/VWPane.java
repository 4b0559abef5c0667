/*
 * Glass-pane window that keeps its own section list, a byte flag, a system string and two Space
 * copies of its geometry, and serializes them after the base state. layoutSpaces walks the
 * wing-tagged sections to lay out the pane's spaces. Unless some wing group lacks the
 * rabbet-reversal use, it also sets per-vertex glass offsets. buildRecursive then adds
 * glazing-bead or reducer sections by glass thickness and writes seal reports. m_flag encodes a
 * GbPos as its ordinal plus one, with 0 deferring to the solution, and applyLayer also overwrites
 * it.
 */
package NorriNix.VirtualWindow;

import Comps.Accessory.Accessory;
import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.AccIdx;
import Comps.Scheme.SamReport;
import Comps.Scheme.SealScheme;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyM;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;

public class VWPane extends VirtualWindow implements Externalizable
{
  static final long serialVersionUID = 1L;

  /**
   * The write order is base state, sectionList, m_flag, m_system, copySpace, workSpace, and
   * readExternal must read in that same order.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException{
    super.writeExternal(out);
    out.writeObject(sectionList);
    out.writeByte(m_flag);
    out.writeObject(m_system);
    out.writeObject(copySpace);
    out.writeObject(workSpace);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
    super.readExternal(in);
    // The section list is read only when StorageFactory reports version 28 or later. Otherwise the
    // next value read is the flag.
    if (StorageFactory.readVersion() >= 28){
      sectionList=(ArrayList)(StorageFactory.readObject(in));
    }
    m_flag=in.readByte();
    m_system=(String)in.readObject();
    copySpace=(Space)in.readObject();
    workSpace=(Space)in.readObject();
  }

  ArrayList<Section> sectionList;
  /**
   * 0 means no explicit glazing-bead position. Any other value n selects GbPos.values()[n-1],
   * which is how getGbPos and resolveGbPos decode it.
   */
  byte m_flag;
  String m_system="";
  /**
   * copySpace takes the laid-out space at the end of layoutSpaces, and adjustSection adds its size
   * for AntaScuro sections. workSpace holds the result of the last wing group's layout.
   */
  Space copySpace, workSpace;

  public VWPane(ArchiveIf.Use use, String descr)
  {
    super(use, descr, "Fn|P;Fm|P;Fi|P;Fp|P;Wn|P;Wp|P;Wc|P;Wi|P;Wb|P;Wv|P;Ws|P;Wd|P;Wa|P");
    this.copySpace=new Space();
    this.workSpace=new Space();
    sectionList=new ArrayList<>();
    m_flag=0;
  }

  /**
   * Returning false for every use makes the trimming loop at the end of layoutSpaces stop at its
   * first test.
   */
  boolean acceptsUse(ArchiveIf.Use type) 
  {
    return false;
  }

    /**
     * Returns the index of the first section not consumed by a wing group. Starting at index 0,
     * sections with a non-zero wing index are processed group by group, and each group runs up to
     * the index that computeSpan or nextIndexOf returns.
     */
    final int layoutSpaces() throws ArchiveException 
    {
    int sectionIdx=0;
    boolean imperfectPane = false;

      space.copyFrom(this);

    // workSpace restarts as a Space built from this window, so it keeps that value when there are
    // no wing sections.
    for (workSpace=new Space(this); 
         sectionIdx < sectionCount() && sectionAt(sectionIdx).getWingIdx() != 0; ) {
      int next, spc=sectionAt(sectionIdx).getWingIdx();
      // Only rabbet-reversal groups get a computed span. Any other group marks the pane imperfect,
      // which skips the per-vertex offsets below.
      if (sectionAt(sectionIdx).matchesUse(ArchiveIf.Use.RabbetReversal)) {
        next=computeSpan(space, sectionIdx, spc);
      } else {
        next=nextIndexOf(sectionIdx, spc);
        imperfectPane = true;
      }

      workSpace=layoutAndApply(space, sectionIdx, next);
      sectionIdx=next;
    }
    copySpace.copyFrom(space);

    if (!imperfectPane) {
      Section section;
      double quote[]=new double[vertexCount()];
      double mark[]=new double[vertexCount()];

      // && binds tighter than ||, so every Shutter uses glass corners. For other panes, the
      // section right after the wing groups must exist and be a RiduttoreVetro.
      boolean useGlassCorner = this instanceof Shutter || sectionIdx < sectionCount() 
        && sectionAt(sectionIdx).matchesUse(ArchiveIf.Use.RiduttoreVetro);

      for (int i=0; i < vertexCount(); i++) {
        // After wing groups, the corner section is searched from index 0 up to sectionIdx. With no
        // wing groups, it is the section hit at the vertex. A missing section throws INV_AREA.
        section=(sectionIdx>0 ? 
          findSectionAt(i, 0, sectionIdx) : findSectionHit(i)).orElseThrow(() -> 
            new SpaceException(SpaceException.Error.INV_AREA));

        // Both arrays start at zero. So mark[i] is the section's alaVetro quote, and quote[i] is
        // either that same value or the section's glass offset.
        mark[i]+=section.getQuote(SectionP.Quote.alaVetro);
        quote[i]+=useGlassCorner ? mark[i] : section.getGlassOffset();
      }

      // space gets quote, while copySpace and workSpace both get mark, after the copy made above.
      space.setAllValues(quote);
      copySpace.setAllValues(mark);
      workSpace.setAllValues(mark);
    }

    for (int idx=sectionIdx; sectionCount() > idx && 
      acceptsUse(sectionAt(sectionCount()-1).getType());
      ) {
      removeSectionAt(sectionCount()-1);
    }
    return(sectionIdx);
  }

  /**
   * Throws for any candidate, so a pane never passes the parent check.
   */
  @Override
  final void checkParent(
    VirtualWindow other
  ) 
  throws SpaceException 
  {
    throw(new SpaceException(SpaceException.Error.INV_PARENT));
  }

  @Override
  void refreshLayout(
  ) throws SpaceException 
  {
    checkAllClosed(true);
  }

  @Override
  public boolean isApplicable(boolean isCorrected) {
    return(true);
  }

  @Override
  final void hitTestSegment(
    RealPoint hitPos,
    RealPoint localHit,
    HitInfo result
  )
  {
    // Every segment hit test on a pane throws.
    throw new IllegalArgumentException(); 
  }

  @Override
  public void takeSettings(
    VirtualWindow source
  )
  {
    // A source that is not a VWPane fails here with ClassCastException.
    VWPane paneSource=(VWPane)source;
    CompsSolution.GbPos type=CompsSolution.GbPos.no;
    // Inside a sash the flag is always copied. Elsewhere it is kept when m_flag equals the
    // ordinal of GbPos.no plus one.
    if (m_flag != (byte)(type.ordinal()+1) || 
        getParent().hasAncestor(VWSash.class)) {
      m_flag=paneSource.m_flag;
    }

    m_system=paneSource.m_system;
  }

  @Override
  public void copyState(
    VirtualWindow source
  ) {
    super.copyState(source);
    VWPane src=(VWPane)source;

      // Both spaces are filled in place with copyFrom, so this pane keeps its own Space objects.
      Utils.copyList(src.sectionList, sectionList);

    m_flag=src.m_flag;
    m_system=src.m_system;
    copySpace.copyFrom(src.copySpace);
    workSpace.copyFrom(src.workSpace);
  }

  @Override
  public final void loadDescriptions(
    CompsArchive archive
  ) {
    // The pane's own sections load their descriptions before the base class loads its sections.
    sectionList.stream().forEach(s -> s.loadDescription(archive));
      super.loadDescriptions(archive);
  }
  
  @Override
  public final void refreshFinish(
    CompsArchive archive,
    Finish finish,
    byte colorId,
    int userId
  ) 
  {
    sectionList.stream().forEach(
      s -> s.refreshSection(archive, finish, colorId, userId));
    super.refreshFinish(archive, finish, colorId, userId);
  }
    
  @Override
  public final void applyFinish(
                      CompsArchive archive,
                      Finish finishIn,
                      Section reference,
                      int userId
  )
  {
    // The reference's mark indexes sectionList. A mark of 2 with five entries finishes
    // sectionList.get(2) and every base section marked 2, all with color id 1. A negative or
    // out-of-range mark goes only to the base class.
    short mark=reference.getMark();
    if (mark >= 0 && mark < sectionList.size()) {
      sectionList.get(mark).applyFinish(archive, finishIn, (byte)1, userId);
      getSections().stream().filter(
          s -> s.getMark() == mark ? true : false
          ).forEach(s ->
          {
            s.applyFinish(archive, finishIn, (byte)1, userId);
          });
    } else {
      super.applyFinish(archive, finishIn, reference, userId);
    }
  }

  @Override
  public void applyFinish(
    CompsArchive archive,
    Finish finish,
    byte colorId,
    int userId
  ) {
    // Bit 0 of colorId gates the pane's own list: colorId 3 reaches it, while colorId 2 reaches
    // only the base class.
    if ((colorId & 1) != 0) {
      sectionList.stream().forEach(
        s -> s.applyFinish(archive, finish, colorId, userId));
    }
    super.applyFinish(archive, finish, colorId, userId);
  }

  @Override
  final RealPoint getAnchor() {
    return(space.sizeVector());
  }

  @Override
  void applyLayer(
    byte face
  ) 
  {
    // The face value is stored in the field that encodes the glazing-bead position, so getGbPos
    // afterwards reads face minus one as a GbPos ordinal.
    m_flag=face;
  }
    
  @Override
  final void adjustSection(
    Section source,
    RealPoint punto
  )
  {
    // Only AntaScuro sections are shifted, by copySpace's size vector. All other types leave punto
    // unchanged.
    switch (source.getType()) {
     case AntaScuro: {
        punto.addSigned(copySpace.sizeVector(), true);
     }
      break; 
   default: 
     break;
    }
  }

  @Override 
  final KeyM.Angle angleOf(Section section) {
    // A 90-degree H cut is used for every section type not listed below.
    KeyM.Angle angle=KeyM.Angle.angle90_H;
    switch (section.getType()) {
      case RiduttoreVetro:
      case AntaScuro: 
        angle=KeyM.Angle.angle45;
        break;
      case GlazingBead: 
      case SlatBead: 
        // Beads keep the cut already set on them, which buildRecursive assigns from the frame
        // style.
        angle=section.getCut();
        break;
      case RabbetReversal: 
        // Rabbet reversals take the window angle stored at index 0.
        angle=getAngleOf((byte)0);
        break;
      default: 
        break;
    }
    return(angle);
  }

  @Override
  final Section siblingSection(Section source, final int idx) 
  {
    return(createEdge(source, idx));
  }

  @Override
  final CompsSolution.GbPos getGbPos(
  )
  {
    // m_flag 0 gives null and m_flag 1 gives the first GbPos constant. A value above the constant
    // count throws ArrayIndexOutOfBoundsException.
    return(m_flag==0 ? null : CompsSolution.GbPos.values()[m_flag-1]);
  }

/**
 * Decodes like getGbPos, except that 0 falls back to the solution's fixed-frame position when
 * external is true and to its sash position otherwise.
 */
final private CompsSolution.GbPos resolveGbPos(
  CompsSolution solution, 
  boolean external
) {
  return(m_flag==0 ? (external ? solution.m_posGBFix : solution.m_posGBSash) : 
    CompsSolution.GbPos.values()[m_flag-1]);
}

/**
 * True when having a flag set disagrees with isOpposite. For example, m_flag 0 with isOpposite
 * true gives true, and m_flag 0 with false gives false.
 */
boolean flagDiffers(boolean isOpposite) {
    return((m_flag!=0) != isOpposite ? true : false);
  }

  @Override
  Object dropTarget(
    boolean isOpposite, 
    boolean isPlus, 
    int side, 
    RealPoint point
  )
  {
    Object object=null;
    if (flagDiffers(isOpposite)) {
      for (
        Iterator<Section> it=getSections().iterator(); it.hasNext(); ) {
        Section section=it.next();
        // Shutter compensators on the given side shift the chosen coordinate by their compA, added
        // when isPlus and subtracted otherwise. Only sections up to the first one matching this
        // window's use are visited, since the loop stops there.
        if (section.matchesUse(ArchiveIf.Use.ShutterCompensator) && 
            section.getSide() == side) {
          point.setCoordinate(isOpposite, point.getCoordinate(isOpposite)+section.getCompA()*
            (isPlus ? 1 : -1));
        }
        object=section.matchesUse(use) ? section : null;
        if (object != null) {
          break;
        }
      }
    }
    return(object);
  }

  /**
   * Covers a space with copies of profile spaced by its quotaTubolare stride, either as one
   * counted section or as one section per parallel chord at angle tangent. A stride below 1 adds
   * nothing.
   */
  final void fillAlongSpace(
    Space space,
    Section profile, boolean horizontal,
    double tangent,
    double remains[]
  ) throws ArchiveException 
  {
    double stride=profile.getQuote(SectionP.Quote.quotaTubolare);
    if (stride < 1) return;

  boolean vertical;
  // A tangent that is a multiple of pi counts as vertical and picks the first horizontal corner as
  // the axis for appended sections. Otherwise the first vertical corner is used.
  int arcAxis=(vertical=Utils.isMultipleOfPi(tangent)) ? firstHorizontalCorner() : 
    firstVerticalCorner();

    if (!horizontal) { // one section repeated over the whole span
      double len=space.span(vertical);
      // When remains is given, the count rounds down and the leftover is returned: len 1000 and
      // stride 300 give 3 slots and remains[0] of 100. Without remains, the count rounds up to 4.
      short slots=(short)(remains != null ? Math.floor(len/stride): 
        Math.ceil(len/stride));

      Section section;
      section=new Section(profile);
      section.setNum(slots);
      section.setLengthWithAngles(space.sideLength(arcAxis), null);
      appendSection(section, 0, arcAxis, null);
    if (remains != null) remains[0]=len-slots*stride;
    } else {
      // one section per parallel line, equal cuts are merged by count
      int slotCount=sectionCount(), intersectionCount[]={0,0};
      RealPoint pi[], intersection=new RealPoint(
          space.groupPoint(vertical || Math.cos(tangent) < 0 ? 0 : -1 ,
          vertical ? 1 : 0));
    double mtangent=tangent, span1;

    // A tangent above pi/2 steps as tangent minus pi, so 3pi/4 steps as -pi/4. Math.tan(tangent)
    // keeps the same slope.
    if (tangent > Math.PI/2) 
      mtangent-=Math.PI;

    Arrays.setAll(pi=new RealPoint[2], k -> new RealPoint());

      do {
        // Each pass moves the line by one stride along the normal of its direction before its
        // crossings with the space border are collected.
        intersection.x-=stride*Math.sin(mtangent);
        intersection.y+=stride*Math.cos(mtangent);
          // Chord length is the crossing distance plus twice the profile play. The loop ends when
          // no crossings are collected or that sum is negative.
          span1=profile.getGiocoProfilo()*2;
          if (!space.collectIntersections(intersection, Math.tan(tangent), 
            pi, intersectionCount) || 
            (span1+=pi[0].distanceTo(pi[1])) < 0) break;

        final double len=Utils.round(span1);
        double rotation[]={0,0};

        for (int idx=0; idx < 2; idx++) 
          {
              // A curved border segment gives a right-angle cut. A straight one gives its angle
              // normalized against the tangent, which is negated for the second end.
              rotation[idx]=space.isCurve(intersectionCount[idx]) ? Math.PI/2 : 
                Utils.normalizeHalfTurn(space.segmentAngle(intersectionCount[idx]),
                    tangent*(idx!=0 ? -1 : 1));
        }
        Optional section;

        // Merging only looks at sections appended since this call began, from index slotCount on,
        // and requires equal length and equal end angles.
        if ((section=sectionsFrom(slotCount).stream().filter(s -> s.getLength() == len
                &&  s.getAngleR() == rotation[0] 
                && s.getAngleL() == rotation[1] ? true : false).findFirst()).isPresent()) 
              ((Section)section.get()).setNum((short)
                  (1 + ((Section)section.get()).getSlotCount()));
        else {
              Section profile0=new Section(profile);
              profile0.setAngles(rotation[1], rotation[0]);
              profile0.setLength(len);
              appendSection(profile0, 0, arcAxis, null);
        }
        // The next stride is measured from the middle of this chord.
        intersection=pi[0].midpoint(pi[1]);
      } while (true);
  }
  }

  /**
   * Empty hook that buildRecursive calls before any bead or reducer is added. It is
   * package-private and not final, so a subclass in this package can override it.
   */
  void prepareBuild(BuildContext bc) throws ArchiveException {
  }

  @Override
  void buildRecursive(
    StringBuilder pathBuffer,
    BuildContext bc
  )
  throws ArchiveException 
  {
    parseTypeCode(pathBuffer);

    bc.m_wingIdx=-1;

  ArchiveIf.Style frameStyle=ArchiveIf.Style.user2;
  final boolean isSash;
  final boolean hasGlazingBead;
  ArchiveIf.Way way = null;

    // Inside a sash, the bead position comes from the pane flag, with the solution's sash position
    // as fallback. The bead goes on the external way only when that position is external.
    if (isSash=hasAncestor(VWSash.class)) 
  {
    frameStyle=bc.getCompsSolution().styleFrameExt;
    CompsSolution.GbPos pos=resolveGbPos(bc.getCompsSolution(), false);
    hasGlazingBead=pos != CompsSolution.GbPos.no;
    way=pos == CompsSolution.GbPos.external ? 
        ArchiveIf.Way.externalWay: ArchiveIf.Way.internalWay;
  } else {
      // Outside a sash, only the solution's fixed-frame position decides. When there is a bead,
      // the incoming way must be external or internal, otherwise IllegalArgumentException is
      // thrown.
      if (hasGlazingBead=bc.getCompsSolution().m_posGBFix != CompsSolution.GbPos.no) {
        if (bc.m_way != ArchiveIf.Way.externalWay && 
          bc.m_way != ArchiveIf.Way.internalWay) {
          throw new IllegalArgumentException();
        }

        addWings(bc);
        frameStyle=bc.getCompsSolution().styleFrameInt;
      }

      way=bc.m_way;
    }

    prepareBuild(bc);

  // This section count, taken before the bead copies are appended, is the base for
  // sectionAt(spcIdx+sectionIdx) in the seal reports.
  int sectionIdx=sectionCount();

    if (hasGlazingBead) {
      SectionInp request=new SectionInp(ArchiveIf.Use.GlazingBead, 
      ArchiveIf.Kind.Normal, way, bc.m_tickness);
      Section section;

      // user1 frames get a rounded bead, and every other style is passed on unchanged.
      ArchiveIf.Style beadStyle=frameStyle==ArchiveIf.Style.user1 ? 
        ArchiveIf.Style.rounded : frameStyle;
      request.setStyle(beadStyle);
      request.setMode(SectionInp.Idx.tickness);
      section=bc.addSection(request);
      // The remaining glass thickness drops by the bead thickness, rounded to four decimals.
      bc.m_tickness=Utils.roundToTenThousandth(bc.m_tickness-
        section.getTickness(), 0.0001);
      section.setStyle(beadStyle);

      switch (frameStyle) {
        case normal: 
          section.setCut(bc.archive.getGbCutAngle(bc.getCompsSolution().m_ss));
          break;
        case shaped: 
        case rounded: 
          section.setCut(KeyM.Angle.angle45);
          break;
        case user1: 
          section.setCut(KeyM.Angle.angle90_A);
          break;
        default: 
          break;
      }

      for (int spcIdx=0; spcIdx < vertexCount(); spcIdx++) {
        appendSection(new Section(section), bc.m_wingIdx, spcIdx, null);
      }

      buildSchemes(bc, true);
    } else {
      double tickness[]={0,0};

      // tickness receives the lower and upper glass-gap bounds for the solution's m_ss.
      bc.archive.getGapRange(bc.getCompsSolution().m_ss, tickness);

      // A thickness below the range is rejected. Above the range, a RiduttoreVetro reducer is
      // requested, and an ArchiveException there lets the build go on without one.
      if (bc.m_tickness < tickness[0]) 
          throw(new SpaceException(SpaceException.Error.INV_PANEL));

      if (bc.m_tickness > tickness[1]) {
        SectionInp request;

      request=new SectionInp(ArchiveIf.Use.RiduttoreVetro, ArchiveIf.Kind.Normal, 
        way, bc.m_tickness);
        request.setMode(SectionInp.Idx.tickness);
        try {
          Section section=bc.addSection(request);
          bc.m_tickness-=section.getTickness();
          for (int spcIdx=0; spcIdx < vertexCount(); spcIdx++) {
            appendSection(new Section(section), 0, spcIdx, null);
          }
        } catch (ArchiveException e) {
        }
      }
      // The way is flipped for leftShape only on this no-bead path.
      bc.m_way=bc.m_way.flipFor(bc.leftShape);
    }

  ArrayList<SamReport> srl=new ArrayList<>();

  for (int spcIdx=0; spcIdx < vertexCount(); spcIdx++) {
      Section section=findSectionHit(spcIdx).orElse(null);
    short angle=cornerIndex(spcIdx);
    double opening=bc.m_tickness;
    int openingIdx=0;

      // With beads, each vertex gets two reports: the bead with 1 and the frame section with 0 as
      // third argument. Without beads, each vertex gets one report with 2. The frame section is
      // null when nothing is hit at the vertex.
      if (hasGlazingBead) {
        Section traversa=sectionAt(spcIdx+sectionIdx);
        srl.add(new SamReport(spcIdx, openingIdx, 1, angle, opening, traversa));
        srl.add(new SamReport(spcIdx, openingIdx, 0, angle, opening, section));
      } else {
        srl.add(new SamReport(spcIdx, openingIdx, 2, angle, opening, section));
      }
  }

    // All reports go into one SealScheme built from the sash flag and the frame style, and the
    // protection bar is added last.
    writeScheme(
   bc, new SealScheme(isSash, frameStyle), (List)srl
  );
    addProtectionBar(bc, 0);
  }

  @Override
  void layoutChildren(
    CompsArchive archive,
    RealPoint offset
  )
  throws ArchiveException 
  {
    super.layoutChildren(archive, offset);
  }

  @Override
  void findWay(
    CompsSolution solution,
    WayInfo flags
  )
  {
    // The way is external only when the resolved position, with its fixed-frame fallback, is
    // external. A sill is reported only outside a sash.
    flags.wingCount=0;
    flags.way=resolveGbPos(solution, true) == 
      CompsSolution.GbPos.external ? ArchiveIf.Way.externalWay: 
      ArchiveIf.Way.internalWay;
    flags.hasSill=(hasAncestor(VWSash.class) ? false : true);
  }

  /**
   * Draws lines across this window at a fixed spacing of 64 units, stepping like fillAlongSpace
   * but on the window's own border.
   */
  final void drawSlope(
    Graphics2D g,
    double angle
  )
  {
  boolean isRotated=Utils.isMultipleOfPi(angle);
  RealPoint ip=new RealPoint(
    groupPoint(!isRotated && !(Math.cos(angle) < 0) ? -1 : 0, 
              isRotated ? 1 : 0)
  );

  double stride=64, a1=angle;
    if (angle > Math.PI/2) 
      a1-=Math.PI;

  RealPoint pi[];
  int intersectionCount[]=new int[2];

    Arrays.setAll(pi=new RealPoint[2], k -> new RealPoint());

    do {
      ip.x-=stride*Math.sin(a1);
      ip.y+=stride*Math.cos(a1);

      // Drawing stops at the first step whose line yields no crossings.
      if (!collectIntersections(ip, Math.tan(angle), pi, intersectionCount)) break;

    g.draw(pi[0].lineTo(pi[1]));
       ip=pi[0].midpoint(pi[1]);
    } while (true);
  }

  @Override
  final void addAccessory(CompsArchive archive, Section section, AccIdx idx,
          String code, short mark, short count, double offset, double length, RealPoint anchor, RealPoint limit, int subIndex, boolean frame) throws ArchiveException {
    // Accessories tied to a section go to the base class. Only section-less ones are measured
    // here.
    if (section != null) {
      super.addAccessory(archive, section, idx, code, mark, count, offset, length, anchor, limit, subIndex, frame);
      return;
    }
    Accessory accessory;
    double measure=0;
    // A count of 0 counts as quantity 1; otherwise the count value is used as the multiplier.
    final short amount=count==0 ? (short)1 : count;
    // Flag 2 or more measures side flag-2, so flag 3 measures side 1. Flag 0 on a non-Shutter
    // leaves 0. Otherwise the span is used, with true for flag 1 and false for a Shutter's flag 0.
    if (idx.getFlag() > 1) {
      measure=space.sideLength(idx.getFlag()-2);
    } else if (idx.getFlag()==0 && !(this instanceof Shutter)) {
      ;
    } else {
      measure=space.span(idx.getFlag() != 0);
    }
    try {
      // The quantity is amount times the index's howmany, so count 0 with howmany 4 gives 4.
      accessory=new Accessory(archive, mark, code, 
                      idx.getFinish(), 1, amount*idx.getHowmany(), idx.getIcon(), 
                      measure, anchor, subIndex);
      accessory.deductions=new Couple<>(0.0, null);
      getAccessories().add(accessory);
    } catch (IllegalArgumentException e) {
      return;
    }
  }

  @Override
  public void fillPanel(CompsArchive archive, ClassListMap componentMap,
          Frame owner, JPanel reserved, Rectangle dest) throws ArchiveException {
  }

  @Override
  void editProperties(Frame owner, CompsArchive archive, RealPoint anchor) throws ArchiveException {
  }
}
