/*
 * An attribute definition parsed like an attribute, except that group 3 is also consumed, and
 * dispatched to its own visitor overload.
 */
package com.mirivia.dxf;

public class DxfATTDEF extends DxfATTRIB {
	@Override
	public final boolean setStringValue(short pairId, String s) {
		switch (pairId) {
		// Group 3 is accepted without being stored, so it never reaches the text parser.
		case 3:
			return true;
		}
		return super.setStringValue(pairId, s);
	}

	@Override
	public final void convert(DxfConverter visitor, DxfFile dxfFile, Object colorOverride) {
		// This override is needed because inside DxfATTRIB the receiver is statically a DxfATTRIB,
		// so only here does overload resolution reach the DxfATTDEF visit.
		visitor.visit(this, dxfFile, colorOverride);
	}
}
