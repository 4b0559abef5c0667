/*
 * Renders the pages a PagedWriter lays out into a PDF built with PDFBox, using only the standard
 * Type 1 fonts. newPage turns the buffered items of a finished page into a PDF page of the print's
 * page size, then opens a fresh item list. close flushes the last page and saves the document to
 * the output stream. pdfFont and stringWidth give the layout the same fonts and widths the drawing
 * later uses, so measured text and drawn text match.
 */
package com.mirivia.printing;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/**
 * Writes the laid out pages as a PDF document through PDFBox, with the PDF standard fonts.
 */
final class PdfWriter extends PagedWriter {
	/**
	 * Sans serif, serif and fixed pitch families, each indexed by java.awt.Font style.
	 */
	private static final FontName[][] families = {
		{FontName.HELVETICA, FontName.HELVETICA_BOLD, FontName.HELVETICA_OBLIQUE, FontName.HELVETICA_BOLD_OBLIQUE},
		{FontName.TIMES_ROMAN, FontName.TIMES_BOLD, FontName.TIMES_ITALIC, FontName.TIMES_BOLD_ITALIC},
		{FontName.COURIER, FontName.COURIER_BOLD, FontName.COURIER_OBLIQUE, FontName.COURIER_BOLD_OBLIQUE}
	};
	/**
	 * Shared cache of PDFBox fonts, one per standard font name, filled on first use by pdfFont.
	 */
	private static final EnumMap<FontName, PDType1Font> fonts = new EnumMap<>(FontName.class);

	private final PDDocument document = new PDDocument();

	PdfWriter(Arrange arrange, String filePath, Xprint printer) throws IOException {
		super(arrange, filePath, printer);
		init();
	}

	/**
	 * The family is fixed pitch for names containing "courier" or "mono", serif for "times" or
	 * exactly "serif", and sans serif otherwise. The AWT style value (plain 0, bold 1, italic 2,
	 * both 3) picks the entry, so "Monospaced" bold gives COURIER_BOLD. The method is synchronized
	 * because the cache is static and shared.
	 */
	static synchronized PDType1Font pdfFont(Font f) {
		String name = f.getName().toLowerCase();
		int family = name.contains("courier") || name.contains("mono") ? 2 : name.contains("times") || name.equals("serif") ? 1 : 0;
		return fonts.computeIfAbsent(families[family][f.getStyle()], PDType1Font::new);
	}

	/**
	 * Characters the font cannot show become '?'.
	 */
	private static String encodable(PDType1Font font, String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			try {
				font.encode(String.valueOf(c));
				sb.append(c);
			} catch (IllegalArgumentException | IOException e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	static double stringWidth(String s, Font f) throws IOException {
		PDType1Font font = pdfFont(f);
		// PDFBox widths are in thousandths of the font size, so width 500 at size 12 gives 6
		// points. The text is first made encodable, so it is measured as it will be drawn.
		return font.getStringWidth(encodable(font, s)) / 1000 * f.getSize2D();
	}

	/**
	 * Unless first, the items of the current page are drawn on a new PDF page.
	 */
	@Override
	final void newPage(boolean first, boolean start) throws IOException {
		if (!first) {
			pageList.add(1);
			PDPage page = new PDPage(new PDRectangle((float) printer.pageFormat.getWidth(), (float) printer.pageFormat.getHeight()));
			document.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
				for (PageItem item : items) {
					if (item instanceof PageImage) {
						cs.drawImage(LosslessFactory.createFromImage(document, ((PageImage) item).image), (float) item.x, (float) item.y, (float) item.w, (float) item.h);
					} else if (item.text != null) {
						PDType1Font font = pdfFont(item.font);
						cs.beginText();
						cs.setFont(font, item.font.getSize2D());
						cs.newLineAtOffset((float) item.x, (float) item.y);
						cs.showText(encodable(font, item.text));
						cs.endText();
					} else {
						cs.setNonStrokingColor(item.color);
						cs.addRect((float) item.x, (float) item.y, (float) item.w, (float) item.h);
						cs.fill();
						// Restores black after each rectangle, so text and fills drawn later do
						// not inherit the shade colour.
						cs.setNonStrokingColor(Color.black);
					}
				}
			}
		}
		if (start) {
			// A fresh list for the next page; the old items have already been drawn above.
			items = new ArrayList<>();
			super.newPage(first, start);
		}
	}

	@Override
	final void close() throws IOException {
		try {
			// first false draws the last buffered page, and start false opens no empty page after
			// it.
			newPage(false, false);
			document.save(stream);
		} finally {
			// The nested finally blocks close the PDF document and then the base stream, even when
			// saving or closing fails.
			try {
				document.close();
			} finally {
				super.close();
			}
		}
	}
}
