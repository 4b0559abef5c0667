/*
 * Layer table entry. It reads color (62) and line type (6) groups, works out visibility, and
 * writes a LAYER record. A negative color in the file marks the layer as off: its magnitude is
 * stored and flag 0x4000 is set. isWritable recomputes the visible field from the flags and always
 * returns true, so isVisible reflects the state as of the last isWritable call.
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;

public class DxfLAYER extends DxfTable {
    /**
     * -1 means no color read yet; the named constructor starts with 7 and CONTINUOUS instead.
     */
    private short    colorIndex = -1;
    private String   lineType;
    private boolean  visible    = true;

    DxfLAYER() {
    }
    DxfLAYER(final String name) {
        // Names are stored upper-case.
        this.name = name.toUpperCase();
        colorIndex = 7;
        lineType = "CONTINUOUS";
    }
    @Override
    public final boolean setShortValue(final short index, final short value) {
        if (index == 62) {
            if (value < 0) {
                // A value of -3 stores color 3 and sets flag 0x4000.
                this.colorIndex = (short) -value;
                this.flags |= 0x4000;
            } else {
                this.colorIndex = value;
                this.flags &= ~0x4000;
            }
            return true;
        } else
            return super.setShortValue(index, value);
    }

    @Override
    public final boolean setStringValue(final short index, final String value) {
        if (index == 6) {
            lineType = value;
            return true;
        } else
            return super.setStringValue(index, value);
    }
    @Override
    public final boolean isWritable() {
        // Visible only when neither bit 0x0001 nor bit 0x4000 is set in the flags.
        visible = (flags & (0x4001)) == 0;
        return true;
    }
    public final boolean isVisible() {
        return visible;
    }
    public final boolean isDefaultLayer() {
        return "0".equals(name);
    }
    public final short getColorIndex() {
        return colorIndex;
    }
    @Override
    final void writeTable(final Writer writer) throws IOException {
        //  0
        //LAYER
        //  2
        //0
        // 70
        //     0
        // 62
        //     7
        //  6
        //CONTINUOUS

        writer.write("  0" + DxfFile.LINE_SEPARATOR);
        writer.write("LAYER" + DxfFile.LINE_SEPARATOR);
        writer.write("  2" + DxfFile.LINE_SEPARATOR);
        writer.write(name + DxfFile.LINE_SEPARATOR);
        writer.write(" 70" + DxfFile.LINE_SEPARATOR);
        // Group 70 is always written as 0, whatever the flags hold.
        writer.write("  0" + DxfFile.LINE_SEPARATOR);
        writer.write(" 62" + DxfFile.LINE_SEPARATOR);
        // The stored color is the positive magnitude, so an off layer is written with a positive
        // color.
        writer.write(Short.toString(colorIndex) + DxfFile.LINE_SEPARATOR);
        writer.write("  6" + DxfFile.LINE_SEPARATOR);
        writer.write(lineType + DxfFile.LINE_SEPARATOR);
    }
}
