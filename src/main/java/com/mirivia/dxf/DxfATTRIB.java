/*
 * An attribute built on text that stores group 70 as flags and group 74 in the inherited vertical
 * alignment, consuming groups 73 and 2 without storing them.
 */
package com.mirivia.dxf;

public class DxfATTRIB extends DxfTEXT {
    private short flags = 0;

    @Override
    public final boolean setIntValue(short pairId, int s) {
        switch (pairId) {
            case 70:
                flags = (short) s;
                return true;
            case 73:
                return true;
            case 74:
                verticalAlign = (short) s;
                return true;
        }
        return super.setIntValue(pairId, s);
    }

    @Override
    public boolean setStringValue(short pairId, String s) {
        switch (pairId) {
            case 2:
                return true;
        }
        return super.setStringValue(pairId, s);
    }

    public final boolean isVisible() {
        // Bit 0 set means hidden: flags 1 gives false and flags 0 gives true.
        return (flags & 0x01) == 0;
    }

    public final short getFlags() {
        return flags;
    }

    @Override
    public void convert(DxfConverter visitor, DxfFile dxfFile, Object colorOverride) {
        visitor.visit(this, dxfFile, colorOverride);
    }
}
