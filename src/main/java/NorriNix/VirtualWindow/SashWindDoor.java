package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.Schemes;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.compsarchive.CompsSolution;

import com.beldenex.mathEx.RealPoint;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * component of virtual window corresponding to a window door 
 * who asks archive for a <c>WindDoor<c> subcomponent
 */
public class SashWindDoor extends VWWing {
    static final long serialVersionUID = -8897200252150692780L;

    public SashWindDoor() {
        // The flags are set before init() runs.
        super(res.getString("Anta_porta_a_vento"), "Fn|Rv Wn;Fn|Rv Wv;Fv|Wv;Fv|Wn;Fi|Rv Wn;Fi|Rv Wv");
        isReversed = true;
        wingMoved = true;
        init();
    }
    
    @Override
    public final byte getWingCount() {
        return 2;
    }
    
    /**
     * Gets the scheme for this window door.
     * <p>
     *
     * @return the scheme
     */
    @Override
    final Schemes.Scheme getScheme() {
        return Schemes.Scheme.windDoor;
    }
    
    /**
     * Gets the handle indices, which depend on the number of wings.
     * <p>
     * @return the array of indices
     */
    @Override
    public final int[] getHandleIndices() { 
        // One wing gives indices 0 and 1; any other count gives 10 and -10.
        int opening[] = new int[2];
        if(m_totWings == 1) {
            opening[0] = 0;
            opening[1] = 1;
        } else {
            opening[0] = 10;
            opening[1] = -10;
        }
        return opening;
    } 

