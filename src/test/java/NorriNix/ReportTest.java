package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mirivia.printing.Arrange;
import com.mirivia.utils.ParamMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The reports of an order with two windows of the template, priced against the sample archive,
 * printed from the order's menu through the print layouts the first start takes from the web
 * stand-in; the file chooser answered with the name it offers.
 */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ReportTest {
	private static OrderPanel view;

	/** A new order, its lot taking the series' accessory choices in its dialog, the template inserted twice. */
	static synchronized OrderPanel order() throws Exception {
		if (view == null) {
			TemplateTest.template();
			NorriNix app = TemplateTest.app;
			var type = NorriNix.docType(NorriNix.DocumentTypeE.typeOrder);
			SwingUtilities.invokeAndWait(() -> app.openType(type, true, app.folderOf(type)));
			OrderPanel panel = (OrderPanel) app.getCurrent().get();
			OrderDoc order = (OrderDoc) panel.getDoc();
			SolDivision lot = order.getCurrentDivision();
			DocNode node = new DocNode(null, TemplateTest.file(), NorriNix.DocumentTypeE.typeTemplate);
			for (int n = 1; n <= 2; n++) {
				SwingUtilities.invokeAndWait(() -> order.showIn(node, false));
				// the assembly runs in a thread of its own, the main window disabled
				for (int i = 0; i < 600 && (lot.windowCount() < n || lot.getWindow(n - 1).workspace.order == null || !app.isEnabled()); i++)
					Thread.sleep(100);
			}
			view = panel;
		}
		return view;
	}

	/** The report of the order's print menu with this name, written as this kind of file. */
	static File print(String name, Arrange.DocType kind, String suffix) throws Exception {
		OrderPanel view = order();
		OrderDoc order = (OrderDoc) view.getDoc();
		File file = new File(Arrange.getOutputFolder(), order.getName() + "-" + suffix + "." + kind.name());
		file.delete();
		order.arrange.setDocType(kind);
		for (Object a : view.actions)
			if (NorriNix.bundle.getString(name).equals(((Action) a).getValue(Action.NAME)))
				SwingUtilities.invokeAndWait(() -> ((Action) a).actionPerformed(null));
		// the print runs in a thread of its own, the main window disabled
		for (int i = 0; i < 1200 && !(file.exists() && TemplateTest.app.isEnabled()); i++)
			Thread.sleep(100);
		return file;
	}

	static String html(String name, String suffix) throws Exception {
		return Files.readString(print(name, Arrange.DocType.html, suffix).toPath(), StandardCharsets.ISO_8859_1);
	}

	/** A cell of an HTML table holding this text. */
	static String cell(String text) {
		return ">" + text + "</TD>";
	}

	@Test
	void analysesHoldEachWindowAndItsProfiles() throws Exception {
		for (String[] report : new String[][] {{"Analisi_tec", "at"}, {"Analisi_rag", "ar"}, {"Analisi_dei_costi", "ac"}}) {
			String html = html(report[0], report[1]);
			for (String row : new String[] {"01", "02", "6001", "6002", "6010", "6020", "H100", "H200"})
				assertTrue(html.contains(cell(row)), report[1] + " " + row);
		}
	}

	@Test
	void optimisationHoldsTheBarsOfEachProfile() throws Exception {
		String html = html("Ottimizzazione", "ot");
		for (String profile : new String[] {"ALU6001", "ALU6002", "ALU6010", "ALU6020"})
			assertTrue(html.contains("<p>" + profile + "</p>"), profile);
		// the pieces of both windows, with their drawings
		assertTrue(html.contains(cell("01")) && html.contains(cell("02")) && html.contains("<img"));
	}

	@Test
	void labelsCarryTheBarcodeOfTheChosenFields() throws Exception {
		String[] fields = ((OrderDoc) order().getDoc()).arrange.getSectionTexts("et", 0);
		NorriNix app = TemplateTest.app;
		// as the barcode page saves them: Code 128 of the label's code and position
		app.getConfig(false).setInt("BarCode", 1);
		app.getConfig(false).setDouble("BarCodeW", 2);
		app.getConfig(false).setDouble("BarCodeH", 15);
		for (int i = 0; i < 2; i++) {
			ParamMap field = new ParamMap();
			field.setInt("field", java.util.Arrays.asList(fields).indexOf(i == 0 ? "Codice" : "Pos"));
			app.getConfig(false).put("FormattedExpr_Campo" + (i + 1), field);
		}
		app.barcodePage.load();
		File file = print("Label", Arrange.DocType.html, "et");
		String html = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(html.contains(cell("6001")) && html.contains(cell("02")));
		// the first label, the frame's Z profile of the first window
		BufferedImage image = ImageIO.read(new File(file.getPath().replace(".html", "_html"), "img0.png"));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
		assertEquals(BarcodeFormat.CODE_128, code.getBarcodeFormat());
		assertEquals("600101", code.getText());
	}

	@Test
	void thermalAccessoryChoicesAndCeLabelsHoldTheirRows() throws Exception {
		String html = html("Trasmittanza", "aa");
		assertTrue(html.contains(cell("01")) && html.contains(cell("02")));
		html = html("Soluzione_Accessori", "sa");
		assertTrue(html.contains(cell("ALUH100")) && html.contains(cell("ALUH200")));
		// the sample's CE marking of the template, a label for each window
		html = html("LabelCE", "ce");
		assertTrue(html.contains("EN 14351-1") && html.contains("Commessa 1 01") && html.contains("Commessa 1 02"));
	}

	/** The lot's 'Esporta sezioni': a drawing for each window, both of the same template. */
	@Test
	void sectionsOfEachWindowInAFileOfItsOwn() throws Exception {
		SolDivision lot = ((OrderDoc) order().getDoc()).getCurrentDivision();
		File dir = Files.createTempDirectory("sezioni").toFile();
		assertTrue(lot.exportTo(null, dir.getPath()));
		assertEquals(2, dir.list().length);
	}

	@Test
	void technicalAnalysisAsPdfDocxAndRtf() throws Exception {
		String pdf, docx, rtf;
		try (PDDocument doc = Loader.loadPDF(print("Analisi_tec", Arrange.DocType.pdf, "at"))) {
			pdf = new PDFTextStripper().getText(doc);
		}
		try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(print("Analisi_tec", Arrange.DocType.docx, "at").toPath()))) {
			docx = new XWPFWordExtractor(doc).getText();
		}
		// the RTF text without its control words and groups
		rtf = Files.readString(print("Analisi_tec", Arrange.DocType.rtf, "at").toPath(), StandardCharsets.ISO_8859_1)
				.replaceAll("\\\\[a-z]+-?\\d* ?|[{}]", " ");
		for (String text : new String[] {pdf, docx, rtf})
			for (String row : new String[] {"Finestra 01", "Finestra 02", "6001", "6020", "H100"})
				assertTrue(text.replaceAll("\\s+", " ").contains(row), row);
	}
}
