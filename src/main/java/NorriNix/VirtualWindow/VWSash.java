/*
 * Models a sash opening made of one or more wings. It keeps per-wing Space regions, space shares,
 * lock flags and closing-rod lengths in parallel arrays. The constructor sets defaults, and init,
 * copyState, copyFromSash and readExternal size or replace those arrays. measureAt maps a point to
 * a wing or a closing rod, and measure turns the typed value into shares, lock flags or rod
 * lengths. layoutChildren then rebuilds the wing spaces and trims closing rods and drips.
 * buildRecursive parses a type code and adds transfer, protection and subclass sections in a fixed
 * order; several hooks here return neutral values and are marked as supported by subclasses.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.AccIdx;
import Comps.Scheme.Rules;
import Comps.Scheme.SamReport;
import Comps.Scheme.Schemes;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyS;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Apertura a 'ante' o contenitore di ante.
 **/
public abstract class VWSash extends VirtualWindow implements Externalizable
{
  /**
   * Serialization version for the class; the stream layout itself is defined by writeExternal and
   * readExternal.
   */
  static final long serialVersionUID = 1L;

  /**
   * Se l'anta è verticale.
   */
  boolean vertical;

  /**
   * Modo di apertura del gocciolatoio in un riporto finestra.
   **/
  enum Drip
  {Assente, Superiore, Inferiore, Superiore_e_inferiore}

  /**
   * Angolazione dei tagli.
   */
  KeyM.Angle angle;

  /**
   * Apertura con riporti.
   */
  boolean m_bRip;

  /**
   * Se c'è l'asta di chiusura.
   */
  boolean m_bCR;

  /**
   * Tipo di gocciolatoio.
   */
  Drip m_drip = Drip.Assente;

  /**
   * ID della maniglia.
   */
  byte m_handle;

  /**
   * Variante della serie.
   **/
  ArchiveIf.Kind m_kind;

  /**
   * Zoccolatura delle ante (0 = nessuna).
   */
  byte m_skirting;

  /**
   *  Numero di ante contenute.
   **/
  byte m_totWings;

  /**
   * <code>Space</code> di tutte le ante interne.
   */
  Space[] wings;

  /**
   * Ante con misura bloccata.
   */
  private boolean[] wingMarks;

  /**
   * Lunghezze delle aste di chiusura calcolate automaticamente.
   */
  private boolean[] autoLengths;

  /**
   * Numero di sottoinquadrature per gruppo.
   */
  byte[] groupSizes;

  /**
   * Lunghezze delle aste di chiusura impostate.
   */
  private double[] lengths;

  /**
   * Frazioni di spazio delle ante.
   */
  double[] shares;

  /**
   * Costruzione dell'anta.
   *
   */
  public VWSash(String descr, String rules)
  {
    super(ArchiveIf.Use.Sash, descr, rules);
    angle = KeyM.Angle.angle45;
    m_bRip = false;
    vertical = false;
    m_bCR = true;
    m_drip = Drip.Assente;
    m_handle = 0;
    m_totWings = 1;
    // The arrays stay null until init, copyState, copyFromSash or readExternal fills them, and
    // measure, sectionLength, getColor and layoutChildren dereference them, so one of those must
    // run first.
    lengths = null;
    autoLengths = null;
    shares = null;
    // -1 is neither 0 nor positive. Tests for != 0 (findWay, applyGuidesTo, addToWings) treat it
    // as having skirting, while the > 0 test in layoutChildren does not.
    m_skirting = -1;
    m_kind = ArchiveIf.Kind.Normal;
  }

  /**
   * Lettura da disco.
   *
   * @param fi
   *          file
   */
  @Override
  public void readExternal(ObjectInput fi) throws IOException, ClassNotFoundException
  {
    // Fields must be read in exactly the order writeExternal writes them, after the superclass
    // data.
    super.readExternal(fi);
    this.vertical = fi.readBoolean();
    m_bRip = fi.readBoolean();
    m_bCR = fi.readBoolean();
    // Enums are stored by ordinal, so reordering the constants of KeyM.Angle, Drip or
    // ArchiveIf.Kind changes how existing streams are read back.
    angle = KeyM.Angle.values()[fi.readByte()];
    m_drip = Drip.values()[fi.readByte()];
    m_handle = fi.readByte();
    m_kind = ArchiveIf.Kind.values()[fi.readByte()];
    // Discards the placeholder byte that writeExternal writes as 0, keeping both sides
    // byte-aligned.
    fi.readByte();
    this.m_skirting = fi.readByte();
    this.m_totWings = fi.readByte();

    // The arrays are written as whole objects, so a null array written by writeExternal reads back
    // as null.
    wings = (Space[]) fi.readObject();
    wingMarks = (boolean[]) fi.readObject();
    autoLengths = (boolean[]) fi.readObject();
    groupSizes = (byte[]) fi.readObject();
    lengths = (double[]) fi.readObject();
    shares = (double[]) fi.readObject();
  }

  /**
   * Scrittura su disco.
   *
   * @param fo
   *          file
   */
  @Override
  public void writeExternal(ObjectOutput fo) throws IOException
  {
    // Order and sizes here define the stream format that readExternal expects: three booleans, six
    // bytes, then six array objects.
    super.writeExternal(fo);
    fo.writeBoolean(this.vertical);
    fo.writeBoolean(m_bRip);
    fo.writeBoolean(m_bCR);
    fo.writeByte(this.angle.ordinal());
    fo.writeByte(this.m_drip.ordinal());
    fo.writeByte(this.m_handle);
    fo.writeByte((this.m_kind = this.m_kind).ordinal());
    // Placeholder byte that readExternal skips.
    fo.writeByte(0);
    fo.writeByte(this.m_skirting);
    fo.writeByte(this.m_totWings);

    fo.writeObject(wings);
    fo.writeObject(wingMarks);
    fo.writeObject(autoLengths);
    fo.writeObject(groupSizes);
    fo.writeObject(lengths);
    fo.writeObject(shares);
  }

  /**
   * Inizializza gli array delle ante.
   *
   */
  final void init()
  {
    // One rod length per closing-rod slot. Every slot starts in automatic mode, so sectionLength
    // computes the length until a measure stores a manual one.
    lengths = new double[getSlotCount()];
    autoLengths = new boolean[lengths.length];
    Arrays.fill(autoLengths, true);
    // Shares start at 0.0, which nominalWeight reads as an equal part per wing.
    shares = new double[m_totWings];
    wings = new Space[m_totWings];
    // Any previous children are dropped, and each wing starts as a VWEmpty over a fresh Space.
    children = new VirtualWindow[m_totWings];
    for (int i = 0; i < m_totWings; i++) {
      wings[i] = new Space();
      setChild(i, new VWEmpty());
    }
    // SashPivoting always gets exactly two lock flags whatever the wing count; getColor
    // bounds-checks its index for this reason.
    wingMarks = new boolean[this instanceof SashPivoting ? 2 : m_totWings];
  }

  /**
   * Aggiunge a <code>list</code> le proprietà dell'anta.
   *
   * @param list
   *          elenco coppie
   */
  @Override
  public void collectProperties(ArrayList<Couple<String, Object>> list)
  {
    // Appends three labelled pairs after the superclass entries, with labels taken from the res
    // bundle.
    super.collectProperties(list);
    list.add(new Couple<>(res.getString("Angoli_di_taglio"), angle.toString()));
    list.add(new Couple<>(res.getString("Gocciolatoio"), m_drip.toString()));
    list.add(new Couple<>(res.getString("Asta_di_chiusura"), m_bCR));
  }

