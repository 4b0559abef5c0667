/*
 * An abstract source that returns the glyph for a character code.
 */
package com.mirivia.dxf;

public abstract class DxfFont {

	public abstract FontGlyph getGlyph(int _ch);

}
