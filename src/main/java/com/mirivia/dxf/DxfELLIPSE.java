/*
 * Holds an ellipse's center, major-axis endpoint, axis ratio and start and end angles as they are
 * read from group codes, and hands itself to a converter through its visit call.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfELLIPSE extends DxfEntity {
	private final RealPoint center = new RealPoint();
	private final RealPoint majorAxisEnd = new RealPoint();
	private double axisRatio;
	private double startAngle;
	/**
	 * Defaults to a full turn (about 6.283 radians), so an ellipse with no code 42 spans from
	 * startAngle all the way round.
	 */
	private double endAngle = 2 * Math.PI;
	
	@Override public final boolean setDoubleValue(short _code, double _val) {
		switch (_code) {
		case 10:
		case 20:
			// Code 20 passes true, selecting the second coordinate; code 10 passes false for the
			// first.
			center.setCoordinate(_code == 20, _val);
			return true;
		case 11:
		case 21: majorAxisEnd.setCoordinate(_code == 21, _val); return true;
		// Accepted so the code counts as known, but the value is not stored.
		case 31: return true;
		case 40: axisRatio = _val; break;
		case 41: startAngle = _val; break;
		case 42: endAngle = _val; break;
		// Any other code goes to the shared entity handling, which returns false for codes it does
		// not know.
		default: return super.setDoubleValue(_code, _val);
		}
		return true;
	}

	@Override public final void convert(DxfConverter _converter, DxfFile _file, Object _ctx) {
		_converter.visit(this, _ctx);
	}

	public final RealPoint getCenter() { return center; }
	public final RealPoint getMajorAxisEnd() { return majorAxisEnd; }
	public final double getAxisRatio() { return axisRatio; }
	public final double getStartAngle() { return startAngle; }
	public final double getEndAngle() { return endAngle; }
}
