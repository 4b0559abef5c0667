/*
 * A dimension entity that reads points as code pairs. Each optional point is created on the first
 * of its two codes. It also reads a rotation kept in radians, a short type, text and a block name,
 * and several codes are consumed without storing. Writing emits text and block name when set and
 * the definition and text points always. Extension points are written only when read, type only
 * when positive and rotation only when non-zero.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfDIMENSION extends DxfEntity {
    private final RealPoint insertionPoint = new RealPoint();
    private RealPoint definitionPoint = null;
    private RealPoint textMidpoint = null;
    private String blockName = null;
    private short type = 0;
	private String text = null;
    private RealPoint extensionPoint1 = null;
    private RealPoint extensionPoint2 = null;
    private RealPoint extraPoint1 = null;
    private RealPoint extraPoint2 = null;
	private double rotation = 0.0;

	// ****************************************************************
	// Costruttori, metodi di lettura
	// ****************************************************************

	@Override
	public final boolean setDoubleValue(short pairId, double d) {
		// Each case pairs an x code with a y code 10 higher; for example 13 then 23 fill
		// extensionPoint1, and 23 alone creates it with only y set.
		switch (pairId) {
		case 10:
		case 20:
			// Punto di definizione
			if (definitionPoint == null)
				definitionPoint = new RealPoint();
			definitionPoint.setCoordinate(pairId == 20, d);
			return true;
		case 11:
		case 21:
			// Punto di inserimento
			if (textMidpoint == null)
				textMidpoint = new RealPoint();
			textMidpoint.setCoordinate(pairId == 21, d);
			return true;
		case 12:
		case 22:
			// Punto di inserimento
			insertionPoint.setCoordinate(pairId == 22, d);
			return true;
		case 13:
		case 23:
			// first definition point for linear
			if (extensionPoint1 == null)
				extensionPoint1 = new RealPoint();
			extensionPoint1.setCoordinate(pairId == 23, d);
			return true;
		case 14:
		case 24:
			// second definition point for linear
			if (extensionPoint2 == null)
				extensionPoint2 = new RealPoint();
			extensionPoint2.setCoordinate(pairId == 24, d);
			return true;
		case 15:
		case 25:
			// third definition point
			if (extraPoint1 == null)
				extraPoint1 = new RealPoint();
			extraPoint1.setCoordinate(pairId == 25, d);
			return true;
		case 16:
		case 26:
			// leader arc point
			if (extraPoint2 == null)
				extraPoint2 = new RealPoint();
			extraPoint2.setCoordinate(pairId == 26, d);
			return true;
		// Group 40 is accepted and discarded so that it does not reach the base entity.
		case 40:
			// TODO: aggiungere tratti rilevanti
			return true;
		case 50:
			// definition point angle
			rotation = Math.toRadians(d);
			return true;
		// These codes are consumed without being stored so that the base entity never sees them.
		case 52:
		case 53:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			// TODO: completare le proprietà
			return true;
		// Group 51 is also consumed and dropped.
		case 51:
			return true;
		}
		return super.setDoubleValue(pairId, d);
	}

	// ****************************************************************
	// Metodi di lettura
	// ****************************************************************
	@Override
	public final boolean setIntValue(short pairId, int s) {
		switch (pairId) {
		case 70:
			// The value is narrowed to short; write emits it only when positive.
			type = (short) s;
			return true;
		}
		return super.setIntValue(pairId, s);
	}

	@Override
	public final boolean setStringValue(short pairId, String s) {
		switch (pairId) {
		case 1:
			text = s;
			return true;
		case 2:
			// Block name
			blockName = s;
			return true;
		// The style name is consumed but not kept, so it is not written back.
		case 3:
			// Style name
			return true;
		}
		return super.setStringValue(pairId, s);
	}

	// ****************************************************************
	// Metodi di conversione
	// ****************************************************************
	@Override
	public final void convert(DxfConverter visitor, DxfFile dxfFile, Object colorOverride) {
		// This calls the overload that also receives the file.
		visitor.visit(this, dxfFile, colorOverride);
	}

	public final RealPoint getInsertionPoint() {
		return insertionPoint;
	}

	public final String getBlockName() {
		return blockName;
	}

	// ****************************************************************
	// Metodi di scrittura
	// ****************************************************************
	@Override
	public final void write(Writer wr) throws IOException {
		// The base entity groups precede the dimension's own groups.
		super.write(wr);
		if (text != null) {
			wr.write("1" + DxfFile.LINE_SEPARATOR);
			wr.write(text + DxfFile.LINE_SEPARATOR);
		}
		if (blockName != null) {
			wr.write("2" + DxfFile.LINE_SEPARATOR);
			wr.write(blockName + DxfFile.LINE_SEPARATOR);
		}
		// Points 10 and 11 are written unconditionally, so each must have been read; 13 and 14 are
		// written only when read. Z is always 0.0. Points 12, 15 and 16 are not written.
		wr.write("10" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(definitionPoint.x) + DxfFile.LINE_SEPARATOR);
		wr.write("20" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(definitionPoint.y) + DxfFile.LINE_SEPARATOR);
		wr.write("30" + DxfFile.LINE_SEPARATOR);
		wr.write("0.0" + DxfFile.LINE_SEPARATOR);

		wr.write("11" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(textMidpoint.x) + DxfFile.LINE_SEPARATOR);
		wr.write("21" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(textMidpoint.y) + DxfFile.LINE_SEPARATOR);
		wr.write("31" + DxfFile.LINE_SEPARATOR);
		wr.write("0.0" + DxfFile.LINE_SEPARATOR);

		if (extensionPoint1 != null) {
		wr.write("13" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(extensionPoint1.x) + DxfFile.LINE_SEPARATOR);
		wr.write("23" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(extensionPoint1.y) + DxfFile.LINE_SEPARATOR);
		wr.write("33" + DxfFile.LINE_SEPARATOR);
		wr.write("0.0" + DxfFile.LINE_SEPARATOR);
		}

		if (extensionPoint2 != null) {
		wr.write("14" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(extensionPoint2.x) + DxfFile.LINE_SEPARATOR);
		wr.write("24" + DxfFile.LINE_SEPARATOR);
		wr.write(Double.toString(extensionPoint2.y) + DxfFile.LINE_SEPARATOR);
		wr.write("34" + DxfFile.LINE_SEPARATOR);
		wr.write("0.0" + DxfFile.LINE_SEPARATOR);
		}

		// The initial type 0, and any negative value, is left out of the output.
		if (type > 0) {
			wr.write("70" + DxfFile.LINE_SEPARATOR);
			wr.write(Short.toString(type) + DxfFile.LINE_SEPARATOR);
		}
		// A rotation of exactly zero is omitted; any other value is written back in degrees under
		// code 50.
		if (rotation != 0.0) {
			wr.write("50" + DxfFile.LINE_SEPARATOR);
			wr.write(Double.toString(Math.toDegrees(rotation)) + DxfFile.LINE_SEPARATOR);
		}
	}
}
