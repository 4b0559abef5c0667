package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A drawing as DxfLoader makes it: shapes in drawing units, each with its DXF colour index.
 */
public class Drawable {
	private record Item(Shape shape, short color, boolean filled) {
	}

	private final ArrayList<Item> items = new ArrayList<>();

	final void add(Shape shape, short color, boolean filled) {
		items.add(new Item(shape, color, filled));
	}

	/**
	 * A Color in colorOverride paints every shape in it. Otherwise indexes outside 1-255 (left by
	 * layer or by block) take defaultColor.
	 */
	public void draw(Graphics g, AffineTransform xf, Object colorOverride, DxfColorModel colorModel, short defaultColor) {
		Graphics2D g2 = (Graphics2D) g;
		for (Item item : items) {
			g2.setColor(colorOverride instanceof Color ? (Color) colorOverride
					: colorModel.colors[item.color > 0 && item.color < 256 ? item.color : defaultColor]);
			Shape shape = xf.createTransformedShape(item.shape);
			if (item.filled)
				g2.fill(shape);
			else
				g2.draw(shape);
		}
	}

	/**
	 * Sets min and max to the corners of the box around all shapes; an empty drawing leaves them.
	 */
	public void bounds(RealPoint min, RealPoint max) {
		Rectangle2D box = null;
		for (Item item : items) {
			box = box == null ? item.shape.getBounds2D() : box.createUnion(item.shape.getBounds2D());
		}
		if (box != null) {
			min.x = box.getMinX();
			min.y = box.getMinY();
			max.x = box.getMaxX();
			max.y = box.getMaxY();
		}
	}
}
