/*
 * Point entity. Its location comes from codes 10 and 20. write emits x and y after the common
 * entity groups, with z written as 0.0.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfPOINT extends DxfEntity {

    RealPoint location = new RealPoint();

    @Override
    public final boolean setDoubleValue(final short index, final double value) {
        switch (index) {
            case 10:
            case 20:
                // Code 20 sets y and code 10 sets x.
                location.setCoordinate((index == 20), value);
                return true;
            case 50:
                // значение игнорируется
                return true;
            default:
                return super.setDoubleValue(index, value);
        }
    }

    @Override
    public final void convert(final DxfConverter converter, final DxfFile dxfFile, final Object target) {
        converter.visit(this, target);
    }

    @Override
    public final void write(final Writer writer) throws IOException {
        super.write(writer);

        writer.write(" 10" + DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(location.x) + DxfFile.LINE_SEPARATOR);
        writer.write(" 20" + DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(location.y) + DxfFile.LINE_SEPARATOR);
        // Only x and y are stored, so z is always written as 0.0.
        writer.write(" 30" + DxfFile.LINE_SEPARATOR);
        writer.write("0.0" + DxfFile.LINE_SEPARATOR);
    }
}
