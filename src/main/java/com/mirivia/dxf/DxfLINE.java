/*
 * Line entity with two endpoints. Codes 10/20 set the start and 11/21 set the end. Code 31 is
 * accepted and dropped. write emits both points with every z written as 0.0.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfLINE extends DxfEntity {
    /**
     * Index 0 is the start point and index 1 the end point.
     */
    RealPoint[] points = new RealPoint[2];

    public DxfLINE() {
        points[0] = new RealPoint();
        points[1] = new RealPoint();
    }
    @Override
    public final boolean setDoubleValue(final short index, final double value) {
        switch (index) {
            case 10:
            case 11:
            case 20:
            case 21:
                // index % 10 selects the point and index >= 20 selects y: code 21 sets points[1].y
                // and code 10 sets points[0].x.
                points[index % 10].setCoordinate((index >= 20), value);
                return true;
            case 31:
                return true;
            default:
                return super.setDoubleValue(index, value);
        }
    }

    @Override
    public final void convert(final DxfConverter converter,
                             final DxfFile dxfFile,
                             final Object target) {
        converter.visit(this, target);
    }

    @Override
    public final void write(final Writer writer) throws IOException {
        super.write(writer);
        for (int i = 0; i < 2; i++) {
            // The first pass writes codes 10, 20 and 30 and the second writes 11, 21 and 31.
            writer.write(" 1" + Integer.toString(i) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$ //$NON-NLS-2$
            writer.write(Double.toString(points[i].x) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
            writer.write(" 2" + Integer.toString(i) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
            writer.write(Double.toString(points[i].y) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
            writer.write(" 3" + Integer.toString(i) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
            writer.write("0.0" + DxfFile.LINE_SEPARATOR);
        }
    }
}
