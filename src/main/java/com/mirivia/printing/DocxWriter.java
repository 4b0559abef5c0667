/*
 * Writes the arranged report to a DOCX file through the XWPF model of Apache POI. The constructor
 * sets the body's section properties (page size, orientation and margins) from the printer's
 * PageFormat, then builds the header and the footer. Text arrives through write, which adds to
 * whatever paragraph the caller has set (a band slot, a table cell or a drawValue paragraph), or
 * else opens a body paragraph. Run styles come from the shared styles field, or once from the
 * StyledText passed to toText. The nested Table writer renders sections and shares the paragraph
 * and styles fields with the outer writer.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Writes the document as DOCX through Apache POI. Text goes to the current paragraph, a new one
 * for each value outside tables.
 */
final class DocxWriter extends DocumentWriter {
	/**
	 * Indexed by a column's m_alignment: 0 left, 1 right, 2 centre, the same order PagedWriter
	 * uses for align.
	 */
	private static final ParagraphAlignment[] alignments = {ParagraphAlignment.LEFT, ParagraphAlignment.RIGHT, ParagraphAlignment.CENTER};

	final XWPFDocument document = new XWPFDocument();
	/**
	 * When null, write opens a body paragraph and keeps it, so later writes join that paragraph
	 * until a caller sets this back to null.
	 */
	XWPFParagraph paragraph = null;
	/**
	 * Styles of the table row being written, and of the styled text being written.
	 */
	EnumSet<StyledText.Style> styles = EnumSet.noneOf(StyledText.Style.class);
	/**
	 * Set by toText and cleared by the next write, so item styles reach exactly one run.
	 */
	private EnumSet<StyledText.Style> itemStyles = null;

	DocxWriter(Arrange arrange, String filePath, Xprint printer) throws IOException {
		super(arrange, filePath, printer);
		PageFormat pf = printer.pageFormat;

		CTSectPr sect = document.getDocument().getBody().addNewSectPr();
		CTPageSz size = sect.addNewPgSz();
		// PageFormat sizes are in points; RtfWriter.twips converts them for w:pgSz and w:pgMar.
		size.setW(BigInteger.valueOf(RtfWriter.twips(pf.getWidth())));
		size.setH(BigInteger.valueOf(RtfWriter.twips(pf.getHeight())));
		// Landscape only sets the orient flag; width and height stay as the PageFormat reports
		// them.
		if (pf.getOrientation() != PageFormat.PORTRAIT) {
			size.setOrient(STPageOrientation.LANDSCAPE);
		}
		CTPageMar margins = sect.addNewPgMar();
		margins.setLeft(BigInteger.valueOf(RtfWriter.twips(pf.getImageableX())));
		// The right and bottom margins are what remains after the imageable area. E.g. a 595-point
		// page with imageable x 72 and width 451 gives a 72-point right margin.
		margins.setRight(BigInteger.valueOf(RtfWriter.twips(pf.getWidth() - pf.getImageableX() - pf.getImageableWidth())));
		margins.setTop(BigInteger.valueOf(RtfWriter.twips(pf.getImageableY())));
		margins.setBottom(BigInteger.valueOf(RtfWriter.twips(pf.getHeight() - pf.getImageableY() - pf.getImageableHeight())));
		band(document.createHeader(HeaderFooterType.DEFAULT).createParagraph(), printer.band(true));
		band(document.createFooter(HeaderFooterType.DEFAULT).createParagraph(), printer.band(false));
	}

