package com.mirivia.printing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image on a page. Until it is placed, w and h are its size in 96 dpi pixels; once placed they
 * are points.
 */
final class PageImage extends PageItem {
	BufferedImage image;

	@Override
	final void draw(Graphics2D g, AffineTransform normalize, double height) {
		AffineTransform at = AffineTransform.getTranslateInstance(x, height - y - h);
		at.scale(w / image.getWidth(), h / image.getHeight());
		g.drawImage(image, at, null);
	}
}
