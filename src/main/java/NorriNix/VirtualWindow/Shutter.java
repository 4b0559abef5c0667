package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.AccIdx;
import Comps.Scheme.SamReport;
import Comps.Scheme.Schemes;
import Comps.Scheme.ShutterScheme;
import Comps.Scheme.UsageScheme;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.Finish;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Utils;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;

/**
 * Virtual component of window representing a shutter.
 */
public class Shutter extends VWPane implements Externalizable {

    static final long serialVersionUID = 01L;

    /**
     * Dialog state is not serialized. It is built on the first fillPanel call and reused
     * afterwards.
     */
    private transient ShutterPanel shutterData = null;

    private transient SingleDialog dialog = null;

    /**
     * Defines the shutter accessories.
     */
    private ArrayList<AccIdx> accessories2 = new ArrayList<>();

    /**
     * Defines the style of shutter, null for the solution default.
     */
    private Schemes.ShutterStyle shutterStyle;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(accessories2);
        // The style is stored as its ordinal, and -1 means null. readExternal maps the ordinal
        // back through values(), so reordering ShutterStyle changes how stored shutters load.
        out.writeByte(shutterStyle == null ? -1 : shutterStyle.ordinal());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Streams older than version 28 carry the section list right after the base data. It must
        // be read here to keep the stream aligned.
        if (StorageFactory.readVersion() < 28) {
            sectionList = (ArrayList) StorageFactory.readObject(in);
        }
        // Read order must match writeExternal: accessories first, then the style byte.
        accessories2 = (ArrayList) StorageFactory.readObject(in);
        byte ordinal = in.readByte();
        shutterStyle = ordinal < 0 ? null : Schemes.ShutterStyle.values()[ordinal];
    }

    /**
     * Creates a virtual shutter.
     */
    public Shutter() {
        super(ArchiveIf.Use.ShutterSlat, res.getString("Persiana"));
    }

    /**
     * Tells whether the use belongs to the shutter uses.
     * <p>
     * @param code the use
     * @return true if the use is a shutter use
     */
    @Override
    final boolean acceptsUse(ArchiveIf.Use code) {
        // The range is inclusive and follows the declaration order of Use. A constant declared
        // between these two becomes a shutter use.
        return EnumSet.range(ArchiveIf.Use.ShutterSlat, ArchiveIf.Use.ShutterPositioner).contains(code);
    }

    /**
     * Ignores marker.
     *
     * @param mark the mark
     */
    @Override
    final void applyLayer(byte mark) {
    }

    /**
     * Checks the shutter model. Shutter must not be curved,
     * may lie only in shutter, projecting or sliding sashes,
     * must not be in an enblock frame and must have no concavity.
     * <p>
     *
     * @throws SpaceException if operation causes anomaly or invalid state
     */
    @Override
    final void refreshLayout() throws SpaceException {
        // Base checks run first.
        super.refreshLayout();
        // check on self
        if (isCircle()) {
            throw new SpaceException(SpaceException.Error.INV_CURVE);
        }
        // The sash restriction applies only when the shutter lies inside some sash.
        if (hasAncestor(VWSash.class)
                && !(hasAncestor(SashShutter.class) || hasAncestor(SashProjecting.class) || hasAncestor(SashSlideWG.class))) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
        VirtualWindow parFrame = findAncestor(VWFrame.class).orElse(null);
        // parent frame must not be enblock
        if (parFrame != null && parFrame instanceof FrameEnblock) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
        if (concaveCount() != 0) {
            throw new SpaceException(SpaceException.Error.INVALID_SPACE);
        }
    }

    /**
     * Copies shutter style properties from a shutter.
     * <p>
     * 
     * @param modelWindow the model window
     */
    @Override
    public final void takeSettings(VirtualWindow modelWindow) {
        super.takeSettings(modelWindow);
        // The model must be a Shutter, or the cast throws ClassCastException.
        shutterStyle = ((Shutter) modelWindow).shutterStyle;
    }

    /**
     * Copies all properties and values of shutter.
     * <p>
     *
     * @param modelWindow the window shutter
     */
    @Override
    public final void copyState(VirtualWindow modelWindow) {
        super.copyState(modelWindow);
        Shutter modelShutter = (Shutter) modelWindow;
        shutterStyle = modelShutter.shutterStyle;
        Utils.copyList(modelShutter.accessories2, accessories2);
    }

    /**
     * Opens the dialog, then edits the properties.
     * <p>
     * 
     * @param parent the parent frame
     * @param archive the archive
     * @param origin the origin point
     * @throws ArchiveException if operation has missed in archive
     */
    @Override
    final void editProperties(Frame parent, CompsArchive archive, RealPoint origin) throws ArchiveException {
        // A cancelled dialog throws before super.editProperties is reached.
        fillPanel(archive, null, parent, null, null);
        super.editProperties(parent, archive, origin);
    }

    /**
     * Generates a dialog for verifying shutter and input if needed.
     * <p>
     *
     * @param archive the archive
     * @param classMap the class list map or null if opening from user dialog
     * @param parent the parent frame
     * @param scr the panel
     * @param info the rectangle
     * @throws ArchiveException if operation has missed in archive
     */
    @Override
    public final void fillPanel(CompsArchive archive, ClassListMap classMap, Frame parent, JPanel scr, Rectangle info)
            throws ArchiveException {
        if (dialog == null) {
            shutterData = new ShutterPanel();
            // The dialog is created once, so the parent and mode (0 without a class map, 1 with
            // one) of the first call are kept for later calls.
            dialog = new SingleDialog<>(parent, res.getString("Propriet_della_persiana"), classMap == null ? 0 : ActionDialog.COPY);
        }
        shutterData.helper = classMap;
        shutterData.window = this;
        shutterData.archive = archive;
        shutterData.enabledFlag = classMap != null;
        // An empty system and a null style both mean "use the solution default". A default style
        // is shown as openable.
        shutterData.m_bSysDef = m_system.length() == 0;
        shutterData.m_bShutterDef = shutterStyle == null;
        shutterData.m_system = m_system;
        shutterData.m_shutter = shutterData.m_bShutterDef ? Schemes.ShutterStyle.openable : shutterStyle;
        shutterData.m_vertical = m_flag;
        dialog.setPanel(shutterData);
        // Any result other than 1 aborts with NOERROR and leaves the shutter unchanged.
        if (dialog.showDialog() != 1) {
            throw new SpaceException(SpaceException.Error.NOERROR);
        }
        applyShape(shutterData, classMap != null);
    }

    /**
     * Sets properties to virtual window according to the dialog data.
     * <p>
     *
     * @param dialogData the panel with dialog data
     * @param enabled dialog data flag
     */
    @Override
    final void applyShape(WindowDialog dialogData, boolean enabled) {
        ShutterPanel shutterData;
        // The default flags win over the values typed in: system is cleared to "" and style to
        // null.
        if ((shutterData = (ShutterPanel) dialogData).m_bSysDef) {
            m_system = "";
        } else {
            m_system = shutterData.m_system;
        }
        if (shutterData.m_bShutterDef) {
            shutterStyle = null;
        } else {
            shutterStyle = shutterData.m_shutter;
        }
        m_flag = shutterData.m_vertical;
    }

    /**
     * Places a copy of the section on a vertex and adds its quote to the height of that vertex.
     * <p>
     *
     * @param sect the section
     * @param vw the space
     * @param heights the heights per vertex
     * @param vrtx the vertex
     */
    private void addQuoteLoad(Section sect, Space vw, double[] heights, int vrtx) throws ArchiveException {
        // The section is copied so the stored one is not moved. Heights accumulate, so two
        // positioners on one vertex add their lengths.
        sect = new Section(sect);
        appendSection(sect, 0, vrtx, (BuildContext) null);
        applyOffset(sect, vw, 0, null);
        heights[vrtx] += sect.getQuote(SectionP.Quote.alaVetro);
    }

    /**
     * Places a copy of the section on a vertex of the space.
     * <p>
     * 
     * @param sect the section with parameters
     * @param vw   the virtual window space
     * @param vrtx the vertex
     * @return the placed copy
     */
    private Section positionSection(Section sect, Space vw, int vrtx) throws ArchiveException {
        sect = new Section(sect);
        appendSection(sect, 0, vrtx, (BuildContext) null);
        applyOffset(sect, vw, 0, null);
        return sect;
    }

    /**
     * Finds best compensator to insert in layout.
     * <p>
     *
     * @param boxIndex the recursion depth
     * @param vRemains the remaining length to fill
     * @param compensatorLen container for the smallest excess length found
     * @param vCompensator index of the compensator found on this side
     * @param hCompensator index of the compensator found on the opposite side
     * @param side the side flag
     * @return true if a single compensator covering the length was found
     */
    private boolean findCompensator(int boxIndex, double vRemains, double[] compensatorLen, int[] vCompensator,
            int[] hCompensator, byte side) {
        // side is a position bit mask, 0x01 for the subheader and 0x04 for the footboard.
        // compensatorLen holds the smallest excess found over both recursion levels.
        boolean bUseOnly = false;
        Section pSc;
        for (int i = 0; i < sectionList.size(); i++) {
            if ((pSc = sectionList.get(i)).matchesUse(ArchiveIf.Use.ShutterCompensator) && (pSc.getPosizione() & side) != 0) {
                // At the top level a compensator at position 5 (both bits) needs twice its minimum
                // length to be used.
                if (vRemains < (pSc.getPosizione() == 5 && boxIndex <= 0 ? 2 : 1) * pSc.getCompDa()) {
                    continue;
                }
                // compensator covers the remaining length
                if (vRemains <= pSc.getCompA()) {
                    // With <=, a later compensator with equal excess replaces an earlier one.
                    if (pSc.getCompA() - vRemains <= compensatorLen[0]) {
                        compensatorLen[0] = pSc.getCompA() - vRemains;
                        vCompensator[0] = i;
                        bUseOnly = true;
                    }
                } else if (boxIndex <= 0) {
                    // search another compensator on the opposite side
                    if (findCompensator(boxIndex + 1, vRemains - pSc.getCompA(), compensatorLen, hCompensator,
                            hCompensator, side == 0x01 ? (byte) 0x04 : (byte) 0x01)) {
                        vCompensator[0] = i;
                    }
                }
            }
        }
        return bUseOnly;
    }

    /**
     * Builds shutter from parameters set in archive.
     * <p>
     *
     * @param system the type code buffer
     * @param vs the build context
     */
    @Override
    final void buildRecursive(StringBuilder system, BuildContext vs) throws ArchiveException {
        parseTypeCode(system);
        // A null style falls back to the solution's shutter style.
        Schemes.ShutterStyle shutterScheme = shutterStyle == null ? vs.solution.m_shutter : shutterStyle;
        SectionInp secInput = new SectionInp(ArchiveIf.Use.ShutterSlat, ArchiveIf.Kind.Shutter, vs.m_way);
        secInput.setMode(SectionInp.Idx.multiple);
        List<Section> slatBoxSections;
        slatBoxSections = secInput.buildSections(vs.progress, vs.archive, vs.getCompsSolution(), m_system);
        sectionList.clear();
        accessories2.clear();
        boolean bFilled = false;
        for (Section Sec : slatBoxSections) {
            if (Sec.matchesUse(ArchiveIf.Use.SlatBead)) {
                for (int q = 0; q < vertexCount(); q++) {
                    int bSect = 0;
                    // Corner indices 0 to 3 map to bits 0x01, 0x02, 0x04 and 0x08. Other corners
                    // get bead only from the first SlatBead section, through bFilled.
                    switch (cornerIndex(q)) {
                        case 0 ->
                            bSect += 0x01;
                        case 1 ->
                            bSect += 0x02;
                        case 2 ->
                            bSect += 0x04;
                        case 3 ->
                            bSect += 0x08;
                    }
                    // resolve hole location
                    if (bSect == 0 && !bFilled || (Sec.getPosizione() & bSect) != 0) {
                        appendSection(new Section(Sec), -1, q, (BuildContext) null);
                    }
                }
                bFilled = true;
            }
        }
        // sections was cleared above, so each mark equals the index of its section.
        for (Section sec : slatBoxSections) {
            if (!sec.matchesUse(ArchiveIf.Use.SlatBead)) {
                sec.setWing(0, 0);
                sec.setMark((short) sectionList.size());
                sectionList.add(sec);
            }
        }
        List<SamReport> scheme = IntStream.range(0, sectionList.size())
                .mapToObj(i -> new SamReport(i, 0, 0, 0, 0.0, sectionList.get(i), accessories2))
                .collect(Collectors.toList());
        // The handle is left when the parent reports an open ancestor for this shutter, otherwise
        // right.
        writeScheme(vs, new ShutterScheme(shutterScheme,
                getParent().hasOpenAncestor(this) ? ArchiveIf.Handle.left : ArchiveIf.Handle.right), scheme);
        // The same list is reused: the usage scheme gets the first entries plus one per non-empty
        // section.
        scheme.addAll(IntStream.range(0, sectionList.size())
                .filter(i -> !sectionList.get(i).matchesUse(ArchiveIf.Use.Empty))
                .mapToObj(i -> {
                    Section sec = sectionList.get(i);
                    ArchiveIf.Shape code = sec.getShape();
                    return new SamReport(i, 0, cornerIndex(sec.getSide()), (byte) code.ordinal(), 0.0, sec, accessories2);
                })
                .collect(Collectors.toList()));
        writeScheme(vs, new UsageScheme(), scheme);
    }

    /**
     * Repositions sections when move is applied.
     * <p>
     *
     * @param archive the archive
     * @param move the move to apply
     */
    @Override
    final void layoutChildren(CompsArchive archive, RealPoint move) throws ArchiveException {
        if (isBuilt()) {
            // A non-zero m_flag (vertical) takes both ends from cornerOf(..., false) instead of
            // cornerOf(..., true).
            int subheader = m_flag != 0 ? cornerOf(0, false) : cornerOf(0, true);
            int footboard = m_flag != 0 ? cornerOf(-1, false) : cornerOf(-1, true);
            int firstIdx = layoutSpaces();
            Space spc = new Space(space);
            double heights[];
            List<Integer> usage = new ArrayList<>();
            // Positioner lengths are added to the space only for rectangular shapes. usage records
            // the source section index for each copy placed.
            if (isRectangular2()) {
                // real dimensions are computed for shutter positioners
                heights = new double[vertexCount()];
                Section sec;
                for (int b = 0; b < sectionList.size(); b++) {
                    if ((sec = sectionList.get(b)).matchesUse(ArchiveIf.Use.ShutterPositioner)) {
                        Section box = new Section(sec);
                        // A positioner must set at least one of the position bits.
                        if (sec.getPosizione() == 0) {
                            throw new IllegalArgumentException();
                        }
                        if ((sec.getPosizione() & 1) != 0) {
                            addQuoteLoad(box, spc, heights, subheader);
                            usage.add(b);
                        }
                        if ((sec.getPosizione() & 4) != 0) {
                            addQuoteLoad(box, spc, heights, footboard);
                            usage.add(b);
                        }
                    }
                }
                spc.setAllValues(heights);
            }
            // compute slats layout
            int slatIdx = IntStream.range(0, sectionList.size())
                    .filter(i -> sectionList.get(i).matchesUse(ArchiveIf.Use.ShutterSlat))
                    .findFirst().getAsInt();
            double[] remains = { 0 };
            // The count is taken before fillAlongSpace, so compensators are inserted at that index.
            int secCount = sectionCount();
            fillAlongSpace(spc, sectionList.get(slatIdx), !isRectangular2(), m_flag != 0 ? Math.PI / 2 : 0, remains);
            // Padding keeps usage parallel to the sections, with every slat mapping back to the
            // slat template.
            while (usage.size() < sectionCount()) {
                usage.add(slatIdx);
            }
            double[] restantLength = { Double.MAX_VALUE };
            int[] vrtCompensature = { -1 }, hrztCompensature = { -1 };
            if (subheader >= 0) {
                // Both searches share restantLength. The footboard search therefore replaces the
                // subheader pick only with an equal or smaller excess, and its roles are swapped.
                findCompensator(0, remains[0], restantLength, vrtCompensature, hrztCompensature, (byte) 0x01);
            }
            if (footboard >= 0) {
                findCompensator(0, remains[0], restantLength, hrztCompensature, vrtCompensature, (byte) 0x04);
            }
            // add compensators as necessary
            if (vrtCompensature[0] >= 0) {
                Section compensator = positionSection(sectionList.get(vrtCompensature[0]), spc, subheader);
                removeSection(compensator);
                insertSection(secCount, compensator);
                // secCount is incremented so a second compensator goes after the first.
                usage.add(secCount++, vrtCompensature[0]);
            }
            if (hrztCompensature[0] >= 0) {
                Section compensator = positionSection(sectionList.get(hrztCompensature[0]), spc, footboard);
                removeSection(compensator);
                insertSection(secCount, compensator);
                usage.add(secCount, hrztCompensature[0]);
            }
            // redistribute accessories
            accIdxs.clear();
            for (AccIdx acc : accessories2) {
                // A flag of -1 attaches the accessory to the shutter itself. Otherwise flag minus
                // 2 is a source section index, so flag 5 goes to every section built from index 3.
                if (acc.getFlag() == -1) {
                    // position ones
                    accIdxs.add(new AccIdx(acc, m_flag));
                    continue;
                }
                for (int i = 0; i < usage.size(); i++) {
                    // section accessories
                    if (acc.getFlag() - 2 == usage.get(i)) {
                        sectionAt(i).getAccIdxs().add(new AccIdx(acc, (byte) 0));
                    }
                }
            }
            layoutAndApply(space, firstIdx, sectionCount());
        }// isBuilt
        super.layoutChildren(archive, move);
    }

    /**
     * Tells whether an accessory has the given mark.
     * <p>
     *
     * @param mark the mark
     * @return true if an accessory has the mark
     */
    @Override
    public final boolean containsAccessory(short mark) {
        // The shutter's own accessories are checked first. Only when none match is the mark
        // passed to the base.
        if (accessories2.stream().anyMatch(a -> mark == (a).getMark())) {
            return true;
        }
        return super.containsAccessory(mark);
    }

    /**
     * Finds acc idx of accessory with given mark.
     * <p>
     *
     * @param mark the mark
     * @return the acc index
     */
    @Override
    public final Optional<AccIdx> findAccIdx(short mark) {
        Optional<AccIdx> a;
        if ((a = AccIdx.findByMark(accessories2, mark)).isPresent()) {
            return a;
        }
        return super.findAccIdx(mark);
    }

    /**
     * Collects the accessories with the given mark.
     * <p>
     *
     * @param mark the mark
     * @return the list
     */
    @Override
    public final List<ArchiveIf> collectAccessories(short mark) {
        // Own accessories come first, then those of the base.
        List comps = AccIdx.filterByMark(accessories2, mark);
        comps.addAll(super.collectAccessories(mark));
        return comps;
    }

    /**
     * Applies body finish to the accessories.
     * <p>
     *
     * @param finish the finish
     */
    @Override
    public final void applyFinish(CompsArchive archive, Finish finish, byte inOut, int ch) {
        // Bit 0x04 of inOut selects the shutter accessories. The base is always called.
        if ((inOut & 0x04) != 0) {
            for (AccIdx comp : accessories2) {
                comp.applyFinish(archive, finish, ch);
            }
        }
        super.applyFinish(archive, finish, inOut, ch);
    }

    /**
     * Finds suitable build way and counts of wings.
     * <p>
     *
     * @param solution the solution
     * @param rec      the record to compute
     */
    @Override
    final void findWay(CompsSolution solution, WayInfo rec) {
        rec.wingCount = 0;   // no wings
        // A shutter has no wings. The way follows the solution's fixed-bead position.
        rec.way = solution.m_posGBFix == CompsSolution.GbPos.external ? ArchiveIf.Way.externalWay
                : ArchiveIf.Way.internalWay;
    }

    @Override
    public final void drawAll(CompsArchive archive, Graphics2D g, byte flags) {
        super.drawAll(archive, g, flags);
        // When m_flag is non-zero the shutter is drawn rotated 90 degrees.
        drawSlope(g, m_flag != 0 ? Math.PI / 2 : 0);
        draw(g);
    }
}
