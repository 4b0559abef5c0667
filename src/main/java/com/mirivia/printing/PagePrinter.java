/*
 * Renders one page of a print job. PrintJobWriter fills items and appends each PagePrinter to its
 * Book as a separate page, so print ignores pageIndex and always reports the page as existing.
 * Drawing clips to the whole sheet, tiles the job's background image, then draws every item in
 * black.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.GraphicsStateSaver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.RescaleOp;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

final class PagePrinter implements Printable {
	ArrayList<PageItem> items = new ArrayList<>();
	private PrintJobWriter job;

	PagePrinter(PrintJobWriter job) {
		this.job = job;
	}

	@Override
	public int print(Graphics gr, PageFormat format, int pageIndex) {
		Graphics2D g;

		// Flips y so the origin sits at the bottom left: on an 842-point page, y 100 maps to 742.
		final AffineTransform normalize = new AffineTransform(1, 0, 0, -1, 0, format.getHeight());
		Shape oldClip;
		
		g = (Graphics2D) gr;
		oldClip = g.getClip();
		// The clip covers the whole sheet rather than only the imageable area, so the background
		// tiles reach the edges.
		g.setClip(new Rectangle2D.Double(0, 0, format.getWidth(), format.getHeight()));
		if (job.image != null) {
			// background image tiled at half opacity
			RescaleOp op = new RescaleOp(new float[] {1, 1, 1, 0.5f}, new float[4], null);
			for (int i = 0; i < format.getWidth(); i += job.image.getWidth()) {
		            for (int j = 0; j < format.getHeight(); j += job.image.getHeight()) {
					g.drawImage(job.image, op, i, j);
				}
			}
		}
		final Font oldFont = g.getFont();
		g.setPaint(Color.black);
		items.forEach(item -> {
			// Each item draws inside its own GraphicsStateSaver scope, which is closed as soon as
			// that item finishes.
			try (GraphicsStateSaver st = new GraphicsStateSaver(g)) {
				item.draw(g, normalize, format.getHeight());
			}
		});
		g.setFont(oldFont);
		g.setClip(oldClip);
		return Printable.PAGE_EXISTS;
	}

}
