/*
 * Callback that receives each DxfTable record; it may throw DxfException.
 */
package com.mirivia.dxf;

public interface DxfTableCollector
{
    boolean collectTable(DxfTable table) throws DxfException;
}
