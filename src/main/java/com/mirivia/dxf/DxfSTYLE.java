/*
 * Stores a text style table record and writes it back as a STYLE entry. It holds the font file
 * names, height, width factor, oblique angle and text flags parsed from group codes. The oblique
 * angle is kept in radians after reading and converted back to degrees when written. Groups not
 * handled here fall through to DxfTable, which takes the name (2) and the flags (70).
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;

public class DxfSTYLE extends DxfTable
{
    private double height;
    private double widthFactor=1.0;

    private double obliqueAngle;
    private short textFlags;

    String fontFile;
    private String bigFontFile;

    /**
     * With these defaults, a style that receives no groups still writes font TXT8 and an empty
     * big-font name.
     */
    public DxfSTYLE()
    {
            name="STANDARD";
                fontFile="TXT8";
                bigFontFile="";
    }

        @Override
        public final boolean setIntValue(short groupNo,int value)
        {
            switch(groupNo)
            {
        case 71:
            this.textFlags=(short)value;
            return true;
            default:return super.setIntValue(groupNo,value);
            }
    }

    @Override
    public final boolean setStringValue(short groupNo,String value)
    {
        switch(groupNo)
        {
        case 3:
            // The font name is upper-cased and cut at its last dot, so "simplex.shx" becomes
            // "SIMPLEX" and "a.b.shx" becomes "A.B".
            this.fontFile=value.toUpperCase ();
            int index;
            if((index=this.fontFile.lastIndexOf('.'))!=-1)
                this.fontFile=this.fontFile.substring(0,index);
            return true;
        case 4:
            this.bigFontFile=value;
            return true;
        default:return super.setStringValue(groupNo,value);
        }
    }


    @Override
    public final boolean setDoubleValue(short groupNo,double value)
    {
        switch(groupNo)
        {
        case 40:
            this.height=value;
            return true;
        case 41:
            this.widthFactor=value;
            return true;
            case 50:
                // Stored in radians; writeTable converts it back, so 15 is read as about 0.2618
                // and written again as 15.0.
                this.obliqueAngle=Math.toRadians(value);
            return true;
            default:return super.setDoubleValue(groupNo,value);
            }
    }

        @Override
        public final boolean isWritable()
        {
                return true;
    }

        @Override
        final void writeTable(Writer writer) throws IOException
    {
        writer.write("0"+DxfFile.LINE_SEPARATOR);
        writer.write("STYLE"+DxfFile.LINE_SEPARATOR);
        writer.write("2"+DxfFile.LINE_SEPARATOR);
        // The symbol name is always written as STANDARD, whatever name was read into the inherited
        // field.
        writer.write(("STANDARD")+DxfFile.LINE_SEPARATOR);//write symbol name
        writer.write("70"+DxfFile.LINE_SEPARATOR);
        // flags holds the bitwise OR of every group 70 value that DxfTable received.
        writer.write(new Short(this.flags).toString()+DxfFile.LINE_SEPARATOR);
        writer.write("40"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.height)+DxfFile.LINE_SEPARATOR);
        writer.write("41"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.widthFactor)+DxfFile.LINE_SEPARATOR);
        writer.write("50"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(Math.toDegrees(this.obliqueAngle))+DxfFile.LINE_SEPARATOR);
        writer.write("71"+DxfFile.LINE_SEPARATOR);
        writer.write((Short.toString(this.textFlags))+DxfFile.LINE_SEPARATOR);
        writer.write("42"+DxfFile.LINE_SEPARATOR);//last height used
        // Group 42 is always written as 0.0, not taken from any stored field.
        writer.write(Double.toString(0.0)+DxfFile.LINE_SEPARATOR);
        writer.write("3"+DxfFile.LINE_SEPARATOR);//primary font file name
        writer.write(this.fontFile+DxfFile.LINE_SEPARATOR);
        writer.write("4"+DxfFile.LINE_SEPARATOR);//bigfont file name
        writer.write(this.bigFontFile+DxfFile.LINE_SEPARATOR);
    }
}
