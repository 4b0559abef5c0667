package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Base of the writers that lay the pages out themselves (printer, PDF). Values are gathered, then
 * placed as page items down the page columns; a full page is handed to the subclass by newPage.
 */
abstract class PagedWriter extends DocumentWriter {
	private static final FontRenderContext frc = new FontRenderContext(null, true, true);

	/**
	 * Set when the pages go to a printer: texts are measured with the fonts the printer draws.
	 * Otherwise with the PDF standard fonts.
	 */
	boolean printing = false;
	/**
	 * One entry for each finished page.
	 */
	final ArrayList<Integer> pageList = new ArrayList<>();
	/**
	 * The items of the current page.
	 */
	ArrayList<PageItem> items = new ArrayList<>();
	/**
	 * The images of the value being written.
	 */
	final ArrayList<PageImage> images = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();

	int column = 0;
	private int nCols = 1;
	private int spCol = 0;
	/**
	 * Where the next line starts in the current page column, up from the bottom edge.
	 */
	double y;
	/**
	 * Height of the last block made by layout.
	 */
	double blockHeight;

	PagedWriter(Arrange arrange, String filePath, Xprint printer) throws IOException {
		super(arrange, filePath, printer);
	}

	/**
	 * Opens the first page; the subclass calls it when its own fields are ready.
	 */
	final void init() throws IOException {
		newPage(true, true);
	}

	/**
	 * Unless first, the current page is finished; with start, a new one is opened. The subclass
	 * finishes pages; this sets up the opened one: header, footer and the top of the first column.
	 */
	void newPage(boolean first, boolean start) throws IOException {
		pageIndex++;
		column = 0;
		topMargin = band(printer.band(true), true);
		bottomMargin = band(printer.band(false), false);
		y = top();
	}

	/**
	 * Places a header (or footer) 18 points from the page edge and returns the distance of its inner
	 * edge from that page edge.
	 */
	private double band(Xprint.Style[] slots, boolean header) throws IOException {
		Font f = font(Arrange.Font.normal);
		double height = 0;
		ArrayList<PageItem> row = new ArrayList<>();
		Rectangle2D.Double bounds = new Rectangle2D.Double(printer.pageFormat.getImageableX(), 0, printer.pageFormat.getImageableWidth(), 0);

		for (int i = 0; i < slots.length; i++) {
			String s = slots[i] == Xprint.Style.Page ? Integer.toString(pageIndex) : printer.bandText(slots[i]);
			PageItem item = null;
			if (s != null) {
				item = new PageItem(0, -f.getSize2D(), f, s);
				item.w = textWidth(s, f);
				item.h = f.getSize2D() * 1.2;
			} else if (slots[i] == Xprint.Style.Factory && Arrange.logoImage != null) {
				PageImage img = new PageImage();
				img.image = Arrange.logoImage;
				img.h = Math.min(36, toPoints(img.image.getHeight()));
				img.w = img.h * img.image.getWidth() / img.image.getHeight();
				img.y = -img.h;
				item = img;
			}
			if (item != null) {
				// left, centred, right
				item.x = bounds.x + (bounds.width - item.w) * i / 2;
				height = Math.max(height, item.h);
				row.add(item);
			}
		}
		double top = header ? printer.pageFormat.getHeight() - 18 : 18 + height;
		place(row, 0, top);
		return row.isEmpty() ? 0 : 18 + height;
	}

	final Font font(Arrange.Font f) {
		return Font.decode(printer.m_fonts[f.ordinal()]);
	}

	double textWidth(String s, Font f) throws IOException {
		return printing ? f.getStringBounds(s, frc).getWidth() : PdfWriter.stringWidth(s, f);
	}

	private double top() {
		return printer.pageFormat.getHeight() - getImageableBounds().y;
	}

	private double bottom() {
		Rectangle2D.Double b = getImageableBounds();
		return printer.pageFormat.getHeight() - b.y - b.height;
	}

	final double columnWidth() {
		return scale * printer.pageFormat.getImageableWidth() / nCols - spCol * (nCols - 1) / (double) nCols;
	}