	/**
	 * Header or footer: left, centred and right slots at tab stops.
	 */
	private void band(XWPFParagraph p, Xprint.Style[] slots) throws IOException {
		double w = printer.pageFormat.getImageableWidth();
		CTTabs tabs = p.getCTP().addNewPPr().addNewTabs();
		// A centre stop at half the imageable width and a right stop at its full width line the
		// three slots up left, centre and right.
		tabs.addNewTab().setVal(STTabJc.CENTER);
		tabs.getTabArray(0).setPos(BigInteger.valueOf(RtfWriter.twips(w / 2)));
		tabs.addNewTab().setVal(STTabJc.RIGHT);
		tabs.getTabArray(1).setPos(BigInteger.valueOf(RtfWriter.twips(w)));
		// With paragraph set, write and drawImage add to this band paragraph instead of the body;
		// it is reset to null afterwards.
		paragraph = p;
		for (int i = 0; i < slots.length; i++) {
			String s = printer.bandText(slots[i]);
			if (i > 0) {
				// Every slot after the first gets a tab, even an empty one, so each slot stays at
				// its own stop.
				p.createRun().addTab();
			}
			if (s != null) {
				write(s);
			} else if (slots[i] == Xprint.Style.Page) {
				// A PAGE field lets Word number the pages itself; it is used only when bandText
				// gives no text for the Page slot.
				p.getCTP().addNewFldSimple().setInstr("PAGE");
			} else if (slots[i] == Xprint.Style.Factory && Arrange.logoImage != null) {
				drawImage(Arrange.logoImage, ImgWriter.Format.PNG, -1);
			}
		}
		paragraph = null;
	}

