package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsSolutionPage;
import Comps.compsarchive.ProgressDialog;

import NorriNix.VirtualWindow.CrossStore;
import NorriNix.VirtualWindow.Uw;
import NorriNix.VirtualWindow.VirtualWindow;
import NorriNix.VirtualWindow.WindowPicker;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.dxf.DxfLoader;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.TypeComboModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.SampleData;

/** A template made from an outline, given a mullion and a sash, built against the sample archive, saved and reopened. */
class TemplateTest {
	static NorriNix app;
	/** what a test types into a dialog before it is confirmed */
	static Consumer<JDialog> fill = d -> {};

	/**
	 * The program started (without the login) on a data folder the sample maker writes, the print
	 * layouts where the upgrade puts them; its dialogs are answered as a user would.
	 */
	static synchronized NorriNix app() throws Exception {
		if (app == null) {
			File dir = Files.createTempDirectory("norrinix").toFile();
			SampleData.write(dir);
			System.setProperty("user.home", dir.getPath());
			Files.createDirectories(dir.toPath().resolve("WB"));
			Files.copy(Path.of("stubs/web/Upgrade/WB/NorriNix-P.xml"), dir.toPath().resolve("WB/NorriNix-P.xml"));
			Preferences.userRoot().put("WinAid", dir.getPath());
			app = new NorriNix();
			new Timer(200, e -> answer()).start();
			app.startup(false, null);
		}
		return app;
	}

