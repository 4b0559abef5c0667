/*
 * Models one profile piece of a frame. Each piece holds archive-derived technical values (offsets,
 * quotes, clearances), a four-vertex outline, quantity and placement data, and lists of accessory
 * indexes, accessories, works and composite sub-sections. loadFromArchive fills the technical and
 * commercial parts from RecordSection, RecordUse and ShapeSpec records, chosen by option bits.
 * refreshSection and splitSection build a temporary Section, load it, then copy it back through
 * copyAll or copyFrom. Geometry methods move, align and trim vertices 0 to 3 in place, and
 * setLength pushes each new length to the composite parts. writeExternal and readExternal persist
 * every field in one fixed order, and reading skips or defaults fields by the stored version.
 */
package Comps.Section;

import Comps.ArchiveException;
import Comps.Accessory.Accessory;
import Comps.Accessory.Works;
import Comps.ArchiveIf;
import Comps.Scheme.AccIdx;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordUse;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * Implements TableData through getValue, Copyable through the copy constructor and Externalizable
 * through the paired write/read methods, on top of the shared state kept in SectionP.
 */
public class Section extends SectionP implements TableData, Utils.Copyable, Externalizable {

    static final long serialVersionUID = 1L;
    
    /**
     * Supplies the localized text for the invalid-length error thrown by setLength.
     */
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    
    /**
     * Negative side codes shown as "L" and "H" by formatSideValue and parsed back by toM_side.
     * Because they are negative, setSideIfUnset treats them as unset too.
     */
    public static final int posL = -2;
    public static final int posH = -1;
    
    /**
     * Single-bit side flags, so any combination fits in one byte by OR-ing them.
     */
    public static final byte ppInferiore = 0x01;
    public static final byte ppSinistra = 0x02;
    public static final byte ppSuperiore = 0x04;
    public static final byte ppDestra = 0x08;
    
    /**
     * Bits tested by applyFinish: finInt for the section's own finish, finInt or finExt for
     * composites, finAcc for accessories. finAll sets all three.
     */
    public static final byte finInt = 0x01;
    public static final byte finExt = 0x02;
    public static final byte finAcc = 0x04;
    
    public static final byte finAll = 0x07;
    
    @Data(control = DataPanel.Ctrl.TextField, format = "Posizione")
    private String m_rif;
    
    /**
     * Accessory flags read by hasFlag. Replaced by the archive record in loadFromArchive and
     * cloned by copyFrom so copies never share one BitSet.
     */
    private BitSet m_flagAcc;
    /**
     * Starts at -1 in the constructor. Only copyAll copies it, so copyFrom keeps the target's own
     * mark.
     */
    protected short m_mark;
    
    /**
     * Quantity reported by getSlotCount. The constructor starts it at 1 and the edit panel refuses
     * values below 1.
     */
    @Data(control = DataPanel.Ctrl.TextField, min = "1", format = "Quantit_")
    private short m_num;
    /**
     * Bit 0 is set by addButting(false) and bit 1 by addButting(true). computeTotalCost counts how
     * many of these two bits are set.
     */
    private short m_buttings;
        
    private ArchiveIf.Style m_style = ArchiveIf.Style.normal;
    
    /**
     * Edited through toM_side/fromM_side, so the panel shows posL and posH as letters and other
     * values as plain integers.
     */
    @Data(control = DataPanel.Ctrl.TextField, methods = Data.MethodType.fromTo, format = "Lato_profilo")    
    private int m_side;
    
    private int m_wingIdx;
    
    /**
     * Passed to SectionInp.setTracks when splitSection looks for a replacement profile.
     */
    byte m_tracks;
    /**
     * Four corners. Vertices 0 and 1 form the edge getEdgeMidpoint(true) uses, and 2 and 3 the
     * other one. The array stays null until a vertex setter runs, and setVertices alone leaves
     * entries 2 and 3 null.
     */
    private RealPoint[] m_vertex;
    private RealPoint m_pos;
    /**
     * Width/height pairs read from the section record in loadFromArchive.
     */
    private RealPoint m_sq1, m_sq2;
    private boolean m_bFlip, m_bReversibile, m_bNB, m_bPrint;
    
    ArchiveIf.Kind m_solKind;
    private KeyP.Composite m_comp = KeyP.Composite.No;
    private KeyM.Angle m_cut = KeyM.Angle.angle90_H;
    
    ArchiveIf.Kind m_kind;
    byte m_posizione;
    private ArchiveIf.Shape m_shape = ArchiveIf.Shape.T;    
    private byte m_preCamera;    
    ArchiveIf.Way m_way;
    private ArchiveIf.Quote m_qAcc = ArchiveIf.Quote.Qt1;
    /**
     * Offsets read from the use record. getOffset takes the largest of the first five.
     */
    private double m_spost,
            m_spostCentrale,
            m_spostInferiore,
            m_spostMarmo,
            m_spostSuperiore,
            m_spostVetroH,
            m_spostVetroL,
            m_compDa,
            m_compA;
    private double m_detrazione, m_incTapparella, m_giocoProfilo, m_minScrap, m_saldaturaPVC, m_passoRinforzo, m_intestatura, m_sormontoDxf, m_hs2_3, m_quotaGiunzioni, m_quotaCv1, m_quotaCv2;
    private double m_spostamento;
    double m_refTickness;
    private double m_rifInfilare, m_sezione, m_shift, m_tickness;
    /**
     * Persisted only by data of version above 43; older data leaves it null.
     */
    private Section match;
    
    private List<AccIdx> m_accIdxs = new ArrayList<>();
    private List<Accessory> m_accs = new ArrayList<>();
    private List<Works> m_works = new ArrayList<>();
    private List<CompositeSection> m_composite = new ArrayList<>();
    
    /**
     * Section properties copied straight from the section record.
     */
    double m_jx, m_jy, m_wx, m_wy;       
    
    /**
     * Per-use pair of functions returned by getUseFunctions. The second entry is null for several
     * uses, and uses absent from the map yield null.
     */
    private static final Map<ArchiveIf.Use, Couple<Function<Section, Double>, Function<Section, Double>>> map = new HashMap<>();
    