	/**
	 * A run in the current font and styles; newlines become line breaks.
	 */
	@Override
	final void write(String s) {
		if (paragraph == null) {
			paragraph = document.createParagraph();
		}
		XWPFRun run = paragraph.createRun();
		// Font.decode parses the printer's font string for the current font; bold and italic are
		// on if either the font or the styles ask for them.
		Font f = Font.decode(printer.m_fonts[font.ordinal()]);
		EnumSet<StyledText.Style> st = itemStyles != null ? itemStyles : styles;

		itemStyles = null;
		run.setFontFamily(f.getName());
		run.setFontSize(f.getSize());
		run.setBold(f.isBold() || st.contains(StyledText.Style.boldStyle));
		run.setItalic(f.isItalic() || st.contains(StyledText.Style.italicStyle));
		if (st.contains(StyledText.Style.underlineStyle)) {
			run.setUnderline(UnderlinePatterns.SINGLE);
		}
		// The limit -1 keeps trailing empty strings, so "a\n" gives "a", a break, then an empty
		// text.
		String[] lines = s.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				run.addBreak();
			}
			run.setText(lines[i]);
		}
	}

	/**
	 * A paragraph indented by x points.
	 */
	@Override
	final void drawValue(Object value, double x, int bottom) throws IOException {
		// Each drawn value gets its own paragraph, indented by x, with bottom as space after it.
		paragraph = document.createParagraph();
		paragraph.setIndentationLeft(RtfWriter.twips(x));
		paragraph.setSpacingAfter(RtfWriter.twips(bottom));
		writeValue(value, true);
		paragraph = null;
	}

	@Override
	final void onStart() {
		// The page break sits in an empty paragraph of its own.
		document.createParagraph().createRun().addBreak(BreakType.PAGE);
	}

	/**
	 * A new section on a new page when endPage is set; the text then runs in nCols columns.
	 */
	@Override
	final void onPage(boolean endPage, int nCols, int spCol) {
		// In DOCX the body's sectPr describes the last section. With endPage, a copy of it is
		// placed in a paragraph, which closes the previous section with its old settings. The
		// columns set below then apply only to what follows. Without endPage, they change the
		// current section, including text already written to it.
		CTSectPr body = document.getDocument().getBody().getSectPr();
		if (endPage) {
			document.createParagraph().getCTP().addNewPPr().setSectPr((CTSectPr) body.copy());
		}
		CTColumns cols = body.isSetCols() ? body.getCols() : body.addNewCols();
		cols.setNum(BigInteger.valueOf(nCols));
		cols.setSpace(BigInteger.valueOf(RtfWriter.twips(spCol)));
	}

	@Override
	final void close() throws IOException {
		try {
			// The nested finally blocks close the document and run super.close even if writing or
			// document.close throws.
			document.write(stream);
		} finally {
			try {
				document.close();
			} finally {
				super.close();
			}
		}
	}

	@Override
	final Class<? extends SectionWriter> sectionClass() {
		return Table.class;
	}

	@Override
	final String escape(String s) {
		// No escaping is done here, because POI escapes text when it writes the XML.
		return s;
	}

	/**
	 * The item styles go to the run that write makes next.
	 */
	@Override
	final String toText(StyledText item, boolean isText) {
		itemStyles = item.styles;
		return item.toString();
	}

	/**
	 * A picture in the current paragraph; quality is the resolution of the image in dpi, -1 for 96.
	 */
	@Override
	final void drawImage(BufferedImage image, ImgWriter.Format format, int quality) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The size in points is pixels * 72 / dpi: a 192-pixel wide image at 96 dpi is 144 points,
		// which is then converted to EMU.
		double dpi = quality > 0 ? quality : 96;

		ImageIO.write(image, "png", out);
		if (paragraph == null) {
			paragraph = document.createParagraph();
		}
		try {
			// pageIndex grows with each picture, giving every image a distinct part name.
			paragraph.createRun().addPicture(new ByteArrayInputStream(out.toByteArray()), Document.PICTURE_TYPE_PNG, "img" + pageIndex++ + ".png",
					Units.toEMU(image.getWidth() * 72 / dpi), Units.toEMU(image.getHeight() * 72 / dpi));
		} catch (InvalidFormatException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A section as a Word table as wide as the section; each line of a row is a table row.
	 */
	static final class Table extends SectionWriter {
		private DocxWriter writer;
		/**
		 * Created on the first line written, so a section that writes nothing leaves no table.
		 */
		private XWPFTable table = null;

		@Override
		final void begin(DocumentWriter writer) {
			this.writer = (DocxWriter) writer;
		}

		@Override
		final void writeHeader(List<Integer> group, boolean forced) throws IOException {
			// Column titles are written only when forced; otherwise the header adds no row.
			if (forced) {
				line(group, null, EnumSet.noneOf(StyledText.Style.class));
			}
		}

		@Override
		final void writeRow(List<Integer> group, Object[] row, EnumSet<StyledText.Style> style) throws IOException {
			line(group, row, style);
		}

		/**
		 * The column titles in the table font when row is null.
		 */
		private void line(List<Integer> group, Object[] row, EnumSet<StyledText.Style> style) throws IOException {
			XWPFTableRow tr;
			if (table == null) {
				table = writer.document.createTable();
				// Width 5 gives "100%", so the 0 to 5 range of the arrange editor maps to 0 to 100
				// percent.
				table.setWidth(section.width * 20 + "%");
				// A new XWPFTable already holds one row, which takes the first line instead of
				// adding another.
				tr = table.getRow(0);
			} else {
				tr = table.createRow();
			}
			writer.setFont(row == null ? Arrange.Font.table : Arrange.Font.normal);
			writer.styles = style;
			for (int i = 0; i < group.size(); i++) {
				ColumnSpec col = section.groupColumn(group, i);
				// Cells are reused while the row has them, and added beyond that, since a row may
				// hold fewer cells than this group has columns.
				XWPFTableCell cell = i < tr.getTableCells().size() ? tr.getCell(i) : tr.addNewTableCell();
				Object o = row == null ? col.getLocalizedTitle() : col.getValue(row, group.get(i), style);
				// Pointing paragraph at the cell's first paragraph makes the write calls of
				// writeValue land inside the cell.
				writer.paragraph = cell.getParagraphs().get(0);
				writer.paragraph.setAlignment(alignments[col.m_alignment]);
				if (o != null) {
					writer.writeValue(o, false);
				}
			}
			// Both are reset so that later body text opens its own paragraph and no row styles
			// carry over.
			writer.paragraph = null;
			writer.styles = EnumSet.noneOf(StyledText.Style.class);
		}
	}
}
