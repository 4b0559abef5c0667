/*
 * Print preview panel for a dialog. verify with commit false renders each page of the writer's
 * book into an image and shows the images in a scrolled vertical stack. onResult with true sends
 * the job to the printer through its print dialog.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.utils.SystemHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * The page of the print preview dialog: shows the pages of the job when the dialog opens, and
 * prints them when it is closed with OK.
 */
final class PreviewListener extends FormPanel {
	private final PrintJobWriter writer;
	private final Box pages = Box.createVerticalBox();

	PreviewListener(PrintJobWriter writer) {
		super(new BorderLayout());
		this.writer = writer;
		JScrollPane scroll = new JScrollPane(pages);
		scroll.setPreferredSize(new Dimension(700, 800));
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Loading draws every page of the book at 72 dpi.
	 */
	@Override
	public void verify(boolean commit) {
		if (commit) {
			return;
		}
		// Drops the earlier page images, so a repeated load does not show them twice.
		pages.removeAll();
		for (int i = 0; i < writer.book.getNumberOfPages(); i++) {
			PageFormat pf = writer.book.getPageFormat(i);
			// One pixel per point, so a 595 by 842 point page gives a 595 by 842 image, which is
			// 72 dpi.
			BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// A new RGB image starts black, so it is filled white to give the paper background.
			g.setColor(Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			try {
				writer.book.getPrintable(i).print(g, pf, i);
			} catch (PrinterException e) {
				// A page that fails to print is logged and still shown, partly drawn.
				SystemHelper.logException(e);
			}
			g.dispose();
			JLabel page = new JLabel(new ImageIcon(img));
			page.setBorder(BorderFactory.createLineBorder(Color.gray));
			pages.add(page);
		}
	}

	@Override
	public void onResult(boolean result) {
		if (result) {
			try {
				writer.printer.print();
			} catch (PrinterException e) {
				SystemHelper.logException(e);
			}
		}
	}
}