	final double columnLeft() {
		return printer.pageFormat.getImageableX() + column * (columnWidth() + spCol);
	}

	/**
	 * Goes to the next page column, or page, unless h fits below the current line or the column is
	 * still empty.
	 */
	final void room(double h) throws IOException {
		if (y - h < bottom() && y < top()) {
			if (++column < nCols) {
				y = top();
			} else {
				newPage(false, true);
			}
		}
	}

	/**
	 * Moves the items of a block to (x, top) and adds them to the page.
	 */
	final void place(ArrayList<PageItem> block, double x, double top) {
		for (PageItem item : block) {
			item.x += x;
			item.y += top;
			items.add(item);
		}
	}

	/**
	 * Lays the images and text gathered since the last call out as a block of the given width, from
	 * its top left corner down. align is 0 left, 1 right, 2 centre.
	 */
	final ArrayList<PageItem> layout(double width, Font f, int align) throws IOException {
		ArrayList<PageItem> block = new ArrayList<>();
		double h = 0, lh = f.getSize2D() * 1.2;

		for (PageImage img : images) {
			double ratio = Math.min(0.75, width / img.w);
			img.w *= ratio;
			img.h *= ratio;
			img.x = (width - img.w) * shift(align);
			img.y = -(h += img.h);
			block.add(img);
		}
		images.clear();
		if (text.length() > 0) {
			for (String para : text.toString().split("\n")) {
				StringBuilder line = new StringBuilder();
				for (String word : para.split(" ")) {
					if (line.length() > 0 && textWidth(line + " " + word, f) > width) {
						h = line(block, line.toString(), width, f, align, h, lh);
						line.setLength(0);
					}
					line.append(line.length() > 0 ? " " : "").append(word);
				}
				h = line(block, line.toString(), width, f, align, h, lh);
			}
			text.setLength(0);
		}
		blockHeight = h;
		return block;
	}

	private double line(ArrayList<PageItem> block, String s, double width, Font f, int align, double h, double lh) throws IOException {
		block.add(new PageItem((width - textWidth(s, f)) * shift(align), -h - f.getSize2D(), f, s));
		return h + lh;
	}

	private static double shift(int align) {
		return align == 1 ? 1 : align == 2 ? 0.5 : 0;
	}

	/**
	 * Gathers the text of the value being written.
	 */
	@Override
	final void write(String s) {
		text.append(s);
	}

	/**
	 * A paragraph at x from the left of the page column, in the current font.
	 */
	@Override
	final void drawValue(Object value, double x, int bottom) throws IOException {
		writeValue(value, true);
		ArrayList<PageItem> block = layout(columnWidth() - x, font(font), 0);
		room(blockHeight);
		place(block, columnLeft() + x, y);
		y -= blockHeight + bottom;
	}

	/**
	 * A shaded box behind a table row.
	 */
	final void shade(double x, double width, double height) {
		items.add(new PageItem(x, y - height, width, height, new Color(230, 230, 230)));
	}

	@Override
	void onStart() throws IOException {
		newPage(false, true);
	}

	/**
	 * A new page when endPage is set; the following pages have nCols columns spCol apart.
	 */
	@Override
	void onPage(boolean endPage, int nCols, int spCol) throws IOException {
		this.nCols = nCols;
		this.spCol = spCol;
		if (endPage) {
			newPage(false, true);
		}
	}

	@Override
	Class<? extends SectionWriter> sectionClass() {
		return TableWriter.class;
	}

	/**
	 * quality is the resolution of the image in dpi; -1 for 96.
	 */
	@Override
	void drawImage(BufferedImage image, ImgWriter.Format f, int quality) throws IOException {
		PageImage img = new PageImage();
		double dpi = quality > 0 ? quality : 96;

		img.w = image.getWidth() * 96 / dpi;
		img.h = image.getHeight() * 96 / dpi;
		img.image = image;
		images.add(img);
	}

	@Override
	String escape(String s) {
		return s;
	}

	@Override
	String toText(StyledText item, boolean isText) {
		return item.toString();
	}
}
