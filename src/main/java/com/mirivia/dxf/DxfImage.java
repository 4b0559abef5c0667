/*
 * Renders a Drawable into an RGB BufferedImage, scaled to fit a requested size with its aspect
 * ratio kept and y flipped so that drawing y points upward. setDrawable records the drawable's
 * bounds, and render uses them, so render needs a non-null drawable set first.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class DxfImage {
    private static short          defaultColor = 7;
    private Drawable        drawable;
    private final RealPoint minCorner = new RealPoint();
    private final RealPoint maxCorner = new RealPoint();
    private final DxfColorModel   colorModel;
    public DxfImage() { colorModel = DxfColorModel.getDefault(); }
    public DxfImage(final Color color) { colorModel = new DxfColorModel(color); }
    public final void setDrawable(final Drawable drawableSet) {
        if (drawableSet != null) {
            drawable = drawableSet;
            drawableSet.bounds(minCorner, maxCorner);
        } else
            drawable = null;
    }
    public final BufferedImage render(final Dimension dimension) {
        Dimension size = new Dimension(dimension.width, dimension.height);
        // A negative side is derived from the bounds' aspect ratio: width 100 with bounds 200 wide
        // and 100 high gives height 100 * 100 / 200 = 50.
        if (size.height < 0)
            size.height = (int)(size.width * (maxCorner.y-minCorner.y)/(maxCorner.x -
                                                           minCorner.x));
        else if (size.width < 0)
            size.width = (int)(size.height * (maxCorner.x-minCorner.x)/(maxCorner.y -
                                                          minCorner.y));
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        // Four pixels are reserved for a border, and the scale uses only the remaining area.
        size.width -= 4;
        size.height -= 4;
        // Taking the smaller ratio makes the whole bounding box fit in both directions.
        double scale = Math.min(size.width/(maxCorner.x - minCorner.x), size.height/(maxCorner.y - minCorner.y));
        // Scales by scale, negates y, and moves the midpoint of the bounds to the middle of the
        // drawing area.
        AffineTransform xform =
        new AffineTransform(scale, 0, 0, -scale,
                            -scale*(minCorner.x+maxCorner.x)/2 + size.width/2 + 1,
                            scale*(minCorner.y+maxCorner.y)/2 + size.height/2 + 1);
        Graphics graphics = image.getGraphics();
        // colors[0] of the color model fills the background over the full image, border included.
        graphics.setColor(colorModel.colors[0]);
        graphics.fillRect(0, 0, size.width + 4, size.height + 4);
        graphics.setClip(new Rectangle(0, 0, size.width + 4, size.height + 4));
        drawable.draw(graphics, xform, null, colorModel, defaultColor);
        return image;
    }
}