    /**
     * Checks the space status for building the window door.
     * <h4>checks on parent</h4>
     * frame must be normal or internal door<br>
     * parent must exist and must not lie inside a sash<br>
     * <h4>checks on self</h4>
     * must have no concavity <br>
     * must be rectangular<br>
     * lower side must be empty<br>
     * no lateral side may be empty<br>
     * @throws SpaceException if operation is incompatible with game context
     * <p>
     */
    @Override
    final void refreshLayout() throws SpaceException {
        // look for parent frame and check compatible
        VirtualWindow parFrame = findAncestor(VWFrame.class).orElseThrow(() -> new SpaceException(SpaceException.Error.SASH_IN_FRAME));
        if (!(parFrame instanceof FrameNormal || parFrame instanceof FrameInternalDoor)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
        if (concaveCount() != 0) {
            throw new SpaceException(SpaceException.Error.INVALID_SPACE);
        }
        // A missing parent is raised as IllegalArgumentException rather than SpaceException, and
        // only after the frame and concavity checks pass.
        if (getParent() == null) {
            throw new IllegalArgumentException();
        }
        if(getParent().hasAncestor(VWSash.class)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
        // not rectangular unacceptable
        if (!isRectangular2()) {
            throw new SpaceException(SpaceException.Error.NOTRECT);
        }
        // the lower side must be empty
        if (!isEmptyUse(cornerOf(0, true))) {
            throw new SpaceException(SpaceException.Error.INF_NOTOPEN);
        }
        // neither lateral side may be empty
        if (isEmptyUse(cornerOf(0, false)) || isEmptyUse(cornerOf(-1, false))) {
            throw new SpaceException(SpaceException.Error.LAT_MISSING);
        }
    }

    /**
     * Sets positioning flags in shape context record.
     * <p>
     *
     * @param solution the solution
     * @param ref the result shape context
     */
    @Override
    final void setSolutionShapes(CompsSolution solution, BuildContext ref) {
        // Internal and external both use T shapes, but each takes the way opposite to its
        // position. Any other position leaves ref unchanged.
        switch (gbPosOf(solution)) {
            case internal -> {
                ref.leftShape = ArchiveIf.Shape.T;
                ref.rightShape = ArchiveIf.Shape.T;
                ref.m_way = ArchiveIf.Way.externalWay;
            }
            case external -> {
                ref.leftShape = ArchiveIf.Shape.T;
                ref.rightShape = ArchiveIf.Shape.T;
                ref.m_way = ArchiveIf.Way.internalWay;
            }
            case no -> {
                ref.leftShape = ArchiveIf.Shape.Tinf;
                ref.rightShape = ArchiveIf.Shape.Tinf;
                ref.m_way = ArchiveIf.Way.externalWay;
            }
            default -> {
            }
        }
    }

    /**
     * Provides the section weight of a side of a wing.
     * <p>
     *
     * @param side the side index
     * @param section the section
     * @param wing the wing index, negative for none
     * @return the weight
     */
    @Override
    final double getSlotWeight(int side, Section section, int wing) {
        // A WindDoor kind keeps the base weights; the rules below apply only to other kinds.
        if (m_kind == ArchiveIf.Kind.WindDoor) {
            return super.getSlotWeight(side, section, wing);
        }
        if (wing < 0) {
            return section.getSpost();
        } else if (side == wings[wing].cornerOf(0, true)) {
            return getSkirtingWidth(section);
        } else if (section.matchesUse(ArchiveIf.Use.Battuta)) {
            // Wing 0 halves the battuta on its last lateral side, and the other wings on their
            // first. With getSpostCentrale() of 60, that side weighs 30 and the rest weigh 60.
            if (m_totWings > 1) {
                // the battuta on the lateral side picked by the wing index takes half the weight
                if ((wing == 0 ? wings[wing].cornerOf(-1, false) : (wings[wing].cornerOf(0, false)))
                        == side) {
                    return section.getSpostCentrale() / 2.0;
                } else {
                    return section.getSpostCentrale();
                }
            }
            return section.getSpostCentrale();
        }
        // Sides that are neither lower nor battuta add no weight.
        return 0;
    }

    /**
     * Adds no wings for a wind door.
     * <p>
     * 
     * @param vs the build context
     * @throws ArchiveException if something wrong with archive component
     */
    @Override
    final void addWings(BuildContext vs) throws ArchiveException {
    }

    @Override
    final boolean buildSections(BuildContext vs) throws ArchiveException {
        VirtualWindow wing;
        for (int n = 0; n < m_totWings; n++) {
            wing = children[n];
            int lowerSide = wing.cornerOf(0, true);
            for (int i = 0; i < wing.vertexCount(); i++) {
                // With skirting set, the lower side gets no regular section, because the skirting
                // modules below fill it.
                if (i == lowerSide && m_skirting != 0) {
                    continue;
                }
                SectionInp input = new SectionInp(wing.useOf(i), m_kind, vs.m_way, vs.leftShape);
                input.setMode(SectionInp.Idx.way);
                input.setStyle(vs.solution.getSolution(ArchiveIf.Kind.WindDoor).m_styleOpen);
                input.setTubol(vs.solution.getSolution(ArchiveIf.Kind.WindDoor).m_tubolSash);
                input.setVerse(getVerse());
                appendSection(
                        input.buildSectionIn(vs.progress, vs.archive, vs.solution.getSolution(ArchiveIf.Kind.WindDoor), vs.getCompsSolution().m_ss),
                        n, i, vs);
                // Normal kind adds a WindDoor battuta on every side except the lower one.
                if (m_kind == ArchiveIf.Kind.Normal && i != lowerSide) {
                    addSectionInp(new SectionInp(ArchiveIf.Use.Battuta, ArchiveIf.Kind.WindDoor, vs.m_way, vs.m_tickness), vs, n, i, false);
                }
            }
            if (m_skirting != 0) {
                // add skirting module(s)
                SectionInp input = new SectionInp(wing.useOf(lowerSide), ArchiveIf.Kind.Normal,
                        vs.m_way.flipFor(vs.leftShape), vs.leftShape, vs.m_tickness);
                input.setVerse(getVerse());
                input.setStyle(vs.getCompsSolution().m_styleOpen);
                input.setTubol(vs.getCompsSolution().m_tubolSash);
                addSectionInp(input, vs, n, lowerSide, false);
                if (m_skirting > 1) {
                    // If the archive has no sub-skirting, the wing keeps its skirting module and
                    // the build goes on.
                    try {
                        addSectionInp(new SectionInp(ArchiveIf.Use.SubSkirting, vs.m_way.flipFor(vs.leftShape)), vs, n, lowerSide, false);
                    } catch (ArchiveException ex) {
                    }
                }
            }
            addDrips(vs, n);
            // Integer division: m_handle 3 puts the opening bar on wing 1, and m_handle 0 or 1
            // puts it on wing 0.
            if (n == m_handle / 2) {
                addClosingRods(vs, n);
            }
        }
        // Always false for this class.
        return false;
    }// buildSections

    @Override
    final boolean needsHinge(int startSide) {
        return super.needsHinge(startSide);
    }

    @Override
    final void drawHinges(Graphics2D g, int side) {
        Space wing = wings[side];
        // A negative handle side picks the first lateral corner, any other value the last. With no
        // such corner the call fails.
        int handleSide = side(side);
        int corner = wing.cornerOf(handleSide < 0 ? 0 : -1, false);
        if (corner < 0) {
            throw new IllegalArgumentException();
        }
        double height;
        // Hinges are drawn only when the side is taller than 128 (4 * 32). The two 16x32 boxes sit
        // at the two ends of the side.
        if (Math.abs(height = wing.coordDelta(corner, true)) > 4 * 32) {
            RealPoint p = new RealPoint(wing.position(corner));
            // For handleSide 1 each box spans x-24 to x-8, away from the handle.
            p.x -= handleSide * 16;
            g.draw(new Rectangle2D.Double(p.x - handleSide * 8, p.y - 16, 16, 32));
            p.y += height;
            g.draw(new Rectangle2D.Double(p.x - handleSide * 8, p.y - 16, 16, 32));
        }
    }

    @Override
    final void drawOpeningLine(Graphics2D g, int ch) {
        drawOpeningTriangle(g, vertical, ch);
    }

}
