/*
 * Block reference entity (INSERT). While a file is parsed, group values arrive through the typed
 * setters and are stored as insertion point, block name, scales, rotation, array counts and
 * spacing; codes not handled here go to DxfEntity. A nonzero code 66 creates an attribute set, and
 * from then on getCollector returns this entity, so add can accept following ATTRIB entities into
 * it. convert passes the entity, file and target to the converter, and write emits the common
 * entity groups followed by name, point, scales and rotation.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfINSERT extends DxfEntity implements DxfEntityCollector {
    private final RealPoint  insertPoint   = new RealPoint();
    private String  blockName;
    private double  scaleX         = 1.;
    private double  scaleY         = 1.;
    /**
     * Held in radians; group 50 gives degrees, so 90 is stored as π/2 and write converts it back
     * to 90.
     */
    private double  rotation;
    /**
     * Row and column counts default to 1, which is a single placement; spacing defaults to 0.
     */
    private int     rows           = 1;
    private int     columns        = 1;
    private double  columnSpacing;
    private double  rowSpacing;
    private boolean hasAttribs     = false;
    /**
     * Stays null until a nonzero code 66 arrives, so getAttribSet can return null.
     */
    private DxfEntitySet attribSet;
    @Override
    public final boolean setDoubleValue(final short code,
                                       final double value) {
        switch (code) {
            case 10:
            case 20:
                // Code 20 sets y and code 10 sets x of the insertion point.
                insertPoint.setCoordinate(code == 20, value);
                return true;
            case 41:
                scaleX = value;
                return true;
            case 42:
                scaleY = value;
                return true;
            case 44:
                columnSpacing = value;
                return true;
            case 45:
                rowSpacing = value;
                return true;
            case 50:
                rotation = Math.toRadians(value);
                return true;
            default:
                return super.setDoubleValue(code, value);
        }
    }
    @Override
    public final boolean setIntValue(final short code, final int value) {
        switch (code) {
            case 66:
                // Any nonzero value enables attributes, and each such group replaces the set with
                // a new empty one; a value of 0 clears the flag but keeps any earlier set
                // reference.
                hasAttribs = value != 0;
                if (hasAttribs)
                    attribSet = new DxfEntitySet();
                return true;
            case 71:
                rows = value;
                return true;
            case 72:
                columns = value;
                return true;
            default:
                return super.setIntValue(code, value);
        }
    }
    @Override
    public final boolean setStringValue(final short code,
                                       final String value) {
        switch (code) {
            case 2:
                blockName = value;
                return true;
            default:
                return super.setStringValue(code, value);
        }
    }
    @Override
    public final void convert(final DxfConverter converter,
                             final DxfFile file,
                             final Object target) {
        // Unlike DxfLINE and DxfPOINT, this entity also passes the file to its visit call.
        converter.visit(this, file, target);
    }
    public final RealPoint getInsertPoint() {
        return insertPoint;
    }
    public final String getBlockName() {
        return blockName;
    }
    public final double getScaleX() {
        return scaleX;
    }
    public final double getScaleY() {
        return scaleY;
    }
    public final double getRotation() {
        return rotation;
    }
    public final int getRows() {
        return rows;
    }
    public final int getColumns() {
        return columns;
    }
    public final double getColumnSpacing() {
        return columnSpacing;
    }
    public final double getRowSpacing() {
        return rowSpacing;
    }
    public final boolean isAttribsEnabled() {
        return hasAttribs;
    }
    @Override
    public final boolean add(final DxfEntity attrib) throws DxfException {
        // Returns false when attributes are off or the entity is not an ATTRIB, leaving the entity
        // for the caller to handle.
        if (hasAttribs && attrib instanceof DxfATTRIB) {
            attribSet.add(attrib);
            return true;
        }
        return false;
    }
    @Override
    public final DxfEntityCollector getCollector() {
        // Attribute collection is offered only while flag 66 is on.
        return hasAttribs ? this : null;
    }
    public final DxfEntitySet getAttribSet() {
        return attribSet;
    }
    @Override
    public final void write(final Writer writer) throws IOException {
        // Common entity groups come first, then the INSERT-specific groups.
        super.write(writer);
        writer.write("  2" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(blockName + DxfFile.LINE_SEPARATOR);
        writer.write(" 10" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(Double.toString(insertPoint.x) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(" 20" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(Double.toString(insertPoint.y) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(" 41" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(Double.toString(scaleX) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(" 42" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(Double.toString(scaleY) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        writer.write(" 50" + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
        // Rotation is converted back to degrees for output; row and column counts, spacing and
        // attributes are not part of the written groups.
        writer.write(Double.toString(Math.toDegrees(rotation)) + DxfFile.LINE_SEPARATOR); //$NON-NLS-1$
    }
}