	/**
	 * A modal dialog of the program: its empty choices get their first item (the series, then the
	 * accessory choices the lot's page offers, once their pages are shown), then OK.
	 */
	static void answer() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog d && d.getOwner() == app && d.isShowing() && d.isModal()) {
				fill.accept(d);
				for (JComboBox<?> c : find(d, JComboBox.class))
					if (c.isShowing() && c.getSelectedIndex() < 0 && c.getItemCount() > 0)
						c.setSelectedIndex(0);
				for (CompsSolutionPage p : find(d, CompsSolutionPage.class))
					if (!p.isShowing()) {
						((JTabbedPane) p.getParent()).setSelectedComponent(p);
						return;
					}
				for (JComboBox<?> c : find(d, TypeComboModel.class))
					if (!c.isShowing() && c.getSelectedIndex() < 0 && c.getItemCount() > 0) {
						Component page = c;
						while (!(page.getParent() instanceof JTabbedPane))
							page = page.getParent();
						((JTabbedPane) page.getParent()).setSelectedComponent(page);
						return;
					}
				SwingUtilities.invokeLater(d.getRootPane().getDefaultButton()::doClick);
			}
	}

	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				found.add(type.cast(x));
			if (x instanceof Container y)
				found.addAll(find(y, type));
		}
		return found;
	}

	/**
	 * A new template as its view makes it: the rectangle, a frame on it, a mullion in the middle,
	 * a sash on the left; saved as Tipologia/Finestra.
	 */
	static TypeDoc template() throws Exception {
		var type = NorriNix.docType(NorriNix.DocumentTypeE.typeTemplate);
		NorriNix app = app();
		SwingUtilities.invokeAndWait(() -> app.openType(type, true, app.folderOf(type)));
		TypeDoc doc = (TypeDoc) app.getCurrent().get().getDoc();
		for (var kind : new VirtualWindow.Windows[] {VirtualWindow.Windows.FrameNormal, VirtualWindow.Windows.Mullion, VirtualWindow.Windows.SashCasement}) {
			VirtualWindow w = VirtualWindow.newInstanceOf(kind);
			WindowPicker wp = doc.template.window.placeWindow(kind, new RealPoint(kind == VirtualWindow.Windows.SashCasement ? 500 : 1000, 1000), app, app.archive, w);
			if (wp.window == null)
				doc.template.window = w;
			else
				wp.setChild(w);
		}
		assertTrue(doc.template.window.tryBuild());
		// the document's own file is read-only in demo mode: a writable node of the same storage
		StorageFactory.create(null, false, 4, null).getNode(file().description()).save(doc);
		return doc;
	}

	static ConfigNode file() {
		return app.folderOf(NorriNix.docType(NorriNix.DocumentTypeE.typeTemplate)).getChild("Finestra");
	}

	static String structure(VirtualWindow w) {
		return w.getClass().getSimpleName() + w.getName2() + w.getChildren().stream().map(TemplateTest::structure).toList();
	}

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void builtSavedAndReopened() throws Exception {
		TypeDoc doc = template();
		TypeDoc back = (TypeDoc) file().read();
		assertEquals(structure(doc.template.window), structure(back.template.window));
		// the lot takes the series and the sample's accessory choices in its dialog
		SolDivision lot = new SolDivision();
		assertTrue(lot.showLottoDialog(new ArrayList<>(), false, ArchiveIf.Kind.Normal));
		// as the assembly of an order's window does
		VirtualWindow w = back.template.window;
		ProgressDialog pd = new ProgressDialog(app, "", "", 0, w.countWindows(), 0);
		pd.m_finish = lot.m_finish;
		w.buildFromCode(w.chooseTypeCode(), pd, app.archive, app.scheme, lot);
		VirtualWindow built = w.cloneAndScale(app.archive, null, 0);
		List<Section> sections = built.collectSections(true);
		// the frame's Z profile on three sides and L below, the sash, the mullion
		assertEquals("ALU6001 ALU6001 ALU6001 ALU6002 ALU6010 ALU6010 ALU6010 ALU6010 ALU6020",
				sections.stream().map(Section::getID).sorted().collect(Collectors.joining(" ")));
		// the rules of a one-sash casement: two hinges and the handle
		assertEquals("{ALUH100=2.0, ALUH200=1.0}", sections.stream().flatMap(s -> s.getAccs().stream())
				.collect(Collectors.toMap(a -> a.getID(), a -> a.getPieces(), Double::sum, TreeMap::new)).toString());
		// the mullion as wide as its profile, tube and rabbet, as the frame and the sash are
		Section mullion = sections.stream().filter(s -> s.getID().equals("ALU6020")).findAny().get();
		assertEquals(mullion.getQuote(SectionP.Quote.quotaTubolare) + mullion.getQuote(SectionP.Quote.alaBattuta),
				mullion.getVertex(0).distanceTo(mullion.getVertex(3)), 1e-6);
		// the horizontal cut of the DXF sections: one of its nodes spans the mullion's line, x 1000
		ArrayList<CrossStore> cuts = new ArrayList<>();
		built.applyUw(new Uw(), app.archive, cuts, 0, (byte) 0);
		CrossStore cut = cuts.stream().filter(c -> !c.vertical).findAny().get();
		boolean across = false;
		for (int i = 0; i < cut.size(); i++) {
			DxfFile dxf = new DxfFile();
			cut.writeNode(dxf, built, i);
			DxfLoader loader = new DxfLoader();
			loader.load(dxf);
			RealPoint min = new RealPoint(), max = new RealPoint();
			loader.getDrawable().bounds(min, max);
			across |= min.x < 1000 && max.x > 1000;
		}
		assertTrue(across);
		// all the cut's nodes with its label, which sits inside the 2000-wide drawing
		DxfFile all = new DxfFile();
		assertTrue(cut.writeAll(all, built, false, null));
		StringWriter dxf = new StringWriter();
		all.write(dxf);
		List<String> lines = dxf.toString().lines().map(String::trim).toList();
		List<String> text = lines.subList(lines.indexOf("TEXT"), lines.size());
		double x = Double.parseDouble(text.get(text.indexOf("10") + 1));
		assertTrue(x > 0 && x < 2000, text.toString());
		// Preferences confirmed with the template open keep the paste question on
		assertTrue(app.m_bPastePar);
		SwingUtilities.invokeAndWait(((JButton) app.getCurrent().get().toolBar.getComponent(0))::doClick);
		assertTrue(app.m_bPastePar);
	}
}
