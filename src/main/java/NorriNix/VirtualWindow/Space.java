/*
 * Keeps a closed outline as a ring of vertices, where vertex i owns the side running to vertex
 * next(i): a straight segment or a circular arc whose center is stored as that vertex's handle.
 * Every vertex enters through insertVertex, which snaps it onto an existing X or Y alignment group
 * (or opens a new group in sorted place) and appends the side ending at it to a cached
 * GeneralPath; closePath or rebuildPath later adds the closing side. Most edits build a second
 * Space and copy it back through copyExcluding, so groups, indices and path are re-derived
 * together rather than patched. Size, extreme and area queries combine the alignment groups with
 * arc bulges, drawing methods render the path, handles and dimension labels, and externalization
 * stores vertices and groups and rebuilds the path when read.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf.Use;
import Comps.Section.Section;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.GraphicsStateSaver;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import lombok.SneakyThrows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.copySign;
import static java.lang.Math.cos;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

@SuppressWarnings("ALL")
public class Space implements Externalizable
{
	/**
	 * Localized strings for the curve-type dialog choices, its title and the Align descriptions
	 * all come from this bundle, loaded once per class.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");
	static final long serialVersionUID = 1L;
	/**
	 * Dialog choices used by applySide: entry 0 keeps the plain curve, entries 1 and 2 map to the
	 * P and N variants, and 1 and 2 are enabled or disabled on each call before the dialog shows.
	 */
	private static final CheckItem curveTypes[] = {new CheckItem(res.getString("Curva_a_tutto_sesto")), new CheckItem(res.getString("Curva_tangente_al_lato")), new CheckItem(res.getString("Curva_tangente_al_lato1"))};
	/**
	 * Static, so its selection and enabled states are shared by every Space; applySide resets the
	 * selection to 0 before each use.
	 */
	private static RadioList<CheckItem> curveChooser = new RadioList<>(curveTypes);
	/**
	 * Both fonts carry a y-flip so text reads upright under the y-flipped transforms built by
	 * viewTransform; the second also carries a quarter-turn rotation.
	 */
	static final Font labelFont, labelFontRotated;
	/**
	 * Ring order matters: vertex i's side ends at vertex next(i), and the integers stored in
	 * alignGroups are indices into this list.
	 */
	private ArrayList<Vertex> vertices = new ArrayList<>();
	/**
	 * Index 0 holds groups of vertex indices sharing an X coordinate, index 1 groups sharing a Y
	 * coordinate; insertVertex keeps each axis list in increasing coordinate order, and a group's
	 * first entry stands for the group's coordinate.
	 */
	private ArrayList<ArrayList<Integer>> alignGroups[] = new ArrayList[2]; //X or Y
	/**
	 * Not serialized; readExternal rebuilds it from the vertices.
	 */
	private transient GeneralPath path = new GeneralPath();

	static
	{
		// Matrix (1,0,0,-1) mirrors y; rotate then composes a -90 degree turn for the rotated
		// variant.
		AffineTransform txt = new AffineTransform(1, 0, 0, -1, 0, 0);
		labelFont = Font.decode("Arial-PLAIN-10").deriveFont(txt);
		txt.rotate(-Math.PI / 2);
		labelFontRotated = Font.decode("Arial-PLAIN-10").deriveFont(txt);
	}

	/**
	 * Writes the count, then per vertex the handle, position, use ordinal and side-type ordinal as
	 * single bytes, then the group array; readExternal reads in exactly this order, so the two
	 * must change together.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(vertices.size());
		for(Vertex v : vertices) {
			out.writeObject(v.handle);
			out.writeObject(v.position);
			out.writeByte((v.use).ordinal());
			out.writeByte(v.sideType.ordinal());
		}
		out.writeObject(alignGroups);
	}

	/**
	 * Turns each stored byte back into an enum through values(), so reordering the constants of
	 * Use or SideT would change the meaning of stored data.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int sz = in.readInt();
		vertices = new ArrayList<>();
		for(int i = 0; i < sz; i++) {
			Vertex v = new Vertex();
			v.handle = (RealPoint) in.readObject();
			v.position = (RealPoint) in.readObject();
			v.use = Use.values()[in.readByte()];
			v.sideType = SideT.values()[in.readByte()];
			vertices.add(v);
		}
		// Groups are read back as stored rather than re-derived, so they must still match the
		// vertex indices just read.
		alignGroups = (ArrayList<ArrayList<Integer>>[]) StorageFactory.readObject(in);
		// A fresh path gets every side, closing one included, and then closePath ends the subpath.
		path = new GeneralPath();
		rebuildPath();
		if(vertices.size() > 0)
			path.closePath();
	}

	/**
	 * Both axis slots get empty lists; every group lookup dereferences alignGroups[axis], so these
	 * must exist before any vertex is inserted.
	 */
	public Space()
	{
		Arrays.setAll(alignGroups, i -> new ArrayList<>());
	}

	/**
	 * Replays every vertex of v through insertVertex; the Vertex constructor copies positions and
	 * handles, so later edits to either Space don't touch the other.
	 */
	Space(Space v)
	{
		this();
		copyExcluding(v, -1);
	}

	/**
	 * Empties path, groups and vertices together; leaving any one filled would leave the
	 * index-based groups out of step with the vertex list.
	 */
	final void clear()
	{
		path.reset();
		Arrays.stream(alignGroups).forEach(ArrayList::clear);
		vertices.clear();
	}

	/**
	 * Adds the side from the last vertex back to vertex 0 and closes the subpath, since
	 * insertVertex only appends the side ending at each new vertex. Does nothing on an empty
	 * Space.
	 */
	private void closePath()
	{
		if(vertices.size() > 0) {
			appendSide(prev(0));
			path.closePath();
		}
	}

	final void copyFrom(Space v)
	{
		copyExcluding(v, -1);
	}

	/**
	 * Rebuilds this from v, skipping vertex exclude (-1 skips none). clear runs first, so v must
	 * not be this: callers pass new Space(this) when copying from themselves. Groups are
	 * re-derived, and indices after the skipped vertex drop by one.
	 */
	private void copyExcluding(Space v, int exclude)
	{
		clear();
		for(int i = 0; i < v.vertices.size(); i++) {
			if(i != exclude)
				copyVertex(v, i);
		}
		closePath();
	}

	/**
	 * Copies v with vertices index and next(index) moved to p1 and p2; those two become straight
	 * sides with zero handles but keep their uses, while every other vertex is copied unchanged.
	 */
	final void rebuildWithEnds(Space v, int index, RealPoint p1, RealPoint p2)
	{
		clear();
		for(int i = 0; i < v.vertices.size(); i++) {
			if(i == index) {
				insertVertex(new Vertex(Space.SideT.straight, v.useOf(i), p1, new RealPoint()));
			} else if(i == v.next(index)) {
				insertVertex(new Vertex(Space.SideT.straight, v.useOf(i), p2, new RealPoint()));
			} else
				copyVertex(v, i);
		}
		closePath();
	}

	@SuppressWarnings("WeakerAccess")
    public final int vertexCount() { return vertices.size(); }

	/**
	 * axis must be 0 or 1; any other value throws IllegalArgumentException.
	 */
	final int groupSize(int axis /* X==0, Y==1 */)
	{
		if(axis == 0 || axis == 1)
			return alignGroups[axis].size();
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Returns group i of the axis with wraparound: (i + size) % size maps -1 to the last group, so
	 * size 4 and i -1 give group 3. Returns null when the axis has no groups.
	 */
	final ArrayList<Integer> groupEntry(int i, int axis /* X==0, Y==1 */)
	{
		if(axis != 0 && axis != 1)
			throw new IllegalArgumentException();
		final int size = groupSize(axis);
		if(size == 0)
			return null;
		return alignGroups[axis].get((i + size) % size);
	}

	/**
	 * The group's coordinate is read from the position of its first vertex index.
	 */
	final RealPoint groupPoint(int i, int axis)
	{
		return position(groupEntry(i, axis).get(0));
	}

	private RealPoint visibleGroupPoint(int i, int axis)
	{
		return position(visibleGroup(i, axis).get(0));
	}

	/**
	 * Counts groups holding at least one vertex that starts its curve group; a group whose only
	 * members are second halves of c2 pairs (curveGroupStart(n) != n), that is the apex vertices
	 * applySide inserts, is not counted.
	 */
	private int visibleCount(int axis)
	{
		return (int) IntStream.range(0, groupSize(axis)).filter(j -> groupEntry(j, axis).stream().anyMatch(n -> curveGroupStart(n) == n)).count();
	}

	/**
	 * Coordinates of the visible groups in increasing order, X for axis 0 and Y otherwise.
	 */
	final double[] visibleValues(int axis)
	{
		final double[] res = new double[visibleCount(axis)];
		Arrays.setAll(res, i -> visibleGroupPoint(i, axis).getCoordinate(axis != 0));
		return res;
	}

	/**
	 * Same wrap as groupEntry but over visible groups only: nxt is the wanted rank, and the loop
	 * counts visible groups until it reaches it. With 3 visible groups and i -1, nxt is 2 and the
	 * third visible group is returned. Returns null when nothing is visible.
	 */
	private ArrayList<Integer> visibleGroup(int i, int axis /* X==0, Y==1 */)
	{
		final int vc = visibleCount(axis);
		if(vc == 0)
			return null;
		final int nxt = (i + vc) % vc;
		int r = 0;
		final int size = groupSize(axis);
		int j;
		for(j = 0; j < size; j++) {
			if(groupEntry(j, axis).stream().anyMatch(n -> curveGroupStart(n) == n)) {
				if(r < nxt)
					r++;
				else
					break;
			}
		}
		return alignGroups[axis].get(j);
	}

	/**
	 * Ring successor; the modulo wraps the last index to 0 and throws ArithmeticException on an
	 * empty Space.
	 */
	final int next(int index)
	{
		return (index + 1) % vertices.size();
	}

	/**
	 * Size is added before the modulo so index 0 yields size - 1 instead of a negative remainder.
	 */
	final int prev(int index)
	{
		return (index - 1 + vertices.size()) % vertices.size();
	}

	/**
	 * angles[0] gets the direction from the arc center to the side's start, angles[1] to its end;
	 * intersectHandle, alignHandle and area use them as the arc's angular limits.
	 */
	final private void fillAngles(int index, double[] angles)
	{
		angles[0] = handle2(index).angleTo(position(index));
		angles[1] = handle2(index).angleTo(position(next(index)));
	}

	final double segmentAngle(int op)
	{
		return position(op).angleTo(position(next(op)));
	}

	/**
	 * Offsets vertex by dist using side op's slope and the direction of the following side when
	 * reverse, otherwise of the preceding side.
	 */
	final RealPoint pointAlongSegment(RealPoint vertex, int op, double dist, boolean reverse)
	{
		return vertex.offsetAt(segmentAngle(reverse ? next(op) : prev(op)), segmentSlope(op), dist);
	}

	/**
	 * Combines the outgoing direction of side op with the negated direction toward prev(op)
	 * through Utils.normalizeTurn; applySide tests its sine and tangent to decide whether a side
	 * may be curved.
	 */
	final double turnAngle(int op)
	{
		return Utils.normalizeTurn(segmentAngle(op), -position(op).angleTo(position(prev(op))));
	}

	final double segmentSlope(int op)
	{
		return position(op).slopeTo(position(next(op)));
	}

	final RealPoint segmentMidpoint(int op)
	{
		return position(op).midpoint(position(next(op)));
	}

	final RealPoint position(int n)
	{
		return vertices.get(n).position;
	}

	final RealPoint handle2(int n)
	{
		return vertices.get(n).getHandle();
	}

	final double handleDistance(int n)
	{
		return position(n).distanceTo(handle2(n));
	}

	/**
	 * Radius and chord length for a curved side, null for a straight side or a negative n.
	 */
	final double[] handleParams(int n)
	{
		if(n >= 0 && isCurve(n))
			return new double[]{handleDistance(n), segmentLength(n)};
		else
			return null;
	}

	final Line2D.Double segmentLine(int from)
	{
		return position(from).lineTo(position(next(from)));
	}

	final double segmentLength(int op)
	{
		return position(op).distanceTo(position(next(op)));
	}

	/**
	 * Out-of-range indices give null rather than throwing.
	 */
	final SideT sideType(int op)
	{
		if(op < 0 || op >= vertices.size()) return null;
		return vertices.get(op).getSideType();
	}

	final Use useOf(int n)
	{
		return vertices.get(n).getUse();
	}

	final boolean isEmptyUse(int n)
	{
		return useOf(n) == Use.Empty;
	}

	/**
	 * Throws NOTCLOSE if any vertex's emptiness equals open: true demands that no side has
	 * Use.Empty, false that every side has it.
	 */
	final void checkAllClosed(boolean open) throws SpaceException
	{
		final boolean anyOpen = IntStream.range(0, vertices.size()).anyMatch(n -> isEmptyUse(n) == open);
		if(anyOpen)
			throw new SpaceException(SpaceException.Error.NOTCLOSE);
	}

	/**
	 * A rectangle needs every side non-empty and a path whose Area is a single axis-aligned
	 * rectangle.
	 */
	final void validateRectangle() throws SpaceException
	{
		checkAllClosed(true);
		if(!isRectangular2())
			throw new SpaceException(SpaceException.Error.NOTRECT);
	}

	/**
	 * Curved sides return the arc length 2r·asin(c/2r) from chord c and radius r; r 100 and chord
	 * 141.42 give 2·100·π/4 ≈ 157.08, a quarter circle. A chord longer than 2r yields NaN.
	 */
	final double sideLength(int i)
	{
		final double lineSide = segmentLength(i);
		if(isCurve(i)) {
			final double r = handleDistance(i);
			return 2 * r * asin(lineSide / 2 / r);
		}
		return lineSide;
	}

	final boolean contains(Point2D p)
	{
		return path.contains(p);
	}

	Shape shape()
	{
		return path;
	}

	public final Rectangle bounds()
	{
		return path.getBounds();
	}

	/**
	 * Judged on the drawn path through java.awt.geom.Area, not on vertex coordinates.
	 */
	public final boolean isRectangular2()
	{
		Area a = new Area(path);
		return a.isRectangular();
	}

	/**
	 * Puts the arc center of a curved side, or null for a straight one, into edge and reports
	 * whether the side is an outer curve; index must be in range.
	 */
	final boolean fillHandle(int index, Holder<RealPoint> edge)
	{
		final SideT st = sideType(index);
		edge.setItem(st != SideT.straight ? handle2(index) : null);
		return st.isOuterCurve();
	}

	/**
	 * Starts from the first or last visible group coordinate, the vertex extreme, and for
	 * non-rectangular outlines pushes it outward by an arc's bulge (curveOffset) where that arc
	 * can reach past the vertices along the searched axis.
	 */
	@SuppressWarnings("AssignmentToMethodParameter")
	private double extremeCoord(boolean findLow, boolean searchVertical)
	{
		// Y groups (axis 1) are read when searchVertical, X groups otherwise; getCoordinate(true)
		// selects Y throughout this class.
		double extr = visibleGroupPoint(findLow ? 0 : visibleCount(searchVertical ? 1 : 0) - 1, searchVertical ? 1 : 0).getCoordinate(searchVertical);
		if(!isRectangular2()) {
			for(int i = 0; i < vertices.size(); ++i) {
				final SideT type = sideType(i);
				int j = next(i);
				// only outer curves and the first side of a c2 curve can bulge beyond the vertices
				boolean testBend;
				switch(type)
				{
					case c2Curve:
						// Only the first half of a c2 pair is tested, with j moved past the apex
						// vertex so the chord spans both halves.
						testBend = i == curveGroupStart(i);
						if(testBend)
							j = next(j);
						break;
					case straight:
						testBend = false;
						break;
					default:
						testBend = !type.isInnerCurve();
						break;
				}
				boolean curved = false;
				// An arc can bulge in Y only if its chord is near horizontal (|tan| < 0.9) and in
				// X only if near vertical (|tan| > 1.1); chords in between are skipped.
				if(testBend) {
					if(searchVertical) {
						curved = abs(tan(position(i).angleTo(position(j)))) < 0.9;
					} else {
						curved = abs(tan(position(i).angleTo(position(j)))) > 1.1;
					}
				}
				if(curved) {
					final double endAngle = handle2(i).angleTo(position(i));
					double bend = curveOffset(i);
					// The sign, from the direction of the start vertex seen from the center, tells
					// whether the bulge points toward lower or higher coordinates; only a bulge on
					// the searched side can replace extr.
					double sign;
					if(searchVertical)
						sign = -copySign(1, cos(endAngle));
					else
						sign = copySign(1, sin(endAngle));
					if (findLow) {
						double v;
						if (sign < 0 && (v = position(i).getCoordinate(searchVertical) - bend) < extr)
							extr = v;
					} else {
						double v;
						if (sign > 0 && (v = position(i).getCoordinate(searchVertical) + bend) > extr)
							extr = v;
					}
				}
			}
		}
		return extr;
	}

	/**
	 * A circle's two vertices lie on the circle, so group extremes would miss its extent; the path
	 * bounds are used instead.
	 */
	@SuppressWarnings("BooleanParameter")
	public final double minCoord(boolean searchY)
	{
		if(isCircle()) {
			final Rectangle2D bounds = path.getBounds2D();
			if(searchY)
				return bounds.getY();
			else
				return bounds.getX();
		} else
			return extremeCoord(true, searchY);
	}

	@SuppressWarnings("BooleanParameter")
	public final double maxCoord(boolean searchY)
	{
		if(isCircle()) {
			final Rectangle2D bounds = path.getBounds2D();
			if(searchY)
				return bounds.getMaxY();
			else
				return bounds.getMaxX();
		} else
			return extremeCoord(false, searchY);
	}

	/**
	 * Width and height including arc bulges, as (X span, Y span).
	 */
	final RealPoint sizeVector()
	{
		return new RealPoint(maxCoord(false) - minCoord(false), maxCoord(true) - minCoord(true));
	}

	@SuppressWarnings({"BooleanParameter", "MethodNamesDifferingOnlyByCase"})
	public final double span(boolean searchY)
	{
		return maxCoord(searchY) - minCoord(searchY);
	}

	/**
	 * Signed change of one coordinate along the side, end minus start.
	 */
	final double coordDelta(int vertex, boolean vertical)
	{
		final RealPoint p0 = position(vertex), p1 = position(next(vertex));
		return p1.getCoordinate(vertical) - p0.getCoordinate(vertical);
	}

	/**
	 * For non-circles this is the distance between first and last visible groups per axis, so arc
	 * bulges are left out, unlike sizeVector and span.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public final RealPoint computeSize()
	{
		if(isCircle())
			return new RealPoint(span(false), span(true));
		else {
			RealPoint size = new RealPoint();
			for(int i = 0; i < 2; i++)
				size.setCoordinate(i != 0, visibleGroupPoint(visibleCount(i) - 1, i).getCoordinate(i != 0) - visibleGroupPoint(0, i).getCoordinate(i != 0));
			return size;
		}
	}

	/**
	 * The result is divided by 1E06, so an outline 1000 by 1000 in drawing units returns 1.0.
	 */
	@SuppressWarnings("MagicNumber")
	public final double area()
	{
		double res;
		// Rectangles multiply adjacent sides 0 and 1; circles use πr² with vertex 0's radius.
		if(isRectangular2()) {
			res = sideLength(0) * sideLength(1);
		} else if(isCircle()) {
			res = handleDistance(0) * handleDistance(0) * PI;
		} else {
			//Formula Gauss/Green
			res = -IntStream.range(0, vertices.size()).mapToDouble(i -> ((position(i).x * position(i + 1 < vertices.size() ? i + 1 : 0).y) - (position(i + 1 < vertices.size() ? i + 1 : 0).x * position(i).y))).sum() / 2;
			double[] angles = new double[2];
			res += IntStream.range(0, vertices.size()).filter(this::isCurve).mapToDouble(i -> {
				fillAngles(i, angles);
				// Each arc adds the circular segment between chord and arc, r²(θ − sin θ)/2, with
				// θ the normalized angle between the center-to-end directions; the angles array is
				// reused for every side.
				double theta = Utils.normalizeTurn(angles[0], -angles[1]);
				return handleDistance(i) * handleDistance(i) * (theta - sin(theta)) / 2;
			}).sum();
		}
		return res / 1E06;
	}

	static boolean segmentsIntersect(final RealPoint s0, final RealPoint s1, final RealPoint t0, final RealPoint t1)
	{
		return s0.lineTo(s1).intersectsLine(t0.lineTo(t1));
	}

	/**
	 * Lines are given in point-slope form; an infinite slope marks a vertical line and is solved
	 * by substitution. (0,0) with slope 1 and (0,2) with slope -1 meet at (1,1). Equal finite
	 * slopes divide by zero and give infinite or NaN coordinates, which computeVertexPoint tests
	 * for.
	 */
	static RealPoint intersectLines(final RealPoint source1, double slope1, final RealPoint source2, double slope2)
	{
		if(Double.isInfinite(slope2))
			return new RealPoint(source2.x, source1.y + slope1 * (source2.x - source1.x));
		else if(Double.isInfinite(slope1))
			return new RealPoint(source1.x, source2.y + slope2 * (source1.x - source2.x));
		else
			return new RealPoint((source2.y - source1.y + source1.x * slope1 - source2.x * slope2) / (slope1 - slope2), (slope1 * source2.y - slope2 * source1.y + slope2 * slope1 * (source1.x - source2.x)) / (slope1 - slope2));
	}

	/**
	 * Intersects the perpendicular bisector of p0–p1 with the line through q0 perpendicular to
	 * q0–q1; the result is equidistant from p0 and p1, and when q0 is one of them it is the center
	 * of a circle tangent to q0–q1 there. A horizontal segment gives slope -1/0 = -Infinity, which
	 * intersectLines treats as vertical.
	 */
	private static RealPoint perpendicularIntersection(final RealPoint p0, final RealPoint p1, final RealPoint q0, final RealPoint q1)
	{
		return intersectLines(p0.midpoint(p1), -1 / p0.slopeTo(p1), q0, -1 / q0.slopeTo(q1));
	}

	final boolean segmentCrosses(int i, RealPoint v, RealPoint u)
	{
		return segmentsIntersect(position(i), position(next(i)), v, u);
	}

	final RealPoint intersectOffset(int i, RealPoint v, double slope)
	{
		// slope is the slope of the line through v. A line parallel to the side gives null,
		// as does a crossing outside the side's ends.
		if(Utils.isNear(segmentSlope(i), slope) || Double.isInfinite(segmentSlope(i)) && Double.isInfinite(slope))
			return null;
		final RealPoint p = intersectLines(position(i), segmentSlope(i), v, slope);
		if(p.isOnSegment(position(i), position(next(i))))
			return p;
		else
			return null;
	}

	/**
	 * Classifies the vertex by which side of the previous side's line the next vertex falls on
	 * (Line2D.relativeCCW below 0); which turn counts as concave follows the ring's orientation.
	 */
	final boolean isConcave(int index)
	{
		return segmentLine(prev(index)).relativeCCW(position(next(index)).toPoint2D()) < 0;
	}

	final int concaveCount()
	{
		return (int) IntStream.range(0, vertices.size()).filter(this::isConcave).count();
	}

	/**
	 * Numbers the four axis corners: 0 first Y group, 1 first X group, 2 last Y group, 3 last X
	 * group; returns 4 when index is none of them.
	 */
	final short cornerIndex(int index)
	{
		boolean res[] = {true, false};
		short idx = 0;
		for(int c = 0; c >= -1; -- c) {
			for(int i = 0; i < 2; i++) {
				if(index == cornerOf(c, res[i]))
					return idx;
				idx++;
			}
		}
		return idx;
	}

	final int firstHorizontalCorner()
	{
		return cornerOf(0, true);
	}

	final int firstVerticalCorner()
	{
		return cornerOf(0, false);
	}

	final int lastHorizontalCorner()
	{
		return cornerOf(-1, true);
	}

	final int lastVerticalCorner()
	{
		return cornerOf(-1, false);
	}

	/**
	 * Looks for a straight side whose two ends form the whole first (which 0) or last (which -1)
	 * group, Y groups for horizontal sides and X groups for vertical ones. Returns the vertex
	 * starting that side, or -1 when the group has other than two members, they aren't neighbours,
	 * or the side is curved.
	 */
	final int cornerOf(int which, boolean hor)
	{
		ArrayList<Integer> res = groupEntry(which, hor ? 1 : 0);
		if(res.size() != 2)
			return -1;
		int cornerN = res.get(0);
		// If the second member precedes the first, the side starts at that predecessor; if it
		// follows, the first member already starts it.
		if(res.get(1) == prev(cornerN))
			cornerN = prev(cornerN);
		else if(res.get(1) == next(cornerN))
			;
		else
			return -1;
		if(isCurve(cornerN))
			return -1;
		return cornerN;
	}

	final boolean isCurve(int n)
	{
		return sideType(n) != SideT.straight;
	}

	/**
	 * A full circle is stored as exactly two vertices whose sides are both arcs.
	 */
	final boolean isCircle()
	{
		return vertices.size() == 2 && isCurve(0) && isCurve(1);
	}

	final boolean hasCurve()
	{
		return IntStream.range(0, vertices.size()).anyMatch(this::isCurve);
	}

	/**
	 * Whether the side from i0, or for a c2 pair the span over both halves, ends at the same X or
	 * Y coordinate it starts at.
	 */
	private boolean sideTest(int i0, SideT st, boolean vertical)
	{
		int iend = next(i0);
		if(st == SideT.c2Curve)
			iend = next(iend);
		final RealPoint p0 = position(i0), p1 = position(iend);
		return p0.sameCoordinate(p1, vertical);
	}

	/**
	 * Leaves m untouched for circles and when no side matches; otherwise records the first
	 * matching curve, normalized to its group start so both c2 halves report the same side.
	 */
	final void findCurveAt(MeasureState m, RealPoint p)
	{
		if(isCircle())
			return;
		IntStream.range(0, vertices.size()).filter(i -> curveCrosses(i, sideType(i), handle2(i), p)).findFirst().ifPresent(i -> {
			m.unit = curveGroupStart(i);
			m.type = MeasureState.Type.curve;
		});
	}

	/**
	 * The second half of a c2 pair maps to its predecessor: after curving side 2 as c2, vertices 2
	 * and 3 are both c2Curve and curveGroupStart(3) is 2. Other sides map to themselves.
	 */
	private int curveGroupStart(int i)
	{
		if(sideType(i) == SideT.c2Curve)
			if(sideType(prev(i)) == SideT.c2Curve)
				return prev(i);
			else
				return i;
		else
			return i;
	}

	/**
	 * True when side n or either neighbouring side is curved; applySide refuses to curve such a
	 * side.
	 */
	final boolean touchesCurve(int n)
	{
		return !(!isCurve(n) && !isCurve(prev(n)) && !isCurve(next(n)));
	}

	final boolean isSlanted(int i)
	{
		return !isAxisAligned(i, false) && !isAxisAligned(i, true);
	}

	final boolean isAxisAligned(int n, boolean searchY)
	{
		final RealPoint p0 = position(n), p1 = position(next(n));
		return p0.sameCoordinate(p1, searchY);
	}

	final void setUse(int n, Use use)
	{
		vertices.get(n).setUse(use);
	}

	final void setSide(int idx, SideT st, RealPoint hn)
	{
		vertices.get(idx).setSideAndHandle(st, hn);
	}

	/**
	 * Draws a red dimension line from v to vertex i's position with the chosen coordinate replaced
	 * by v's, marks both ends, and labels it with len truncated to an int on a white box.
	 */
	@SneakyThrows
	@SuppressWarnings("SuspiciousNameCombination")
	final void drawDimension(Graphics2D g2, RealPoint v, int i, double len, boolean vertical)
	{
		g2.setColor(Color.red);

		RealPoint p = new RealPoint(position(i));
		p.setCoordinate(vertical, v.getCoordinate(vertical));
		RealPoint txtPos = v.midpoint(p);
		g2.draw(p.lineTo(v));
		try(GraphicsStateSaver wrap = new GraphicsStateSaver(g2)) {
			AffineTransform adjTxt;
			// The inverse of the current scale keeps the derived font at a fixed size on screen at
			// any zoom; a zero scale throws NoninvertibleTransformException, which skips marks and
			// label after the line is already drawn.
			adjTxt = AffineTransform.getScaleInstance(g2.getTransform().getScaleX(), g2.getTransform().getScaleY()).createInverse();
			if(!vertical)
				adjTxt.rotate(-PI / 2);
			// Marker half-size of 3 device pixels converted to user units.
			final int dim = (int) (3 / g2.getTransform().getScaleX());
			g2.fill3DRect((int) v.x - dim, (int) v.y - dim, dim * 2 + 1, dim * 2 + 1, true);
			g2.fill3DRect((int) p.x - dim, (int) p.y - dim, dim * 2 + 1, dim * 2 + 1, true);

			FontRenderContext frc = g2.getFontRenderContext();
			final Font f = labelFont.deriveFont(adjTxt);
			TextLayout layout = new TextLayout(Integer.toString((int) len), f, frc);
			// The label moves off the line by one font size along the chosen axis before its
			// background box, padded by 4 units on each side, is computed.
			txtPos.advance(vertical, f.getSize());
			Rectangle2D r = layout.getBounds();
			r.setRect(r.getX() + txtPos.x - 4, r.getY() + txtPos.y - 4, r.getWidth() + 8, r.getHeight() + 8);
			g2.setColor(Color.white);
			g2.fill(r);
			g2.setColor(Color.red);
			layout.draw(g2, (float) txtPos.x, (float) txtPos.y);
		} catch(NoninvertibleTransformException ignore) {
		}
	}

	/**
	 * Draws nothing when any side is curved. Each vertex gets a 31-unit circle and light gray
	 * guides across ±32767; the active vertex is red, and without drawCurves so is the vertex
	 * after it, marking both ends of the active side.
	 */
	@SuppressWarnings("MagicNumber")
	public final void drawHandles(Graphics2D g2, boolean drawCurves, int activeVertex)
	{
		if(hasCurve())
			return;
		Color stdColor = g2.getColor();
		for(int i = 0; i < vertices.size(); i++) {
			final RealPoint hn = position(i);
			if((i == activeVertex || (!drawCurves && activeVertex == prev(i))))
				g2.setColor(Color.red);
			else
				g2.setColor(stdColor);
			g2.drawOval((int) hn.x - 15, (int) hn.y - 15, 31, 31);
			g2.setColor(Color.lightGray);
			g2.drawLine(-32767, (int) hn.y, 32767, (int) hn.y);
			g2.drawLine((int) hn.x, -32767, (int) hn.x, 32767);
		}
	}

	final void draw(Graphics2D g2)
	{
		g2.setColor(Color.black);
		g2.draw(path);
	}

	/**
	 * Fits the outline's size, plus a 64-unit margin in preview, into clip: scale is written per
	 * axis, capped at 2 on both axes when x exceeds 2, and clip shrinks to the scaled size,
	 * centered in the old clip when scaleTo or kept at its origin otherwise.
	 */
	@SuppressWarnings({"BooleanParameter", "NumericCastThatLosesPrecision"})
	final void fitToRect(final Rectangle2D.Double clip, boolean scaleTo, boolean preview, RealPoint scale)
	{
		RealPoint sz = new RealPoint(sizeVector());
		if(preview) {
			sz.x += 64.0;
			sz.y += 64.0;
		}
		scale.x = clip.width / sz.x;
		scale.y = clip.height / sz.y;
		scale.normalize();
		if(scale.x > 2) {
			scale.x = 2.0;
			scale.y = 2.0;
		}
		final RealPoint adjStep = new RealPoint(sz.x * scale.x, sz.y * scale.y);
		if(scaleTo)
			clip.setRect(clip.x + (clip.width - adjStep.x) / 2, clip.y + (clip.height - adjStep.y) / 2, adjStep.x, adjStep.y);
		else {
			clip.setRect(clip.x, clip.y, adjStep.x, adjStep.y);
		}
	}

	/**
	 * Maps v from view back to model: transform by aChg, subtract the clip origin, divide by step,
	 * then shift by the min corner and the 32-unit preview margin.
	 */
	@SuppressWarnings({"NumericCastThatLosesPrecision", "AssignmentToMethodParameter"})
	final void mapToView(RealPoint v, AffineTransform aChg, Rectangle2D.Double cl, RealPoint step)
	{
		Point2D.Double dest = new Point2D.Double();
		aChg.transform(v.toPoint2D(), dest);
		v.x = (dest.x - cl.x) / step.x + minCoord(false) - 32.0;
		v.y = (dest.y - cl.y) / step.y + minCoord(true) - 32.0;
	}

	/**
	 * Builds a y-flipped model-to-view transform placing min X gap units from the left and max Y
	 * gap units from the top. With no extent the scale is fixed at 0.25; otherwise it is the
	 * largest fitting both axes, so size 1000×1000, extent 600×600 at the origin and gap 32 give
	 * step 600/1064 ≈ 0.564 and put (minX, maxY) at about (18, 18).
	 */
	@SuppressWarnings({"MagicNumber", "NumericCastThatLosesPrecision"})
	public final AffineTransform viewTransform(Rectangle2D extent, boolean preview)
	{
		RealPoint sz = sizeVector();
		final int gap = preview ? 32 : 0;
		if(extent == null)
			return new AffineTransform(0.25, 0, 0, -0.25, ((gap - minCoord(false)) * 0.25), ((gap + maxCoord(true)) * 0.25));
		else {
			double step = Math.min(extent.getWidth() / (sz.x + gap * 2), extent.getHeight() / (sz.y + gap * 2));
			return new AffineTransform(step, 0, 0, -step, ((gap - minCoord(false)) * step + extent.getX()), ((gap + maxCoord(true)) * step + extent.getY()));
		}
	}

	/**
	 * For an arc the infinite line through a and b is cut with the arc's circle and a hit must lie
	 * both on the arc and between a and b; for a straight side the two segments are tested
	 * directly.
	 */
	final boolean hitsSegment(RealPoint a, RealPoint b, int side)
	{
		if(isCurve(side)) {
			RealPoint[] puAngle = intersectHandle(a, a.slopeTo(b), side);
			boolean res = Arrays.stream(puAngle).anyMatch(l -> l != null && l.isOnSegment(a, b));
			if(res)
				return true;
		} else {
			if(segmentCrosses(side, a, b))
				return true;
		}
		return false;
	}

	/**
	 * Fresh copies, so callers may change them without moving vertices.
	 */
	final RealPoint[] segmentEnds(int i)
	{
		return new RealPoint[]{new RealPoint(position(i)), new RealPoint(position(next(i)))};
	}

	/**
	 * Two points offset sideways by -1 and +1 from on, or from the side's midpoint when on is
	 * null, relative to the side's direction.
	 */
	static RealPoint[] perpendicularPair(RealPoint[] side, RealPoint on)
	{
		if(on == null)
			on = side[0].midpoint(side[1]);
		return new RealPoint[]{on.offsetSideways(side[0].angleTo(side[1]), -1), on.offsetSideways(side[0].angleTo(side[1]), +1)};
	}

	/**
	 * Two points built from the arc center with distances radius - 1 and radius + 1, bracketing
	 * the arc.
	 */
	final RealPoint[] handleEndpoints(RealPoint[] side, int idx)
	{
		return new RealPoint[]{handle2(idx).offsetSideways(side[0].angleTo(side[1]), handleDistance(idx) - 1), handle2(idx).offsetSideways(side[0].angleTo(side[1]), handleDistance(idx) + 1)};
	}

	/**
	 * Builds a probe from the arc center hn, moved along the chord's normal by the center-to-p
	 * distance with a direction set by the curve sign and the side's direction, and reports
	 * whether the segment from the probe to p crosses side i0's chord. Straight or null types
	 * never match.
	 */
	private boolean curveCrosses(int i0, SideT curve, RealPoint hn, RealPoint p)
	{
		if(curve == null || curve == SideT.straight)
			return false;
		double deltaSide = curve.sideSign() * hn.distanceTo(p);
		boolean vertical;
		double slope = segmentSlope(i0);
		// vertical becomes true for a near-horizontal side, whose normal is vertical; otherwise
		// slope turns into the normal's slope, so a vertical side gives -1/∞ = -0 and a purely
		// horizontal offset.
		if(!(vertical = Utils.isNear(slope, 0.0)))
			vertical = Double.isInfinite(slope = -1 / slope);
		double pAngle = segmentAngle(i0);
		RealPoint probe;
		if(vertical) {
			if(cos(pAngle) < 0)
				deltaSide = -deltaSide;
			probe = new RealPoint(hn.x, hn.y + deltaSide);
		} else {
			if(sin(pAngle) < 0)
				deltaSide = -deltaSide;
			// Splits deltaSide along the normal, whose direction vector (1, slope) has length
			// √(slope²+1).
			final double rl = deltaSide / sqrt(slope * slope + 1);
			probe = new RealPoint(hn.x - rl, hn.y - slope * rl);
		}
		return segmentCrosses(i0, probe, p);
	}

	/**
	 * Returns a new Space, leaving this unchanged, with vertex nv moved to p when resize, or with
	 * a new vertex after nv at p (the side's midpoint when p is null). p is changed in place: a
	 * coordinate within 32 of a group's is set to it, so x 1020 next to a group at 1000 becomes
	 * 1000. Throws INV_AREA if the result crowds or crosses itself.
	 */
	final Space moveVertex(int nv, RealPoint p, boolean resize) throws SpaceException
	{
		if(!resize && p == null)
			p = segmentMidpoint(nv);
		for(int axis = 0; axis < 2; axis++) {
			for(int i = 0; i < groupSize(axis); i++) {
				final int pk = groupEntry(i, axis).get(0);
				final RealPoint pv = position(pk);
				final double vc = pv.getCoordinate(axis != 0);
				if(Math.abs(vc - p.getCoordinate(axis != 0)) < 32.0) {
					p.setCoordinate(axis != 0, vc);
					break;
				}
			}
		}
		// After copyUpTo, nv still names the vertex before the inserted one, so it advances to the
		// new vertex.
		Space shrink = resize ? new Space(this) : copyUpTo(nv, p);
		if(resize)
			shrink.position(nv).set(p);
		else
			nv = shrink.next(nv);
		// Checks the changed vertex cur against the rest: every other vertex must be at least 128
		// away, every side not ending at cur at least 128 from it, and neither of its two sides
		// may cross a non-adjacent side.
		for(int i = 0, n = shrink.vertices.size(), cur = nv; i < n; i++) {
			if(i == cur) continue;
			if(shrink.position(i).distanceTo(shrink.position(cur)) < 128.0)
				throw new SpaceException(SpaceException.Error.INV_AREA);
			if(i == shrink.prev(cur))
				continue;
			if(shrink.segmentLine(i).ptSegDist(shrink.position(cur).toPoint2D()) < 128.0)
				throw new SpaceException(SpaceException.Error.INV_AREA);
			// Side prev(prev(cur)) shares an end with the incoming side and side next(cur) with
			// the outgoing one, so each is left out of its own crossing test.
			if(i != shrink.prev(shrink.prev(cur)) && segmentsIntersect(shrink.position(i), shrink.position(shrink.next(i)), shrink.position(shrink.prev(cur)), shrink.position(cur)))
				throw new SpaceException(SpaceException.Error.INV_AREA);
			if(i != shrink.next(cur) && segmentsIntersect(shrink.position(i), shrink.position(shrink.next(i)), shrink.position(cur), shrink.position(shrink.next(cur))))
				throw new SpaceException(SpaceException.Error.INV_AREA);
		}
		return shrink;
	}

	/**
	 * The Vertex constructor copies position and handle, so snapping in insertVertex changes only
	 * the copy.
	 */
	private void copyVertex(Space v, int i)
	{
		final Vertex vtex = v.vertices.get(i);
		insertVertex(new Vertex(vtex.getSideType(), vtex.getUse(), vtex.getPosition(), vtex.getHandle()));
	}

	/**
	 * New vertices start straight, with Use.Empty and a zero handle.
	 */
	final void addVertex(RealPoint v)
	{
		insertVertex(new Vertex(SideT.straight, Use.Empty, v, new RealPoint()));
	}

	/**
	 * Appends v at the end of the ring and files it into one group per axis. A group at the same
	 * coordinate absorbs v and forces v's coordinate to the group's exact value; otherwise v opens
	 * a group where the first larger coordinate was found. With X groups at 0 and 1000 and v.x
	 * 500, the scan stops at 1000 and [index] lands between them.
	 */
	private void insertVertex(Vertex v)
	{
		final int index = vertices.size();
		for(int axis = 0; axis < 2; axis++) {
			int j = 1;
			int fidx;
			for(fidx = 0; fidx < groupSize(axis); fidx++) {
				ArrayList<Integer> idx = groupEntry(fidx, axis);
				final RealPoint tp = position(idx.get(0));
				if(tp.sameCoordinate(v.position, axis != 0)) {
					//NOTE: added vertex is combined in exist group
					v.position.setCoordinate(axis != 0, tp.getCoordinate(axis != 0));
					idx.add(index);
					j = 0;
					break;
				} else if(tp.getCoordinate(axis != 0) > v.position.getCoordinate(axis != 0)) {
					break;
				}
			}
			// j stays 1 when no group absorbed v; fidx is then the sorted insertion point, or the
			// end of the list.
			if(j != 0) {
				//NOTE: added vertex forms new exclusive group
				ArrayList<Integer> idx = new ArrayList<>(Arrays.asList(index));
				alignGroups[axis].add(fidx, idx);
			}
		}
		// Only the side ending at v is drawn, from index - 1; the first vertex just starts the
		// subpath, and the closing side is left to closePath or rebuildPath.
		vertices.add(index, v);
		if(index > 0)
			appendSide(index - 1);
		else
			path.moveTo((float) v.position.x, (float) v.position.y);
	}

	/**
	 * Copy with tgt placed right after ix, so every later vertex index grows by one; no closing
	 * side is appended.
	 */
	private Space copyUpTo(int ix, RealPoint tgt)
	{
		Space shrink = new Space();
		for(int i = 0; i <= ix; i++) {
			shrink.copyVertex(this, i);
		}
		shrink.addVertex(tgt);
		for(int i = ix + 1; i < vertices.size(); i++) {
			shrink.copyVertex(this, i);
		}
		return shrink;
	}

	/**
	 * Arc sides build their shape from the handle through createArc, passing whether the curve is
	 * outer; straight sides return the chord line.
	 */
	final Shape sideShape(int i)
	{
		Shape a = null;
		final SideT st = sideType(i);
		switch(st)
		{
			case xCurve:
			case iCurve:
			case c2Curve:
			case xCurveP:
			case xCurveN:
			case iCurveP:
			case iCurveN:
				a = handle2(i).createArc(st.isOuterCurve(), segmentEnds(i));
				break;
			case straight:
				return segmentLine(i);
		}
		return a;
	}

	/**
	 * Connects the side to the current end of the path, so sides must be appended in ring order.
	 */
	private void appendSide(int i)
	{
		path.append(sideShape(i), true);
	}

	/**
	 * Returns false for fewer than three vertices or when the closing side crosses a side not
	 * adjacent to it (sides 1 to size-3). When more than half the vertices are concave (3 of 5,
	 * say) the ring is rebuilt in reverse through addVertex, resetting every side to straight and
	 * every use to Empty. Otherwise the closing side is appended and the path closed.
	 */
	final boolean normalizeOrientation()
	{
		final int size = vertices.size();
		if(size < 3)
			return false;
		if(IntStream.range(1, size - 2).anyMatch(i -> segmentsIntersect(position(i), position(i + 1), position(vertices.size() - 1), position(0))))
			return false;
		int cave = concaveCount();
		if(cave > size / 2) {
			Space shrink = new Space();
			for(int i = vertices.size() - 1; i >= 0; i--)
				shrink.addVertex(position(i));
			copyExcluding(shrink, -1);
			return true;
		}
		if(vertices.size() > 0) {
			appendSide(vertices.size() - 1);
			path.closePath();
		}
		return true;
	}

	/**
	 * Nearest vertex within 16 units (squared distance below 256), or -1.
	 */
	public final int nearestVertex(RealPoint v)
	{
		return IntStream.range(0, vertices.size()).boxed().filter(i -> v.distanceSquaredTo(position(i)) < 256.0).min((i1, i2) -> Double.compare(v.distanceSquaredTo(position(i1)), v.distanceSquaredTo(position(i2)))).orElse(-1);
	}

	/**
	 * Nearest side by distance to its chord, arcs included; empty only when there are no vertices.
	 */
	final Optional<Integer> nearestSide(RealPoint p)
	{
		return IntStream.range(0, vertices.size()).boxed().min((i1, i2) -> Double.compare(segmentLine(i1).ptSegDist(p.toPoint2D()), segmentLine(i2).ptSegDist(p.toPoint2D())));
	}

	/**
	 * Like nearestSide, limited to chords closer than dist.
	 */
	public final Optional<Integer> sidesWithin(RealPoint p, double dist)
	{
		return IntStream.range(0, vertices.size()).boxed().filter(i -> segmentLine(i).ptSegDist(p.toPoint2D()) < dist).min((i1, i2) -> Double.compare(segmentLine(i1).ptSegDist(p.toPoint2D()), segmentLine(i2).ptSegDist(p.toPoint2D())));
	}

	/**
	 * Cuts the line through source with the given slope against side n's circle and nulls each hit
	 * outside the arc's angular span; both are null when the line misses the circle.
	 */
	private RealPoint[] intersectHandle(RealPoint source, double slope, int n)
	{
		RealPoint[] side = new RealPoint[2];
		side[0] = new RealPoint();
		side[1] = new RealPoint();
		if(handle2(n).lineCircleIntersections(source, slope, handleDistance(n), side[0], side[1])) {
			double[] endAngle = new double[2];
			fillAngles(n, endAngle);
			for(int i = 0; i < 2; i++) {
				double dAngle = handle2(n).angleTo(side[i]);
				if(DataPanel.isOutsideArc(dAngle, endAngle[1], endAngle[0])) {
					side[i] = null;
				}
			}
		} else
			side[1] = side[0] = null;
		return side;
	}

	/**
	 * slope is the slope of the line through ref. Straight sides write into existing itersc entries,
	 * so these must be non-null. A hit on a side's end vertex is attributed to the next side.
	 * Returns true only once two hits are found.
	 */
	final boolean collectIntersections(RealPoint ref, double slope, RealPoint[] itersc, int[] sides)
	{
		int ter = 0;
		for(int i = 0; i < vertices.size(); i++) {
			final int j = next(i);
			if(isCurve(i)) {
				RealPoint[] extr = intersectHandle(ref, slope, i);
				for(int jy = 0; jy < 2; jy++) {
					if(extr[jy] != null) {
						itersc[ter] = extr[jy];
						// A hit on the side's end vertex is credited to the next side; curve hits
						// are not compared with the previous hit.
						sides[ter] = extr[jy].equalsPoint(position(j)) ? j : i;
						if((ter = ter + 1) == 2)
							return true;
					}
				}
			} else {
				RealPoint c = intersectOffset(i, ref, slope);
				// A crossing equal to the previous hit is the vertex shared by two straight sides
				// and is counted once.
				if(c == null || ter > 0 && itersc[ter - 1].equalsPoint(c))
					continue;
				itersc[ter].set(c);
				sides[ter] = c.equalsPoint(position(j)) ? j : i;
				if(++ter == 2)
					return true;
			}
		}
		return false;
	}

	/**
	 * Arcs use the direction from the start vertex to the center; c2 pairs the chord from the
	 * group start to the vertex two ahead. The reference is 0 for vertical and π/2 otherwise, and
	 * a normalized difference above 0.0001 counts as a bend.
	 */
	final boolean hasCurveBend(int ix, boolean vertical)
	{
		double ap;
		switch(sideType(ix))
		{
			default:
				ap = position(ix).angleTo(handle2(ix));
				break;
			case c2Curve:
				ix = curveGroupStart(ix);
				ap = position(ix).angleTo(position(next(next(ix))));
				break;
			case straight:
				return false;
		}
		if(isCurve(ix) && Utils.normalizeHalfTurn(ap, vertical ? 0 : PI / 2) > 0.0001)
			return true;
		return false;
	}

	/**
	 * Moves h1 by half of tra: backward along the previous side for before, forward along side i
	 * for after; other alignments leave it as is.
	 */
	final void applyAlignOffset(int i, double ap, Align align, RealPoint h1, double tra)
	{
		if(align == Align.before)
			h1.set(h1.offsetAt(segmentAngle(prev(i)), ap, -0.5 * tra));
		else if(align == Align.after)
			h1.set(h1.offsetAt(segmentAngle(i), ap, 0.5 * tra));
	}

	/**
	 * Sets h1 to where the line through hs with slope ap meets the chosen arc: side viA for after
	 * and none, the previous side for before, nothing for center or a straight side (h1
	 * unchanged). Of the two circle hits h2 is kept unless it lies outside the arc. Throws
	 * IllegalArgumentException when the line misses the circle.
	 */
	final void alignHandle(int viA, Align align, double ap, RealPoint hs, RealPoint h1)
	{
		SideT cc = SideT.straight;
		switch(align)
		{
			case center:
				cc = SideT.straight;
				break;
			case after:
			case none:
				cc = sideType(viA);
				break;
			case before:
				viA = prev(viA);
				cc = sideType(viA);
				break;
			default:
				break;
		}
		if(cc == SideT.straight)
			return;
		final RealPoint h2 = new RealPoint();
		final RealPoint h3 = new RealPoint();
		if(handle2(viA).lineCircleIntersections(hs, ap, handleDistance(viA), h2, h3)) {
			double[] endAngle = new double[2];
			fillAngles(viA, endAngle);
			// Inner curves run the other way round, so their end angles are swapped before the
			// range test.
			if(sideType(viA).isInnerCurve())
				Utils.swap(endAngle, 0, 1);
			if(DataPanel.isOutsideArc(handle2(viA).angleTo(h2), endAngle[1], endAngle[0]))
				h1.set(h3);
			else
				h1.set(h2);
		} else
			throw new IllegalArgumentException();
	}

	/**
	 * Works on a copy, so this is unchanged; editType true lets applySide ask for the tangent
	 * variant.
	 */
	final Space withSideType(int viA, SideT curve) throws SpaceException
	{
		Space modif = new Space(this);
		modif.applySide(viA, curve, true, 0);
		return modif;
	}

	/**
	 * Redraws every side, closing one included, in ring order; callers that need the subpath
	 * closed call path.closePath afterwards.
	 */
	private void rebuildPath()
	{
		path.reset();
		for(int i = 0; i < vertices.size(); ++i)
			appendSide(i);
	}

	/**
	 * Sets side i0 to curve and computes its arc center, with curveSz as the wanted bulge (0 for
	 * the default) and editType allowing the variant dialog. Every refusal throws SpaceException
	 * with NOERROR.
	 */
	@SuppressWarnings("MagicNumber")
	private void applySide(int i0, SideT curve, boolean editType, double curveSz) throws SpaceException
	{
		// Straightening a c2 pair goes to its first half and drops the apex vertex after it,
		// merging both halves into one side; the Space is copied first because copyExcluding
		// clears this before reading.
		if(curve == SideT.straight) {
			int viA = i0;
			SideT st = sideType(viA);
			if(st == SideT.c2Curve) {
				viA = curveGroupStart(viA);
				if(viA >= 0 && viA < vertices.size() && sideType(viA) == SideT.c2Curve) {
					copyExcluding(new Space(this), next(viA));
				}
			}
			setSide(viA, SideT.straight, new RealPoint());
			rebuildPath();
			return;
		}
		// A curve needs straight neighbours, an axis-aligned side and end vertices whose concavity
		// differs from the curve's outer flag.
		if(touchesCurve(i0))
			throw new SpaceException(SpaceException.Error.NOERROR);
		if(!isAxisAligned(i0, false) && !isAxisAligned(i0, true))
			throw new SpaceException(SpaceException.Error.NOERROR);
		boolean similarAdvance = curve.isOuterCurve();
		if(isConcave(i0) == similarAdvance || isConcave(next(i0)) == similarAdvance)
			throw new SpaceException(SpaceException.Error.NOERROR);
		if(curve == SideT.c2Curve) {
			double reqDim = curveSz;
			// The default c2 bulge is three quarters of the side, 750 for a side of 1000.
			if(Utils.isNear(reqDim, 0.0))
				reqDim = segmentLength(i0) * 3 / 4;
			// varFixed is false for a side sharing X (vertical) and true for one sharing Y
			// (horizontal); a slanted side throws.
			boolean varFixed = IntStream.range(0, 2).filter(i -> isAxisAligned(i0, i != 0)).findFirst().orElseThrow(() -> new SpaceException(SpaceException.Error.NOERROR)) != 0;
			// pa and pb are the ends of rays from both vertices across the side, used to find the
			// nearest side the bulge would run into.
			final RealPoint pa = position(i0).offsetSideways(segmentAngle(i0), span(!varFixed));
			final RealPoint pb = position(next(i0)).offsetSideways(segmentAngle(i0), span(!varFixed));
			for(int nex = next(i0); next(nex) != i0; nex = next(nex)) {
				double dos;
				for(int nc = 0; nc < 2; nc++) {
					int ia = i0;
					if(nc > 0)
						ia = next(i0);
					RealPoint pek = nc > 0 ? pb : pa;
					// Each crossing limits reqDim to its distance from the ray's start along the
					// fixed axis, less 32, in absolute value.
					if(segmentsIntersect(position(ia), pek, position(nex), position(next(nex))) && (dos = abs(intersectLines(position(ia), position(ia).slopeTo(pek), position(nex), segmentSlope(nex)).getCoordinate(varFixed) - position(ia).getCoordinate(varFixed) - 32.0)) < reqDim)
						reqDim = dos;
				}
			}
			// A bulge no deeper than half the side's length is refused.
			if(reqDim <= sideLength(i0) / 2)
				throw new SpaceException(SpaceException.Error.NOERROR);
			// ms is the apex, reqDim off the side's midpoint; p and q are the centers of the two
			// halves, each equidistant from the apex and from its own end vertex.
			RealPoint ms = segmentMidpoint(i0).offsetSideways(segmentAngle(i0), reqDim);
			RealPoint p, q = perpendicularIntersection(ms, position(next(i0)), position(next(i0)), position(next(i0)).offsetSideways(segmentAngle(i0), reqDim));
			p = perpendicularIntersection(position(i0), ms, position(i0), position(i0).offsetSideways(segmentAngle(i0), reqDim));
			// The apex becomes vertex next(i0); copyExcluding rebuilds this from the copy and
			// closes the path before both halves are marked c2Curve.
			Space ins = copyUpTo(i0, ms);
			copyExcluding(ins, -1);
			setSide(next(i0), SideT.c2Curve, q);
			setSide(i0, SideT.c2Curve, p);
			rebuildPath();
			return;
		}
		RealPoint nn = null;
		int ms = curve.sideSign();
		final int s2 = next(i0);
		double ap = turnAngle(i0), us = turnAngle(s2);
		// Refused when the turn at either end has a sine of the curve's sign beyond 0.0001.
		if(ms * sin(ap) > 0.0001 || ms * sin(us) > 0.0001)
			throw new SpaceException(SpaceException.Error.NOERROR);
		double hTan = ms * tan(ap), bTan = ms * tan(us);
		// The dialog only appears for user edits with a positive tangent at one end; option 1
		// needs a straight previous side and a finite tangent above 0.1 at i0, option 2 the same
		// at s2 with the next side.
		if(editType && (hTan > 0 || bTan > 0)) {
			curveTypes[1].setEnabled(!isCurve(prev(i0)) && !Double.isInfinite(hTan) && hTan > 0.1);
			curveTypes[2].setEnabled(!isCurve(s2) && !Double.isInfinite(bTan) && bTan > 0.1);
			curveChooser.selectIndex(0);
			JOptionPane.showConfirmDialog(null, curveChooser, res.getString("Scegli_il_tipo_di1"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Index 0 keeps the plain curve type.
			switch(curveChooser.firstSelectedIndex())
			{
				case 1:
					curve = curve == SideT.iCurve ? SideT.iCurveP : SideT.xCurveP;
					break;
				case 2:
					curve = curve == SideT.iCurve ? SideT.iCurveN : SideT.xCurveN;
					break;
			}
		}
		switch(curve)
		{
			case xCurve:
			case iCurve:
				// A bulge below half the chord puts the center at the circumcenter of both ends
				// and an apex that far off the midpoint: chord 1000 and bulge 200 give radius
				// (500² + 200²)/(2·200) = 725. Otherwise the center is the chord midpoint, a half
				// circle.
				if(curveSz > 0 && curveSz < segmentLength(i0) / 2)
					nn = segmentMidpoint(i0).offsetSideways(segmentAngle(i0), -ms * curveSz).circumcenter(position(i0), position(s2));
				else
					nn = segmentMidpoint(i0);
				break;
			case xCurveP:
			case iCurveP:
				// The center lies on the chord's perpendicular bisector and on the normal to the
				// previous side at i0, so the arc is tangent to that side; the N case does the
				// same with the next side at s2.
				nn = perpendicularIntersection(position(i0), position(s2), position(i0), position(prev(i0)));
				break;
			case xCurveN:
			case iCurveN:
				nn = perpendicularIntersection(position(i0), position(s2), position(s2), position(next(s2)));
				break;
		}
		double minDist = nn.distanceTo(position(i0));
		// Clearance kept from other sides: 96 for inner curves (sign 1), 32 for outer ones.
		final double gap = ms > 0 ? 96.0 : 32.0;
		// Walks the sides not touching i0 and pulls the center so the arc keeps gap from each
		// straight side and from other arcs, refitting through both end vertices each time; an arc
		// that cannot clear another curve's circle is refused.
		for(int i = next(s2); next(i) != i0; i = next(i)) {
			RealPoint tn = nn.closestPointOn(position(i), position(next(i)));
			if(curveCrosses(i0, curve, nn, tn) && nn.distanceTo(tn) < minDist + gap)
				minDist = (nn = tn.offsetPerpendicular(tn.circumcenter(position(i0), position(s2)), -gap).circumcenter(position(i0), position(s2))).distanceTo(position(i0));
			if(curveCrosses(i, sideType(i), handle2(i), nn) && curveCrosses(i0, curve, nn, handle2(i)) && nn.distanceTo(handle2(i)) < minDist + gap + handleDistance(i)) {
				if(!(gap + handleDistance(i) < handle2(i).distanceTo(handle2(i).closestPointOn(position(i0), position(s2)))))
					throw new SpaceException(SpaceException.Error.NOERROR);
				minDist = (nn = handle2(i).offsetPerpendicular(nn, -(gap + handleDistance(i))).circumcenter(position(i0), position(s2))).distanceTo(position(i0));
			}
		}
		if(nn == null)
			throw new SpaceException(SpaceException.Error.NOERROR);
		setSide(i0, curve, nn);
		rebuildPath();
	}

	/**
	 * max rescales the whole outline, external moves one interior alignment group, curve changes a
	 * single bulge; m.measureRange supplies each new value within the bounds passed to it.
	 */
	final void applyMeasure(MeasureState m) throws SpaceException
	{
		switch(m.type)
		{
			case max:
			{
				final RealPoint mi = computeSize();
				final double init = mi.getCoordinate(m.unit != 0);
				// New size along axis m.unit, between 10 and 50 000, starting from the current
				// size without arc bulges.
				final double ma = m.measureRange(m.unit, init, 10.0, 50 * 1000, null);
				if(isCircle()) {
					resizeTo(new RealPoint(ma, ma), true);
					return;
				}
				final RealPoint fx = new RealPoint(ma, mi.getCoordinate(m.unit == 0), m.unit != 0);
				scale(new RealPoint(fx.x / mi.x, fx.y / mi.y));
			}
			break;
			case external:
				for(int vertical = 0; vertical < 2; vertical++) {
					final int side = m.unit;
					final int axis = vertical;
					// Finds the visible group along this axis that holds vertex m.unit.
					final int groupIdx = IntStream.range(0, visibleCount(axis)).filter(i -> visibleGroup(i, axis).contains(side)).findFirst().orElse(-1);
					final double[] measure = visibleValues(vertical);
					// The first and last groups bound the outline and are not moved here; nothing
					// happens for them or when no visible group holds the vertex.
					if(groupIdx <= 0 || groupIdx >= measure.length - 1)
						;
					else {
						final double minimum = measure[groupIdx] - measure[groupIdx - 1];
						// The start value is the current distance to the previous group, and the
						// range keeps 10 units from both neighbours: groups at 0, 400 and 1000
						// give start 400 within 10 to 990, and choosing 600 shifts the group by
						// 200.
						final double objective = m.measureRange(vertical, minimum, 10.0, measure[groupIdx + 1] - measure[groupIdx - 1] - 10.0, null);
						final Space shrink = new Space(this);
						final double diff = objective - minimum;
						// Rebuilds from a snapshot with all sides straight, shifting the group's
						// members by diff along the axis; a second pass restores the curves.
						clear();
						for(int ivd = 0; ivd < shrink.vertices.size(); ivd++) {
							final RealPoint src = new RealPoint(shrink.position(ivd));
							final int fin = ivd;
							if(shrink.visibleGroup(groupIdx, vertical).stream().anyMatch(i -> fin == i))
								src.addSigned(new RealPoint(diff, 0, vertical != 0), true);
							insertVertex(new Vertex(SideT.straight, shrink.useOf(ivd), src, new RealPoint()));
						}
						for(int ir = 0; ir < shrink.vertices.size(); ir++) {
							final int fin = ir;
							boolean moved = shrink.visibleGroup(groupIdx, vertical).stream().anyMatch(i -> fin == i);
							final SideT st = shrink.sideType(ir);
							switch(st)
							{
								case iCurve:
								case xCurve:
								case c2Curve:
									// Curves are refitted once per group start; an unmoved curve,
									// or one whose ends still line up, keeps its old bulge,
									// otherwise 0 selects the default.
									if(shrink.curveGroupStart(ir) == ir) {
										final boolean sideHit = sideTest(ir, st, vertical != 0);
										double offs = 0.0;
										if(!moved || sideHit)
											offs = shrink.curveOffset(ir);
										int viA = ir;
										SideT st2 = shrink.sideType(viA);
										// A c2 pair first loses its apex vertex so applySide can
										// place a new one.
										if(viA >= 0 && st2 == SideT.c2Curve)
											copyExcluding(new Space(this), next(viA));
										applySide(ir, st, false, offs);
									}
									break;
								case straight:
									// A straight side starting at a moved vertex can pull the end
									// of a preceding curve off its axis; such a curve is
									// straightened and refitted with the default bulge.
									if(moved) {
										final SideT cd = shrink.sideType(prev(ir));
										int known = -1;
										switch(cd)
										{
											case c2Curve:
												known = prev(prev(ir));
												break;
											case xCurve:
											case iCurve:
												known = prev(ir);
												break;
										}
										if(known >= 0 && !sideTest(known, cd, vertical != 0)) {
											applySide(known, SideT.straight, false, 0);
											applySide(known, cd, false, 0);
										}
									}
									break;
								// Tangent variants are refitted in every case, since their centers
								// depend on the neighbouring sides.
								case xCurveP:
								case xCurveN:
								case iCurveP:
								case iCurveN:
									applySide(ir, st, false, 0);
									break;
							}
						}
						closePath();
					}
				}
				return;
			case curve:
			{
				// Bulge bounds: 0 to half the chord for plain arcs; for c2 pairs from just over
				// half the span across both halves up to ten times that. Other types get no range
				// and are refused.
				final double off, ma;
				final SideT st = sideType(m.unit);
				switch(st)
				{
					case xCurve:
					case iCurve:
						off = 0;
						ma = segmentLength(m.unit) / 2;
						break;
					case c2Curve:
						off = position(m.unit).distanceTo(position(next(next(m.unit)))) / 2 + 1;
						ma = off * 10;
						break;
					default:
						off = ma = 0;
						break;
				}
				if(Utils.isNear(ma, 0))
					throw new SpaceException(SpaceException.Error.NOERROR);
				final double meas = m.measureRange(-1, curveOffset(m.unit), off, ma, null);
				// Straightening first removes a c2 apex, so the curve is rebuilt from scratch with
				// the measured bulge.
				applySide(m.unit, SideT.straight, false, 0);
				applySide(m.unit, st, false, meas);
				break;
			}
		}
	}

	/**
	 * Drops vertices lying between two collinear straight sides, refuses outlines left with too
	 * few vertices, and rotates the ring so the first horizontal corner becomes vertex 0.
	 */
	final void normalizeVertices() throws SpaceException
	{
		int vcusp = 0;
		int viSize = vertices.size();
		// vertices lying on a straight line between two straight sides
		byte[] cusps = new byte[viSize];
		for(int i = 0; i < viSize; i++) {
			// (0,0) → (500,0) → (1000,0) makes (500,0) such a vertex, as both of its sides have
			// the same angle.
			if(!isCurve(i) && !isCurve(prev(i)) && Utils.isNear(segmentAngle(i), segmentAngle(prev(i))))
				cusps[vcusp++] = (byte) i;
		}
		if(vcusp > 0) {
			Space shrink = new Space();
			int cur = 0;
			for(int i = 0; i < viSize; i++) {
				if(cur < vcusp && cusps[cur] == i)
					cur++;
				else
					shrink.copyVertex(this, i);
			}
			copyExcluding(shrink, -1);
		}
		viSize = vertices.size();
		// Two vertices are kept only when a side is curved; one or zero vertices fail.
		if(viSize <= 2 && !(viSize >= 2 && hasCurve()))
			throw new SpaceException(SpaceException.Error.INV_AREA);
		int start = cornerOf(0, true);
		// When that corner exists and isn't vertex 0, copying from (i + start) % viSize renumbers
		// it to 0; -1 and 0 leave the order.
		if(start > 0) {
			Space shrink = new Space();
			for(int i = 0; i < viSize; i++)
				shrink.copyVertex(this, (i + start) % viSize);
			copyExcluding(shrink, -1);
		}
		// The path is drawn again from every side: sides set by setSide after addVertex drew them
		// (the oval's curves) would be missing otherwise.
		rebuildPath();
		path.closePath();
	}

	/**
	 * Divides span(vertical) plus stl into splits+1 equal parts. fixedSteps takes val as the split
	 * count; otherwise val is a target width, so extent 3000, val 1000 and stl 0 give round(3) − 1
	 * = 2 splits of width 1000, with at least one split in that mode.
	 */
	final int computeStep(boolean fixedSteps, boolean vertical, double stl, double val, Holder<Double> retSideWidth)
	{
		double extent = span(vertical);
		int splits;
		if(fixedSteps)
			splits = (int) round(val);
		else {
			splits = (int) round(extent / val) - 1;
			if(splits <= 0)
				splits = 1;
		}
		retSideWidth.setItem((extent + stl) / (splits + 1));
		return splits;
	}

	/**
	 * Cuts this along two constraints into split[0] and split[1], appending to both. With six
	 * vertices, cuts A and B on sides 1 and 4 and no alignment, split[0] gets 0, 1, A0, B1, 5 and
	 * split[1] gets A1, 2, 3, 4, B0. An aligned constraint drops the vertex at its index in favour
	 * of the cut point.
	 */
	final void splitAndJoin(Space[] split, ArrayList<Constraint> consAt, Use cutUse) throws SpaceException
	{
		// Cuts are handled in ring order.
		if(consAt.get(0).index > consAt.get(1).index)
			Collections.swap(consAt, 0, 1);
		int i;
		for(i = 0; i <= consAt.get(0).index - (consAt.get(0).align == Align.none ? 0 : 1); i++) {
			split[0].copyVertex(this, i);
		}
		// The cut side is straight with use cutUse. The second point inherits the constrained
		// side's type, use and handle.
		Vertex tw[] = consAt.get(0).toVertices(this, cutUse);
		split[0].insertVertex(tw[0]);
		split[1].insertVertex(tw[1]);
		for(i = consAt.get(0).index + 1; i <= consAt.get(1).index - (consAt.get(1).align == Align.none ? 0 : 1); i++) {
			split[1].copyVertex(this, i);
		}
		tw = consAt.get(1).toVertices(this, cutUse);
		split[1].insertVertex(tw[0]);
		split[0].insertVertex(tw[1]);
		for(i = consAt.get(1).index + 1; i < vertices.size(); i++) {
			split[0].copyVertex(this, i);
		}
		split[0].normalizeVertices();
		split[1].normalizeVertices();
	}

	/**
	 * Every side gets the given use and an offset of 32.
	 */
	final void setAllUses(Use use) throws SpaceException
	{
		Use uses[] = new Use[vertices.size()];
		double offsets[] = new double[uses.length];
		Arrays.fill(uses, use);
		Arrays.fill(offsets, 32.0);
		applyConstraints(offsets, uses);
	}

	/**
	 * Offsets come from ds, one per side; uses stay as they are.
	 */
	final void setAllValues(double[] ds) throws SpaceException
	{
		Use uses[] = new Use[vertices.size()];
		Arrays.setAll(uses, this::useOf);
		applyConstraints(ds, uses);
	}

	/**
	 * Returns where vertex i lands when side i moves by offsets[i] and side prev(i) by
	 * offsets[prev(i)]: in general the crossing of the two shifted lines, shifted the other way at
	 * concave vertices, with circles of changed radius in place of lines for arcs. Throws INV_AREA
	 * when no such point exists.
	 */
	final RealPoint computeVertexPoint(double[] offsets, int i) throws SpaceException
	{
		RealPoint target;
		int ima1 = prev(i);
		// Two-vertex shapes: a circle offsets the vertex using the center-to-vertex direction; a
		// half-round shape moves it diagonally, scaled by √2 so the diagonal for offset 32 is
		// about 45.25.
		if(vertices.size() == 2) {
			RealPoint handle = handle2(i);
			if(isCircle()) {
				//Circle
				target = position(i).offsetAt(handle.angleTo(position(i)), -1 / handle.slopeTo(position(i)), -offsets[i]);
			} else {
				int dir = 1;
				if(!isCurve(i)) {
					handle = handle2(ima1);
					dir = -1;
				}
				double angle = Utils.normalizeTurn(dir * PI / 4, handle.angleTo(position(i)));
				double tgAngle = tan(angle);
				target = position(i).offsetAt(angle, -1 / tgAngle, -offsets[i] * sqrt(2));
			}
		} else {
			RealPoint sources[] = new RealPoint[2];
			double sourcei = segmentSlope(i);
			double sourcep = segmentSlope(ima1);
			double easement = offsets[i];
			double proxy = offsets[ima1];
			int m1 = isConcave(i) ? -1 : 1;
			sources[0] = position(i).offsetAt(segmentAngle(ima1), sourcei, -m1 * easement);
			sources[1] = position(i).offsetAt(segmentAngle(i), sourcep, m1 * proxy);
			// the two offset lines do not meet
			boolean noCross = Double.isNaN((target = intersectLines(sources[0], sourcei, sources[1], sourcep)).x) || Double.isNaN(target.y);
			// Two arcs with different centers: the vertex is a crossing of both circles, each
			// radius reduced by offsets[i]. Their radical line is solved as y = dia/dat.y −
			// (dat.x/dat.y)·x, or as the vertical x = dia/dat.x when the centers share Y;
			// concentric circles give no crossing.
			if(isCurve(i) && isCurve(ima1) && !handle2(ima1).equalsPoint(handle2(i))) {
				if(noCross)
					throw new SpaceException(SpaceException.Error.INV_AREA);
				//Calcolo il punto di vincolo tra le due curve
				RealPoint hny = handle2(ima1);
				double chr = handleDistance(ima1) - easement;
				RealPoint chc = handle2(i);
				double dhn = handleDistance(i) - easement;
				double dia = (hny.x * hny.x + hny.y * hny.y - chc.x * chc.x - chc.y * chc.y + dhn * dhn - chr * chr) / 2;
				RealPoint dat = new RealPoint(hny.x - chc.x, hny.y - chc.y);
				boolean found;
				if(!hny.sameCoordinate(chc, true))
					found = hny.lineCircleIntersections(new RealPoint(0.0, dia / dat.y), -dat.x / dat.y, chr, sources[0], sources[1]);
				else if(hny.sameCoordinate(chc, false))
					found = false;
				else
					found = hny.lineCircleIntersections(new RealPoint(dia / dat.x, 0.0), Double.POSITIVE_INFINITY, chr, sources[0], sources[1]);
				if(!found)
					throw new SpaceException(SpaceException.Error.INV_AREA);
				// Of the two crossings, the one nearer the straight-line estimate is kept.
				target = target.nearer(sources[0], sources[1]);
			} else if(isCurve(i) || isCurve(ima1)) {
				// One arc and one straight side: the straight side's shifted line is cut with the
				// arc's offset circle; when the shifted lines don't cross, the vertex moved
				// sideways by the offset serves as the line's point. A second try with the other
				// offset comes before giving up.
				boolean first = true;
				int frontal;
				double slope;
				double dist;
				if(isCurve(i)) {
					frontal = i;
					slope = sourcep;
					dist = easement;
				} else {
					frontal = ima1;
					slope = sourcei;
					dist = proxy;
				}
				while(true) {
					double radius = position(i).distanceTo(handle2(frontal)) + sideType(frontal).sideSign() * dist;
					if(noCross)
						target = position(i).offsetSideways(segmentAngle(frontal), -dist);
					if(handle2(frontal).lineCircleIntersections(target, slope, radius, sources[0], sources[1]))
						return target.nearer(sources[0], sources[1]);
					if(!first)
						break;
					if(isCurve(i))
						dist = proxy;
					else
						dist = easement;
					first = false;
				}
				throw new SpaceException(SpaceException.Error.INV_AREA);
			}
		}
		return target;
	}

	/**
	 * Totals retSide over the sections passing test, per side index from getSide; each index must
	 * be below vertexCount.
	 */
	final double[] sumBySection(List<Section> compute, Predicate<Section> test, Function<Section, Double> retSide)
	{
		double[] pure = new double[vertices.size()];
		compute.stream().filter(test).forEach(a -> pure[a.getSide()] += retSide.apply(a));
		return pure;
	}

	/**
	 * Builds the offset outline with the same side types and arc centers and the new uses, and
	 * replaces this only if no side reverses direction: a side from (0,0) to (100,0) ending up
	 * from (60,0) to (40,0) flips its x change and throws INV_AREA, leaving this unchanged.
	 */
	final void applyConstraints(double[] offsets, Use[] uses) throws SpaceException
	{
		if(offsets == null)
			throw new IllegalArgumentException();
		RealPoint nca;
		int i, viSize = vertices.size();
		Space modif = new Space();
		for(i = 0; i < viSize; i++) {
			nca = computeVertexPoint(offsets, i);
			modif.insertVertex(new Vertex(sideType(i), uses[i], nca, handle2(i)));
		}
		modif.closePath();
		//Check ordering
		for(i = 0; i < vertices.size(); i++) {
			RealPoint current = position(next(i)).minus(position(i)), newD = modif.position(modif.next(i)).minus(modif.position(i));
			if(current.x * newD.x < 0 || current.y * newD.y < 0)
				throw new SpaceException(SpaceException.Error.INV_AREA);
		}
		copyFrom(modif);
	}

	/**
	 * Scales by fx and reports whether a curve was present. A circle scales each vertex about its
	 * center and keeps the centers. Other outlines are rebuilt straight with the min corner moved
	 * to (0,0) and without c2 apex vertices, then their curves are reapplied with default bulges.
	 */
	final boolean scale(RealPoint fx) throws SpaceException
	{
		Space modif = new Space();
		RealPoint no = new RealPoint(minCoord(false), minCoord(true));
		boolean curv = false;
		if(isCircle()) {
			for(int i = 0; i < vertices.size(); i++) {
				modif.insertVertex(new Vertex(sideType(i), useOf(i), new RealPoint((position(i).x - handle2(i).x) * fx.x + handle2(i).x, (position(i).y - handle2(i).y) * fx.y + handle2(i).y), handle2(i)));
			}
			curv = true;
		} else {
			for(int i = 0; i < vertices.size(); ++i) {
				if(curveGroupStart(i) == i) {
					if(isCurve(i))
						curv = true;
					modif.insertVertex(new Vertex(SideT.straight, useOf(i), new RealPoint((position(i).x - no.x) * fx.x, (position(i).y - no.y) * fx.y), new RealPoint()));
				}
			}
			SideT type;
			if(curv)
				for(int i = 0; i < vertices.size(); i++) {
					if((type = sideType(i)) != SideT.straight && curveGroupStart(i) == i)
						modif.applySide(i, type, false, 0);
				}
		}
		copyExcluding(modif, -1);
		return curv;
	}

	/**
	 * accurate maps every vertex and center affinely so min X and max Y land at (0, newDim.y).
	 * Otherwise scale runs, and if it had curves, whose default refit can change the size, one
	 * accurate pass follows.
	 */
	public final void resizeTo(RealPoint newDim, boolean accurate) throws SpaceException
	{
		RealPoint scale;
		while(true) {
			scale = new RealPoint(newDim.x / sizeVector().x, newDim.y / sizeVector().y);
			if(accurate) {
				scale.normalize();
				final Space modif = new Space();
				final RealPoint oldPos = new RealPoint(minCoord(false), maxCoord(true));
				final RealPoint newPos = new RealPoint(0, newDim.y);
				for(int i = 0; i < vertices.size(); ++i) {
					modif.insertVertex(new Vertex(sideType(i), useOf(i), new RealPoint((position(i).x - oldPos.x) * scale.x + newPos.x, (position(i).y - oldPos.y) * scale.y + newPos.y), new RealPoint((handle2(i).x - oldPos.x) * scale.x + newPos.x, (handle2(i).y - oldPos.y) * scale.y + newPos.y)));
				}
				copyExcluding(modif, -1);
				break;
			}
			if(!scale(scale))
				break;
			accurate = true;
		}
	}

	/**
	 * A curved side gives the arc's apex point; a straight side or negative sx falls back to the
	 * midpoint.
	 */
	final RealPoint handleOrPosition(int sx)
	{
		if(sx >= 0 && isCurve(sx))
			return curveHandle(sx);
		else
			return segmentMidpoint(sx);
	}

	/**
	 * The handle moved across the side by one radius, in the direction set by the curve sign.
	 */
	private RealPoint curveHandle(int sx)
	{
		return handle2(sx).offsetSideways(segmentAngle(sx), -sideType(sx).sideSign() * handleDistance(sx));
	}

	/**
	 * Bulge depth measured across the chord; for a c2 pair the middle vertex is the apex and the
	 * chord ends two vertices on.
	 */
	private double curveOffset(int i)
	{
		RealPoint curve;
		int j;
		if(sideType(i) == SideT.c2Curve) {
			curve = position(next(i));
			j = next(next(i));
		} else {
			curve = curveHandle(i);
			j = next(i);
		}
		// A chord whose ends share Y is horizontal, so the Y difference is measured; otherwise the
		// X difference.
		boolean vertical = position(i).sameCoordinate(position(j), true);
		return abs(position(i).getCoordinate(vertical) - curve.getCoordinate(vertical));
	}

	/**
	 * Positions follow the prefix with no separator between them.
	 */
	@Override
	public String toString()
	{
		return vertices.stream().map(v -> v.position.toString()).collect(Collectors.joining("", "Points ", ""));
	}

	/**
	 * Inner class, so each instance belongs to one Space (Constraint creates them with space.new).
	 * The constructor copies both points but the getters return the live ones, so changing
	 * position(n) moves a vertex without updating its groups or the path.
	 */
	@SuppressWarnings("AssignmentToMethodParameter")
	final class Vertex
	{
		/**
		 * Arc center for curved sides; straight sides carry a zero point.
		 */
		private RealPoint handle;
		private RealPoint position;
		private Use use;
		private SideT sideType = SideT.straight;

		Vertex()
		{
		}

		Vertex(SideT sideType, Use use, RealPoint position, RealPoint handle)
		{
			this.sideType = sideType;
			this.use = use;
			this.position = new RealPoint(position);
			this.handle = new RealPoint(handle);
		}

		final Use getUse()
		{
			return use;
		}

		final SideT getSideType()
		{
			return sideType;
		}

		final RealPoint getHandle()
		{
			return handle;
		}

		@SuppressWarnings("ReturnOfCollectionOrArrayField")
		final RealPoint getPosition()
		{
			return position;
		}

		final void setSideAndHandle(SideT sideType, RealPoint hn)
		{
			this.handle = new RealPoint(hn);
			this.sideType = sideType;
		}

		final void setUse(Use use)
		{
			this.use = use;
		}
	}

	/**
	 * i types are inner and x types outer curves; c2Curve marks each half of a two-arc outer
	 * bulge; the P and N variants are arcs fitted by applySide tangent to the previous or the next
	 * side.
	 */
	public enum SideT
	{
		straight, iCurve, xCurve, c2Curve, iCurveP, xCurveP, iCurveN, xCurveN;

		final boolean isInnerCurve()
		{
			return this == iCurve || this == iCurveP || this == iCurveN;
		}

		/**
		 * 1 for inner curves and -1 for every other type, straight included.
		 */
		final int sideSign()
		{
			return isInnerCurve() ? 1 : -1;
		}

		final boolean isOuterCurve()
		{
			return this == xCurve || this == xCurveP || this == xCurveN || this == c2Curve;
		}
	}

	/**
	 * A cut across the outline: index is the side it lands on, points the cut's two ends, align
	 * how it attaches.
	 */
	@SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
	static class Constraint
	{
		@Data(control = DataPanel.Ctrl.ComboBoxEx, editable = true, key = "none")
		Align align = Align.none;
		int index;
		Couple<RealPoint, RealPoint> points = new Couple<>();

		/**
		 * Reads the align ordinal and the index as signed bytes, then the two points.
		 */
		static Constraint readFrom(ObjectInput r) throws IOException, ClassNotFoundException
		{
			final Constraint co = new Constraint();
			co.align = Align.values()[r.readByte()];
			co.index = r.readByte();
			co.points = new Couple<>((RealPoint) r.readObject(), (RealPoint) r.readObject());
			return co;
		}

		/**
		 * Returns the midpoint of the two points.
		 */
		final RealPoint spanVector()
		{
			return points.getFirst().midpoint(points.getSecond());
		}

		final Vertex[] toVertices(Space space, Use use)
		{
			Vertex res[] = new Vertex[2];
			res[0] = space.new Vertex(SideT.straight, use, points.getFirst(), new RealPoint());
			res[1] = space.new Vertex(space.sideType(index), space.useOf(index), points.getSecond(), space.handle2(index));
			return res;
		}
	}

	/**
	 * toString gives the localized description; none has no description and returns null.
	 */
	enum Align
	{
		none(null), center(res.getString("Al_vertice")), before(res.getString("Al_lato_precedente")), after(res.getString("Al_lato_successivo"));

		private final String descr;

		Align(String str)
		{
			descr = str;
		}

		@Override
		public final String toString()
		{
			return descr;
		}
	}
}
