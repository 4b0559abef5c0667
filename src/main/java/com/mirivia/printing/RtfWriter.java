package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.Utils;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the document as RTF text. The three print fonts are the styles Arrange.Font names.
 */
final class RtfWriter extends DocumentWriter {
	private static final String[] alignments = {"\\ql", "\\qr", "\\qc"};
	private final BufferedImage logo;

	RtfWriter(Arrange arrange, String filePath, Xprint printer, BufferedImage logo) throws IOException {
		super(arrange, filePath, printer);
		PageFormat pf = printer.pageFormat;

		this.logo = logo != null ? logo : Arrange.logoImage;
		write("{\\rtf1\\ansi\\deff0\n{\\fonttbl");
		for (Arrange.Font f : Arrange.Font.values()) {
			write("{\\f" + f.ordinal() + " " + font(f).getName() + ";}");
		}
		write("}\n{\\stylesheet");
		for (Arrange.Font f : Arrange.Font.values()) {
			write("{" + fontCodes(f) + " " + f.rtf + ";}");
		}
		write("}\n\\paperw" + twips(pf.getWidth()) + "\\paperh" + twips(pf.getHeight()) + (pf.getOrientation() == PageFormat.PORTRAIT ? "" : "\\landscape")
				+ "\\margl" + twips(pf.getImageableX()) + "\\margr" + twips(pf.getWidth() - pf.getImageableX() - pf.getImageableWidth())
				+ "\\margt" + twips(pf.getImageableY()) + "\\margb" + twips(pf.getHeight() - pf.getImageableY() - pf.getImageableHeight()) + "\n");
		band("header", printer.band(true));
		band("footer", printer.band(false));
	}

	static int twips(double points) {
		return (int) Math.round(points * 20);
	}

	private Font font(Arrange.Font f) {
		return Font.decode(printer.m_fonts[f.ordinal()]);
	}

	/**
	 * Style, font, weight and size of a print font.
	 */
	final String fontCodes(Arrange.Font f) {
		Font fnt = font(f);
		return "\\s" + f.ordinal() + "\\f" + f.ordinal() + (fnt.isBold() ? "\\b" : "") + (fnt.isItalic() ? "\\i" : "") + "\\fs" + fnt.getSize() * 2;
	}

	/**
	 * Header or footer: left, centred and right slots at tab stops.
	 */
	private void band(String kind, Xprint.Style[] slots) throws IOException {
		double w = printer.pageFormat.getImageableWidth();
		write("{\\" + kind + "\\pard\\plain" + fontCodes(Arrange.Font.normal) + "\\tqc\\tx" + twips(w / 2) + "\\tqr\\tx" + twips(w) + " ");
		for (int i = 0; i < slots.length; i++) {
			String s = printer.bandText(slots[i]);
			write(i > 0 ? "\\tab " : "");
			if (s != null) {
				write(escape(s));
			} else if (slots[i] == Xprint.Style.Page) {
				write("{\\field{\\*\\fldinst PAGE}{\\fldrslt 1}}");
			} else if (slots[i] == Xprint.Style.Factory && logo != null) {
				drawImage(logo, ImgWriter.Format.PNG, -1);
			}
		}
		write("\\par}\n");
	}

	/**
	 * A paragraph in the current font, indented by x points.
	 */
	@Override
	final void drawValue(Object value, double x, int bottom) throws IOException {
		write("{\\pard\\plain" + fontCodes(font) + "\\li" + twips(x) + "\\sa" + twips(bottom) + " ");
		writeValue(value, true);
		write("\\par}\n");
	}

	@Override
	final void onStart() throws IOException {
		write("\\page\n");
	}

	/**
	 * A new section on a new page when endPage is set; the text then runs in nCols columns.
	 */
	@Override
	final void onPage(boolean endPage, int nCols, int spCol) throws IOException {
		write((endPage ? "\\sect\\sectd\\sbkpage" : "") + "\\cols" + nCols + "\\colsx" + twips(spCol) + "\n");
	}

	@Override
	final void close() throws IOException {
		write("}\n");
		super.close();
	}

	@Override
	final Class<? extends SectionWriter> sectionClass() {
		return Table.class;
	}

	/**
	 * Backslash and braces are escaped, newlines become line breaks and other characters above 127
	 * Unicode escapes.
	 */
	@Override
	final String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\line ");
			} else if (c > 127) {
				sb.append("\\u").append((int) (short) c).append('?');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A group with the item styles; the marks of a continued text turn bold on and off.
	 */
	@Override
	final String toText(StyledText item, boolean isText) {
		String s = item.styles.contains(StyledText.Style.continueStyle)
				? escape(Utils.toDisplayString(item.value)).replace("&#b", "\\b ").replace("&#p", "\\b0 ")
				: escape(item.toString());
		return "{" + styleCodes(item.styles) + " " + s + "}";
	}

	static String styleCodes(EnumSet<StyledText.Style> styles) {
		return (styles.contains(StyledText.Style.boldStyle) ? "\\b" : "") + (styles.contains(StyledText.Style.italicStyle) ? "\\i" : "")
				+ (styles.contains(StyledText.Style.underlineStyle) ? "\\ul" : "");
	}

	/**
	 * A PNG picture; quality is the resolution of the image in dpi, -1 for 96.
	 */
	@Override
	final void drawImage(BufferedImage image, ImgWriter.Format format, int quality) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int dpi = quality > 0 ? quality : 96;

		ImageIO.write(image, "png", out);
		write("{\\pict\\pngblip\\picw" + image.getWidth() + "\\pich" + image.getHeight()
				+ "\\picwgoal" + image.getWidth() * 1440 / dpi + "\\pichgoal" + image.getHeight() * 1440 / dpi + "\n");
		StringBuilder sb = new StringBuilder();
		byte[] data = out.toByteArray();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format(i % 64 == 63 ? "%02x\n" : "%02x", data[i]));
		}
		write(sb + "}");
	}

	/**
	 * A section as an RTF table; each line of a row is a table row with cell edges from the
	 * column layout.
	 */
	static final class Table extends SectionWriter {
		private RtfWriter writer;

		@Override
		final void begin(DocumentWriter writer) {
			this.writer = (RtfWriter) writer;
		}

		@Override
		final void writeHeader(List<Integer> group, boolean forced) throws IOException {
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
			DocumentWriter.ColumnLayout layout = writer.new ColumnLayout(section, group);
			StringBuilder sb = new StringBuilder("\\trowd\\trgaph60\\trleft" + twips(layout.offset));
			for (int i = 0; i < group.size(); i++) {
				layout.advance(section.groupColumn(group, i).m_width);
				sb.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx").append(twips(layout.offset));
			}
			writer.write(sb + "\n");
			for (int i = 0; i < group.size(); i++) {
				ColumnSpec col = section.groupColumn(group, i);
				Object o = row == null ? col.getLocalizedTitle() : col.getValue(row, group.get(i), style);
				writer.write("\\pard\\plain\\intbl" + alignments[col.m_alignment]
						+ "{" + writer.fontCodes(row == null ? Arrange.Font.table : Arrange.Font.normal) + styleCodes(style) + " ");
				if (o != null) {
					writer.writeValue(o, false);
				}
				writer.write("}\\cell\n");
			}
			writer.write("\\row\n");
		}
	}
}
