/*
 * An entity whose only difference is that it reports itself as an end marker.
 */
package com.mirivia.dxf;

public class DxfENDSEC extends DxfEntity {
	@Override public final boolean isEndMarker() { return true; }

}