  @Override
  public void copyState(VirtualWindow vwSource)
  {
    // Arrays are copied element by element so the two sashes never share them; every source array
    // must be non-null.
    super.copyState(vwSource);
    VWSash vwS = (VWSash) vwSource;
    angle = vwS.angle;
    m_bRip = vwS.m_bRip;
    m_drip = vwS.m_drip;
    m_bCR = vwS.m_bCR;
    m_handle = vwS.m_handle;
    m_kind = vwS.m_kind;
    this.m_skirting = vwS.m_skirting;
    this.m_totWings = vwS.m_totWings;
    this.groupSizes = new byte[vwS.groupSizes.length];
    System.arraycopy(vwS.groupSizes, 0, this.groupSizes, 0, vwS.groupSizes.length);
    this.wings = new Space[vwS.wings.length];
    // Each wing Space is duplicated through the Space copy constructor, so moving one sash's wings
    // does not move the source's.
    Arrays.setAll(this.wings, (int i) -> new Space(vwS.wings[i]));

    this.wingMarks = new boolean[vwS.wingMarks.length];
    System.arraycopy(vwS.wingMarks, 0, this.wingMarks, 0, vwS.wingMarks.length);
    this.lengths = new double[vwS.lengths.length];
    System.arraycopy(vwS.lengths, 0, this.lengths, 0, vwS.lengths.length);
    this.autoLengths = new boolean[vwS.autoLengths.length];
    System.arraycopy(vwS.autoLengths, 0, this.autoLengths, 0, vwS.autoLengths.length);
    // shares is sized by the copied m_totWings, so the source's shares must hold at least that
    // many entries.
    this.shares = new double[this.m_totWings];
    System.arraycopy(vwS.shares, 0, this.shares, 0, this.m_totWings);
  }

  /**
   * {@inheritDoc}
   *
   * Supporta la variante con ante interne.
   */
  @Override
  final void editProperties(Frame parent, CompsArchive archive, RealPoint initPt)
    throws ArchiveException
  {
    // Circles get one group entry; other shapes get 1 + 2*(groupSize(0) - 2) entries, e.g.
    // groupSize(0) = 4 gives 5 and groupSize(0) = 2 gives 1.
    groupSizes = new byte[isCircle() ? 1 : 1 + 2 * (groupSize(0) - 2)];
    fillPanel(archive, null, parent, null, null);
  }

  /**
   * Ottiene lo <code>Space</code> di riferimento per interpretare coordinate locali.
   *
   */
  @Override
  final Space getBaseSpace()
  {
    // Local coordinates are interpreted against the whole opening's space, not a single wing's.
    return space;
  }

  /**
   * Se l'anta è verticale.
   *
   */
  boolean isVertical()
  {
    return vertical;
  }

  /**
   * Fixed at one here, regardless of m_totWings.
   */
  public byte getWingCount()
  {
    return 1;
  }

  /**
   * Numero di slot delle aste di chiusura.
   *
   */
  public byte getSlotCount()
  {
    // Fixed at one, so init creates single-element lengths and autoLengths arrays and
    // sectionLength folds every wing onto slot 0.
    return 1;
  }

  /**
   * Vero se il controllo di chiusura fallisce, altrimenti chiama il metodo
   * della superclasse.
   *
   */
  @Override
  final boolean hasAnyLeafEmpty()
  {
    // A SpaceException from the closing check counts as an empty leaf; only a successful check
    // defers to the superclass test.
    try {
      checkAllClosed(true);
    }
    catch (SpaceException se) {
      return true;
    }
    return super.hasAnyLeafEmpty();
  }

  /**
   * Coordinate iniziali delle ante (e finale dell'ultima).
   *
   */
  @Override
  double[] getMeasureStarts()
  {
    boolean v = isVertical();
    // Returns childCount()+1 boundaries, the first wing's start followed by each wing's end. For
    // example, wings 0..600 and 600..1200 give [0, 600, 1200].
    double[] res = new double[childCount() + 1];
    res[0] = wings[0].minCoord(v);
    for (int i = 0; i < childCount(); i++) {
      res[i + 1] = wings[i].maxCoord(v);
    }
    return res;
  }

  /**
   * Per ogni anta la misura al netto delle battute.
   *
   */
  @Override
  double[] getMeasureEnds()
    throws ArchiveException
  {
    boolean v = isVertical();
    double[] res = new double[childCount()];
    // Reductions come in pairs, start at 2i and end at 2i+1. The base computeWingSizes returns
    // null, so this needs a subclass that returns 2*childCount values.
    double[] wds = computeWingSizes(true);
    Arrays.setAll(res, i -> {
      return wings[i].span(v) - wds[2 * i] - wds[2 * i + 1];
    });
    return res;
  }

  @Override
  final Color getColor(int nSec)
  {
    // Locked wings draw blue. Indices past the flag array, as happens for SashPivoting with more
    // than two wings, fall back to black.
    if ((nSec < wingMarks.length) && wingMarks[nSec]) {
      return Color.blue;
    }
    else {
      return Color.black;
    }
  }

  /**
   * {@inheritDoc}
   *
   * Individua l'anta sotto il punto e, vicino al lato della maniglia,
   * seleziona la misura dell'asta di chiusura.
   *
   * @param atPt punto di partenza misurazione
   * @param ms descrizione
   */
  @Override
  final void measureAt(RealPoint atPt, MeasureState ms, ArrayList<Measure>[] lists)
    throws SpaceException
  {
    double[] win0s = getMeasureStarts();
    // true: misura verticale
    boolean v = isVertical();
    double val0 = atPt.getCoordinate(v);
    // Intervals are open, so a point lying exactly on a wing boundary matches no wing and ms is
    // left unchanged.
    IntStream.range(0, win0s.length - 1)
      .filter(i -> {
        if (val0 > win0s[i] && val0 < win0s[i + 1]) {
          return true;
        }
        return false;
      })
      .findFirst()
      .ifPresent(lI -> {
        boolean isTap = false;
        int side;
        // sideIndex yields 0 for the start side or -1 for the end side. The point counts as near
        // the handle when it lies within 96 units of that side. For example, in wing 0..600 with
        // side -1, a point at 550 is 50 away.
        if ((side = sideIndex(lI, m_handle % 2 == 0, v)) <= 0) {
          isTap = (side < 0 ? win0s[lI + 1] - val0 : val0 - win0s[lI]) < 96;
        }
        // A rod measure is chosen only near the handle side, and only when there are several
        // slots, when this wing holds the handle (m_handle / 2), or when the sash is pivoting.
        if (isTap && (lengths.length > 1 || lI == m_handle / 2 ||
          this instanceof SashPivoting)
        ) {
          ms.type = MeasureState.Type.cr;
          // Wings past the slot count share slot 0, matching sectionLength.
          ms.unit = (lI < lengths.length ? lI : 0);
        }
        else {
          ms.type = MeasureState.Type.internal;
          ms.unit = lI;
        }
      });
  }

