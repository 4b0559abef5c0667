/*
 * Square Swing icon showing a DXF drawing. loadFile runs a DxfLoader over the file, gives its
 * drawable to a DxfImage and renders that at the icon size into the buffered image. When a color
 * is given, the image uses a DxfColorModel built from it instead of the default model.
 */
package com.mirivia.dxf;

import com.mirivia.swingEx.icon.BufferedIcon;

import java.awt.Color;
import java.awt.Dimension;

public class DxfIcon extends BufferedIcon {
    private DxfImage dxfImage;
    public DxfIcon(final Color color, final int width) { this(color, null, width); }
    public DxfIcon(final DxfFile dxfFile, final int width) { this(null, dxfFile, width); }
    /**
     * Width sets both icon sides, and a null file leaves the image unrendered until loadFile is
     * called.
     */
    public DxfIcon(final Color color, final DxfFile dxfFile, final int width) {
        super(width, width);
        dxfImage = color == null ? new DxfImage() : new DxfImage(color);
        if (dxfFile != null)
            loadFile(dxfFile);
    }
    public final void loadFile(final DxfFile dxfFile) {
        DxfLoader dxfLoader = new DxfLoader();
        dxfLoader.load(dxfFile);
            dxfImage.setDrawable(dxfLoader.drawable);
        setImage(dxfImage.render(new Dimension(this.getIconWidth(), this.getIconHeight())));
    }
}
