/*
 * An entity whose only difference is that it reports itself as an end marker.
 */
package com.mirivia.dxf;

public class DxfENDBLK extends DxfEntity {
	@Override public final boolean isEndMarker() { return true; }

}
