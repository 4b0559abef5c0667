/*
 * Prints through java.awt.print, with each page held by a PagePrinter whose items list becomes the
 * writer's current item list. newPage appends the finished page to a Book that the printer job
 * uses as its pageable. close appends the last page, then either shows the preview dialog or
 * prints. Images are queued as PageImage entries, and text reaches the graphics unescaped.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ImgWriter;

import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

public final class PrintJobWriter extends PagedWriter {

	BufferedImage image;
	Book book;
	SingleDialog preview;
	private PagePrinter pagePrinter = null;

	PrintJobWriter(Arrange arrange, String filePath, Xprint printer, BufferedImage image, boolean preview) throws IOException {
		super(arrange, filePath, printer);
		PrinterJob job;

		this.image = image;
		printing = true;
		book = new Book();
		// Fails with an IOException when no printer job is available.
		if ((job = Xprint.getPrinterJob()) == null) {
			throw new IOException("No printer");
		}
		job.setPageable(book);
		init();
		if (preview) {
			this.preview = new SingleDialog<>(Arrange.frame, res.getString("Print_Preview"), 1024);

			this.preview.setPanel(new PreviewListener(this));
		}

	}

	@Override
	final void newPage(boolean first, boolean start) throws IOException {
		// The current page is appended before a new PagePrinter replaces it. close passes false,
		// false to append the last page without starting another.
		if (!first) {
			pageList.add(1);
			book.append(pagePrinter, printer.pageFormat);
		}
		if (start) {
			pagePrinter = new PagePrinter(this);
			items = pagePrinter.items;
			super.newPage(first, start);
		}
	}

	@Override
	final void close() throws IOException {
		newPage(false, false);
		if (preview != null) {
			preview.showDialog();
			return;
		}
		try {
			printer.print();
		} catch (PrinterException e) {
			throw new IOException(e);
		}
	}

	@Override
	final Class<? extends SectionWriter> sectionClass() {
		return TableWriter.class;
	}

	@Override
	final void drawImage(BufferedImage image, ImgWriter.Format f, int quality) throws IOException {
		PageImage img = new PageImage();

		img.w = image.getWidth();
		img.h = image.getHeight();
		img.image = image;
		images.add(img);
	}

	@Override
	final String escape(final String s) {
		return s;
	}

	@Override
	final String toText(StyledText item, boolean isText) {
		return item.toString();
	}

}