    static {
        // Glazing bead: first value is the glass offset, second the alaVetro quote.
        map.put(ArchiveIf.Use.GlazingBead, new Couple<>(Section::getGlassOffset, t -> t.getQuote(SectionP.Quote.alaVetro)));
        // Reducer: the glass offset is lessened by alaBattuta and the alaVetro quote is negated.
        map.put(ArchiveIf.Use.RiduttoreVetro, new Couple<>(t -> t.getGlassOffset() - t.getQuote(SectionP.Quote.alaBattuta), t -> -t.getQuote(SectionP.Quote.alaVetro)));
        map.put(ArchiveIf.Use.AntaScuro, new Couple<>(t -> t.getGlassOffset() + t.getQuote(SectionP.Quote.quotaTubolare), null));
        map.put(ArchiveIf.Use.SlatBead, new Couple<>(t -> t.getQuota(false), null));
        map.put(ArchiveIf.Use.ShutterSlat, new Couple<>(t -> 0.0, null));
        map.put(ArchiveIf.Use.Staves, new Couple<>(t -> 0.0, null));
        map.put(ArchiveIf.Use.Inglesina, new Couple<>(t -> 0.0, null));
        map.put(ArchiveIf.Use.ProtectionBar, new Couple<>(t -> 0.0, null));
    }
    
    

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // SectionP's state goes first, so readExternal must call super before reading this class's
        // fields.
        super.writeExternal(out);        
        
        // Stores ordinal minus one, and readExternal adds one back; ordinal 3 is stored as 2 and
        // read as values()[3].
        out.writeByte(m_qAcc.ordinal() - 1);
        out.writeShort(m_mark);
        out.writeObject(m_vertex);
        out.writeObject(m_pos);
        out.writeObject(m_sq1);
        out.writeObject(m_sq2);
        out.writeObject(m_rif);
        out.writeObject(m_flagAcc);
        out.writeShort(m_buttings);
        out.writeShort(m_num);
        // The ordinal is cast to a byte but written as a short, matching the readShort in
        // readExternal.
        out.writeShort((byte) m_style.ordinal());
        out.writeInt(m_side);
        out.writeInt(m_wingIdx);
        out.writeByte(m_tracks);
        out.writeBoolean(m_bFlip);
        out.writeBoolean(m_bReversibile);
        out.writeBoolean(m_bNB);
        out.writeBoolean(m_bPrint);
        // Enum ordinals are stored as single bytes, so readExternal rebuilds them with
        // values()[n].
        out.writeByte((byte) m_solKind.ordinal());
        out.writeByte((byte) m_comp.ordinal());
        out.writeByte((byte) m_cut.ordinal());
        out.writeByte((byte) m_kind.ordinal());
        out.writeByte(m_posizione);
        out.writeByte((byte) m_shape.ordinal());
        out.writeByte(m_preCamera);
        out.writeByte((byte) m_way.ordinal());
        out.writeDouble(m_spost);
        out.writeDouble(m_spostCentrale);
        out.writeDouble(m_spostInferiore);
        out.writeDouble(m_spostMarmo);
        out.writeDouble(m_spostSuperiore);
        out.writeDouble(m_spostVetroH);
        out.writeDouble(m_spostVetroL);
        out.writeDouble(m_compDa);
        out.writeDouble(m_compA);
        out.writeDouble(m_detrazione);
        out.writeDouble(m_incTapparella);
        out.writeDouble(m_giocoProfilo);
        out.writeDouble(m_minScrap);
        out.writeDouble(m_saldaturaPVC);
        out.writeDouble(m_passoRinforzo);
        out.writeDouble(m_intestatura);
        out.writeDouble(m_sormontoDxf);
        out.writeDouble(m_hs2_3);
        out.writeDouble(m_quotaGiunzioni);
        out.writeDouble(m_quotaCv1);
        out.writeDouble(m_quotaCv2);        
        out.writeDouble(m_spostamento);        
        out.writeDouble(m_refTickness);
        out.writeDouble(m_rifInfilare);
        out.writeDouble(m_sezione);
        out.writeDouble(m_shift);
        out.writeDouble(m_tickness);
        // The match reference and the four lists are written as whole objects. readExternal reads
        // the lists back through StorageFactory.readObject.
        out.writeObject(match);
        out.writeObject(m_accIdxs);
        out.writeObject(m_accs);
        out.writeObject(m_works);
        out.writeObject(m_composite);
        out.writeDouble(m_jx);
        out.writeDouble(m_jy);
        out.writeDouble(m_wx);
        out.writeDouble(m_wy);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads fields in exactly the order writeExternal writes them. Each
        // StorageFactory.readVersion() test below skips or adds fields that data of that version
        // does or does not hold.
        super.readExternal(in);
        
        m_qAcc = ArchiveIf.Quote.values()[in.readByte() + 1];
        m_mark = in.readShort();
        m_vertex = (RealPoint[]) in.readObject();
        m_pos = (RealPoint) in.readObject();
        m_sq1 = (RealPoint) in.readObject();
        m_sq2 = (RealPoint) in.readObject();
        m_rif = (String) in.readObject();
        m_flagAcc = (BitSet) in.readObject();
        m_buttings = in.readShort();
        m_num = in.readShort();

        m_style = ArchiveIf.Style.values()[in.readShort()];
        m_side = in.readInt();
        m_wingIdx = in.readInt();
        m_tracks = in.readByte();
        m_bFlip = in.readBoolean();
        m_bReversibile = in.readBoolean();
        m_bNB = in.readBoolean();
        // Data older than version 12 holds no print flag, so such sections default to printable.
        if (StorageFactory.readVersion() < 12) {
            m_bPrint = true;
        } else {
            m_bPrint = in.readBoolean();
        }
        // Only data of version 15 carries the mirror flag and orientation here.
        if (StorageFactory.readVersion() == 15) {
            m_bMirror = in.readBoolean();
            m_orientation = RecordSection.Orientation.values()[in.readByte()];
        } 
        m_solKind = ArchiveIf.Kind.values()[in.readByte()];
        m_comp = KeyP.Composite.values()[in.readByte()];
        m_cut = KeyM.Angle.values()[in.readByte()];
        m_kind = ArchiveIf.Kind.values()[in.readByte()];
        m_posizione = in.readByte();
        m_shape = ArchiveIf.Shape.values()[in.readByte()];
        m_preCamera = in.readByte();
        m_way = ArchiveIf.Way.values()[in.readByte()];
        m_spost = in.readDouble();
        m_spostCentrale = in.readDouble();
        m_spostInferiore = in.readDouble();
        m_spostMarmo = in.readDouble();
        m_spostSuperiore = in.readDouble();
        m_spostVetroH = in.readDouble();
        m_spostVetroL = in.readDouble();
        m_compDa = in.readDouble();
        m_compA = in.readDouble();
        m_detrazione = in.readDouble();
        m_incTapparella = in.readDouble();
        m_giocoProfilo = in.readDouble();
        m_minScrap = in.readDouble();
        m_saldaturaPVC = in.readDouble();
        m_passoRinforzo = in.readDouble();
        m_intestatura = in.readDouble();
        m_sormontoDxf = in.readDouble();
        // Before version 37 this value is absent and keeps the 0 the no-arg constructor leaves.
        if (StorageFactory.readVersion() >= 37) {
            m_hs2_3 = in.readDouble();
        }
        m_quotaGiunzioni = in.readDouble();
        m_quotaCv1 = in.readDouble();
        m_quotaCv2 = in.readDouble();
        
