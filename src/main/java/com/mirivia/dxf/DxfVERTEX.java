/*
 * Holds one polyline vertex: position, widths, bulge and optional face indices read from group
 * codes. These are exposed through the PolyVertex getters and written back as group codes. Widths
 * start at -1.0 to mark them unset, which DxfPOLYLINE.prepare uses to fill them from the polyline
 * and neighbouring vertices. write emits widths only when positive and bulge only when nonzero,
 * and convert produces nothing.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfVERTEX extends DxfEntity implements PolyVertex
{
    RealPoint location =new RealPoint();

    int type;
    /**
     * -1.0 means "not read"; the polyline treats any negative width as unset and replaces it.
     */
    double startWidth=-1.0;
    double endWidth=-1.0;

    /**
     * 0 means a straight segment, and write omits group 42 in that case.
     */
    double bulge;
    /**
     * Null until one of groups 71 to 74 arrives.
     */
    int[] faceIndices;

    @Override
    public final boolean setDoubleValue(short groupNo,double value)
    {
        switch (groupNo)
        {
            case 10:
            case 20:
            	location.setCoordinate(groupNo==20,value);
            return true;
        case 40:
            this.startWidth=value;
            return true;
        case 41:
            this.endWidth=value;
            return true;
        case 42:
            this.bulge=value;
            return true;
        case 50:
            return true; // angle to starting tangent - can be ignored
        default:
            return super.setDoubleValue(groupNo,value);
        }
    }

    @Override
    public final boolean setIntValue(short groupNo,int value)
    {
        switch (groupNo)
        {
        case 70:
            this.type=value;
            return true;
        case 71:
        case 72:
        case 73:
        case 74:
            if(faceIndices==null)
            {
                // Allocated on the first index group, so slots never set stay 0.
                faceIndices=new int[4];
                for (int i=0;i<4;i++)
                    faceIndices[i]=0;
            }
            // Maps groups 71 to 74 onto slots 0 to 3, so group 73 lands in index 2.
            faceIndices[groupNo-71]=value;
            return true;
        default:
            return super.setIntValue(groupNo,value);
        }
    }

    @Override
    final public void convert(DxfConverter converter,DxfFile file,Object colorOverride)
    {
    }

    @Override
    public final RealPoint getLocation()
    {
        // Returns the vertex's own point object, so changes through it alter this vertex.
        return this.location;
    }

    @Override
    public final double getStartWidth()
    {
        return this.startWidth;
    }

    @Override
    public final double getEndWidth()
    {
        return this.endWidth;
    }

    @Override
    public final double getBulge()
    {
        return this.bulge;
    }

    @Override
    public final void write(Writer writer) throws IOException
    {
        super.write(writer);
        writer.write("70"+DxfFile.LINE_SEPARATOR);
            writer.write((Integer.toString(this.type)) + DxfFile.LINE_SEPARATOR);
        writer.write("10"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.location.x) + DxfFile.LINE_SEPARATOR);
        writer.write("20"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.location.y) + DxfFile.LINE_SEPARATOR);
        // Zero or still-unset widths are left out, so an explicit 0 read in is written as absent.
        if (startWidth>0)
        {
            writer.write("40"+DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(this.startWidth) + DxfFile.LINE_SEPARATOR);
        }
        if (endWidth>0)
        {
            writer.write("41"+DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(this.endWidth) + DxfFile.LINE_SEPARATOR);
        }
        if (bulge!=0)
        {
            writer.write("42"+DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(this.bulge) + DxfFile.LINE_SEPARATOR);
        }
    }
}