  /**
   * {@inheritDoc}
   *
   * Imposta la misura di un'anta, dell'asta di chiusura o ripartisce
   * uniformemente le ante.
   *
   * @param ms
   *          specifica la misura
   */
  @Override
  void measure(MeasureState ms)
    throws ArchiveException
  {
    int nUnit = ms.unit;
    switch (ms.type) {
      case internal:
        // le coordinate delle ante sono in ordine crescente
        int unit = 0;
        int nGrp;
        for (nGrp = 0; nGrp < groupSizes.length &&
            unit + groupSizes[nGrp] <= nUnit; ++nGrp) {
          unit += groupSizes[nGrp];
        }
        // Odd indices act as separators. Landing on one steps back over zero-size entries to the
        // previous even group. In the example, nGrp becomes 0 and unit 0, and the group covers
        // wings 0..1.
        if (nGrp % 2 != 0 && unit > 0) {
          do {
            unit -= groupSizes[--nGrp];
          }
          while (groupSizes[nGrp] == 0);
        }
        // A separator that cannot be stepped back from (unit 0) leaves the measure without effect.
        if (nGrp % 2 != 0) {
          return;
        }
        boolean v = isVertical();
        // Rebuilds geometry on a copy so the group's range can be read without altering this sash.
        Space copy = new Space(this);
        buildSpace(copy, false);
        RealPoint range1 = new RealPoint(copy.groupPoint((nGrp + 1) / 2,
          (v ? 1 : 0)));
        RealPoint range2 = new RealPoint(copy.groupPoint(1 + (nGrp + 1) / 2,
          (v ? 1 : 0)));
        // sec0 is how far the wing's start lies past the group start. If negative, it uses the
        // wing's end distance instead, and it is clamped at 0.
        double sec0 = range1.getCoordinate(v) - wings[nUnit].minCoord(v);
        if (sec0 < 0) {
          sec0 = wings[nUnit].maxCoord(v) - range2.getCoordinate(v);
        }
        if (sec0 < 0) {
          sec0 = 0;
        }
        double scal2 = range2.getCoordinate(v) - range1.getCoordinate(v);
        // wtot is the group extent plus the type-dependent first-section scale (0 in the base),
        // minus quota.
        double wtot = scal2 + scaleByType(getFirstSectionSize());
        int freeWings = 0;
        double[] winDim = computeWingSizes(true);
        // rangeClosed includes both ends, so a group with size entry g covers g+1 wings. For
        // example, reductions 20,10 and 10,20 give quota 60.
        double quota = IntStream
          .rangeClosed(unit, unit + groupSizes[nGrp])
          .mapToDouble(i -> winDim[2 * i] + winDim[2 * i + 1])
          .sum();
        wtot = wtot - quota;
        // Locked wings keep their share, so their nominal extent is removed from scal2. Free wings
        // other than nUnit are counted in freeWings and absorb the rest.
        for (int i = unit; i <= unit + groupSizes[nGrp]; i++) {
          if (i != nUnit) {
            if (wingMarks[i]) {
              scal2 -= wtot * nominalWeight(i, groupSizes[nGrp] + 1);
            }
            else {
              ++freeWings;
            }
          }
        }
        // The first section of the measured wing serves as reference; a side-0 section is skipped
        // in favour of the next one.
        int nIdx = firstIndexOfBi(0, nUnit);
        Section section0;
        if ((section0 = sectionAt(nIdx)).getSide() == 0) {
          section0 = sectionAt(1 + nIdx);
        }
        double add = 0;
        double add2 = 0;
        // m_ref picks what the typed value is measured against. 0 and 4 adjust by twice a section
        // quota; 1 measures to the adjacent outer section and works only for the first or last
        // wing; 3 measures glass to glass on the handle wing. Any other value applies no
        // correction.
        switch (ms.m_ref) {
          case 0:
            add = -2d * section0.getQuota(true);
            break;
          case 1: {
            int sec;
            if (0 == nUnit) {
              sec = children[nUnit].cornerOf(0, v);
              add2 = wings[nUnit].minCoord(v) + winDim[2 * nUnit];
            }
            else if (isLastWing(nUnit)) {
              sec = children[nUnit].cornerOf(-1, v);
              add2 = wings[nUnit].maxCoord(v) - winDim[2 * nUnit + 1];
            }
            else {
              sec = -1;
            }
            if (sec < 0) {
              throw new SpaceException(SpaceException.Error.INV_QUOTE);
            }
            Section secP = findSectionHit(sec).orElseThrow(() -> new
              SpaceException(SpaceException.Error.INV_QUOTE));
            // Distance from the outer section's extreme to the wing's inner edge add2, widened by
            // the rabbet wing for frame sections (sign set by side), plus the reference quota, all
            // subtracted from the value.
            add = -Math.abs(secP.getExtreme(v, nUnit != 0) + (secP
                   .matchesUse(ArchiveIf.Use.Frame) ? (nUnit != 0 ? -1 : 1) *
              secP.getQuote(SectionP.Quote.alaBattuta) : 0) - add2) -
              section0.getQuota(true);
            break;
          }
          case 4:
            add = 2d * section0.getQuota(false);
            break;
          case 3:
            // Glass-line measuring needs the handle wing of a rectangular, non-sliding sash;
            // anything else is rejected as an invalid quote.
            if (nUnit != m_handle / 2 || !isRectangular2() ||
              this instanceof VWSliding) {
              throw new SpaceException(SpaceException.Error.INV_QUOTE);
            }
            boolean arc1 = m_handle % 2 == 0;
            VirtualWindow.HitInfo hit = new VirtualWindow.HitInfo(true);
            hitTestLine(nUnit, children[nUnit].cornerOf(arc1 ? 0 : -1, v), hit);
            if (hit.index < 0) {
              throw new SpaceException(SpaceException.Error.INV_QUOTE);
            }
            // Walks forward from the hit until a transfer or central-addition section is found,
            // failing once the index passes the hit window's section count.
            while (!hit.getHitSection().get().containsUse(EnumSet.of(ArchiveIf.Use.RiportoT,
              ArchiveIf.Use.CentralAddP))) {
              if (++hit.index >= hit.hitWindow.sectionCount()) {
                throw new SpaceException(SpaceException.Error.INV_QUOTE);
              }
            }
            Section sac = hit.getHitSection().orElse(null);
            // vt is the glass line on that section: its extreme shifted by alaVetro, with the
            // direction set by the handle side.
            double vt = sac.getExtreme(v, !arc1) + (arc1 ? sac.getQuote(SectionP.Quote.alaVetro) :
              -sac.getQuote(SectionP.Quote.alaVetro));
            int sec = children[nUnit].cornerOf(arc1 ? -1 : 0, v);
            Section secS = findSectionHit(sec).orElseThrow(() -> new
              SpaceException(SpaceException.Error.INV_QUOTE));
            // add is the wing's net span minus the distance between the opposite section's glass
            // line and vt.
            add = wings[nUnit].span(v) - winDim[2 * nUnit] -
              winDim[2 * nUnit + 1] -
              Math.abs(secS.getExtreme(v, arc1) + (arc1 ? -secS.getQuote(SectionP.Quote
                .alaVetro) : secS.getQuote(SectionP.Quote.alaVetro)) - vt);
            break;
          default:
        }
        // Single-element holder through which measureRange hands back the lock flag.
        boolean[] boolRef = new boolean[] {
          wingMarks[nUnit]
        };
        // The current value is the net span minus add. The range runs from sec0+150 to the group's
        // free extent, leaving 150 for each other free wing. The flag holder is replaced by null
        // when the wing is unlocked and at most one other free wing exists.
        double quotaR = ms.measureRange(-1, wings[nUnit].span(v) - winDim[2 *
          nUnit] - winDim[2 * nUnit + 1] - add, sec0 + 150,
          sec0 + scal2 - quota - 150 * freeWings, (!wingMarks[nUnit] && freeWings <= 1) ? null : boolRef);
        wingMarks[nUnit] = boolRef[0];
        // Adds add back to convert the typed value into the wing's nominal extent.
        double quota2 = quotaR + add;
        // Example: with wtot 1000, scal2 1060, quota 60, sec0 0, one other free wing and quota2
        // 400, the measured share is 0.4 and the free wing gets (1060-60-400)/1/1000 = 0.6. Locked
        // wings keep their shares.
        for (int i = unit; i <= unit + groupSizes[nGrp]; i++) {
          if (i == nUnit) {
            shares[i] = (quota2 - sec0) / wtot;
          }
          else if (!wingMarks[i]) {
            shares[i] = (scal2 + scaleByType(getFirstSectionSize()) - quota - quota2 + sec0) /
              freeWings / wtot;
          }
        }
        return;
      case cr:
        // The rod is accepted between 100 and 50000. While it stays automatic, the stored length
        // is left untouched.
        boolRef = new boolean[] {
          autoLengths[nUnit]
        };
        double valMis = ms.measureRange(-1, lengths[nUnit], 100, 50000,
          boolRef);
        autoLengths[nUnit] = boolRef[0];
        if (autoLengths[nUnit]) {
          break;
        }
        lengths[nUnit] = valMis;
        break;
      case eq:
        // Zeroing every share makes nominalWeight fall back to equal parts.
        shares = new double[m_totWings];
        break;
      default:
        super.measure(ms);
    }
  }

  /**
   * Lato della maniglia: 0 se iniziale, -1 se finale.
   * <br> Supportata da sottoclassi.
   *
   */
  int sideIndex(int toleft, boolean verse, boolean v)
  {
    // Returns 0 when exactly one of v and verse is true, otherwise -1; toleft is not used here.
    // For example, horizontal with verse true gives 0.
    if (v ^ verse) {
      return 0;
    }
    else {
      return -1;
    }
  }

  /**
   * Vertice dello <code>Space</code> sul lato della maniglia, -1 se assente.
   *
   */
  final int handleIndex(int toleft, Space spc, boolean verse, boolean v)
  {
    int idx = sideIndex(toleft, verse, v);
    // Only an override of sideIndex can return a positive value, which here means no handle
    // corner.
    if (idx > 0) {
      return -1;
    }
    else {
      return spc.cornerOf(idx, v);
    }
  }

