/*
 * Checks that the layout "Lista" prints into HTML, PDF, DOCX and RTF files, and that grouping sets
 * written to XML and read back keep their groups. init writes a layouts file once into the shared
 * temp folder, loads it through Arrange.init and sets the output folder to dir/doc. print runs a
 * whole job through startPrinting and waits for its completion callback. The other tests build a
 * PrintJob directly and call begin, firstSection, nextSection, writeText and finish in that order.
 * The grouping tests parse XML, write each set into one element and read back the child just
 * added.
 */
package com.mirivia.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirivia.storage.StorageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.text.DefaultStyledDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ArrangeTest {
	@TempDir
	static Path dir;

	/**
	 * Each text the two-section print must contain: both section titles, a column title and the
	 * row values.
	 */
	private static final List<String> cells = List.of("Profili", "Codice", "AL-100", "Telaio", "AL-200", "Anta", "Totali", "12", "consegna");

	@BeforeAll
	static void init() throws Exception {
		Path layouts = dir.resolve("P.xml");
		// The Paper's imageable area is the page less a 56-point margin on each side: 595 - 2 × 56
		// = 483 wide and 842 - 2 × 56 = 730 high. Section "Totali" gets width 3, and its "Note"
		// column carries break="Row".
		Files.writeString(layouts, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE Arranges SYSTEM \"http://java.sun.com/dtd/printing.dtd\">\n<Arranges>\n"
				+ " <Arrange ID=\"Lista\" Name=\"Default\"><Printing><Print title=\"Ordine\"><Style/>\n"
				+ "  <Paper width=\"595.0\" height=\"842.0\" ix=\"56.0\" iy=\"56.0\" iwidth=\"483.0\" iheight=\"730.0\" orientation=\"1\"/>\n"
				+ "  <Section title=\"Profili\"><Column title=\"Codice\"/><Column title=\"Nome\"/></Section>\n"
				+ "  <Section title=\"Totali\" width=\"3\"><Column title=\"Pezzi\" align=\"Right\"/><Column title=\"Note\" break=\"Row\"/></Section>\n"
				+ " </Print></Printing></Arrange>\n</Arranges>\n");
		// The layouts file is read through a plain store with no cipher, no compression and no
		// backups, so the test can write it as ordinary text.
		Arrange.init(null, dir.resolve("doc").toFile(), StorageFactory.create(null, false, 0, null).getNode(layouts.toString()), null, null, false);
		// Set once, before any test prints; the tests only read back the files written.
		Arrange.openAfterPrint = false;
	}

	/**
	 * Prints two sections of "Lista" as the program does and returns the file written.
	 */
	private static File print(Arrange.DocType type) throws Exception {
		Arrange arrange = new Arrange("Lista");
		// Counted down by the last callback of startPrinting, which runs when the job ends; the
		// 60-second wait makes a job that never ends fail the test instead of hanging it.
		CountDownLatch done = new CountDownLatch(1);
		arrange.setDocType(type);
		arrange.startPrinting(null, "ordine", null, null, job -> {
			job.firstSection();
			SectionWriter w = job.writeText(null);
			w.addRow("AL-100", "Telaio");
			w.addRow("AL-200", "Anta");
			// Holds '<' and '&' so the HTML test can see that they are escaped.
			w.addRow("L<1200", "A & B");
			job.nextSection();
			job.writeText(null).addStyledRow(StyledText.Style.boldStyle, "12", "consegna");
		}, x -> done.countDown());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// The file name joins the job name with the DocType constant's name, so each constant name
		// must equal its file extension.
		return dir.resolve("doc/ordine." + type.name()).toFile();
	}

	@Test
	void writesTwoSectionsInEveryFormat() throws Exception {
		String html = Files.readString(print(Arrange.DocType.html).toPath(), StandardCharsets.ISO_8859_1);
		cells.forEach(s -> assertTrue(html.contains(s), s));
		// Counts the tables, one per section: "a</TABLE>b</TABLE>c" splits into 3 parts, which
		// gives 2 tables.
		assertEquals(2, html.split("</TABLE>").length - 1);
		// markup characters in a cell are written as entities
		assertTrue(html.contains(">L&lt;1200</TD>") && html.contains(">A &amp; B</TD>"), html);

		try (PDDocument pdf = Loader.loadPDF(print(Arrange.DocType.pdf))) {
			String text = new PDFTextStripper().getText(pdf);
			cells.forEach(s -> assertTrue(text.contains(s), s));
		}

		try (InputStream in = new FileInputStream(print(Arrange.DocType.docx)); XWPFDocument docx = new XWPFDocument(in)) {
			List<XWPFTable> tables = docx.getTables();
			assertEquals(2, tables.size());
			// Row 0 of each DOCX table holds the column titles, so "Anta", the second data row's
			// second value, is at row 2, cell 1.
			assertEquals("Codice", tables.get(0).getRow(0).getCell(0).getText());
			assertEquals("Anta", tables.get(0).getRow(2).getCell(1).getText());
			// the Row break puts "Note" on a line of its own, under its own title
			assertEquals("12", tables.get(1).getRow(2).getCell(0).getText());
			// Both values sit in cell 0 on rows of their own, not side by side in one row.
			assertEquals("consegna", tables.get(1).getRow(3).getCell(0).getText());
		}

		try (InputStream in = new FileInputStream(print(Arrange.DocType.rtf))) {
			DefaultStyledDocument rtf = new DefaultStyledDocument();
			// Swing's RTF reader loads the file into a styled document, whose plain text is then
			// searched for each cell.
			new RTFEditorKit().read(in, rtf, 0);
			String text = rtf.getText(0, rtf.getLength());
			cells.forEach(s -> assertTrue(text.contains(s), s));
		}
	}

	@Test
	void hiddenSectionsWriteNothing() throws Exception {
		Arrange arrange = new Arrange("Lista");
		arrange.setDocType(Arrange.DocType.html);
		// Width 0 hides the second section.
		arrange.prints[0].sections[1].width = 0;
		Arrange.PrintJob job = arrange.new PrintJob("nascosta", null, null);
		// begin is true here because one visible section is left.
		assertTrue(job.begin());
		job.firstSection();
		// No visible section follows the first one.
		assertFalse(job.nextSection());
		// With no current section there is nothing to write into, so writeText returns null.
		assertNull(job.writeText(null));
		job.finish(false);

		// Once every section is hidden, begin throws instead of returning false.
		arrange.prints[0].sections[0].width = 0;
		assertThrows(IllegalArgumentException.class, () -> arrange.new PrintJob("vuota", null, null).begin());
	}

	@Test
	void htmlRowKeepsACellForANullValue() throws Exception {
		Arrange arrange = new Arrange("Lista");
		arrange.setDocType(Arrange.DocType.html);
		Arrange.PrintJob job = arrange.new PrintJob("senzanome", null, null);
		assertTrue(job.begin());
		job.firstSection();
		job.writeText(null).addRow(null, "Telaio");
		job.finish(false);
		String html = Files.readString(dir.resolve("doc/senzanome.html"), StandardCharsets.ISO_8859_1);
		// Takes the text from the last row's opening tag to the end of the file.
		String row = html.substring(html.lastIndexOf("<TR>"));
		// Two cells: "<TR><TD>…</TD><TD>Telaio" splits on "<TD" into 3 parts.
		assertEquals(2, row.split("<TD").length - 1);
		// "Telaio" follows the last cell's tag, so the null value still filled the first cell.
		assertTrue(row.indexOf("Telaio") > row.lastIndexOf("<TD"));
	}

	/**
	 * The order layout the web stand-in ships: each grouping set, saved and read back, keeps its
	 * groups, the first of which an order's attach fills.
	 */
	@Test
	void shippedGroupingsSurviveASave() throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Each external entity, the DOCTYPE's DTD included, resolves to empty input, so parsing
		// never fetches it.
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		// A path relative to the working directory, so the test must run from the project root.
		NodeList shipped = builder.parse(new File("stubs/web/Upgrade/WB/NorriNix-P.xml")).getElementsByTagName("ParsGrouping");
		assertEquals(7, shipped.getLength());
		// Each set appends to the same "Grouping" element, so its last child is the set just
		// written.
		Document saved = builder.newDocument();
		Element grouping = saved.createElement("Grouping");
		for (int i = 0; i < shipped.getLength(); i++) {
			GroupingSet set = GroupingSet.fromXml((Element) shipped.item(i));
			set.writeXml(saved, grouping);
			assertEquals(set.getGroup(0).m_name, GroupingSet.fromXml((Element) grouping.getLastChild()).getGroup(0).m_name);
		}
	}

	/** A group left without columns, as a new one is in the Page dialog, is saved too. */
	@Test
	void anEmptyGroupSurvivesASave() throws Exception {
		GroupingSet set = new GroupingSet();
		Group group = new Group();
		group.m_name = "Nuovo";
		// The group has only a name and no columns.
		set.getGroups().add(group);
		Document saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element grouping = saved.createElement("Grouping");
		set.writeXml(saved, grouping);
		assertEquals("Nuovo", GroupingSet.fromXml((Element) grouping.getLastChild()).getGroup(0).m_name);
	}
}
