/*
 * Line type table entry. It collects the description (3), dash count (72), pattern length (40) and
 * dash lengths (49). isWritable replaces the length with the sum of the absolute dash lengths and
 * decides whether the type is continuous, so it must run before writeTable for the flag and length
 * to match. writeTable writes flag 70 as 1 for continuous types and 0 otherwise.
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

public class DxfLTYPE extends DxfTable {
    /**
     * Set only by isWritable; before that first call it is false.
     */
    private boolean continuous = false;
    private String description;
    private short dashCount;
    private double length;
    private ArrayList<Double> dashLengths;

    /**
     * The no-argument form creates the standard CONTINUOUS line type.
     */
    DxfLTYPE() {this("CONTINUOUS"); } // Стандартный тип линии
    private DxfLTYPE(final String name) {
        this.name = name.toUpperCase();
        description = "Solid line";
    }
    @Override
    public final boolean setStringValue(final short index, final String value) {
        if (index == 3) {
            description = value;
            return true;
        } else
            return super.setStringValue(index, value);
    }
    @Override
    public final boolean setIntValue(final short index, final int value) {
        switch (index) {
            case 72:
                dashCount = (short) value;
                break;
            case 73:
                // Code 73 only pre-sizes the list; it does not limit how many code 49 values are
                // added.
                if (dashLengths == null && value > 0)
                    dashLengths = new ArrayList<>(value);
                break;
            default:
                return super.setIntValue(index, value);
        }
        return true;
    }
    @Override
    public final boolean setDoubleValue(final short index, final double value) {
        switch (index) {
            case 40:
                length = value;
                break;
            case 49:
                // The list is created on the first dash if code 73 did not create it.
                if (dashLengths == null)
                    dashLengths = new ArrayList<>(5);
                dashLengths.add(value);
                break;
            default:
                return super.setDoubleValue(index, value);
        }
        return true;
    }
    @Override
    public final boolean isWritable() {
        double[] dl = null;
        // Dashes are summed only while continuous is still false, so once a call has marked the
        // type continuous, later calls compute a length of 0.
        if (!continuous && dashLengths != null) {
            dl = new double[dashLengths.size()];
            Arrays.setAll(dl, i -> dashLengths.get(i));
        }
        // Dashes 0.5 and -0.25 give 0.5 + 0.25 = 0.75, which replaces any length read from code
        // 40.
        double s = dl != null ? Arrays.stream(dl).map(Math::abs).sum() : 0.;
        if (s != length)
            length = s;
        // A type is continuous when it is named CONTINUOUS or its pattern length is 0.
        continuous = "CONTINUOUS".equals(name) || length == 0.;
        return true;
    }
    @Override
    final void writeTable(final Writer writer) throws IOException {
        writer.write("0" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write("LTYPE" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write("2" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(name + DxfFile.LINE_SEPARATOR);
        writer.write("70" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(continuous ? 1 + DxfFile.LINE_SEPARATOR : (0 + DxfFile.LINE_SEPARATOR));
        writer.write("3" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(description + DxfFile.LINE_SEPARATOR);
        writer.write("72" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(new Short(dashCount).toString() + DxfFile.LINE_SEPARATOR);
        writer.write("73" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        // Group 73 is written as 0 and no code 49 dashes follow, so only the total length is
        // written out.
        writer.write(0 + DxfFile.LINE_SEPARATOR);
        writer.write("40" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(Double.toString(length) + DxfFile.LINE_SEPARATOR);
    }
}