  /**
   * Frazione di spazio dell'anta; se non impostata, parte uguale.
   *
   */
  final double nominalWeight(int i, int extents)
  {
    // Unset (zero) shares mean an equal part, e.g. 1/3 with three extents.
    return shares[i] > 0 ? shares[i] : (1d / extents);
  }

  /**
   * Se <code>this</code> apre verso l'esterno.
   *
   */
  boolean isOpeningOutward()
  {
    // Base sashes open inward; findWay, getVerse and buildRecursive read this.
    return false;
  }

  /**
   * Se l'anta è l'ultima.
   *
   */
  final boolean isLastWing(int nSide)
  {
    return nSide == (m_totWings - 1);
  }

  Schemes.Scheme getScheme()
  {
    return null;
  }

  /**
   * Tipo di regola da utilizzare per questa anta.
   *
   */
  Rules.Type getRuleType()
  {
    // Rectangular shapes use the regular rule; others use the curved rule if hasCurve holds, else
    // the out-of-square rule.
    Rules.Type regola = Rules.Type.regolare;
    if (!isRectangular2()) {
      regola = hasCurve() ? Rules.Type.curvo : Rules.Type.fsquadro;
    }
    return regola;
  }

  /**
   * {@inheritDoc}
   *
   * @param compsSolution
   *          soluzione da costruire
   * @param box
   *          variabili di costruzione
   *
   */
  @Override
  void findWay(CompsSolution compsSolution, WayInfo box)
  {
    // wingCount is 1 unless m_skirting is exactly 0, so the default -1 also yields 1.
    box.wingCount = m_skirting != 0 ? 1 : 0;

    // Only VWWing derives a direction from isOpeningOutward; every other sash accepts any way.
    if (this instanceof VWWing) {
      box.way = (isOpeningOutward() ? ArchiveIf.Way.externalWay : ArchiveIf.Way.internalWay);
    }
    else {
      box.way = ArchiveIf.Way.anyWay;
    }
  }

  @Override
  final Section siblingSection(Section first, int edgeIdx)
  {
    return createEdge(first, edgeIdx);
  }

  @Override
  public final int slotOf(Section section)
  {
    // Sections not tied to a wing fall to the superclass.
    int wingIdx = section.getWingIdx();
    if (wingIdx < 0) {
      return super.slotOf(section);
    }
    if (isRectangular2()) {
      // On rectangles, the parity of side plus the child's first horizontal corner picks -1 (odd)
      // or -2 (even). For example, side 1 with first horizontal corner 0 gives -1. Other shapes
      // use the side index itself.
      return (section.getSide() + children[wingIdx].firstHorizontalCorner()) % 2 != 0 ? - 1 : -2;
    }
    else {
      return section.getSide();
    }
  }

  /**
   * @param arc
   *          archivio
   * @return lunghezza dell'asta e lunghezza interna della sezione
   */
  @Override
  final RealPoint getPoint(CompsArchive arc, Section sec)
  {
    // x holds the closing-rod length from sectionLength and y the section's inner length.
    return new RealPoint(sectionLength(arc, sec), sec.getInnerLength());
  }

  /**
   * Dimensione della prima sezione.
   *
   */
  double getFirstSectionSize()
  {
    // Base value 0; measure passes it to scaleByType and layoutChildren passes it to placeSash.
    return 0;
  }

  /**
   * Non supportata.
   *
   */
  @Override
  double getSlotWeight(int index, Section ref, int order)
  {
    // Always throws, whatever the arguments.
    throw new IllegalArgumentException();
  }

  /**
   * Calcola le riduzioni della prima e dell'ultima anta.
   *
   * @param wingSize
   *          riceve le riduzioni della prima e dell'ultima anta
   * @return indice della prima sezione delle ante
   */
  final int computeShifts(double[] wingSize)
    throws SpaceException
  {
    int firstIndex;
    // Runs computeSpan over a copy of each wing, chaining the section index from one wing to the
    // next, and records how much the first and last wing shrink.
    int runningIndex = firstIndex = firstIndexOfBi(0, 0);
    wingSize[1] = wingSize[0] = 0;
    for (int i = 0; i < m_totWings; i++) {
      Space copy = new Space(wings[i]);
      int nextIndex = computeSpan(copy, runningIndex, i);
      // With a single wing only wingSize[0] is set, since the i == 0 branch is tested before
      // isLastWing.
      if (i == 0) {
        wingSize[0] = wings[i].span(vertical) - copy.span(vertical);
      }
      else if (isLastWing(i)) {
        wingSize[1] = wings[i].span(vertical) - copy.span(vertical);
      }
      runningIndex = nextIndex;
    }
    return firstIndex;
  }

  /**
   * Inserisce <code>vw</code> e, per le portefinestre non antivento, corregge
   * le sezioni in base alle battute.
   *
   * @param vw <code>VirtualWindow</code> da inserire
   */
  final void attachWindow(VirtualWindow vw, int spaceIdx, int vertexCnt)
    throws ArchiveException
  {
    // The window is laid out and applied first. Only a SashWindDoor whose kind is not WindDoor
    // then gets its sections corrected for the rebates.
    layoutAndApply(vw, spaceIdx, vertexCnt);
    if (this instanceof SashWindDoor && m_kind != ArchiveIf.Kind.WindDoor) {
      if (!(this instanceof SashWindDoor)) {
        throw new IllegalArgumentException();
      }
      int leftCorner = vw.firstVerticalCorner();
      int rightCorner = vw.lastVerticalCorner();
      int topCorner = vw.lastHorizontalCorner();
      RealPoint shaft = new RealPoint();
      RealPoint top = new RealPoint();
      // Rebate sections on the left or right corner add half their tube quota to shaft.x; every
      // other rebate adds its full quota to top.y.
      getSections().stream()
        .filter(sec -> sec.matchesUse(ArchiveIf.Use.Battuta)).forEach(sec -> {
          if ((sec.getSide() == leftCorner) || (sec.getSide() == rightCorner)) {
            shaft.x += sec.getQuote(SectionP.Quote.quotaTubolare) / 2;
          }
          else {
            top.y += sec.getQuote(SectionP.Quote.quotaTubolare);
          }
        });
      // Side sections move by shaft and lose top.y in length, while the others lose twice shaft.x.
      // For example, two side rebates of 40 each give shaft.x 40, so horizontal sections shrink by
      // 80.
      for (Section sec : subSections(spaceIdx, vertexCnt)) {
        if (!sec.matchesUse(ArchiveIf.Use.Battuta)) {
          if (sec.getSide() == leftCorner) {
            sec.moveVertices(shaft, true);
            sec.addLength(-top.y);
          }
          else if (sec.getSide() == rightCorner) {
            sec.moveVertices(shaft, false);
            sec.addLength(-top.y);
          }
          else {
            if (sec.getSide() == topCorner) {
              sec.moveVertices(top, false);
            }
            sec.addLength(-2 * shaft.x);
          }
        }
      }
    }
  }

  /**
   * Riduzioni iniziali e finali di ciascuna anta.
   * <br>Supportata da sottoclassi.
   *
   */
  double[] computeWingSizes(boolean forClip)
    throws SpaceException
  {
    // Base returns null; getMeasureEnds and measure index the result, so they need an override.
    return null;
  }

  /**
   * Empty hook; layoutChildren calls it with the index of the first wing section.
   */
  void layoutWings(int i)
    throws ArchiveException
  {
  }

  /**
   * Empty and final, so a sash takes no values from this path.
   */
  @Override
  final void applyValues(double[] vars, boolean bSpy)
    throws ArchiveException
  {
  }

  /**
   * Empty and final, so ranges applied to a sash have no effect.
   */
  @Override
  final void applyRange(double w, double h, double bottom, boolean spy)
    throws ArchiveException
  {
  }

