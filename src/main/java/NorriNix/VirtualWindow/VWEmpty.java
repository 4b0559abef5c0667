/*
 * Empty glazing opening: an element with an outline but no profiles of its own. The ShapeSel
 * constructor builds a preset outline of 2000 units and then normalizes it. Most overrides return
 * fixed results or do nothing: not applicable, no panel, no properties, isEmpty true and no bead
 * position. replaceWith accepts only rectangular replacements, building only parses the type code,
 * and only a top-level opening is drawn.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.ClassListMap;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

/**
 * Specchiatura vuota
 *
 */
public class VWEmpty extends VirtualWindow implements Externalizable {

    static final long serialVersionUID = 1;

    public VWEmpty() {

        super(ArchiveIf.Use.Empty, " ", "Fn|P;Fm|P;Fi|P;Wn|P;Wp|P;Wc|P;Wi|P;Wb|P;Wv|P;Ws|P;Wd|P;Wa|P");
    }

    /**
     * Costruttore
     */
    public VWEmpty(final ShapeSel T) throws SpaceException {

        // this() sets the Empty use before any vertices are added.
        this();

        switch (T) {
            case obloH:
                // Two vertices, with both sides set to SideT.xCurve through the same point
                // (1000,0).
                addVertex(new RealPoint(2000, 0));
                addVertex(new RealPoint(0, 0));
                setSide(0, SideT.xCurve, new RealPoint(1000, 0));
                setSide(1, SideT.xCurve, new RealPoint(1000, 0));
                break;
            case obloV:
                // The vertical version uses vertices 2000 apart along y, with both curves through
                // (1000,1000).
                addVertex(new RealPoint(1000, 0));
                addVertex(new RealPoint(1000, 2000));
                setSide(0, SideT.xCurve, new RealPoint(1000, 1000));
                setSide(1, SideT.xCurve, new RealPoint(1000, 1000));
                break;
            case triangle:
                addVertex(new RealPoint(2000, 0));
                addVertex(new RealPoint(0, 0));
                addVertex(new RealPoint(1000, 2000));
                break;
            case rectangle:
                addVertex(new RealPoint(2000, 0));
                addVertex(new RealPoint(0, 0));
                addVertex(new RealPoint(0, 2000));
                addVertex(new RealPoint(2000, 2000));
                // Any other ShapeSel value adds no vertices, and normalization still runs.
                break;
        }

        // Orientation is normalized before the vertices, and both steps run after all vertices are
        // added.
        normalizeOrientation();
        normalizeVertices();
    }

    @Override
    public final boolean isApplicable(final boolean UC) {
        return false;
    }

    @Override
    final void refreshLayout() throws SpaceException {
    }

    @Override
    public final void fillPanel(final CompsArchive D,
            final ClassListMap M, final Frame C, final JPanel PA, final Rectangle R) throws ArchiveException {
    }

    @Override
    final void checkParent(final VirtualWindow PA) throws SpaceException {
        // Defers the check to its own parent; a top-level opening accepts any parent.
        if (getParent() != null) {
            getParent().checkParent(PA);
        }
    }

    @Override
    public final void replaceWith(final VirtualWindow SPA) throws SpaceException {
        // NOTRECT is thrown unless the replacement passes isRectangular2.
        if (!SPA.isRectangular2()) {
            throw new SpaceException(SpaceException.Error.NOTRECT);
        }
        super.replaceWith(SPA);
    }

    @Override
    public final void collectPoints(final ArrayList<RealPoint> points) {
        try {
            double[] offsets;
            // Every vertex gets an offset of 50.0, and only the point for vertex 0 is collected;
            // if computeVertexPoint fails, nothing is added.
            Arrays.fill(offsets = new double[vertexCount()], 50.0);
            points.add(new RealPoint(computeVertexPoint(offsets, 0)));
        } catch (SpaceException ex) {
        }
    }

    @Override
    final void editProperties(final Frame C, final CompsArchive D, final RealPoint P) throws ArchiveException {

    }

    @Override
    public final boolean isEmpty() {

        return true;
    }

    @Override
    final CompsSolution.GbPos getGbPos() {

        return null;
    }

    @Override
    final void hitTestSegment(final RealPoint P0,
            final RealPoint P1, final HitInfo HR) {

        // Every call throws, so callers must not hit-test segments on an empty opening.
        throw new IllegalArgumentException();
    }

    @Override
    final Section siblingSection(final Section section, final int end) {

        // Returns null when there is no neighbouring section at that end.
        return findNeighbor(section, end).orElse(null);
    }

    @Override
    final void measureSection(final Section S, final Space RG, final int F0, final int F1) throws ArchiveException {
    }

    @Override
    final void buildRecursive(final StringBuilder S, final BuildContext CXT) throws ArchiveException {
        // Building an empty opening only consumes its type code from S.
        parseTypeCode(S);
    }

    @Override
    final void drawFill(final CompsArchive arc, final Graphics2D g, final byte mode) {
        // non disegnare quelli compresi nelle altre specchiature
        if (getParent() == null) {
            super.draw(g);
        }
    }
}
