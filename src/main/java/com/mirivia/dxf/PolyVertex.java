package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * A vertex of a POLYLINE or LWPOLYLINE. The bulge shapes the segment to the next vertex: 0 is
 * straight, otherwise the tangent of a quarter of the arc's angle, positive counterclockwise.
 */
public interface PolyVertex {
	RealPoint getLocation();

	double getStartWidth();

	double getEndWidth();

	double getBulge();
}