  /**
   * Lunghezza dell'asta di chiusura della sezione.
   *
   * @param aw
   *          archivio
   */
  private double sectionLength(CompsArchive aw, Section sec)
  {
    // Sections not tied to a wing have no rod. Wing indices past the slot count use slot 0.
    int nSec = sec.getWingIdx();
    if (nSec < 0) {
      return 0;
    }
    if (nSec >= lengths.length) {
      nSec = 0;
    }
    // A manual length wins. Otherwise vertical sashes take half the inner length and horizontal
    // ones take the archive value.
    double res, limits = sec.getInnerLength();
    if (!autoLengths[nSec]) {
      res = lengths[nSec];
    }
    else if (isVertical()) {
      res = limits / 2;
    }
    else {
      res = sec.getArchiveValue(aw, limits);
    }

    // Clamps the result: inner length under 200 forces 50, otherwise it is kept within [100,
    // inner-100]. For example, inner 1000 with a stored 950 gives 900.
    if (limits < 200) {
      res = 50;
    }
    else if (res < 100) {
      res = 100;
    }
    else if (res > (limits - 100)) {
      res = limits - 100;
    }

    return res;
  }

  /**
   * Riprende ante e frazioni di spazio da <code>sa</code>.
   *
   * @param sa
   *          <code>VWSash</code> di origine
   * @param maxwings
   *          numero di ante
   * @param groups
   *          suddivisione delle ante
   */
  final void copyFromSash(byte maxwings, VWSash sa, byte[] groups)
  {
    // Wing Spaces, children and the shares array are shared with sa rather than copied, so later
    // edits to one affect the other. Lock flags are reset, and lengths and autoLengths are not
    // touched.
    m_totWings = maxwings;
    children = new VirtualWindow[m_totWings];
    wings = new Space[m_totWings];
    wingMarks = new boolean[this instanceof SashPivoting ? 2 : m_totWings];

    // groupSizes must already be allocated; only its current length is copied from groups.
    System.arraycopy(groups, 0, groupSizes, 0, groupSizes.length);

    shares = sa.shares;

    for (int i = 0; i < m_totWings; i++) {
      wings[i] = sa.wings[i];
      setChild(i, sa.children[i]);
    }
  }

  double scaleByType(double pre)
  {
    // Base scale is 0, so measure adds nothing to the group extent.
    return 0d;
  }

  /**
   * Applica alle sezioni la coppia <code>delta</code> secondo <code>ctr</code>.
   *
   * @param secSetter sezione di riferimento
   * @param delta variazioni
   * @param ctr indice della protezione
   */
  @Override
  final void applyCouple(Section secSetter, Couple<Double, Double> delta, AccIdx ctr)
    throws ArchiveException
  {
    // Mark 0 defers to the superclass, mark 1 splits a deduction over the wing's closing-rod pair,
    // and mark 2 spreads a quarter over side-1 sections.
    switch (ctr.getMark()) {
      case 0:
        super.applyCouple(secSetter, delta, ctr);
        break;
      case 1:
      {
        for (int x = 0; x < sectionCount(); x++) {
          Section sec = sectionAt(x);
          if (sec.getWingIdx() == secSetter.getWingIdx() &&
              sec.matchesUse(ArchiveIf.Use.ClosingRod)) {
            // Rods are added in pairs, so the section right after a rod must also be a rod.
            Section next = sectionAt(x + 1);
            if (!next.matchesUse(ArchiveIf.Use.ClosingRod)) {
              throw new IllegalArgumentException();
            }
            if (!Utils.isNearlyEqual(delta.getFirst(), 0d)) {
              // Without a second value, the first is halved over both rods; for example, (40,
              // null) gives 20 each, while (40, 10) gives 40 to the next rod and 10 to this one.
              next.applyDeduction(delta
                .getFirst() / (delta.getSecond() != null ? 1 : 2), false, false, false);
            }
            if ((delta.getSecond() != null) ? (!Utils.isNearlyEqual(delta.getSecond(), 0d)) :
                (!Utils.isNearlyEqual(delta.getFirst(), 0d))) {
              sec.applyDeduction(delta.getSecond() != null ? delta
                .getSecond() : delta.getFirst() / 2, false, false, false);
            }
            // Only the wing's first rod pair is adjusted.
            break;
          }
        }
        break;
      }
      case 2:
        if (!Utils.isNearlyEqual(delta.getFirst(), 0d)) {
          for (int x = 0; x < sectionCount(); x++) {
            Section sec = sectionAt(x);
            if (sideOf(sec) == 1) {
              // Each matching section takes a quarter of the value, and the two flags alternate
              // with the parity of the section index.
              sec.applyDeduction(delta.getFirst() / 4, true, x % 2 == 0, x % 2 != 0);
            }
          }
        }
        break;
      default:
    }
  }

  /**
   * {@inheritDoc}
   *
   * @param sec Sezione da controllare
   */
  @Override
  KeyM.Angle angleOf(Section sec)
  {
    KeyM.Angle res;
    // Connection, transfer and rabbet-reversal types take their own angles; every other type uses
    // the sash's cut angle.
    switch (sec.getType()) {
      case RaccordoTT: res = getAngleOf((byte) 2);
        break;
      case RiportoTA: res = getAngleOf((byte) 1);
        break;
      case RabbetReversal:
        res = getAngleOf((byte) 0);
        break;
      default: res = angle;
    }
    return res;
  }

  /**
   * Aggiunge le due sezioni <code>ClosingRod</code>, se previste.
   *
   * @param bc stato costruzione
   * @param side indice dell'anta
   */
  final void addClosingRods(BuildContext bc, int side)
    throws SpaceException
  {
    // No rod when disabled or when the wing has no handle corner.
    if (!m_bCR) {
      return;
    }
    int lCorner;
    if ((lCorner = handleIndex(side, children[side], m_handle % 2 == 0, isVertical())) < 0) {
      return;
    }
    try {
      // Two copies go on the handle corner, forming the adjacent pair that layoutChildren and
      // applyCouple expect.
      Section csec = bc.addSection(new SectionInp(ArchiveIf.Use.ClosingRod));
      appendSection(new Section(csec), side, lCorner, null);
      appendSection(new Section(csec), side, lCorner, null);
    }
    catch (ArchiveException ae) {
    }
  }

