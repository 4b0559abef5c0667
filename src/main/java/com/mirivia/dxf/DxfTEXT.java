/*
 * Holds a single-line text entity parsed from DXF group codes and writes it back. The angles in
 * groups 50 and 51 are converted to radians on read, and the rotation is converted back to degrees
 * on write. The alignment point exists only after group 11 or 21 arrives, and write emits groups
 * 11, 21 and 31 only in that case. write covers position, alignment, height, rotation, text and
 * the two alignment codes. convert hands the converter both the entity and the file.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfTEXT extends DxfEntity
{
    RealPoint insertionPoint = new RealPoint();
    double height;
    String text;

    double rotation;
    /**
     * 1.0 unless group 41 is read.
     */
    double widthFactor = 1.0;
    double obliqueAngle;
    String styleName;
    short textFlags;
    short horizontalAlign;
    short verticalAlign;
    /**
     * Stays null until group 11 or 21 is read; write uses null to skip the alignment groups.
     */
    RealPoint alignmentPoint;

    @Override
    public final boolean setDoubleValue(short groupNo, double value)
    {
        switch(groupNo)
        {
            case 10:
            case 20:
                // The flag passed to setCoordinate is true only for group 20, separating x and y
                // of the insertion point.
                this.insertionPoint.setCoordinate(groupNo == 20,value);
                return true;
            case 11:
            case 21:
                // Created on first use, so a non-null point records that alignment groups were
                // present.
                if(this.alignmentPoint == null)
                    this.alignmentPoint = new RealPoint();
                this.alignmentPoint.setCoordinate(groupNo == 21,value);
                return true;
            case 31:
                return true; // z coordinate of the alignment point is ignored
            case 40:
                this.height = value;
                return true;
            case 41:
                this.widthFactor = value;
                return true;
            case 50:
                // Converted to radians here and back to degrees in write, so 90 is stored as π/2
                // and written as 90.0.
                this.rotation = Math.toRadians(value);
                return true;
            case 51:
                // Stored in radians like rotation.
                this.obliqueAngle = Math.toRadians(value);
                return true;
            default:return super.setDoubleValue(groupNo,value);
        }
    }

    @Override
    public boolean setIntValue(short groupNo,int value)
    {
        switch(groupNo)
        {
            case 71:
                this.textFlags = (short)value;
                return true;
            case 72:
                // Written back as group 72 together with verticalAlign as 73.
                this.horizontalAlign = (short)value;
                return true;
            case 73:
                this.verticalAlign = (short)value;
                return true;
            default:
                return super.setIntValue(groupNo,value);
        }
    }

    @Override
    public boolean setStringValue(short groupNo,String value)
    {
        switch(groupNo)
        {
            case 1:
                this.text = value;
                return true;
            case 7:
                this.styleName = value;
                return true;
            default:return super.setStringValue(groupNo,value);
        }
    }

    @Override
    public void convert(DxfConverter converter, DxfFile file, Object colorOverride)
    {
        // Unlike DxfPOLYLINE, this passes the DxfFile to the converter as well.
        converter.visit(this,file,colorOverride);
    }

    @Override
    public final void write(Writer writer) throws IOException
    {
        super.write(writer);
        writer.write("10"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.insertionPoint.x) + DxfFile.LINE_SEPARATOR);
        writer.write("20"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.insertionPoint.y) + DxfFile.LINE_SEPARATOR);
        writer.write("30"+DxfFile.LINE_SEPARATOR);
        // z is always written as 0.0, since no z value is read or stored.
        writer.write("0.0"+DxfFile.LINE_SEPARATOR);
        if(this.alignmentPoint!=null)
        {
            writer.write("11"+DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(this.alignmentPoint.x) + DxfFile.LINE_SEPARATOR);
            writer.write("21"+DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(this.alignmentPoint.y) + DxfFile.LINE_SEPARATOR);
            writer.write("31"+DxfFile.LINE_SEPARATOR);
            writer.write("0.0"+DxfFile.LINE_SEPARATOR);
        }
        writer.write("40"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.height) + DxfFile.LINE_SEPARATOR);
        writer.write("50"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(Math.toDegrees(this.rotation)) + DxfFile.LINE_SEPARATOR);
        writer.write("1"+DxfFile.LINE_SEPARATOR);
        writer.write(this.text + DxfFile.LINE_SEPARATOR);
        writer.write("72"+DxfFile.LINE_SEPARATOR);
        writer.write(Short.toString(this.horizontalAlign) + DxfFile.LINE_SEPARATOR);
        writer.write("73"+DxfFile.LINE_SEPARATOR);
        writer.write(Short.toString(this.verticalAlign) + DxfFile.LINE_SEPARATOR);
    }
}
