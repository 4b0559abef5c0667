/*
 * A circle whose center comes from groups 10 and 20 and whose radius comes from group 40. Other
 * codes go to DxfEntity. Writing adds these groups, with Z 0.0, after the base groups.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfCIRCLE extends DxfEntity {
	private final RealPoint center = new RealPoint();
	private double radius;

	// ***************************************************************
	// Costruttori, metodi di lettura
	// ***************************************************************
	@Override
	public boolean setDoubleValue(short pairId, double d) {
		switch (pairId) {
		case 10:
		case 20:
			// The flag is true only for code 20, so the pair fills both coordinates whichever
			// order they arrive in.
			center.setCoordinate(pairId == 20, d);
			return true;
		case 40:
			radius = d;
			return true;
		}
		// Codes not handled here go to the base entity, whose result tells the reader whether the
		// code was consumed.
		return super.setDoubleValue(pairId, d);
	}

	// ***************************************************************
	// Metodi di conversione
	// ***************************************************************
	@Override
	public void convert(DxfConverter visitor, DxfFile dxfFile, Object colorOverride) {
		// The two-argument overload is used; DxfARC overrides this to reach its own overload.
		visitor.visit(this, colorOverride);
	}

	public final double getRadius() {
		return radius;
	}

	public final RealPoint getCenter() {
		return center;
	}

	// ***************************************************************
	// Metodi di scrittura
	// ***************************************************************
	@Override
	public void write(Writer wr) throws IOException {
		// The method is not final, so DxfARC can call it first and then append its angle groups.
		super.write(wr);
		wr.write(" 10" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(center.x) + DxfFile.LINE_SEPARATOR);
		wr.write(" 20" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(center.y) + DxfFile.LINE_SEPARATOR);
		wr.write(" 30" + DxfFile.LINE_SEPARATOR);
		// Z is always 0.0, since the center keeps only x and y.
		wr.write("0.0" + DxfFile.LINE_SEPARATOR);
		wr.write(" 40" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(radius) + DxfFile.LINE_SEPARATOR);
	}
}
