/*
 * A table record whose only difference is that it reports isSeqEnd as true.
 */
package com.mirivia.dxf;

public class DxfENDTAB extends DxfTable {
	@Override public final boolean isSeqEnd() { return true; }
}
