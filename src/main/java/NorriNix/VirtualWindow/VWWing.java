/*
 * Models a sash divided into one or more opening wings. It stores the opening options, serializes
 * them after the superclass state, and builds one section input per wing vertex plus the skirting,
 * rabbet and central coupling pieces. placeSash cuts the starting space into one space per wing,
 * and computeWingSizes and layoutWings spread the width of the central sections over the inner
 * wing joints. Drag and drop adds or removes a wing: onMove builds a fresh VWWing with the new
 * group sizes and copies it back, then updateHandle recomputes the handle. fillPanel edits the
 * options through a reused dialog, and the draw methods paint hinges and opening triangles.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.Accessory.Accessory;
import Comps.ArchiveIf;
import Comps.Scheme.WindowScheme;
import Comps.Scheme.SamReport;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyS;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JPanel;

//! Virtual window element made of one or more opening wings.
public class VWWing extends VWSash {
  /**
   * Indexed by m_skirting (0, 1, 2). collectProperties clamps negative values to 0 before the
   * lookup.
   */
  private static String[] skirtingLabels = {VWWing.res.getString("Anta"), VWWing.res.getString("Zoccolo"),
                                            VWWing.res.getString("Zoccolo_battuta")};
  /**
   * Created on the first fillPanel call and reused afterwards. It is transient, so it is rebuilt
   * after deserialization.
   */
  private transient SingleDialog dialog = null;
  private transient WindowOptionsPanel dialogState = null;

  /**
   * Bit 0 marks outward opening (isOpeningOutward), and bit 1 marks a false wing, which suppresses
   * hinges, handle hardware and opening lines.
   */
  byte flags;
  transient boolean wingMoved;
  transient boolean hasSharedRabbet;
  /**
   * A value of 0 is shown as Cremonese and any positive value as Serratura. addSections passes it
   * to WindowScheme as m_chiusura + 1.
   */
  private byte m_chiusura;
  /**
   * Chooses the central coupling in buildSections: Riporto forces overlap, RiportoT forces the
   * T-profile coupling, and Default asks the component solution.
   */
  private KeyS.T2cp m_t2cp = KeyS.T2cp.Default;
  private KeyM.Angle m_rabbetAngle;
  private boolean isVisibleHandle = true;
  boolean isReversed = false;
  /**
   * A value of 0 means no tilt, 1 means tilt and 2 means tilt-turn, as written by fillPanel.
   */
  byte tiltMode;

  // serialization

  static final long serialVersionUID = -5823141712633953454L;

  /**
   * Writes the fields in exactly the order readExternal reads them. Both enums are stored as one
   * byte holding their ordinal, so reordering their constants changes the meaning of stored data.
   */
  @Override
  public void writeExternal(ObjectOutput o) throws IOException {
    super.writeExternal(o);
    o.writeByte(flags);
    o.writeBoolean(isVisibleHandle);
    o.writeBoolean(isReversed);
    o.writeByte(m_chiusura);
    o.writeByte(m_t2cp.ordinal());
    o.writeByte(m_rabbetAngle.ordinal());
    o.writeByte(tiltMode);
  }
  @Override
  public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
    super.readExternal(i);
    flags = i.readByte();
    isVisibleHandle = i.readBoolean();
    isReversed = i.readBoolean();
    m_chiusura = i.readByte();
    m_t2cp = KeyS.T2cp.values()[i.readByte()];
    m_rabbetAngle = KeyM.Angle.values()[i.readByte()];
    tiltMode = i.readByte();
  }

  /**
   * Defaults are a single inward-opening, non-false wing with a 45 degree rabbet cut, default
   * coupling and no tilt.
   */
  public VWWing(String descr, String rules) {
    super(descr, rules);

    wingMoved = false;
    hasSharedRabbet = false;
    m_chiusura = 0;
    flags = 0;
    m_rabbetAngle = KeyM.Angle.angle45;
    m_t2cp = KeyS.T2cp.Default;
    tiltMode = 0;
  }

  public VWWing(String descr) {
    // Uses the fixed default rules string.
    this(descr, "Fn|Wn;Fm|Wn;Fi|Wn;Fi|Wi;Wn|Wn;Wc|Wn;Wv|Wn;Wp|Wn;Ws|Wn");
  }

  /**
   * Hook that returns false here. fillPanel uses it to enable the combo box, and subclasses may
   * override it.
   */
  boolean hasFixedLeaf() { return false; }
  boolean hasFixedSide() { return false; }

  @Override
  public void collectProperties(ArrayList<Couple<String, Object>> coll) {
    super.collectProperties(coll);
    coll.add(new Couple<>(VWWing.res.getString("Apertura"), isOpeningOutward() ? VWWing.res.getString("Esterna") : VWWing.res.getString("Interna")));
    coll.add(new Couple<>(VWWing.res.getString("Tipo_di_chiusura"), VWWing.res.getString((m_chiusura > 0) ? "Serratura" : "Cremonese")));
    coll.add(new Couple<>(VWWing.res.getString("Profilo_inferiore"), VWWing.skirtingLabels[Math.max(m_skirting, 0)]));
    coll.add(new Couple<>(VWWing.res.getString("Tagli_battuta"), m_rabbetAngle.toString()));
    coll.add(new Couple<>(VWWing.res.getString("Accoppiamento_cent_"), m_t2cp.toString()));
    coll.add(new Couple<>(VWWing.res.getString("Anta_finta"), (flags >> 1) != 0));
    coll.add(new Couple<>(VWWing.res.getString("Anta_ribalta"), tiltMode == 2));
    coll.add(new Couple<>(VWWing.res.getString("Raccordo"), m_bRip));
  }
  @Override
  public final void copyState(VirtualWindow w) {
    super.copyState(w);
    VWWing ww = (VWWing)w;
    flags = ww.flags;
    m_chiusura = ww.m_chiusura;
    m_rabbetAngle = ww.m_rabbetAngle;
    m_t2cp = ww.m_t2cp;
    tiltMode = ww.tiltMode;
  }

  // access

  //! Opening side of the i-th wing relative to the handle, -1 or 1; inverted when the window is
  //! vertical
  final int side(int i) {
    // Wings with index below m_handle / 2 get -1. When m_handle is odd, the wing at m_handle / 2
    // also gets -1. Example: m_handle = 3 gives wings 0 and 1 the value -1 and wing 2 the value 1.
    // m_handle = 2 gives wing 0 the value -1 and wing 1 the value 1.
    int s = 1;
    if(i < m_handle / 2) s = -1;
    else if(i <= m_handle / 2 && m_handle % 2 != 0) s = -1;
    if(isVertical()) s = -s;
    return s;
  }
  //! Returns true if the wing w opens towards the positive side
  @Override
  final boolean hasOpenAncestor(VirtualWindow w) {
    // getAsInt throws NoSuchElementException when w is not one of the first m_totWings children.
    int i = IntStream.range(0, m_totWings).filter(j -> w == children[j]).findFirst().getAsInt();
    return side(i) > 0;
  }

  @Override
  boolean isOpeningOutward() {
    return (flags & 1) != 0;
  }

  //! Offset of the bottom profile of a wing, according to the skirting type
  final double getSkirtingWidth(Section s) {
    // Case 0 uses the plain offset unless the first horizontal corner exists and has empty use. In
    // that case a non-45 degree angle gives the lower offset and a 45 degree angle gives the
    // marble offset. Case 2 counts only SubSkirting sections. Any other value, negatives included,
    // throws.
    int e = firstHorizontalCorner();
    switch(m_skirting) {
    case 0:
      if(e < 0 || !isEmptyUse(e)) return s.getSpost();
      if(angle != KeyM.Angle.angle45) return s.getSpostInferiore();
      return s.getSpostMarmo();
    case 1:
      return s.getSpostInferiore();
    case 2:
      return s.matchesUse(ArchiveIf.Use.SubSkirting) ? s.getSpostInferiore() : 0;
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  double getSlotWeight(int i, Section s, int wi) {
    switch(sideOf(s)) {
      case -1: return s.getSpost();
      case  1: return s.getSpost() / 2.0;
      default:
        if(wi < 0) return s.getSpost();

        switch(children[wi].cornerIndex(i)) {
          case 0: return getSkirtingWidth(s);
          case 3: if(isLastWing(wi)) return s.getSpost();
                  else return 0.0;
          case 1: if(wi > 0) return 0.0;
                  else return s.getSpost();
          default: return s.getSpost();
        }
    }
  }

  //! \reimp
  @Override
  boolean isMeasurable(int i) {
    // Slot 1 is never measurable. Every other slot gets the same answer, true when any even group
    // slot holds at least one wing.
    if(i == 1) return false;

    // measurable when an even slot holds at least one wing
    return(IntStream.range(0, groupSizes.length).anyMatch(j -> {
              if(j % 2 == 0 && groupSizes[j] > 0) return true;
              else return false;
            })
          );
  }

  /**
   * Returns the handle range offered by the dialog. Example with 2 wings, reversed: both vertical
   * corners present and non-empty gives [0, 3]. A non-empty last corner with a missing or empty
   * first corner gives [0, 2]. Otherwise the range is [1, 3], collapsing to m_handle on both ends
   * when there is no first vertical corner. When not reversed the result is [2n-1, 0].
   */
  public int[] getHandleIndices() {
    int[] hI = new int[2];

    if(isReversed) {
      hI[0] = 0;
      hI[1] = m_totWings * 2 - 1;

      if(lastVerticalCorner() >= 0 && (getParent() == null || !isEmptyUse(lastVerticalCorner()))) {
        if(firstVerticalCorner() < 0 || (getParent() != null && isEmptyUse(firstVerticalCorner())))
          --hI[1];
      } else {
        ++hI[0];
        if(firstVerticalCorner() < 0) hI[0] = hI[1] = m_handle;
      }
    } else {
      hI[0] = m_totWings * 2 - 1;
      hI[1] = 0;
    }
    return hI;
  }
  @Override
  final double[] computeWingSizes(boolean bPostMeasure) throws SpaceException {
    double[] widths = new double[m_totWings * 2];
    if(m_totWings > 1) {
      double[] exts = new double[2];
      double w = sectionsFrom(computeShifts(exts)).stream()
      .mapToDouble(s -> {
        // For a WindDoor SashWindDoor, only a section lying on the corner where wing 0 meets wing
        // 1 adds half its central offset.
        if(this instanceof SashWindDoor && m_kind == ArchiveIf.Kind.WindDoor) {
          int bf = s.getSide();
          int e = s.getWingIdx() > 0 ? children[1].firstVerticalCorner() :
                  children[0].lastVerticalCorner();
          if(bf == e) return s.getSpostCentrale() / 2.0;
        } else if(s.matchesUse(ArchiveIf.Use.CentralAddP))
          return s.getQuote(SectionP.Quote.quotaTubolare) + s.getSpostCentrale();
        else if(s.matchesUse(ArchiveIf.Use.RiportoT)) return s.getSpostCentrale();
        else return 0.0;
        // Reached when the WindDoor branch finds no matching corner.
        return 0.0;
      }).sum();

      if(bPostMeasure) {
        widths[0] = exts[0];
        widths[m_totWings * 2 - 1] = exts[1];
      }
      w /= ((m_totWings - 1) * 2);
      Arrays.fill(widths, 1, m_totWings * 2 - 1, w);
    }
    return widths;
  }
  //! \param i index of the first section to lay out
  @Override
  void layoutWings(int i) throws ArchiveException {
    if(m_totWings > 1) {
      int e, s;
      for(Section se: sectionsFrom(i))
        if(se.matchesUse(ArchiveIf.Use.CentralAddP))
          se.setVerticesOffset(children[se.getWingIdx()].segmentEnds(se.getSide()), null);

      double[] w = computeWingSizes(false);
      for(int j = 0; j < m_totWings; ++j) {
        VirtualWindow wn = children[j];
        s = wn.firstVerticalCorner();
        e = wn.lastVerticalCorner();
        double[] jointWidths = new double[wn.vertexCount()];
        // Wing j reads its left joint from w[2j] and its right joint from w[2j+1], and only at
        // vertical corners that exist.
        if(s >= 0) jointWidths[s] = w[j * 2];
        if(e >= 0) jointWidths[e] = w[j * 2 + 1];

        wn.setAllValues(jointWidths); // impostazione larghezze di congiuntura
        // Sections are consumed wing by wing. A CentralAddP section just before the next wing's
        // start is placed with an offset of its tube quote toward its side. It is then left out of
        // the range handed to attachWindow.
        int se1 = nextIndexOf(i, j);

        Section se = sectionAt(se1 - 1);
        int s1 = se1;
        if(se.matchesUse(ArchiveIf.Use.CentralAddP)) {
          placeSection(se, wn, new RealPoint((se.getSide() == e ? 1 : -1) *
                                        se.getQuote(SectionP.Quote.quotaTubolare), 0.0));
          --s1;
        }
        attachWindow(wn, i, s1);
        // The next wing starts at se1, so the CentralAddP section left out of attachWindow is not
        // handed to the next wing either.
        i = se1;
      }
    } else attachWindow(children[0], i, sectionCount());
  }

  //! Splits the space into one space for each wing
  @Override
  final void placeSash(Space startSpace, byte[] layout, double spost) throws SpaceException {
    int sI;
    Space fixedSpace = new Space(startSpace);
    sI = 0;
    double[] w = null;
    if(isBuilt()) w = computeWingSizes(true);

    if(m_totWings > 1) {
      int s = 0;
      for(int line = 0; line < layout.length; ++line) {
        if(layout[line] == 0) {
          ++s;
          continue;
        }

        // Example: s = 0 maps to group 0, while s = 1 and s = 2 both map to group 1.
        int hI = (s + 1) / 2;

        ArrayList<Integer> positionIndices = fixedSpace.groupEntry(hI, 0);

        RealPoint start = new RealPoint(fixedSpace.position(positionIndices.get(0)));
        // toRemove: spazio che non verrà distribuito tra i montanti interni
        double leftArea = fixedSpace.groupPoint(hI + 1, 0).x - start.x, toRemove = 0.0;

        // Adds up the joint widths of the layout[line] + 1 wings on this line. Example: 2 splits
        // sum w[0] through w[5].
        if(w != null)
          for(int i = 0; i < layout[line] + 1; ++i) toRemove += (w[i * 2] + w[i * 2 + 1]);
        leftArea -= toRemove;

        // ciclare per il numero di divisioni che si vuole creare
        for(int i = 0; i < layout[line]; ++i) {
          // collezionare le posizioni risultanti
          ArrayList<Space.Constraint> cIA;
          (cIA = new ArrayList<>()).add(new Space.Constraint());
          cIA.add(new Space.Constraint());

          RealPoint[] ithitP = new RealPoint[2];
          Arrays.setAll(ithitP, k -> new RealPoint());
          int[] indices = new int[2];
          if(line % 2 == 0) {
            // Even lines move the cut by the share of the free width that nominalWeight assigns to
            // wing sI, plus that wing's two joint widths.
            start.x += leftArea * nominalWeight(sI, layout[line] + 1);
            if(w != null) start.x += (w[sI * 2] + w[sI * 2 + 1]);

            if(!fixedSpace.collectIntersections(start, Double.POSITIVE_INFINITY, ithitP, indices))
              throw new SpaceException(SpaceException.Error.INV_ELEMENT);
          } else {
            // Odd lines keep the current start. Any intersection that lands on a group position is
            // center-aligned.
            if(!fixedSpace.collectIntersections(start, Double.POSITIVE_INFINITY, ithitP, indices))
              throw new SpaceException(SpaceException.Error.INV_ELEMENT);
            for(Integer integer : positionIndices) {
              if(ithitP[0].equalsPoint(fixedSpace.position(integer)))
                cIA.get(0).align = Space.Align.center;
              if(ithitP[1].equalsPoint(fixedSpace.position(integer)))
                cIA.get(1).align = Space.Align.center;
            }
          }

          for(int j = 0; j < 2; ++j) {
            cIA.get(j).index = indices[j];
            cIA.get(j).points = new Couple<>(ithitP[j], ithitP[j]);
          }

          Space[] newSpaces = new Space[2];
          newSpaces[0] = new Space();
          newSpaces[1] = new Space();

          fixedSpace.splitAndJoin(newSpaces, cIA, use);

          // si sceglie il segmento di spazio più a sinistra, ed è quello che viene inserito
          // per primo
          byte idx = newSpaces[0].minCoord(false) > newSpaces[1].minCoord(false) ? (byte)1 : (byte)0;
          wings[sI].copyFrom(newSpaces[idx]);
          fixedSpace.copyFrom(newSpaces[idx ^ 1]);
          ++sI;
        }
        // After an even line the group counter restarts at 1, and after an odd line at 0.
        s = line % 2 == 0 ? 1 : 0;
      }
    }
    // Whatever is left after the last split goes to the last wing. With a single wing this is the
    // whole starting space.
    wings[sI].copyFrom(fixedSpace);
  }

  @Override
  final void buildChildren(CompsArchive c, boolean hCorners) throws ArchiveException {
    // Mirrors the handle index when reversed and the orientation matches hCorners. Example: 2
    // wings turn handle 0 into 3, and applying it twice restores the value.
    if(isReversed && isVertical() == hCorners)
      m_handle = (byte) (m_totWings * 2 - 1 - m_handle);
    super.buildChildren(c, hCorners);
  }
  @Override
  final void addSections(BuildContext b, boolean b2) throws ArchiveException {
    ArrayList<SamReport> wi = new ArrayList<>();

    collectSamReports(wi, true);
    // The scheme flags a non-45 degree angle, outward opening, a present skirting, and the closing
    // type shifted by one.
    writeScheme(b, new WindowScheme(getScheme(), getRuleType(), angle != KeyM.Angle.angle45, (short)m_totWings,
                                    isOpeningOutward(), b2, (byte)(m_chiusura + 1),
                                    m_skirting > 0), wi
                                   );
    buildSchemes(b, false);
  }

  @Override
  boolean buildSections(BuildContext c) throws ArchiveException {
    boolean cc = false;
    switch(m_t2cp) {
    case Riporto   : cc = true; break;
    case RiportoT  : cc = false; break;
    case Default   : cc = c.getCompsSolution().isOverlap(isOpeningOutward()); break;
    }

    for(int i = 0; i < m_totWings; ++i) {
      VirtualWindow w = children[i];

      int skT = m_skirting != 0 ? w.firstHorizontalCorner() : -1;
      int vT  = -1;
      // Wings before the handle wing take their last vertical corner and wings after it take their
      // first. The wing at m_handle / 2 gets no shared-rabbet vertex.
      if(hasSharedRabbet && m_totWings > 1) {
        if(i < m_handle / 2) vT = w.lastVerticalCorner();
        else if(i > m_handle / 2) vT = w.firstVerticalCorner();
      }

      boolean use2D = c.archive.hasSeriesFlag(c.getCompsSolution().m_ss, KeyS.Flags.diffSide);
      for(int j = 0; j < w.vertexCount(); ++j) {
        if(j == skT)        continue;
        // Without overlap the regular section at vT is skipped, because a RiportoT section is
        // added there below. With overlap both are created.
        if(!cc && j == vT) continue; // non verra creato

        SectionInp section = new SectionInp(w.useOf(j), m_kind, c.m_way, c.leftShape);
        // Series with the diffSide flag pick sections by position from the corner index (0 bottom,
        // 2 top, 1 and 3 sides). Other series pick them by way.
        if(use2D) {
          section.setMode(SectionInp.Idx.positional);
          switch(w.cornerIndex(j)) {
            case 0: section.setPos(ArchiveIf.Pos.inferiore); break;
            case 1: case 3: section.setPos(ArchiveIf.Pos.laterale); break;
            case 2: section.setPos(ArchiveIf.Pos.superiore); break;
          }
        } else section.setMode(SectionInp.Idx.way);
        section.setStyle(c.getCompsSolution().m_styleOpen);
        section.setTubol(c.getCompsSolution().m_tubolSash);
        section.setVerse(getVerse());

        addSectionInp(section, c, i, j, true);
      }

      if(skT >= 0) {
        // The skirting uses Normal kind unless the window is a Shutter or InternalDoor. Its way is
        // flipped for the left shape.
        SectionInp section = new SectionInp(w.useOf(skT),
                                            (m_kind != ArchiveIf.Kind.Shutter && m_kind != ArchiveIf.Kind.InternalDoor) ?
                                            ArchiveIf.Kind.Normal : m_kind,
                                            c.m_way.flipFor(c.leftShape), c.leftShape,
                                            c.m_tickness);
        section.setStyle(c.getCompsSolution().m_styleOpen);
        section.setTubol(c.getCompsSolution().m_tubolSash);
        section.setVerse(getVerse());
        addSectionInp(section, c, i, skT, false);

        if(m_skirting > 1) {
          // introduce the subskirting section
          try {
            addSectionInp(new SectionInp(ArchiveIf.Use.SubSkirting, ArchiveIf.Kind.Normal,
                                ArchiveIf.Way.internalWay, c.leftShape), c, i,
                                skT, false);
          } catch(ArchiveException e) {}
        }
      }

      addDrips(c, i);
      if(needsHinge(i)) addClosingRods(c, i); // inserire ferramenta

      if(vT >= 0) {
        // Overlap adds a T-shaped CentralAddP with zero thickness. Otherwise a RiportoT with the
        // context thickness and tubolar setting is added.
        SectionInp section = new SectionInp(cc ? ArchiveIf.Use.CentralAddP : ArchiveIf.Use.RiportoT,
                                            m_kind, c.m_way, cc ? ArchiveIf.Shape.T : c.rightShape,
                                            !cc ? c.m_tickness : 0.0);
        if(!cc) {
          section.setMode(SectionInp.Idx.way);
          section.setTubol(c.getCompsSolution().m_tubolSash);
        }
        section.setStyle(c.getCompsSolution().m_styleOpen);
        section.setVerse(getVerse());
        addSectionInp(section, c, i, vT, false);
      }
    }
    return cc;
  }

  // controllo su contatti verticali
  void updateHandle() {
    if(firstVerticalCorner() >= 0 && (getParent() == null || !isEmptyUse(firstVerticalCorner()))) {
      if(lastVerticalCorner() >= 0 && (getParent() == null || !isEmptyUse(lastVerticalCorner()))) {
        // maniglia centrale
        m_handle = (byte)(m_totWings - (m_totWings % 2));
      } else if(firstVerticalCorner() >= 0) {
        m_handle = (byte)((m_totWings << 1) - 1);
      } else throw new IllegalArgumentException();
    } else if(lastVerticalCorner() >= 0) {
      m_handle = 0;
    } else throw new IllegalArgumentException();
  }

  // gestione drag'n'drop per ante
  private int findPanelIndex(RealPoint ap, boolean bmodify) {
    for(int p = 1; p < groupSize(0); ++p) {
      if(p < groupSize(0) -1 &&
          Math.abs(groupPoint(p, 0).getCoordinate(false) - ap.getCoordinate(false)) < 64.0) {
        if(bmodify ? groupSizes[2 * p - 1] == 0 : groupSizes[2 * p - 1] != 0) return -1;
        return 2 * p - 1;
      } else if(ap.getCoordinate(false) > groupPoint(p - 1, 0).getCoordinate(false) &&
                ap.getCoordinate(false) < groupPoint(p, 0).getCoordinate(false)) {
        if(bmodify && groupSizes[2 * (p - 1)] == 0) return -1;
        return 2 * (p - 1);
      }
    }
    return -1;
  }
  @Override
  public final boolean onRelease(RealPoint p, boolean bmodify) {
    if(!isEmptyLeaf()) return false;
    if(!(bmodify ? m_totWings > 1 : m_totWings < getWingCount())) return false;

    if(findPanelIndex(p, bmodify) < 0) return false; // punto non trovato
    return true;
  }
  @Override
  public final void onMove(RealPoint p, boolean removeElement) throws SpaceException {
    int h = findPanelIndex(p, removeElement);
    if(h < 0) return;

    byte[] nc = new byte[groupSizes.length];
    byte nw = m_totWings;
    System.arraycopy(groupSizes, 0, nc, 0, groupSizes.length);
    if(removeElement) {
      nw--;
      nc[h]--;
    } else {
      nw++;
      nc[h]++;
    }
    // m_skirting is saved before the rebuild and written back after copyFromSash, so the skirting
    // choice survives the change in wing count.
    byte skirt = m_skirting;

    VWWing ww = new VWWing("");
    ww.copyState(this);
    ww.m_totWings = nw;
    ww.children = new VirtualWindow[ww.m_totWings];
    ww.wings = new Space[ww.m_totWings];
    for(int i = 0; i < ww.m_totWings; ++i) {
      ww.setChild(i, new VWEmpty());
      ww.wings[i] = new Space();
    }
    ww.shares = new double[ww.m_totWings];
    ww.applyGuidesTo(ww, nc, skirt != 0);
    copyFromSash(ww.m_totWings, ww, nc);
    m_skirting = skirt;
    updateHandle();
  }
  @Override
  public final void fillPanel(CompsArchive archive, ClassListMap vwMenu, Frame owner,
      JPanel repaintPanel, Rectangle repaintRect) throws ArchiveException {
    KeyM.Angle a;
    boolean rebuild;
    if(dialog == null) {
      dialog = new SingleDialog<>(owner, null);
      dialogState = new WindowOptionsPanel();
    }
    dialog.setTitle(toString());
    dialogState.m_angleType = angle;
    dialogState.wing  = this;
    dialogState.panel = repaintPanel;
    dialogState.repaintArea = repaintRect;
    byte oH = m_handle, origFlags = flags;

    if(vwMenu == null) {
    	dialogState.handleMin = dialogState.handleMax = m_handle;
    } else {
      int[] handleIdx = getHandleIndices();
      dialogState.handleMin = handleIdx[0];
      dialogState.handleMax = handleIdx[1];
    }

    // True only when vwMenu is null and this is an empty leaf.
    rebuild = !(vwMenu != null || !isEmptyLeaf());

    dialogState.m_bCR         = m_bCR;
    dialogState.closeDefault  = isVisibleHandle;
    dialogState.comboEnabled  = hasFixedLeaf();
    dialogState.tiltDefault   = tiltMode != 0;
    dialogState.m_tiltTurn    = tiltMode == 2;
    dialogState.m_chiusura    = m_chiusura;
    dialogState.m_bFalse      = (flags >> 1) != 0;
    dialogState.loaded        = false;

    int fH = firstHorizontalCorner();
    int lH = lastHorizontalCorner();
    int fV = firstVerticalCorner();
    int lV = lastVerticalCorner();

    dialogState.m_rabbetAngle = m_rabbetAngle;
    dialogState.m_t2cp        = m_t2cp;
    dialogState.m_bRip        = m_bRip;
    if(fV >= 0 && lV >= 0) {
      // Odd drips need the corners to run first vertical, last horizontal, last vertical in
      // sequence. Even drips need first horizontal, first vertical, and last vertical wrapping
      // back to first horizontal.
      dialogState.allowOddDrip = lH >= 0 && next(fV) == lH && next(lH) == lV;
      dialogState.allowEvenDrip = fH >= 0 && next(fH) == fV && next(lV) == fH;
    } else dialogState.allowOddDrip = dialogState.allowEvenDrip = false;

    dialogState.m_drip    = m_drip;
    // An unset (negative) skirting is shown as 0 when the bottom corner is missing or in use, and
    // as 1 otherwise.
    dialogState.m_skirting = m_skirting < 0 ?
                             (fH < 0 || !isEmptyUse(fH) ? (byte)0 : (byte)1) :
                             m_skirting;
    dialog.setPanel(dialogState);
    if(dialog.showDialog() != 0) {
      a = dialogState.m_angleType;

      // When rebuilding, the handle and guides are recomputed. Otherwise only each wing's bottom
      // corner use switches between Skirting and Sash.
      if(rebuild) {
        m_skirting = dialogState.m_skirting;
        updateHandle();
        applyGuidesTo(this, groupSizes, m_skirting != 0);
      } else {
        m_skirting = dialogState.m_skirting;
        for(int i = 0; i < m_totWings; ++i) {
          VirtualWindow w = children[i];
          if(w.firstHorizontalCorner() < 0) continue;
          w.setUse(w.firstHorizontalCorner(), m_skirting != 0 ? ArchiveIf.Use.Skirting :
                   ArchiveIf.Use.Sash);
        }
      }

      angle = a;
      m_bCR         = dialogState.m_bCR;
      m_chiusura    = dialogState.m_chiusura;
      // Replaces bit 1 only and keeps the outward bit. Example: flags 1 with a false wing becomes
      // 3.
      flags = (byte)((flags & (~2)) | (dialogState.m_bFalse ? 2 : 0));
      m_drip        = dialogState.m_drip;
      m_bRip        = dialogState.m_bRip;
      m_rabbetAngle = dialogState.m_rabbetAngle;
      m_t2cp        = dialogState.m_t2cp;

      // tiltMode is written only when tilt is enabled, as 2 for tilt-turn and 1 otherwise.
      if(dialogState.tiltDefault)
        tiltMode = (byte)(dialogState.m_tiltTurn ? 2 : 1);
    } else {
      // On cancel, the handle and flags are restored and a SpaceException with NOERROR is thrown.
      m_handle = oH;
      flags = origFlags;
      throw new SpaceException(SpaceException.Error.NOERROR);
    }
  }
  @Override
  final KeyM.Angle angleOf(Section s) {
    if(s.matchesUse(ArchiveIf.Use.Battuta)) return m_rabbetAngle;
    return super.angleOf(s);
  }

  @Override
  boolean needsHinge(int i) {
    if((flags & 2) != 0 || i != m_handle / 2) return false;
    return true;
  }
  /**
   * Draws hinges only when flags is 0, on the vertical edge opposite the handle side, and only
   * when that edge is longer than 128. Icon-1 accessories of the matching section give the
   * positions. Otherwise two hinges are drawn 128 units in from each end.
   */
  void drawHinges(Graphics2D g2d, int i) {
    // controllare la misura dei lati verticali
    int s = side(i);
    boolean bi = isVertical();
    if(flags == 0) {
    	Space ws = wings[i];

    	int e = ws.cornerOf(s < 0 ? 0 : -1, bi);
      if(e < 0) throw new IllegalArgumentException();
      double hS = ws.coordDelta(e, !bi);
      if(Math.abs(hS) > 128) {
        boolean bIdrawn = false;
        // check if article has an accessory drawn
        if(sectionCount() > 0) {
          Section se = sectionAtPos(e, i);
          double h = Math.abs(hS) - se.getLength();
          for(Accessory a: se.getAccs()) {
            if(a.getIcon() != 1) continue;
            RealPoint p = new RealPoint(a.getPos());

            // Positions closer than 128 to either end of the section are pulled inward. The
            // far-end case is adjusted by h, the difference between the edge length and the
            // section length.
            if(p.x < 128.0) p.x += 128.0;
            else if(p.x > se.getLength() - 128.0) p.x -= 128 - h;
            if(hS < 0.0) p.x = -p.x;
            RealPoint hC = new RealPoint(0.0, p.x, bi);
            VirtualWindow.IconT.hinge.paintIcon(g2d, hC.plus(ws.position(e)), bi, s);
            bIdrawn = true;
          }
        }

        if(!bIdrawn) {
          // (±1) << 7 is ±128. Example: hS = -1000 puts the hinges at -128 and -872.
          double iX = (hS < 0.0 ? -1 : 1) << 7;
          RealPoint hC = new RealPoint(0.0, iX, bi);
          RealPoint pos = hC.plus(ws.position(e));
          VirtualWindow.IconT.hinge.paintIcon(g2d, pos, bi, s);
          hC = new RealPoint(0.0, hS - iX, bi);
          pos = hC.plus(ws.position(e));
          VirtualWindow.IconT.hinge.paintIcon(g2d, pos, bi, s);
        }
      }
    }
  }
  final void drawOpeningTriangle(Graphics2D g2d, boolean open, int i) {
    // The sign is flipped for wings on the negative side, so the apex faces the handle side.
    drawTriangleAt(g2d, open ^ (side(i) < 0), open, i);
  }
  final void drawTriangleAt(Graphics2D g2d, boolean sign, boolean open, int j) {
    Space ws = children[j];

    int sH, e;
    sH   = handleIndex(j, ws, sign, open);
    e    = handleIndex(j, ws, !sign, open);

    // Nothing is drawn when either handle vertex is missing.
    if(sH < 0 || e < 0) return;
    RealPoint pt[] = new RealPoint[3];
    // The apex sits at the midpoint of edge e, and the base runs from sH to the following vertex.
    pt[0] = ws.segmentMidpoint(e);
    pt[1] = ws.position(sH);
    pt[2] = ws.position(ws.next(sH));
    fillTriangle(g2d, pt, j);
  }
  final void fillTriangle(Graphics2D g2d, RealPoint[] pt, int i) {
    Color c = Color.gray;
    int w = 0;
    Accessory a = null;
    if((a = children[i].findAccessory()) != null) {
      // luminanza del colore dell'accessorio
      w = (c = a.getColor()).getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114;
      w /= 1000;
      if(w >= 128) c = Color.black;
      else c = Color.white;
    }
    g2d.setColor(c);
    GeneralPath path = new GeneralPath();
    path.moveTo((float)pt[0].x, (float)pt[0].y);
    path.lineTo((float)pt[1].x, (float)pt[1].y);
    path.lineTo((float)pt[2].x, (float)pt[2].y);
    path.closePath();
    g2d.draw(path);
  }
  void drawOpeningLine(Graphics2D g2d, int i) {
    // False wings show no opening triangle.
    if((flags & 2) == 0) drawOpeningTriangle(g2d, vertical, i);
  }
  @Override
  public final void drawAll(CompsArchive a, Graphics2D g2d, byte mfl) {
    super.drawAll(a, g2d, mfl);
    for(int i = 0; i < m_totWings; ++i) {
      wings[i].draw(g2d);

      // Bit 0x20 of mfl suppresses hinges and handle drawing, and bit 0x10 is forwarded to
      // drawWing.
      if((flags & 2) == 0 && (mfl & (byte)0x20) == 0) {
        drawHinges(g2d, i);
        if(needsHinge(i)) drawWing(a, g2d, i, (mfl & 0x10) != 0);
      }
      drawOpenings(g2d, (mfl & 3) == 1, children[i], wings[i], angle, use);
      // disegna il triangolo di apertura
      if((mfl & (byte) (4 | 8)) != 0) {
        Color c  = g2d.getColor();
        Stroke s = g2d.getStroke();

        if((mfl & 8) != 0) g2d.setStroke(thinStroke);
        drawOpeningLine(g2d, i);
        g2d.setStroke(s);
        g2d.setColor(c);
      }
    }
  }

  /**
   * Does nothing for this class.
   */
  @Override
  void refreshLayout() throws SpaceException {}
}
