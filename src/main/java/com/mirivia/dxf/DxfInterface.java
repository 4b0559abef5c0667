package com.mirivia.dxf;

/**
 * Typed setters that each take a group code and its value.
 */
public interface DxfInterface
{
    boolean setDoubleValue(short i, double v);
    boolean setStringValue(short i, String s);
    boolean setIntValue(short i, int v);
    boolean setShortValue(short i, short v);
}