        m_spostamento = in.readDouble();
        
        m_refTickness = in.readDouble();
        m_rifInfilare = in.readDouble();
        m_sezione = in.readDouble();
        m_shift = in.readDouble();
        m_tickness = in.readDouble();
        
        if (StorageFactory.readVersion() > 43) {
            match = (Section) in.readObject();
        }
        
        // Lists are read through StorageFactory.readObject rather than in.readObject.
        m_accIdxs = (List<AccIdx>) StorageFactory.readObject(in);
        m_accs = (List<Accessory>) StorageFactory.readObject(in);
        m_works = (List<Works>) StorageFactory.readObject(in);
        m_composite = (List<CompositeSection>) StorageFactory.readObject(in);        
        m_jx = in.readDouble();
        m_jy = in.readDouble();
        m_wx = in.readDouble();
        m_wy = in.readDouble();                

        // Version-25 data has one extra object at the end, read and discarded so the stream stays
        // aligned.
        if (StorageFactory.readVersion() == 25) {
            in.readObject();
        }
        
    }

    /**
     * Sets the defaults every new section starts from. The Empty use makes refreshSection a no-op
     * until a real use is assigned.
     */
    public Section(String id, String ss) {
        m_flagAcc = new BitSet(8);
        m_num = 1;
        m_way = ArchiveIf.Way.internalWay;
        setID(id);
        m_ss = ss;
        m_mark = -1;
        m_type = ArchiveIf.Use.Empty;
        m_solKind = ArchiveIf.Kind.Normal;
        m_kind = ArchiveIf.Kind.Normal;
    }
    
    /**
     * Public no-arg constructor needed by Externalizable. readExternal then overwrites these
     * defaults.
     */
    public Section() {
        this("", "");
    }
    
    /**
     * Field initializers run first, so the lists start empty and copyAll fills them from s.
     */
    public Section(Section s) {
        copyAll(s);
    }
    
    @Override
    public final Utils.Copyable copy() {
        return new Section(this);
    }
    
    public final Section getMatch() {
        return match;
    }
    
    public final void setMatch(Section match) {
        this.match = match;
    }
    
    public final boolean isCompositeEmpty() {
        return m_composite.isEmpty();
    }
    
    /**
     * Returns the internal list itself, so callers' changes alter this section.
     */
    public final List<CompositeSection> getComposite() {
        return m_composite;
    }
    
    public final List<Works> getWorks() {
        return m_works;
    }
    
    public final List<Accessory> getAccs() {
        return m_accs;
    }
    
    public final boolean hasAccs() {
        return !m_accs.isEmpty();
    }
    
    public final boolean hasVertices() {
        return m_vertex != null;
    }
    
    public final RealPoint getVertex(int index) {
        return m_vertex[index];
    }
    
    /**
     * With a point, it compares one vertex of this section with one of b. Lato2 picks vertex 2
     * when splitsq is set, else 0, and not lato2 picks vertex 3. It picks vertex 3 of b for lato2,
     * else 0. Without a point it measures from edge 0 or 2 to b's edge midpoint.
     */
    public final double measureDistance(RealPoint p, Section b, boolean lato2, boolean splitsq) {
        if (p != null) {
            int ia = lato2 ? splitsq ? 2 : 0 : 3;
            int ib = lato2 ? 3 : 0;
            return Math.abs(m_vertex[ia].distanceTo(p) - b.m_vertex[ib].distanceTo(p));            
        }        
        // Edge 0 (vertices 0-1) is used only when lato2 is set and splitsq is not, otherwise edge
        // 2. b's midpoint is taken on its 0-1 edge when lato2 is false and on its 2-3 edge when it
        // is true.
        return distanceToEdge(lato2 && !splitsq ? 0 : 2, b.getEdgeMidpoint(!lato2));
    }
    
    public final boolean isHorizontal() {
        // With no vertices yet, or a null first vertex, the section counts as horizontal. This
        // decides which glass offset getGlassOffset picks.
        return m_vertex == null || m_vertex[0] == null ? true : m_vertex[0].isMostlyHorizontal(m_vertex[1]);
    }
    
    public final double getEdgeAngle() {
        return m_vertex[0].angleTo(m_vertex[1]);
    }
    
    public final boolean isMirror2() {
        // The first flagged composite decides the mirror flag. Without one, the section's own
        // m_bMirror is used.
        return m_composite.stream().filter(c -> c.isFlagged()).findFirst().map(c -> c.m_bMirror).orElse(m_bMirror);
    }
    
    public final boolean isReversed() {
        return m_vertex[0].isVerticalSector(m_vertex[1]);
    }
    
    public final RealPoint getPos() {
        return m_pos;
    }
    
    /**
     * Shifts the position and all four vertices along one axis, so every vertex must be set.
     */
    public final void moveBy(double d, boolean h) {
        m_pos.advance(h, d);
        for (RealPoint p: m_vertex) {
            p.advance(h, d);
        }
    }
    
    /**
     * Moves vertex i, then copies that coordinate to the opposite vertex 3-i and to prec's
     * vertices 1-i and i+2. So i must be 0 or 1: i=0 touches this 3 and prec 1 and 2, i=1 touches
     * this 2 and prec 0 and 3.
     */
    public final void adjustVertex(Section prec, int i, boolean h, double d) {
        m_vertex[i].advance(h, d);
        m_vertex[3 - i].setCoordinate(h, m_vertex[i]);
        prec.m_vertex[1 - i].setCoordinate(h, m_vertex[i]);
        prec.m_vertex[i + 2].setCoordinate(h, m_vertex[i]);
    }
    
    /**
     * Perpendicular distance from p to the line through vertices i and i+1, so i ranges 0 to 2.
     */
    public final double distanceToEdge(int i, RealPoint p) {
        return m_vertex[i].lineTo(m_vertex[i + 1]).ptLineDist(p.toPoint2D());
    }
    
    public final void alignVertex(int i, boolean h, Section last) {
        if (last != null) {
            // The == binds before ^, so the sign is isReversed() XOR (i == 0): a non-reversed
            // section with i=0 moves vertex 3 by minus last's intestatura. Vertex i then copies
            // vertex 3-i's coordinate.
            int s = isReversed() ^ i == 0 ? -1 : 1;
            m_vertex[3 - i].advance(h, s * last.m_intestatura);
            m_vertex[i].setCoordinate(h, m_vertex[3 - i]);            
        } else {
            m_vertex[3 - i].setCoordinate(h, m_vertex[i]);
        }
    }
    
    public final RealPoint getCorner(boolean horiz) {
        // The third argument is true when vertex 0's coordinate on the chosen axis exceeds vertex
        // 1's.
        return new RealPoint(m_vertex[0].getCoordinate(horiz), m_vertex[1].getCoordinate(horiz), m_vertex[0].getCoordinate(horiz) > m_vertex[1].getCoordinate(horiz));
    }
    
    public final double getSpan(boolean h) {
        // Coordinate of the midpoint of the 0-2 diagonal on the chosen axis.
        return m_vertex[0].midpoint(m_vertex[2]).getCoordinate(h);
    }
    
    public final double getExtreme(boolean h, boolean min) {
        // Picks vertex 0 when min matches (v0 < v2), else vertex 2. With min true, v0 = 5 and v2 =
        // 8, the result is 5; with min false it is 8.
        int i = min == m_vertex[0].getCoordinate(h) < m_vertex[2].getCoordinate(h) ? 0 : 2;
        return m_vertex[i].getCoordinate(h);
    }
    
    public final RealPoint getEdgeMidpoint(boolean inf) {
        return m_vertex[inf ? 0 : 2].midpoint(m_vertex[inf ? 1 : 3]);
    }
    
    /**
     * A whole section always reports slot 1, its quantity as the slot count, and itself as
     * flagged.
     */
    @Override
    public final short getSlotIndex() {
        return 1;
    }

    @Override
    public final short getSlotCount() {
        return m_num;
    }

    @Override
    public final boolean isFlagged() {
        return true;
    }
    
    public final void setSideIfUnset(boolean h) {
        // Any negative side, including posL and posH, is replaced by 2 for horizontal pieces and 3
        // otherwise.
        if (m_side < 0) {
            m_side = h ? 2 : 3;
        }
    }
    
    public final int getSide() {
        return m_side;
    }
    
    public final short getButtings() {
        return m_buttings;
    }
    
    public final String getRif() {
        return m_rif;
    }
    
    public final int getWingIdx() {
        return m_wingIdx;
    }

    public final KeyM.Angle getCut() {
        return m_cut;
    }
    
    public final boolean isFlip() {
        return m_bFlip;
    }
    
    public final ArchiveIf.Kind getSolKind() {
        return m_solKind;
    }
    
    public final ArchiveIf.Kind getKind() {
        return m_kind;
    }
    
    public final byte getPosizione() {
        return m_posizione;
    }
    
    public final boolean isReversibile() {
        return m_bReversibile;
    }
    
    public final boolean isNB() {
        return m_bNB;
    }
    
    public final boolean isPrint() {
        return m_bPrint;
    }
    
    public final String getShapeName() {
        return m_shape.name();
    }
    
    public final ArchiveIf.Shape getShape() {
        return m_shape;
    }
    
    public final KeyP.Composite getComp() {
        return m_comp;
    }
    
    public final ArchiveIf.Way getWay() {
        return m_way;
    }
    
    public final double getSezione() {
        return m_sezione;
    }
    
    public final double getHs2_3() {
        return m_hs2_3;
    }
    
    public final double getShift() {
        return m_shift;
    }
    
    public final double getOffset() {
        // RiportoTA with side above 1 returns half the gap between alaVetro and alaBattuta.
        if (matchesUse(ArchiveIf.Use.RiportoTA) && m_side > 1) {
            return (getQuote(SectionP.Quote.alaVetro) - getQuote(SectionP.Quote.alaBattuta)) / 2;            
        }
        // Otherwise takes the largest offset, starting from m_spost, and subtracts alaBattuta.
        // With spost 10, spostCentrale 12, the rest 0 and alaBattuta 4, the result is 8.
        double v = m_spost;
        if (m_spostCentrale > v) {
            v = m_spostCentrale;
        }
        if (m_spostMarmo > v) {
            v = m_spostMarmo;
        }
        if (m_spostSuperiore > v) {
            v = m_spostSuperiore;
        }
        if (m_spostInferiore > v) {
            v = m_spostInferiore;
        }
        return v - getQuote(SectionP.Quote.alaBattuta);
    }
    
    public final double getArchiveValue(CompsArchive archive, double v) {
        return archive.getHcr(m_ss, v);
    }
    
    public final double getSpost() {
        return m_spost;
    }
        
    public final double getSpostCentrale() {
        return m_spostCentrale;
    }
    
    public final double getSpostInferiore() {
        return m_spostInferiore;
    }

    public final double getSpostMarmo() {
        return m_spostMarmo;
    }
    
    public final double getSpostSuperiore() {
        return m_spostSuperiore;
    }
    
    public final double getIncTapparella() {
        return m_incTapparella;
    }
    
    public final double getSpostVetro(boolean h) {
        // The L offset applies to horizontal pieces and the H offset to vertical ones.
        return h ? m_spostVetroL : m_spostVetroH;
    }
    
    public final double getGlassOffset() {
        return getSpostVetro(isHorizontal());
    }
    
    public final double getCompDa() {
        return m_compDa;
    }
    
    public final double getCompA() {
        return m_compA;
    }
    
    public final double getIntestatura() {
        return m_intestatura;
    }
    
    public final double getDetrazione() {
        return m_detrazione;
    }
    
    public final double getGiocoProfilo() {
        return m_giocoProfilo;
    }
    
    public final short getMark() {
        return m_mark;
    }
    
    public final double getMinScrap() {
        return m_minScrap;
    }
    
    public final double getPvcWeldLimit() {
        return getQuote(SectionP.Quote.alaBattuta) + m_saldaturaPVC;
    }
    
    public final double getTotalDepth() {
        return getQuote(SectionP.Quote.alaBattuta) + getQuote(SectionP.Quote.quotaTubolare) + getQuote(SectionP.Quote.alaVetro);
    }
    
    public final double getQuota(boolean gasket) {
        // The two branches together add up to getTotalDepth.
        return gasket ? getQuote(SectionP.Quote.alaBattuta) :
                getQuote(SectionP.Quote.quotaTubolare) + getQuote(SectionP.Quote.alaVetro);
    }
    
    public final double getQuotaGiunzioni() {
        return m_quotaGiunzioni;
    }   
    
    public final double getQuotaCv(boolean b) {
        // Negated for mullions and transoms; a quotaCv1 of 5 on a mullion gives -5.
        return (b ? m_quotaCv2 : m_quotaCv1) * (containsUse(EnumSet.of(ArchiveIf.Use.Mullion, ArchiveIf.Use.Transom)) ? -1 : 1);
    }
    
    public final double getSormontoDxf() {
        return m_sormontoDxf;
    }
    
    public final double getSpostamento() {
        return m_spostamento;
    }
    
    public final double getRifInfilare() {
        return m_rifInfilare;
    }
    
    public final double getTickness() {
        return m_tickness;
    }
    
    public final void addButting(boolean dest) {
        // OR-ing makes repeated calls harmless; both ends give 3.
        m_buttings |= dest ? 2 : 1;
    }
    
    public final void setCut(KeyM.Angle angle) {
        m_cut = angle;
    }
    
    public final double getWeight() {
        // Without composites, peso times length over 1000; peso 2.0 and length 1500 give 3.0. With
        // composites only the parts' weights are summed and the section's own peso is ignored.
        if (m_composite.isEmpty()) {
            return m_peso * length / 1000;
        }
        return m_composite.stream().mapToDouble(s -> s.m_peso * s.length / 1000).sum();
    }
    
    public final void applyFinish(CompsArchive archive, Finish finish, byte fin, int gr) {
        // fin = finExt alone refreshes the composites but leaves the section's own finish and its
        // accessories untouched.
        if ((fin & finInt) != 0) {
            m_finish = resolveDescription(archive, finish.m_finInt);
        }
        if ((fin & (finExt | finInt)) != 0) {
            m_composite.forEach(cs -> cs.resolveFinish(archive, finish));
        }
        if ((fin & finAcc) != 0) {
            m_accIdxs.forEach(a -> a.applyFinish(archive, finish, gr));
            m_accs.forEach(a -> a.applyFinish(archive, finish, gr));
        }
    }
    
    public final void setNum(short n) {
        m_num = n;
    }
    
    public final void setWing(int wingIdx, int side) { 
        m_wingIdx = wingIdx;
        m_side = side;
    }
    
    public final void setMark(short m) {
        m_mark = m;
    }
    
    public final void computeShift(int s) {
        // s = 2, sezione 30 and hs2_3 5 give a shift of 70.
        m_shift = s * (m_sezione + m_hs2_3);
    }
    
    public final void setPos(RealPoint p) {
        m_pos = new RealPoint(p);
    }    
    
    public final void moveVertices(RealPoint org, boolean rev) {
        // Moves the position and vertices 0 and 1 only; vertices 2 and 3 stay where they were.
        m_pos.addSigned(org, rev);
        m_vertex[0].addSigned(org, rev);
        m_vertex[1].addSigned(org, rev);
    }
    
    public final void setVertices(RealPoint v0, RealPoint v1) {
        // Allocates the four-slot array lazily and stores new RealPoint instances, leaving slots 2
        // and 3 as they were.
        if (m_vertex == null) {
            m_vertex = new RealPoint[4];
        }
        m_vertex[0] = new RealPoint(v0);
        m_vertex[1] = new RealPoint(v1);
    }
    
    public final void setVerticesOffset(RealPoint[] v, RealPoint org) {
        // A null origin is replaced by a default-constructed RealPoint.
        if (org == null) {
            org = new RealPoint();
        }
        setVertices(v[0].plus(org), v[1].plus(org));
    }
    
    public final void setTopVertices(RealPoint v2, RealPoint v3) {
        if (m_vertex == null) {
            m_vertex = new RealPoint[4];
        }
        m_vertex[2] = new RealPoint(v2);
        m_vertex[3] = new RealPoint(v3);
    }
    
    public final void setTopVerticesPair(RealPoint[] r) {
        // The pair is stored reversed: r[1] becomes vertex 2 and r[0] vertex 3.
        setTopVertices(r[1], r[0]);
    }
    
    public final void extendVertices(RealPoint v, boolean h) {
        if (m_vertex == null) {
            m_vertex = new RealPoint[4];
        }        
        // Vertex 2 is derived from vertex 1 and vertex 3 from vertex 0, so vertices 0 and 1 must
        // already be set.
        m_vertex[2] = m_vertex[1].withSigned(v, h);
        m_vertex[3] = m_vertex[0].withSigned(v, h);
    }
    
    

    public final void setRif(String rif) {
        m_rif = rif;
    }
    
    public final void setStyle(ArchiveIf.Style style) {
        m_style = style;
    }
    
    public final void toggleFlip() {
        m_bFlip = !m_bFlip;        
    }
    
    public final boolean hasFlag(int idx) {
        return m_flagAcc.get(idx);
    }
    
    public final RealPoint getSq1() {
        return m_sq1;
    }
    
    public final RealPoint getSq2() {
        return m_sq2;
    }
    
    /**
     * The addition binds before the mask. A pre-chamber of 0 tests bit 1 of preCameraMask and 1
     * tests bit 2. Only sashes can be open.
     */
    public final boolean isPreCameraOpen(byte preCameraMask) {
        // With preCamera 1 the test is (2 & mask); a mask of 0x01 gives 0, so a sash reports open.
        return matchesUse(ArchiveIf.Use.Sash) && (m_preCamera + 1 & preCameraMask) == 0;
    }
    
    public final double getInnerLength() {
        // QtNull makes computeQuote use the section's own quote type, and side 0 applies both real
        // end angles.
        return getLength() - computeQuote(0, ArchiveIf.Quote.QtNull);
    }
    
    public final double getLengthAfterQuote(ArchiveIf.Quote qt) {
        return getLength() - computeQuote(0, qt);
    }
    
    public final double computeQuote(int side, ArchiveIf.Quote qt) {
        // side 0 uses both real angles; side 1 uses the left angle and a right angle of 90
        // degrees; side -1 uses the right angle and a left of 90 degrees.
        return ((qt == ArchiveIf.Quote.QtNull) ? m_qAcc : qt).computeLength(0, side >= 0 ? getAngleL() : Math.PI / 2, side <= 0 ? getAngleR() : Math.PI / 2, getQuotes());        
    }    
    
    public final List<AccIdx> getAccIdxs() {
        return m_accIdxs;
    }
    
    private void clearComposite() {
        m_composite.clear();
    }
    
    public final void clearAccs() {
        m_accs.clear();
        m_works.clear();
    }
    
    public final boolean isCassettable() {
        // Side 3 on a CassSq piece gives false, while side 2 passes.
        return m_type.isCrossSection() && (m_side % 2 == 0 || !matchesUse(ArchiveIf.Use.CassSq));
    }
    
    /**
     * Copies profile-level data and geometry but not per-piece data such as mark, quantity, side,
     * wing, works or accessories. This lets splitSection swap the profile while keeping placement.
     * Position, vertices and squares are copied only when s has them, otherwise the current values
     * stay.
     */
    public final void copyFrom(Section s) {
        super.copyFrom(s);
        
        m_qAcc = s.m_qAcc;
        m_sezione = s.m_sezione;
        m_spost = s.m_spost;
        m_spostCentrale = s.m_spostCentrale;
        m_spostInferiore = s.m_spostInferiore;
        m_spostMarmo = s.m_spostMarmo;
        m_spostSuperiore = s.m_spostSuperiore;
        m_spostVetroH = s.m_spostVetroH;
        m_spostVetroL = s.m_spostVetroL;
        m_bReversibile = s.m_bReversibile;
        m_bNB = s.m_bNB;
        m_bPrint = s.m_bPrint;
        m_solKind = s.m_solKind;
        m_kind = s.m_kind;
        m_rif = s.m_rif;
        m_shape = s.m_shape;
        m_tickness = s.m_tickness;
        m_rifInfilare = s.m_rifInfilare;
        m_comp = s.m_comp;
        m_compDa = s.m_compDa;
        m_compA = s.m_compA;
        m_detrazione = s.m_detrazione;
        m_flagAcc = (BitSet) s.m_flagAcc.clone();
        m_incTapparella = s.m_incTapparella;
        m_giocoProfilo = s.m_giocoProfilo;
        m_saldaturaPVC = s.m_saldaturaPVC;
        m_minScrap = s.m_minScrap;
        m_buttings = s.m_buttings;
        m_passoRinforzo = s.m_passoRinforzo;
        if (s.m_pos != null) {
            m_pos = new RealPoint(s.m_pos);
        }
        if (s.m_vertex != null) {            
            m_vertex = new RealPoint[4];
            Arrays.setAll(m_vertex, i -> s.m_vertex[i] == null ? null : new RealPoint(s.m_vertex[i]));
        }
        m_intestatura = s.m_intestatura;
        m_sormontoDxf = s.m_sormontoDxf;
        m_hs2_3 = s.m_hs2_3;
        m_quotaGiunzioni = s.m_quotaGiunzioni;
        m_quotaCv1 = s.m_quotaCv1;
        m_quotaCv2 = s.m_quotaCv2;
        m_spostamento = s.m_spostamento;
        if (s.m_sq1 != null) {
            m_sq1 = new RealPoint(s.m_sq1);
        }
        if (s.m_sq2 != null) {
            m_sq2 = new RealPoint(s.m_sq2);
        }
        m_preCamera = s.m_preCamera;
        m_jx = s.m_jx;
        m_jy = s.m_jy;
        m_wx = s.m_wx;
        m_wy = s.m_wy;
        Utils.copyList(s.m_composite, m_composite);
    }
    
    /**
     * copyFrom plus the per-piece state, giving a full duplicate used by the copy constructor and
     * refreshSection.
     */
    private void copyAll(Section s) {
        copyFrom(s);
        m_mark = s.m_mark;
        m_bFlip = s.m_bFlip;                        
        m_tracks = s.m_tracks;
        m_cut = s.m_cut;
        m_finish = s.m_finish;
        m_num = s.m_num;
        m_shift = s.m_shift;
        m_posizione = s.m_posizione;
        m_refTickness = s.m_refTickness;
        m_side = s.m_side;
        m_style = s.m_style;
        m_way = s.m_way;
        m_wingIdx = s.m_wingIdx;
        Utils.copyList(s.m_works, m_works);
        Utils.copyList(s.m_accs, m_accs);
        Utils.copyList(s.m_accIdxs, m_accIdxs);
    }
    
    public final RealPoint getVertexAt(int idx, double dx, boolean reverse) {
        if (reverse) {
            // Offsets the vertex perpendicular toward its edge partner: odd indexes pair with
            // idx-1 and even with idx+1, so 1 pairs with 0 and 2 with 3.
            return m_vertex[idx].offsetPerpendicular(m_vertex[idx + (idx % 2 != 0 ? -1 : 1)], dx);            
        }
        return m_vertex[idx];
    }
    
    public final void computeTangents(double[] t, RealPoint[] vv, RealPoint cc, boolean inv) {
        // Both arrays need at least four slots. Odd slots stay 0, and vv receives the vertex
        // objects themselves.
        for (int i = 0; i < 4; i++) {
            t[i] = 0;
            if (cc != null && i % 2 == 0) {
                // Tangent of a quarter of the angle between vertices i and i+1 seen from cc. It
                // becomes its negative reciprocal when its sign disagrees with i == 0, and inv
                // flips the result.
                t[i] = Math.tan((cc.angleTo(m_vertex[i]) - cc.angleTo(m_vertex[i + 1])) / 4);
                if ((t[i] > 0) ^ i == 0) {
                    t[i] = -1 / t[i];
                }
                if (inv) {
                    t[i] = -t[i];
                }
            }
            vv[i] = m_vertex[i];
        }
    }
    
    public final void applyDeduction(double d, boolean withVertex, boolean startRev, boolean endRev) throws ArchiveException {
        if (withVertex) {
            // When both ends are reversed each end moves half the deduction; d = 10 gives -5 per
            // end, otherwise the full -10.
            double dx = startRev && endRev ? -d / 2 : -d;
            boolean sRev = startRev, eRev = endRev;
            if (isReversed()) {
                sRev = endRev;
                eRev = startRev;                
            }
            // Both arguments of each pair are evaluated before either vertex is replaced, so every
            // new point comes from the old outline.
            setVertices(getVertexAt(0, dx, sRev), getVertexAt(1, dx, eRev));
            setTopVertices(getVertexAt(2, dx, eRev), getVertexAt(3, dx, sRev));
        }
        // Length is reduced and the deduction recorded whether or not vertices moved.
        addLength(-d);
        m_detrazione = d;
    }
    
    public final void addLength(double delta) throws ArchiveException {
        setLength(getLength() + delta);
    }
    
    public final void setLengthWithAngles(double L, double[] angles) throws ArchiveException {
        setAngles(angles == null ? Math.PI / 2 : angles[0], angles == null ? Math.PI / 2 : angles[1]);
        // A null angle array means two right angles, and the clearance is added at both ends: L
        // 1000 and clearance 1.5 give 1003.
        setLength(L + 2 * m_giocoProfilo);
    }
    
    @Data(control = DataPanel.Ctrl.Indirect)
    public void setLength(double value) throws ArchiveException {
        // Values below 2 raise an ArchiveException with the localized message. The stored length
        // is rounded, but the composites receive the unrounded value.
        if (value < 2) {
            throw new ArchiveException(null, MessageFormat.format(res.getString("InvLen"), getDescrizione()));
        }
        this.length = Utils.round(value);
        m_composite.forEach(s -> s.computeLength(this, value));
    }
    
    public final Optional<Section> findMatch(List<Section> l) {
        // Returns the first other section, by identity, with exactly equal angles, finish, side,
        // ID, length and rif.
        return l.stream().filter(b -> this != b &&
                getAngleL() == b.getAngleL() &&
                getAngleR() == b.getAngleR() &&
                m_finish.equals(b.m_finish) &&
                m_side == b.m_side &&
                getID().equals(b.getID()) &&
                getLength() == b.getLength() &&
                m_rif.equals(b.m_rif)).findFirst();        
    }
    
    public final GeneralPath buildPath(Section c) {
        GeneralPath p = new GeneralPath();
        // Closed quadrilateral from this section's vertices 0-1 and c's vertices 2-3, walking
        // 0→1→2→3→0.
        for (int i = 0; i < 4; i++) {
            p.append(new Line2D.Double(i < 2 ? m_vertex[i].toPoint2D() : c.m_vertex[i].toPoint2D(),
                    (i + 1) % 4 < 2 ? m_vertex[(i + 1) % 4].toPoint2D() : c.m_vertex[(i + 1) % 4].toPoint2D()), true);
        }
        return p;
    }
    
    public final GeneralPath buildOutline(RealPoint func, boolean side) {
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < 4; i++) {
            // Each edge runs from vertex (i+3)%4 to vertex i, using copies so the swap below
            // leaves the vertices alone.
            RealPoint[] pp = new RealPoint[] {new RealPoint(m_vertex[i]), new RealPoint(m_vertex[(i + 3) % 4])};
            if (func == null || i % 2 == 0) {
                p.append(pp[1].lineTo(pp[0]), true);
            } else {
                // Even edges, or all edges when func is null, are straight. Odd edges become arcs,
                // and for i=1 the pair is swapped so the arc starts at vertex 0.
                if (i == 1) {
                    Utils.swap(pp, 0, 1);
                }
                p.moveTo((float) pp[0].x, (float) pp[0].y);
                p.append(func.createArc(side, pp), true);
            }
        }
        return p;
    }
    
    public final Couple<Function<Section, Double>, Function<Section, Double>> getUseFunctions() {
        return map.get(m_type);
    }
    
    @Override
    public final void loadDescription(CompsArchive archive) {
        super.loadDescription(archive);
        m_composite.forEach(s -> s.loadDescription(archive));
        m_accs.forEach(a -> a.refreshDescription(archive));
    }
    
    /**
     * Returns false and leaves the section untouched when the base record loader fails. RP_TEC
     * loads technical values and rebuilds composites, and RP_COMM loads commercial values. nB,
     * print and the composite kind are always refreshed.
     */
    public final boolean loadFromArchive(CompsArchive archive, Finish finish, ArchiveIf.Use altUse, byte opt, int idx) {
        RecordSection rs = new RecordSection();
        RecordUse ru = new RecordUse();
        ShapeSpec shr = new ShapeSpec();
        
        if (!loadFromArchive(archive, rs, ru, altUse, shr)) {
            return false;
        }
        
        if ((opt & RP_TEC) != 0) {
            loadFromUse(rs, ru);
            // The quote type comes from the series key, falling back to Qt1 when the series is not
            // found.
            KeyS ks = (KeyS) new KeyS(m_ss).locate(archive);
            m_qAcc = ks == null ? ArchiveIf.Quote.Qt1 : ks.m_qAcc;
            m_bReversibile = rs.m_reversibile;
            m_flagAcc = rs.m_flagAcc;
            m_spost = ru.m_values[RecordUse.Values.spost.ordinal()];
            m_spostCentrale = ru.m_values[RecordUse.Values.spostCentrale.ordinal()];
            m_spostInferiore = ru.m_values[RecordUse.Values.spostInferiore.ordinal()];
            m_spostMarmo = ru.m_values[RecordUse.Values.spostMarmo.ordinal()];
            m_spostSuperiore = ru.m_values[RecordUse.Values.spostSuperiore.ordinal()];
            m_spostVetroH = ru.m_values[RecordUse.Values.spostVetroH.ordinal()];
            m_spostVetroL = ru.m_values[RecordUse.Values.spostVetroL.ordinal()];
            m_compDa = ru.m_values[RecordUse.Values.compensazioneDa.ordinal()];
            m_compA = ru.m_values[RecordUse.Values.compensazioneA.ordinal()];
            m_giocoProfilo = ru.m_values[RecordUse.Values.giocoProfilo.ordinal()];
            m_incTapparella = ru.m_values[RecordUse.Values.incTapparella.ordinal()];
            m_saldaturaPVC = ru.m_values[RecordUse.Values.saldaturaPVC.ordinal()];
            m_passoRinforzo = ru.m_values[RecordUse.Values.passoRinforzo.ordinal()];
            m_intestatura = ru.m_values[RecordUse.Values.intestatura.ordinal()];
            m_sormontoDxf = ru.m_values[RecordUse.Values.sormontoDxf.ordinal()];
            m_hs2_3 = ru.m_values[RecordUse.Values.hS2_3.ordinal()];
            m_quotaGiunzioni = ru.m_values[RecordUse.Values.quotaGiunzioni.ordinal()];
            m_quotaCv1 = ru.m_values[RecordUse.Values.quotaCv1.ordinal()];
            m_quotaCv2 = ru.m_values[RecordUse.Values.quotaCv2.ordinal()];
            m_spostamento = ru.m_values[RecordUse.Values.spostamento.ordinal()];
            m_rifInfilare = rs.m_rifInfilare;
            m_sezione = rs.m_sezione;
            m_shape = shr.m_shape;
            m_sq1 = new RealPoint(rs.m_larghezzaSq1, rs.m_altezzaSq1);
            m_sq2 = new RealPoint(rs.m_larghezzaSq2, rs.m_altezzaSq2);
            m_tickness = shr.m_tickness;
            // Stored as 1 or 0 so isPreCameraOpen can add one and test it against a bit mask.
            m_preCamera = (byte) (ru.m_preCamera ? 1 : 0);            
            m_type = ArchiveIf.Use.values()[shr.useCode];
            m_jx = rs.m_jx;
            m_jy = rs.m_jy;
            m_wx = rs.m_wx;
            m_wy = rs.m_wy;
            m_finish = resolveDescription(archive, finish.m_finInt);
        }
        if ((opt & RP_COMM) != 0) {
            m_tipoPrezzo = rs.m_tipoPrezzo;
            m_minScrap = rs.m_minScrap;
            loadCommercials(rs, idx);
        }
        m_bNB = rs.m_bNB;
        m_bPrint = rs.m_bPrint;
        m_comp = shr.m_comp;
        // A series flagged ignoreAc demotes the Un composite kind to No.
        if (m_comp == KeyP.Composite.Un && archive.hasSeriesFlag(m_ss, KeyS.Flags.ignoreAc)) {
            m_comp = KeyP.Composite.No;
        }
        
        if ((opt & RP_TEC) != 0) {
            clearComposite();
            if (m_comp != KeyP.Composite.No) {
                // A composite kind with no entries in the use record is reset to No.
                if (ru.m_composite.isEmpty()) {
                    m_comp = KeyP.Composite.No;
                } else {
                    ru.m_composite.forEach(cp -> {
                        CompositeSection comp = new CompositeSection();
                        comp.load(cp);
                        // Parts whose import fails are dropped without error.
                        if (comp.importSection(archive, RP_ALL, getID(), idx)) {
                            comp.m_ss = m_ss;
                            comp.resolveFinish(archive, finish);
                            m_composite.add(comp);
                        }
                    });
                }
            }
        } else {
            // Without RP_TEC the existing composite parts are re-imported with the same options
            // instead of rebuilt.
            m_composite.forEach(s -> s.importSection(archive, opt, getID(), idx));
        }
        return true;
    }

    public final boolean splitSection(CompsArchive archive, String series, String suffix, Finish finish, int gr) {
        SectionInp si = new SectionInp(m_type, m_kind, ArchiveIf.Way.internalWay, m_refTickness);
        // Filter bits are cleared before choosing. From a count of 0xFF a non-bead piece keeps
        // 0xFF & ~8 & ~1 & ~0xE4 = 0x12.
        int idxFilter = si.getCount() & ~8;                
        si.setTracks(m_tracks);
        if (si.m_use == ArchiveIf.Use.GlazingBead) {
            si.setStyle(m_style);
        } else {
            idxFilter &= ~1;
        }        
        idxFilter &= ~0xe4;
        si.filterChoices(archive, series + suffix, idxFilter, m_shape, ArchiveIf.Sof.antaSormonto, ArchiveIf.Sof.antaSormonto);
        String ss = si.chooseSection(series + suffix, null, null, archive, null, null, idxFilter, m_refTickness);
        // No choice, or the same profile, leaves the section unchanged.
        if (ss == null || ss.equals(getID())) {
            return false;
        }
        Section sa = new Section(ss, series + suffix);
        sa.m_type = si.m_use;
        sa.m_solKind = m_solKind;
        sa.m_kind = si.m_kind;
        // The chosen profile must load, otherwise IllegalArgumentException is thrown. copyFrom
        // then keeps this piece's placement data.
        if (!sa.loadFromArchive(archive, finish, si.m_use, RP_ALL, gr)) {
            throw new IllegalArgumentException();
        }
        copyFrom(sa);        
        return true;
    }
    
    public final void refreshSection(CompsArchive archive, Finish finish, byte options, int gr) {
        // Empty-use sections are left alone.
        if (m_type == ArchiveIf.Use.Empty) {
            return;
        }
        Section s = new Section(getID(), m_ss);
        s.m_type = m_type;
        s.m_solKind = m_solKind;
        s.m_kind = m_kind;
        // Loads into a full duplicate, so a failed load reports the missing section and leaves
        // this one untouched.
        s.copyAll(this);
        if ((options & RP_TEC) != 0) {
            s.clearComposite();
        }
        if (!s.loadFromArchive(archive, finish, m_type, options, gr)) {
            ArchiveIf.reportMissed(ArchiveIf.Missed.missedSection, getID());
            return;
        }
        // Accessories get the finish only when technical data was reloaded; otherwise null is
        // passed.
        s.m_accs.forEach(a -> a.applyFinish(archive, (options & RP_TEC) == 0 ? null : finish, gr));
        copyAll(s);
    }
    
    @Data(control = DataPanel.Ctrl.Indirect)
    public int toM_side(String s) {
        // Only the first character is checked, so "H" gives posH and "L" gives posL. Anything else
        // must parse as an integer: "3" gives 3, and an empty string fails on charAt.
        switch (s.charAt(0)) {
            case 'H':
                return posH;
            case 'L':
                return posL;
            default:
                return Integer.parseInt(s);
        }
    }
    
    @Data(control = DataPanel.Ctrl.Indirect)
    public String fromM_side() {
        return formatSideValue(m_side);
    }
    
    public static String formatSideValue(int s) {
        switch (s) {
            case posH:
                return "H";
            case posL:
                return "L";
            default:
                return Integer.toString(s);
        }
    }
    
    public final double computeTotalCost(double costButting, double costComposite) {
        // The starting value is the set butting bits times costButting plus 2 × (1 + composite
        // count) × costComposite. Each accessory's assembly cost is then added. Buttings 3,
        // costButting 5, one composite and costComposite 2 start at 18.
        return m_accs.stream().map(a -> a.getAssemblyCost()).reduce(
                (int) IntStream.range(0, 2).filter(i -> Utils.testBit(m_buttings, i)).count() * costButting + 2 * (1 + m_composite.size()) * costComposite,
                Double::sum);
    }
    
    @Override
    public Object getValue(int column) throws NoSuchMethodException {
        // Columns 0 and 3, and any beyond 7, raise NoSuchMethodException. Angles are returned in
        // degrees.
        switch (column) {
            case 1:
                return getID();
            case 2:
                return m_finish;
            case 4:
                return getLength();
            case 5:
                return Math.toDegrees(getAngleL());
            case 6:
                return Math.toDegrees(getAngleR());
            case 7:
                return formatSideValue(m_side);
            default:
                throw new NoSuchMethodException();
        }
    }

}
