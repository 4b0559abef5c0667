/*
 * Base record for DXF table entries. It keeps the upper-cased name from group 2, ORs together
 * group 70 flags, and returns false for every other group to signal it was not consumed.
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;

public class DxfTable implements DxfInterface
{
    String name;
    short flags;

    @Override
    public boolean setShortValue(short groupNo,short value)
    {
        return false;
    }

    @Override
    public boolean setStringValue(short groupNo,String value)
    {
        switch(groupNo)
        {
            case 2:
                this.name=value.toUpperCase();
                return true;
            // Group 100 is accepted and dropped.
            case 100: return true;
            default:
                return false;
        }
    }

    @Override
    public boolean setIntValue(short groupNo,int value)
    {
        if(groupNo==70)
        {
            // Values are ORed, so repeated 70 groups combine; 1 then 4 gives 5.
            this.flags|=(short)value;
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean setDoubleValue(short groupNo,double value)
    {
        return false;
    }

    boolean isSeqEnd() {

        return false;
    }

    public boolean isWritable()
    {
        return true;
    }
    void writeTable(Writer writer) throws IOException
    {
    }
}
