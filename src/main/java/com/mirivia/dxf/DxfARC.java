/*
 * An arc is a circle plus start and end angles that are read in degrees, kept in radians and
 * written back in degrees after the circle's groups.
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;

public class DxfARC extends DxfCIRCLE {
	private double startAngle, endAngle;

	@Override
	public final boolean setDoubleValue(short pairId, double d) {
		switch (pairId) {
		case 50:
			// The angle is converted on read, for example 90 becomes π/2, so getters return
			// radians.
			startAngle = Math.toRadians(d);
			return true;
		case 51:
			endAngle = Math.toRadians(d);
			return true;
		}
		return super.setDoubleValue(pairId, d);
	}

	@Override
	public final void convert(DxfConverter visitor, DxfFile dxfFile, Object colorOverride) {
		// This calls the two-argument overload, so the visitor gets no file for arcs.
		visitor.visit(this, colorOverride);
	}

	public final double getStartAngle() {
		return startAngle;
	}

	public final double getEndAngle() {
		return endAngle;
	}

	@Override
	public final void write(Writer wr) throws IOException {
		super.write(wr);
		wr.write(" 50" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(Math.toDegrees(startAngle)) + DxfFile.LINE_SEPARATOR);
		wr.write(" 51" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(Math.toDegrees(endAngle)) + DxfFile.LINE_SEPARATOR);
	}
}
