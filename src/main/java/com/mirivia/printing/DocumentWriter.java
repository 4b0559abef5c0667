/*
 * Base for output formats that write a printed document, either to a file or, when no path is
 * given, nowhere, since stream writes are then skipped. Subclasses supply the SectionWriter class
 * and the drawing, escaping and image hooks. startSection draws optional headings, then creates
 * and starts a section writer; rows are added through it, and endSection flushes and finishes it.
 * writeValue routes each cell value by type to those hooks, and ColumnLayout turns section widths
 * into column offsets.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.Utils;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.ResourceBundle;

abstract public class DocumentWriter {
	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	static final Charset charset = Charset.forName("ISO-8859-15");

	FileOutputStream stream = null;
	Arrange.Font font = Arrange.Font.normal;
	String name;
	String ext;
	int pageIndex;

	Arrange arrange;
	Xprint printer;

	private SectionWriter section = null;

	int scale = 1;
	double topMargin = 0.0;
	double bottomMargin = 0.0;

	abstract Class<? extends SectionWriter> sectionClass();

	abstract void drawValue(Object value, double x, int bottom) throws IOException;

	// converts 96 dpi pixels to 72 dpi points
	static int toPoints(int t) {
		// The cast truncates: 96 gives 72, and 10 gives 7.
		return (int) (t * 72f / 96f);
	}

	DocumentWriter(Arrange arrange, String filePath, Xprint printer) throws IOException {
		int dot;

		this.arrange = arrange;
		this.printer = printer;
		pageIndex = 0;
		if (filePath != null) {
			// The path splits at its last dot, so "out/report.pdf" gives name "out/report" and ext
			// "pdf". A path with no dot is rejected.
			if ((dot = filePath.lastIndexOf('.')) < 0) {
				throw new IllegalArgumentException("Invalid file extension");
			}
			name = new String(filePath.substring(0, dot));
			ext = new String(filePath.substring(dot + 1));

			stream = new FileOutputStream(filePath);
		}
	}

	final String getName() {
		// Null when no file was given.
		return name != null ? name + "." + ext : null;
	}

	double getFontScale() {
		return 0.75;
	}

	final void write(byte[] data) throws IOException {
		if (stream == null) {
			return;
		}
		stream.write(data);
	}

	void write(String str) throws IOException {
		if (stream == null) {
			return;
		}
		// Characters outside ISO-8859-15 are replaced by String.getBytes with the charset's
		// replacement byte.
		stream.write(str.getBytes(charset));
	}

	final long getPosition() throws IOException {
		return stream == null ? 0 : stream.getChannel().position();
	}

	final SectionWriter startSection(Xsection section, String head1, String head2, int bottom) throws IOException {
		// section.width counts fifths of the page. Width 4 gives 0.8, so headings start at scale
		// times imageable width times 0.1; width 5 gives an inset of 0.
		double wm = section.width * 20 / 100.0;
		double inset = scale * printer.pageFormat.getImageableWidth() * (1 - wm) / 2;

		if (section.hasTitle) {
			setFont(Arrange.Font.header);
			if (head1.length() > 0) {
				drawValue(head1, inset, bottom);
			}
			setFont(Arrange.Font.normal);
			if (head2.length() > 0) {
				drawValue(head2, inset, bottom);
			}
		}
		// The table font is set before the section writer starts, so its header and rows use it.
		setFont(Arrange.Font.table);
		try {
			// The section class needs a no-argument constructor. Any reflection or start failure
			// surfaces as an IOException.
			this.section = sectionClass().newInstance();
			this.section.start(this, section);
		} catch (Exception e) {
			throw new IOException(e);
		}
		return this.section;
	}

	void close() throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	void onStart() throws IOException {}

	void onPage(boolean endPage, int nCols, int spCol) throws IOException {}

	final void endSection() throws IOException {
		if (section != null) {
			section.flushSection();
			section.finish(this);
			section = null;
		}
	}

	final Rectangle2D.Double getImageableBounds() {
		// Each edge takes the larger of the imageable Y and its margin plus 25, and the height is
		// whatever remains of the page.
		double top = Math.max(printer.pageFormat.getImageableY(), topMargin + 25);
		double bottom = Math.max(printer.pageFormat.getImageableY(), bottomMargin + 25);
		return new Rectangle2D.Double(printer.pageFormat.getImageableX(), top, printer.pageFormat.getImageableWidth(),
						printer.pageFormat.getHeight() - bottom - top);
	}

	void setFont(Arrange.Font font) throws IOException {
		this.font = font;
	}

	abstract String escape(String s);
	
	abstract String toText(StyledText item, boolean isText);

	abstract void drawImage(BufferedImage image, ImgWriter.Format format, int quality) throws IOException;
	
	final void writeImage(BufferedImage image) throws IOException {
		drawImage(image, ImgWriter.Format.PNG, -1);
	}

	final void writeNormal(Object s) throws IOException {
		setFont(Arrange.Font.normal);
		drawValue(s, 72.0, 0);
	}

	final void writeValue(Object value, boolean isText) throws IOException {
		String s;
		
		if (value instanceof StyledText) {
			write(toText((StyledText) value, isText));
		} else if (value instanceof BufferedImage) {
			writeImage((BufferedImage) value);
		} else if (value instanceof ImageEntry) {
			drawImage(((ImageEntry) value).image, ((ImageEntry) value).format, ((ImageEntry) value).quality);
		} else if (value instanceof Object[]) {
			for (Object v: (Object[]) value) {
				writeValue(v, true);
			}
		} else if ((s = Utils.toDisplayString(value)) != null) {
			write(escape(s));
		}
	}

	final class ColumnLayout {
		int lastPos;
		double width;
		double colWidth;
		double offset;

		ColumnLayout(Xsection section, List<Integer> group) {
			int i, s;
			ColumnSpec col;
			double wm, p;

			lastPos = -1;
			// Each section column gets an equal share of the scaled imageable width, less its part
			// of the gaps. For example, width 600, nCols 2 and spCol 10 give 300 - 5 = 295.
			colWidth = scale * printer.pageFormat.getImageableWidth() / section.nCols - section.spCol * (section.nCols - 1) / (double) section.nCols;
			// Without a group, width and offset stay 0 and lastPos stays -1.
			if (group != null) {
				s = 0;
				lastPos = -1;
				for (i = 0; i < group.size(); ++i) {
					if ((col = section.groupColumn(group, i)) != null) {
						s += col.m_width;
						lastPos = col.m_pos;
					}
				}
				wm = section.width * 20 / 100.0;
				offset = colWidth * (1 - wm) / 2;
				// width is the size of one m_width unit. For example, colWidth 295, section width
				// 5 and column widths summing to 4 give offset 0 and a unit of 73.75.
				width = colWidth * wm / s;
			}
		}

		final void advance(int x) {
			// Moves the offset right by x width units.
			offset += x * width;
		}

	}

}