  final void addDrips(BuildContext bs, int nWing)
    throws ArchiveException
  {
    VirtualWindow wing = this.children[nWing];
    // Drip ordinals with bit 2 set (Inferiore, Superiore_e_inferiore) add a drip on every wing's
    // first horizontal corner. Bit 1 (Superiore, Superiore_e_inferiore) adds one on the last
    // horizontal corner of wing 0 only.
    if ((m_drip.ordinal() & 2) != 0) {
      try {
        addSectionInp(new SectionInp(ArchiveIf.Use.Drip, ArchiveIf.Way.internalWay), bs, nWing,
          wing.firstHorizontalCorner(), false);
      }
      catch (ArchiveException ae) {
        /* gocciolatoio non disponibile: ignorato */
      }
    }
    if (((m_drip.ordinal() & 1) != 0) && nWing == 0) {
      try {
        addSectionInp(new SectionInp(ArchiveIf.Use.Drip, ArchiveIf.Way.internalWay), bs, nWing,
          wing.lastHorizontalCorner(), false);
      }
      catch (ArchiveException ae) {
        /* gocciolatoio non disponibile: ignorato */
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  final SectionInp.Verse getVerse()
  {
    // Outward-opening sashes give the external verse, others the internal one.
    return isOpeningOutward() ? SectionInp.Verse.external : SectionInp.Verse.internal;
  }

  /**
   * {@inheritDoc}
   *
   * Senza gocciolatoio la forma è sempre <code>Tinf</code>.
   *
   * @param compsSolution soluzione di riferimento
   */
  @Override
  final ArchiveIf.Shape getShape(CompsSolution compsSolution)
  {
    // Without a drip position the shape is fixed; otherwise the superclass decides.
    return gbPosOf(compsSolution) == CompsSolution.GbPos.no ? ArchiveIf.Shape.Tinf : super.getShape(compsSolution);
  }

  /**
   * Posizione del gocciolatoio: quella propria se definita, altrimenti quella
   * di <code>compsSolution</code>.
   *
   * @param compsSolution soluzione di riferimento
   */
  final CompsSolution.GbPos gbPosOf(CompsSolution compsSolution)
  {
    // A null own position defers to the solution's sash setting.
    CompsSolution.GbPos mypos = getGbPos();
    return mypos == null ? compsSolution.m_posGBSash : mypos;
  }

  /**
   * Imposta le forme sinistra e destra secondo la posizione del gocciolatoio.
   *
   * @param compsSolution soluzione di riferimento
   * @param leftright stato costruzione
   */
  void setSolutionShapes(CompsSolution compsSolution, BuildContext leftright)
  {
    // Internal and external positions swap the Z and T shapes between sides, depending on the
    // current way; no drip makes both sides Tinf.
    switch (gbPosOf(compsSolution)) {
      case internal:
        leftright.leftShape = leftright.m_way == ArchiveIf.Way.internalWay ? ArchiveIf.Shape.Z :
          ArchiveIf.Shape.T;
        leftright.rightShape = leftright.m_way == ArchiveIf.Way.internalWay ? ArchiveIf.Shape.T :
          ArchiveIf.Shape.Z;
        break;
      case external:
        leftright.leftShape = leftright.m_way == ArchiveIf.Way.internalWay ? ArchiveIf.Shape.T :
          ArchiveIf.Shape.Z;
        leftright.rightShape = leftright.m_way == ArchiveIf.Way.internalWay ? ArchiveIf.Shape.Z :
          ArchiveIf.Shape.T;
        break;
      case no:
        leftright.leftShape = leftright.rightShape = ArchiveIf.Shape.Tinf;
      default:
    }
  }

  /**
   * @param pos
   *          punto
   * @param area
   *          area
   * @param hit
   *          risultato
   */
  @Override
  final void hitTestChildren(RealPoint pos, RealPoint area,
    HitInfo hit)
  {
    // Hits are searched on the wings' sides, as for segments.
    hitTestChildrenAt(pos, area, hit);
  }

  /**
   * Come per il telaio, il tratto è cercato sui lati delle ante.
   */
  @Override
  final void hitTestSegment(RealPoint pos, RealPoint area, HitInfo hit)
  {
    hitTestChildrenAt(pos, area, hit);
  }

  /**
   * Tra ante adiacenti passa alla sezione dell'anta vicina.
   *
   * @param side indice anta
   * @param corner angolo
   * @param hit risultato
   */
  @Override
  final void hitTestLine(int side, int corner, HitInfo hit)
  {
    // The first vertical side of a wing after the first is redirected to the previous wing's last
    // vertical side. The last vertical side of a wing other than the last is redirected to the
    // next wing's first.
    if (side > 0 && corner == children[side].firstVerticalCorner()) {
      hit.hitWindow = this;
      hit.index = indexOfCell(children[side - 1].lastVerticalCorner(), side - 1);
    }
    else if (side >= 0 && corner == children[side].lastVerticalCorner() &&
        !isLastWing(side)) {
      hit.hitWindow = this;
      hit.index = indexOfCell(children[side + 1].firstVerticalCorner(),
        side + 1);
    }
    else {
      super.hitTestLine(side, corner, hit);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @param side indice anta
   * @param corner vertice
   * @return vero o falso
   */
  @Override
  boolean matchesNode(CrossNode node, int side, int corner)
  {
    boolean res;
    // Shared sides between adjacent wings test the neighbour's side. Outer sides of the first and
    // last wing test index -1. The superclass result is OR-ed in.
    if (side > 0 && corner == children[side].firstVerticalCorner()) {
      res = node.accepts(getMark(), side - 1,
        children[side - 1].lastVerticalCorner());
    }
    else if (side >= 0 && corner == children[side].lastVerticalCorner() && !isLastWing(side)) {
      res = node.accepts(getMark(), side + 1,
        children[side + 1].firstVerticalCorner());
    }
    else if (side == 0) {
      res = node.accepts(getMark(), -1, corner);
    }
    else if (isLastWing(side) && corner != children[side].firstVerticalCorner()) {
      res = node.accepts(getMark(), -1, corner);
    }
    else {
      res = false;
    }
    return res || super.matchesNode(node, side, corner);
  }

  /**
   * Indice dell'anta relativo all'anta con la maniglia.
   *
   * @return indice
   */
  private int adjustIndex(int nSec, int sub)
  {
    // Gives indices relative to the handle wing. With m_handle 2 and sub 1, wings 0, 1 and 2 get
    // -1, 1 and 2.
    int indSub = nSec - m_handle / 2;
    if ((nSec + 1) * sub >= ((m_handle / 2 + 1) * sub)) {
      indSub += sub;
    }
    return indSub;
  }

  final Section findSection(int nSec, int side)
  {
    // First section of wing nSec on side whose use is sash, transfer or skirting; null when none
    // matches.
    return getSections().stream()
      .filter(prot -> {
        if (prot.getWingIdx() == nSec && prot.getSide() == side &&
          prot.containsUse(EnumSet.of(ArchiveIf.Use.Sash, ArchiveIf.Use.RiportoT, ArchiveIf.Use.Skirting))) {
          return true;
        }
        else {
          return false;
        }
      }).findFirst().orElse(null);
  }

  static void placeSection(Section section, Space space, RealPoint point)
  {
    // Offsets the section from the side's segment ends by point, extends it, then places it at its
    // edge midpoint.
    section.setVerticesOffset(space.segmentEnds(section.getSide()), point);
    section.extendVertices(point, false);
    section.setPos(section.getEdgeMidpoint(true));
  }

  /**
   * Da implementare da sottoclassi con sezioni aggiuntive.
   *
   * @param vals
   */
  void addPivotSectionInfo(List<SamReport> vals)
  {
  }

  /**
   * Raccoglie i campionatori delle sezioni delle ante.
   *
   * @param vals
   *          campionatori sezione
   * @param upper
   *          indici relativi all'anta con la maniglia
   */
  final void collectSamReports(ArrayList<SamReport> vals, boolean upper)
  {
    // sub is 1 for an even handle and -1 for an odd one. Keys are relative to the handle wing when
    // upper is true, with negatives flipped positive and upShift reversed; otherwise they are
    // 1-based wing numbers.
    int sub = m_handle % 2 != 0 ? -1 : 1;
    for (int nSec = 0; nSec < m_totWings; nSec++) {
      int upShift = sub;
      VirtualWindow curr = children[nSec];

      int key;
      if (upper) {
        if ((key = adjustIndex(nSec, upShift)) < 0) {
          key = -key;
          upShift = -upShift;
        }
      }
      else {
        key = (short) (1 + nSec);
      }
      // sezioni laterali
      int c1 = curr.firstHorizontalCorner(), c2 = curr.lastHorizontalCorner();

      int ci = curr.firstVerticalCorner(), cf = curr.lastVerticalCorner();
      // A circle has no real corners, so the horizontal pair (if axis-aligned) or the vertical
      // pair is forced to corners 0 and 1.
      if (isCircle()) {
        if (isAxisAligned(0, true)) {
          c1 = 0;
          c2 = 1;
        }
        else {
          ci = 0;
          cf = 1;
        }
      }

      // The outer start side of the first wing and outer end side of the last are paired with the
      // frame section hit there, with -1 and -4 as the outer keys.
      if ((nSec == 0) && ci >= 0) {
        vals.add(new SamReport(-sub, upShift, -1, key, 0, findSectionHit(ci)
          .orElse(null), findSection(nSec, ci)));
      }
      if (isLastWing(nSec) && cf >= 0) {
        vals.add(new SamReport(upShift, sub, key, -4, 0, findSection(nSec, cf),
          findSectionHit(cf).orElse(null)));
      }
      // Each wing's two horizontal sides are reported with keys -3 and -2.
      if (c1 >= 0) {
        vals.add(new SamReport(upShift, sub, key, -3, 0, findSection(nSec, c1),
          findSectionHit(c1).orElse(null)));
      }
      if (c2 >= 0) {
        vals.add(new SamReport(-sub, upShift, -2, key, 0, findSectionHit(c2).orElse(null),
          findSection(nSec, c2)));
      }
      addPivotSectionInfo(vals);
      if (!isLastWing(nSec)) {
        int nUpShift = sub;
        int nextKey;
        if (upper) {
          if ((nextKey = adjustIndex(nSec + 1, nUpShift)) < 0) {
            nextKey = -nextKey;
            nUpShift = -nUpShift;
          }
        }
        else {
          nextKey = 2 + nSec;
        }
        // The central addition's wing index shifts by one from the handle wing onward.
        int nAva = nSec < m_handle / 2 ? nSec : 1 + nSec;
        Section cm1 = findSection(nSec, cf),
          cm2, cmV;
        cm2 = findSection(nSec +
          1, children[nSec + 1].firstVerticalCorner());
        cmV = getSections().stream()
          .filter(prot -> {
            if (prot.getWingIdx() == nAva && prot.matchesUse(ArchiveIf.Use.CentralAddP)) {
              return true;
            }
            else {
              return false;
            }
          }).findFirst().orElse(null);
        // Reports the meeting between this wing and the next: both wing sections and the central
        // addition, if found.
        vals.add(new SamReport(upShift, nUpShift, key, nextKey, 0, cm1, cm2, cmV));
      }
      // lati non rettangolari
      if (!curr.isRectangular2()) {
        // Any remaining sides of a non-rectangular wing use key -6 or -5, with the order of
        // sections chosen by the sign of the side angle's cosine.
        for (int vert = 0; vert < curr.vertexCount(); vert++) {
          if (vert != c1 && vert != c2 && vert != ci && vert != cf) {
            Section cm1 = findSection(nSec, vert);
            Section cm2 = findSectionHit(vert).orElse(null);
            if (Math.cos(curr.segmentAngle(vert)) > 0.0001) {
              vals.add(new SamReport(-sub, upShift, -6, key, 0, cm2, cm1));
            }
            else {
              vals.add(new SamReport(upShift, sub, key, -5, 0, cm1, cm2));
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public final Space getSpace(int nWing)
  {
    // Indices outside the wings, including -1, return the sash itself.
    return nWing >= 0 && nWing < childCount() ? wings[nWing] : this;
  }

  /**
   * Aggiunge una copia di <code>prototipo</code> su ogni lato utilizzabile.
   *
   * @param prototipo
   * @param wingIdx
   */
  void addToWings(Section prototipo, int wingIdx)
  {
    // Empty-use sides are skipped. Threshold sides get a copy only when m_skirting is exactly 0.
    for (int i = 0; i < vertexCount(); i++) {
      if (!isEmptyUse(i)) {
        // salta la soglia se l'anta non ha zoccolatura
        if (m_skirting == 0 || useOf(i) != ArchiveIf.Use.Threshold) {
          appendSection(new Section(prototipo), wingIdx, i, null);
        }
      }
    }
  }

  /**
   * Supportata da sottoclassi.
   *
   * @param landset
   *          stato costruzione
   */
  void prepareSections(BuildContext landset)
    throws ArchiveException
  {
  }

  /**
   * @param oper
   *          riferimento operazioni
   * @param state
   *          stato costruzione
   * @throws ArchiveException
   */
  @Override
  final void buildRecursive(StringBuilder oper, BuildContext state)
    throws ArchiveException
  {
    // A sash directly in a frame cannot be built for a restricted solution.
    if (getParent() instanceof VWFrame &&
      state.getCompsSolution().isRestricted()) {
      throw new SpaceException(SpaceException.Error.INV_SHAPE);
    }

    String startcode = parseTypeCode(oper);
    // m_wingIdx starts at -1, and each extra section layer added below decrements it.
    state.m_wingIdx = -1;
    state.lastKind = null;

    // For a code starting with 'R', the second character gives the transfer kind. The code then
    // continues from the earlier of the next 'R' or 'W'. For example, with 'W' at position 2 and
    // no later 'R', it continues from position 2, and that part's second character sets m_kind.
    if (startcode.charAt(0) == 'R') {
      int ref = startcode.indexOf('R', 1);
      int ref2 = startcode.indexOf('W', 1);
      if (ref < 0 || ((ref2 >= 0) && (ref2 < ref))) {
        ref = ref2;
      }
      state.lastKind = ArchiveIf.kindOf(startcode.charAt(1));
      startcode = startcode.substring(ref);
    }
    m_kind = ArchiveIf.kindOf(startcode.charAt(1));
    state.m_kind = m_kind;
    // Internal doors in a series with the rpPI flag also get transfer sections of their own kind.
    if (state.m_kind == ArchiveIf.Kind.InternalDoor && state.archive
      .hasSeriesFlag(state.getCompsSolution().m_ss, KeyS.Flags.rpPI)) {
      state.lastKind = state.m_kind;
    }

    Section prototype;
    if (this instanceof VWWing) {
      // A top-level wing sets the way from its opening direction; a wing then accepts only an
      // internal or external way.
      if (getParent() == null) {
        state.m_way = isOpeningOutward()
            ? ArchiveIf.Way.externalWay : ArchiveIf.Way.internalWay;
      }
      if (state.m_way == ArchiveIf.Way.externalWay ||
        state.m_way == ArchiveIf.Way.internalWay) {
        addWings(state);
      }
      else {
        throw new IllegalArgumentException();
      }
    }

    if (m_bRip) {
      // Adds a connection section on each usable side at the current layer index. Threshold sides
      // are included only when m_skirting is 0.
      prototype = state.addSection(new SectionInp(ArchiveIf.Use.RaccordoTT, state.m_kind));
      for (int i = 0; i < vertexCount(); i++) {
        if (!isEmptyUse(i)) {
          // salta la soglia se l'anta non ha zoccolatura
          if (m_skirting == 0 || useOf(i) != ArchiveIf.Use.Threshold) {
            appendSection(new Section(prototype), state.m_wingIdx, i, null);
          }
        }
      }
      state.m_wingIdx--;
    }

    if (state.lastKind != null) { // riporti finestra
      prototype = state.addSection(new SectionInp(ArchiveIf.Use.RiportoTA, state.lastKind, state.m_way));
      addToWings(prototype, state.m_wingIdx);
      state.m_wingIdx--;
    }

    // Order matters: subclass sections, then side shapes, protection bar, built sections, then the
    // way is flipped by the left shape before addSections uses buildSections' result.
    prepareSections(state);

    setSolutionShapes(state.getCompsSolution(), state);
    addProtectionBar(state, state.m_wingIdx);
    boolean revert = buildSections(state);
    state.m_way = state.m_way.flipFor(state.leftShape);
    addSections(state, revert);
  }

  /**
   * Empty hook; buildRecursive calls it last, passing the flag from buildSections.
   */
  void addSections(BuildContext state, boolean revert)
    throws ArchiveException
  {
  }

  /**
   * Supportata da sottoclassi.
   *
   * @param state
   *          stato costruzione
   * @throws ArchiveException
   */
  boolean buildSections(BuildContext state)
    throws ArchiveException
  {
    // Base builds nothing and reports false.
    return false;
  }

  /**
   * Larghezza orizzontale dello spazio dell'apertura.
   *
   */
  double getHorizontalSpan()
  {
    // Used by layoutChildren to size the full-width drip.
    return space.span(false);
  }

  /**
   * Posiziona le ante e adegua aste di chiusura e gocciolatoi.
   *
   */
  @Override
  final void layoutChildren(CompsArchive arc, RealPoint pos)
    throws ArchiveException
  {
    // Built sashes recompute geometry on a copy and copy it back; unbuilt ones only place their
    // guide spaces.
    if (isBuilt()) {
      Space second = new Space(this);
      // Sections after the moved index are rebuilt. buildSpace returns the index at which the next
      // wing starts.
      int idx = buildSpace(second, true);
      space.copyFrom(second);

      // buildSpace returns the index where wing sections begin, so the protection bar sits just
      // before it.
      placeProtectionBar(idx - 1);
      placeSash(second, groupSizes, getFirstSectionSize());
      int start = idx;
      for (int i = 0; i < m_totWings; i++) {
        VirtualWindow winChild = children[i];
        winChild.copyFrom(wings[i]);
        for (int j = 0; j < winChild.vertexCount(); j++) {
          // Only a positive m_skirting turns the first horizontal side into skirting; all other
          // sides become sash sides.
          boolean first = j == winChild.firstHorizontalCorner(),
            dx = m_skirting > 0;
          winChild.setUse(j, first & dx ? ArchiveIf.Use.Skirting : ArchiveIf.Use.Sash);
        }
        idx = computeSpan(winChild, idx, i);
      }
      layoutWings(start);
      // The first central addition after start gives (quota, alaVetro minus offset) used to
      // stretch and shift drips; it is (0, 0) when absent.
      Couple<Double, Double> protL = sectionsFrom(start)
        .stream()
        .filter(sec -> sec.matchesUse(ArchiveIf.Use.CentralAddP))
        .findFirst()
        .map(sec -> new Couple<>(sec.getQuota(false), sec.getQuote(SectionP.Quote.alaVetro) - sec.getOffset()))
        .orElse(new Couple<>(0.0, 0.0));
      for (int nSec = start; nSec < sectionCount(); nSec++) {
        Section curSection = sectionAt(nSec);
        if (curSection.matchesUse(ArchiveIf.Use.ClosingRod)) {
          Section curSection2 = sectionAt(++nSec);
          if (!curSection2.matchesUse(ArchiveIf.Use.ClosingRod)) {
            throw new IllegalArgumentException();
          }
          // The first rod takes the computed length and its partner is shortened by the same
          // amount.
          double fixL = sectionLength(arc, curSection);
          curSection.setLength(fixL);
          curSection2.addLength(-fixL);
          boolean horiz;
          // For a vertical sash with the first rod on the first horizontal corner, the first rod's
          // vertex is adjusted against its partner; otherwise the partner is adjusted against the
          // first rod.
          if (!(horiz = !isVertical()) && curSection.getSide() == firstHorizontalCorner()) {
            curSection.adjustVertex(curSection2, 1, horiz, fixL);
          }
          else {
            curSection2.adjustVertex(curSection, 0, horiz, fixL);
          }
          // Copies the coordinate across so each rod's far edge lines up with its own near vertex.
          curSection2.getVertex(2).setCoordinate(horiz, curSection2.getVertex(1));
          curSection.getVertex(3).setCoordinate(horiz, curSection.getVertex(0));
        }
        else if (curSection.matchesUse(ArchiveIf.Use.Drip)) {
          // The drip on wing 0's last horizontal side spans the whole opening plus twice its
          // overlap.
          if (curSection.getSide() == children[0].lastHorizontalCorner()) {
            curSection.setLength(getHorizontalSpan() + 2 * curSection.getSormontoDxf());
            curSection.getVertex(1).x = curSection.getVertex(0).x + curSection.getLength();
            curSection.getVertex(2).x = curSection.getVertex(1).x;
          }
          else {
            // Other drips are lengthened by the central quota toward the next wing and shortened
            // and shifted by the glass offset after the first wing.
            if (!isLastWing(curSection.getWingIdx())) {
              curSection.setLength(curSection.getLength() + protL.getFirst());
              curSection.getVertex(0).x += protL.getFirst();
              curSection.getVertex(3).x += protL.getFirst();
            }
            if (curSection.getWingIdx() > 0) {
              curSection.setLength(curSection.getLength() - protL.getSecond());
              curSection.getVertex(1).x += protL.getSecond();
              curSection.getVertex(2).x += protL.getSecond();
            }
          }
        }
      }
    }
    else {
      // Skirting is added here whenever m_skirting is not 0, including the default -1.
      applyGuidesTo(this, groupSizes, m_skirting != 0);
    }
    // Children are laid out by the superclass in both cases, after the wings are set.
    super.layoutChildren(arc, pos);
  }

  /**
   * Posiziona gli <code>Space</code> delle ante.
   * <br>Supportata da sottoclassi.
   *
   * @param spc spazio di riferimento.
   *
   */
  void placeSash(Space spc, byte[] wd, double ext)
    throws SpaceException
  {
  }

  /**
   * Posiziona le ante in <code>spc</code> e, se richiesto, aggiunge la
   * zoccolatura al lato inferiore.
   *
   * @param spc
   *          spazio di riferimento
   * @throws SpaceException
   */
  void applyGuidesTo(Space spc, byte[] wd, boolean withSkirting)
    throws SpaceException
  {
    // Places the wings with a fixed extent of 32, copies each wing space into its child and gives
    // every side this sash's use.
    placeSash(spc, wd, 32.0);
    for (int i = 0; i < m_totWings; i++) {
      VirtualWindow winChild = children[i];
      winChild.copyFrom(wings[i]);
      winChild.setAllUses(use);
      if (withSkirting) {
        int firstCorner = winChild.firstHorizontalCorner();
        // The first horizontal side becomes skirting, and both its ends are moved by +64 in y.
        winChild.setUse(firstCorner, ArchiveIf.Use.Skirting);
        RealPoint range[] = winChild.segmentEnds(firstCorner);
        winChild.rebuildWithEnds(new Space(winChild), firstCorner,
          new RealPoint(range[0].x, range[0].y + 64.0),
          new RealPoint(range[1].x, range[1].y + 64.0));
      }
    }
  }

  /**
   * Sempre <code>true</code>.
   *
   */
  @Override
  public final boolean isApplicable(boolean b)
  {
    // Applicable whatever the argument.
    return true;
  }

  /**
   * @param side indice anta
   * @param placement vertice della maniglia, eventualmente aggiornato
   * @return posizione della maniglia
   */
  private double handleLength(CompsArchive arc, RealPoint out, int side, int[] placement)
  {
    boolean v = isVertical();
    // Distance along the other axis from the handle corner. A negative value is made absolute and
    // the corner advances to the next one.
    double res = wings[side].coordDelta(placement[0], !v);

    int nSec = indexOfCell(placement[0], side);
    if (res < 0) {
      res = -res;
      placement[0] = next(placement[0]);
    }

    // Without a section at the corner, the handle sits at half that distance; otherwise it sits at
    // the rod length.
    double tos = nSec < 0 ? res / 2 : sectionLength(arc, sectionAt(nSec));
    if (out != null) {
      out.set(wings[side].position(placement[0]));

      // The icon point lies midway between the wing's and the child's corner (plus 1) along v,
      // offset by the handle length.
      out.set(out.plus(new RealPoint((children[side].position(placement[0]).getCoordinate(v) - out.getCoordinate(v)) / 2 + 1, tos, v)));
    }

    return tos;
  }

  /**
   * Disegna la maniglia ed eventualmente la sua quota.
   *
   * @param gi
   *          grafica
   * @param side
   *          indice anta
   * @param dim
   *          se disegnare la quota
   */
  final void drawWing(CompsArchive arc, Graphics2D gi, int side, boolean dim)
  {
    boolean v = isVertical();
    int[] placement = new int[1];
    // Nothing is drawn when the wing has no handle corner.
    placement[0] = handleIndex(side, children[side], m_handle % 2 == 0, v);
    if (placement[0] < 0) {
      return;
    }
    // Corners 0 and 1 shift the dimension by +64, the others by -64 (2 * oDir << 5).
    int oDir = placement[0] < 2 ? 1 : -1;
    RealPoint away = new RealPoint();
    double start = handleLength(arc, away, side, placement);
    IconT.handle.paintIcon(gi, away, v, 1);
    if (dim) {
      away.setCoordinate(v, away.getCoordinate(v) + (2 * oDir << 5));
      wings[side].drawDimension(gi, away, placement[0], start, v);
    }
  }

  /**
   * Se sul lato specificato è richiesta la quota della maniglia.
   *
   * @param side indice anta
   */
  abstract boolean needsHinge(int side);

  /**
   * Emette le posizioni delle maniglie.
   *
   * @param arc
   *          archivio
   * @param quotes
   *          coppie anta, posizione
   */
  @Override
  public final void collectCouples(CompsArchive arc, ArrayList<Couple<Short, Double>> quotes)
  {
    // Emits (child mark, handle length) for each wing that needs a hinge quote and has a handle
    // corner, then appends the superclass couples.
    for (int nSec = 0; nSec < m_totWings; nSec++) {
      if (needsHinge(nSec)) {
        int[] h = new int[1];
        h[0] = handleIndex(nSec, children[nSec], m_handle % 2 == 0, isVertical());
        if (h[0] >= 0) {
          double valt = handleLength(arc, null, nSec, h);
          quotes.add(new Couple<>(children[nSec].getMark(), valt));
        }
      }
    }
    super.collectCouples(arc, quotes);
  }
}
