/*
 * A mutable 2D point with public double coordinates, plus geometry helpers built on java.awt.geom.
 * Arithmetic such as plus, minus, withSigned and midpoint returns new points, while set, scale,
 * advance and addSigned change this one in place. The boolean transpose flag on several methods
 * picks y instead of x, so callers can run the same code along either axis. Tolerant comparisons
 * go through Utils.isNear, while equalsPoint compares exactly. Intersection, projection and offset
 * methods treat this point as the circle centre or as the point being moved, and
 * lineCircleIntersections writes its answers into points the caller supplies.
 */
package com.beldenex.mathEx;

import com.mirivia.utils.Utils;

import java.awt.Point;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RealPoint implements Externalizable {
	static final long serialVersionUID = 1;

	/**
	 * Writes x then y; readExternal must read them back in the same order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(x);
		out.writeDouble(y);    
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		x = in.readDouble();
		y = in.readDouble();
	}

	public RealPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}	
	/**
	 * Externalizable deserialization needs this public no-argument constructor; it leaves the
	 * point at (0, 0) until readExternal fills it.
	 */
	public RealPoint() {
	}
	public RealPoint(RealPoint p) {
		x = p.x;
		y = p.y;
	}
	public RealPoint(Point p) {
		x = p.x;
		y = p.y;
	}
	public RealPoint(Point2D p) {
		x = p.getX();
		y = p.getY();
	}
	public final Point2D.Double toPoint2D() {
		return new Point2D.Double(x, y);
	}
	/**
	 * With isTransposed true, c1 goes to y and c2 to x, matching getCoordinate(true) returning y;
	 * for example (3, 7, true) gives x = 7, y = 3.
	 */
	public RealPoint(double c1, double c2, boolean isTransposed) {
		if (isTransposed) {
			x = c2;
			y = c1;
		}
		else {
			x = c1;
			y = c2;
		}
	}
	public final double getCoordinate(boolean transpose) {
		return (transpose ? y : x);
	}
	public final void setCoordinate(boolean transpose, double r) {
		if (transpose) y = r;
		else x = r;
	}
	public final void setCoordinate(boolean transpose, RealPoint rp) {
		if (transpose) y = rp.y;
		else x = rp.x;
	}
	public final void retreat(boolean transpose, double amount) {
		if (transpose) y -= amount;
		else x -= amount;
	}
	public final void advance(boolean transpose, double amount) {
		if (transpose) y += amount;
		else x += amount;
	}

	public final void set(RealPoint p) {
		x = p.x;
		y = p.y;
	}
	/**
	 * Skips the multiplication only when f is exactly 1; any other factor, including 0 or a
	 * negative one, scales both coordinates about the origin.
	 */
	public final void scale(double f) {
		if (f != 1) {
			x *= f;
			y *= f;
		}
	}
	public final RealPoint plus(final RealPoint diff) {
		RealPoint point;
		(point = new RealPoint(this)).x += diff.x;
		point.y += diff.y;
		return point;
	}
	public final RealPoint withSigned(final RealPoint diff, boolean isPlus) {
		RealPoint point;
		(point = new RealPoint(this)).addSigned(diff, isPlus);
		return point;
	}
	public final void addSigned(final RealPoint diff, boolean isPlus) {
		// With isPlus false diff is subtracted, so (1, 1) with diff (2, 3) becomes (-1, -2).
		int multiplier = isPlus ? 1 : -1;
		x += multiplier * diff.x;
		y += multiplier * diff.y;
	}
	public final RealPoint minus(final RealPoint diff) {
		RealPoint point;
		(point = new RealPoint(this)).x -= diff.x;
		point.y -= diff.y;
		return point;
	}

	/**
	 * Compares with == and no tolerance, unlike sameCoordinate, which uses Utils.isNear.
	 */
	public final boolean equalsPoint(final RealPoint p) {
		if (p.x == x && p.y == y) return true;
		return false;
	}

	/**
	 * Sets both coordinates to the smaller of the two, so (5, 2) becomes (2, 2).
	 */
	public final void normalize() {
		if (x < y) y = x;
		else x = y;
	}
	/**
	 * Angle in radians from this point towards p2, in the -PI to PI range of Math.atan2.
	 */
	public final double angleTo(final RealPoint p2) {
		return Math.atan2(p2.y - y, p2.x - x);
	}
	public final boolean isVerticalSector(final RealPoint p2) {
		double a;
		// between 3/4 and 7/4 of PI
		if ((a = Utils.normalizeTurn(angleTo(p2), 0)) > 2.356194490192345 && a < 5.497787143782138) return true;
		return false;
	}
	public final boolean isMostlyHorizontal(final RealPoint p1) {
		// A direction within 45 degrees of horizontal has |tan| below 1; at exactly 45 degrees
		// this returns false.
		if (Math.abs(Math.tan(angleTo(p1))) < 1) return true;
		return false;
	}
	public final double slopeTo(final RealPoint b) {
		// Nearly equal x values give positive infinity whatever the sign of the change in y, which
		// offsetAt detects with Double.isInfinite.
		if (Utils.isNear(b.x, x)) return Double.POSITIVE_INFINITY;
		return (b.y - y) / (b.x - x);
	}
	public final String formatCoordinate(boolean transpose) {
		return Utils.formatNumber(getCoordinate(transpose));
	}
	public final String formatPair() {
		return formatCoordinate(false) + " x " + formatCoordinate(true);
	}
	public final RealPoint midpoint(final RealPoint end) {
		return new RealPoint((x + end.x) / 2, (y + end.y) / 2);
	}

	public final boolean sameCoordinate(final RealPoint p2, boolean transpose) {
		return Utils.isNear(getCoordinate(transpose), p2.getCoordinate(transpose));
	}
	public final boolean isInfinite() {
		if (Double.isInfinite(x) || Double.isInfinite(y)) return true;
		return false;
	}


	public final Line2D.Double lineTo(final RealPoint end) {
		return new Line2D.Double(toPoint2D(), end.toPoint2D());
	}

	public double x;
	public double y;
	// this point is the center of the arc
	public final Arc2D.Double createArc(boolean isEdge, final RealPoint[] pair) {
		Arc2D.Double arc1;
		arc1 = new Arc2D.Double(Arc2D.OPEN);
		double radius;
		// The radius is the distance to pair[0]; pair[1] only contributes an angle.
		radius = pair[0].distanceTo(this);
		if (isEdge) {
			arc1.setArcByCenter(x, y, radius, 0, 180, Arc2D.OPEN);
			// Arc2D.setAngles replaces the placeholder 0 to 180 degree span with start and end
			// angles taken from the two points around this centre.
			arc1.setAngles(pair[0].toPoint2D(), pair[1].toPoint2D());
		}
		else {
			double angle1, angle2;
			// Each angle is measured from a pair point towards this centre and converted to
			// degrees; the arc starts at the pair[1] angle with extent angle1 - angle2.
			angle1 = Math.toDegrees(pair[0].angleTo(this));
			angle2 = Math.toDegrees(pair[1].angleTo(this));
			arc1.setArcByCenter(x, y, radius, angle2, angle1 - angle2,
					Arc2D.OPEN);
		}
		return arc1;
	}
	public final boolean isOnSegment(final RealPoint c1, final RealPoint c2) {
		// Counts as on the segment when the squared distance to the segment c1-c2, not to its
		// infinite line, is near zero.
		return Utils.isNear(c1.lineTo(c2).ptSegDistSq(toPoint2D()), 0);
	}
	public final double distanceTo(final RealPoint p1) {
		return toPoint2D().distance(p1.x, p1.y);
	}
	public final double distanceSq(final double px, final double py) {
		return toPoint2D().distanceSq(px, py);
	}
	public final double distanceSquaredTo(final RealPoint p1) {
		return toPoint2D().distanceSq(p1.x, p1.y);
	}
	public final RealPoint nearer(final RealPoint rp1, final RealPoint rp2) {
		if (distanceTo(rp1) < distanceTo(rp2)) return rp1;
		return rp2;
	}
	public final RealPoint closestPointOn(final RealPoint rp1, final RealPoint c2a) {
		// A vertical segment is handled apart because slopeTo would give infinity; if this point's
		// y lies between the ends, the foot of the perpendicular is (rp1.x, y).
		if (c2a.sameCoordinate(rp1, false)) {
			if (rp1.y < c2a.y ? y >= rp1.y && y <= c2a.y : y >= c2a.y && y <= rp1.y)
				return new RealPoint(rp1.x, y);
		}
		else {
			double slope = rp1.slopeTo(c2a);
			RealPoint point;
			// Projects this point onto the line through rp1 with that slope; for rp1 (0, 0), c2a
			// (2, 2) and this (2, 0), slope 1 gives ((0 + 2 + 0) / 2, (0 + 0 + 2) / 2) = (1, 1).
			point = new RealPoint((slope * slope * rp1.x + x + slope * (y - rp1.y)) / (slope * slope + 1),
					(slope * slope * y + rp1.y + slope * (x - rp1.x)) / (slope * slope + 1));
			if (point.isOnSegment(rp1, c2a)) return point;
		}
		// A projection off the segment, or a y outside the vertical span, falls back to the nearer
		// endpoint; a tie returns c2a.
		return nearer(rp1, c2a);
	}

	public final RealPoint offsetSideways(double angle, double distance) {
		RealPoint newPoint;
		// This branch moves only along x and so avoids Math.tan, which grows without bound at
		// vertical angles.
		if (Utils.isNearlyEqual(Utils.normalizeTurn(angle, Math.PI / 2), 0)) {
			if (Math.sin(angle) > 0) distance = -distance;
			newPoint = new RealPoint(x + distance, y);
		}
		else {
			if (Math.cos(angle) > 0) distance = -distance;
			// The offset (slope, -1) scaled by distance / sqrt(slope^2 + 1) has length |distance|
			// and is perpendicular to the direction (1, slope); at angle 0 the sign flip gives (x,
			// y + distance).
			double slope = Math.tan(angle);
			newPoint = new RealPoint(
					x + slope * (distance / Math.sqrt(slope * slope + 1)), y - distance / Math.sqrt(slope * slope + 1));
		}
		return newPoint;
	}
	public final RealPoint offsetAt(double angle, double slope, double distance) {
		// Moves along the direction angle so that the distance measured across a line of the given
		// slope equals distance; a vertical step t covers only t / sqrt(slope^2 + 1) across that
		// line, hence the factor here.
		if (Utils.isNearlyEqual(Utils.normalizeTurn(angle, Math.PI / 2), 0)) {
			if (Math.sin(angle) < 0) distance = -distance;
			return new RealPoint(x, y + distance * Math.sqrt(slope * slope + 1));
		}
		if (Math.cos(angle) < 0) distance = -distance;
		double measureSlope;
		measureSlope = Math.tan(angle);
		double ratio;
		// Stepping t in x along measureSlope covers t * |slope - measureSlope| / sqrt(slope^2 + 1)
		// across the line, which ratio undoes; for slope 0 and angle PI/4 the ratio is 1 and the
		// point moves (distance, distance). An infinite slope takes ratio 1, so x moves by exactly
		// distance.
		ratio = Double.isInfinite(slope) ? 1 : Math.sqrt(slope * slope + 1) / Math.abs(slope - measureSlope);
		RealPoint newPoint;
		newPoint = new RealPoint(x + distance * ratio, y + measureSlope * distance * ratio);
		return newPoint;
	}
	public final RealPoint offsetPerpendicular(RealPoint measurePoint, double distance) {
		// The negative reciprocal slope makes the distance across equal the travel, so the point
		// moves distance along the ray from measurePoint through this point, away from
		// measurePoint when positive; a vertical ray's infinite slope becomes zero and a
		// horizontal ray's zero slope becomes infinite, both handled by offsetAt.
		return offsetAt(measurePoint.angleTo(this), -1.0 / measurePoint.slopeTo(this),
				distance);
	}
	public final RealPoint circumcenter(final RealPoint rp1, final RealPoint rp2) {
		// determinant is twice the signed area of the three points, so collinear points make it 0
		// and the coordinates infinite or NaN; for this (0, 0), rp1 (2, 0) and rp2 (0, 2) it is 8
		// and the centre is (1, 1).
		double determinant = 2.0 * (rp1.x * (rp2.y - y) - rp1.y * (rp2.x - x) + (rp2.x * y - rp2.y * x));
		double constantA = -(rp1.x * rp1.x + rp1.y * rp1.y);
		double constantB = -(rp2.x * rp2.x + rp2.y * rp2.y);
		double constantC = -(x * x + y * y);
		return new RealPoint((rp1.y * (constantB - constantC) - constantA * (rp2.y - y) - constantB * y + rp2.y * constantC) / determinant,
				(constantA * (rp2.x - x) - rp1.x * (constantB - constantC) - rp2.x * constantC + constantB * x) / determinant);
	}
	public final boolean lineCircleIntersections(final RealPoint posPoint, final double slope, final double radius, final RealPoint sol1, final RealPoint sol2) {
		// Intersects the circle centred on this point with the line through posPoint of the given
		// slope, writing the two points into sol1 and sol2; on a miss it returns false and leaves
		// both untouched.
		boolean vertical;
		double determinant;
		// Slopes above 1e13 in magnitude count as vertical, since slope squared would swamp the other terms.
		if (vertical = Double.isInfinite(slope) || Math.abs(slope) > 1.0E13) {
			double deltaX = posPoint.x - x;
			determinant = radius * radius - deltaX * deltaX;
		}
		else {
			final double test = slope * (posPoint.x - x) - (posPoint.y - y);
			determinant = (slope * slope + 1) * radius * radius - test * test;
		}
		// Snapping a near-zero determinant to 0 lets a tangent line count as touching, with sol1
		// equal to sol2.
		if (Utils.isNear(determinant, 0)) determinant = 0;
		if (determinant < 0) return false;
		final double rootPart = Math.sqrt(determinant);
		if (vertical) {
			// A vertical line keeps x = posPoint.x and spreads the two roots around the centre's
			// y.
			sol1.x = posPoint.x;
			sol1.y = y + rootPart;
			sol2.x = posPoint.x;
			sol2.y = y - rootPart;
		}
		else {
			// For centre (0, 0), radius 5, posPoint (0, 0) and slope 0: test is 0, determinant 25,
			// rootPart 5 and testP 0, so sol1 = (5, 0) and sol2 = (-5, 0).
			final double testP = slope * slope * posPoint.x + x - slope * (posPoint.y - y);
			sol1.x = (testP + rootPart) / (slope * slope + 1);
			sol1.y = slope * (sol1.x - posPoint.x) + posPoint.y;
			sol2.x = (testP - rootPart) / (slope * slope + 1);
			sol2.y = slope * (sol2.x - posPoint.x) + posPoint.y;
		}
		return true;
	}


}
