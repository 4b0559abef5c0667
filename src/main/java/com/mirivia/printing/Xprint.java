package com.mirivia.printing;

import com.mirivia.utils.Utils;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.time.LocalDate;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One print of an arrange: its page, fonts, header and footer, and its sections.
 */
final class Xprint {

	/**
	 * What a header or footer slot shows. Factory is the company logo.
	 */
	enum Style {None, Factory, Title, Date, Page}

	/**
	 * Continue goes on with the table on the next page, Repeat writes its header there again.
	 */
	enum TableType {Continue, Repeat}

	/**
	 * Vertical alignment of the cells of a table row.
	 */
	enum AlignType {Top, Center, Bottom}

	String title = "";
	String suffix = "";
	TableType tableType = TableType.Continue;
	AlignType vAlign = AlignType.Center;
	/**
	 * Every other table row is shaded.
	 */
	boolean interLeave = false;
	/**
	 * The header is written at the foot of the page and the footer at its head.
	 */
	boolean invertHF = false;
	Style hdLeft = Style.Factory, hdCenter = Style.None, hdRight = Style.None;
	Style ftLeft = Style.None, ftCenter = Style.None, ftRight = Style.None;
	/**
	 * Indexed by Arrange.Font ordinal, in java.awt.Font.decode form.
	 */
	String[] m_fonts = {Arrange.Font.normal.def, Arrange.Font.header.def, Arrange.Font.table.def};
	PageFormat pageFormat = new PageFormat();
	Xsection[] sections = new Xsection[0];

	private static PrinterJob printerJob = null;

	final String getTitle() {
		return Utils.localize(title, Arrange.bundle);
	}

	/**
	 * The slots of the header (or footer) from left to right.
	 */
	final Style[] band(boolean header) {
		return header != invertHF ? new Style[] {hdLeft, hdCenter, hdRight} : new Style[] {ftLeft, ftCenter, ftRight};
	}

	/**
	 * The text of a Title or Date slot, null for the others.
	 */
	final String bandText(Style style) {
		switch (style) {
			case Title:
				return getTitle();
			case Date:
				return Utils.formatShortDate(LocalDate.now());
			default:
				return null;
		}
	}

	/**
	 * Reads a Print element: title and suffix, then Style, Paper and the Section elements. Absent
	 * attributes keep their defaults.
	 */
	static Xprint fromXml(Element print) {
		Xprint pr = new Xprint();
		ArrayList<Xsection> list = new ArrayList<>();
		String v;

		pr.title = print.getAttribute("title");
		pr.suffix = print.getAttribute("suffix");
		NodeList nodes = print.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			switch (e.getNodeName()) {
				case "Style":
					pr.interLeave = e.getAttribute("interLeave").equals("true");
					pr.invertHF = e.getAttribute("invertHF").equals("true");
					if (!(v = e.getAttribute("tableType")).isEmpty()) {
						pr.tableType = TableType.valueOf(v);
					}
					if (!(v = e.getAttribute("vAlign")).isEmpty()) {
						pr.vAlign = AlignType.valueOf(v);
					}
					pr.hdLeft = style(e, "hdLeft", pr.hdLeft);
					pr.hdCenter = style(e, "hdCenter", pr.hdCenter);
					pr.hdRight = style(e, "hdRight", pr.hdRight);
					pr.ftLeft = style(e, "ftLeft", pr.ftLeft);
					pr.ftCenter = style(e, "ftCenter", pr.ftCenter);
					pr.ftRight = style(e, "ftRight", pr.ftRight);
					for (Arrange.Font fnt : Arrange.Font.values()) {
						if (!(v = e.getAttribute(fnt.descr)).isEmpty()) {
							pr.m_fonts[fnt.ordinal()] = v;
						}
					}
					break;
				case "Paper":
					// Arrange.save stores the sizes as PageFormat reports them, turned by the orientation.
					double w = Double.parseDouble(e.getAttribute("width")), h = Double.parseDouble(e.getAttribute("height"));
					double ix = Double.parseDouble(e.getAttribute("ix")), iy = Double.parseDouble(e.getAttribute("iy"));
					double iw = Double.parseDouble(e.getAttribute("iwidth")), ih = Double.parseDouble(e.getAttribute("iheight"));
					int orientation = Integer.parseInt(e.getAttribute("orientation"));
					Paper paper = new Paper();
					if (orientation == PageFormat.PORTRAIT) {
						paper.setSize(w, h);
						paper.setImageableArea(ix, iy, iw, ih);
					} else {
						paper.setSize(h, w);
						paper.setImageableArea(iy, w - ix - iw, ih, iw);
					}
					pr.pageFormat.setPaper(paper);
					pr.pageFormat.setOrientation(orientation);
					break;
				default:
					list.add(Xsection.fromXml(e));
			}
		}
		pr.sections = list.toArray(new Xsection[0]);
		return pr;
	}

	private static Style style(Element e, String name, Style def) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? def : Style.valueOf(v);
	}

	/**
	 * The shared printer job, or null when no printer is installed.
	 */
	static PrinterJob getPrinterJob() {
		if (printerJob == null) {
			PrinterJob job = PrinterJob.getPrinterJob();
			if (job.getPrintService() != null) {
				printerJob = job;
			}
		}
		return printerJob;
	}

	/**
	 * Prints the pages given to the printer job, after the user confirms the print dialog.
	 */
	final void print() throws PrinterException {
		PrinterJob job = getPrinterJob();
		if (job == null) {
			throw new PrinterException("No printer installed");
		}
		job.setJobName(getTitle());
		if (job.printDialog()) {
			job.print();
		}
	}
}
