/*
 * Marks the end of a vertex sequence; conversion produces nothing for it.
 */
package com.mirivia.dxf;

public class DxfSEQEND extends DxfEntity
{
    @Override
    public final boolean isEndMarker()
    {
        return true;
    }

    @Override
    final public void convert(DxfConverter converter, DxfFile file, Object colorOverride)
    {
    }
}
