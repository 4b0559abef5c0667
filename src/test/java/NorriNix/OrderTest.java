package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BestFit.AccInfo;
import BestFit.StockPiece;

import Comps.Section.Section;
import NorriNix.Preferences.CompanyPage;
import NorriNix.Preferences.ExportPreferences;
import NorriNix.Preferences.ThermalZonePreferences;

import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.utils.Utils;

import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.MenuSelectionManager;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** An order holding the template's window, priced from the sample archive. */
class OrderTest {

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void windowPricedFromArchive() throws Exception {
		TemplateTest.template();
		NorriNix app = TemplateTest.app;
		var type = NorriNix.docType(NorriNix.DocumentTypeE.typeOrder);
		SwingUtilities.invokeAndWait(() -> app.openType(type, true, app.folderOf(type)));
		OrderDoc order = (OrderDoc) app.getCurrent().get().getDoc();
		SolDivision lot = order.getCurrentDivision();
		DocNode node = new DocNode(null, TemplateTest.file(), NorriNix.DocumentTypeE.typeTemplate);
		SwingUtilities.invokeAndWait(() -> order.showIn(node, false));
		ActualWindow w = lot.getWindow(0);
		// the assembly runs in a thread of its own, the main window disabled
		for (int i = 0; i < 600 && (w.workspace.order == null || !app.isEnabled()); i++)
			Thread.sleep(100);
		// as the costs page does
		List<StockPiece> profiles = new ArrayList<>();
		List<AccInfo> accessories = new ArrayList<>();
		order.addWindowParts(false, profiles, accessories, w, lot.m_name, lot.m_priceSection, lot.m_priceFin);
		w.prepareSheet(profiles, accessories, new ArrayList<>(), 0, null);
		List<Section> sections = w.window.collectSections(true);
		assertTrue(sections.size() == 9 && sections.stream().allMatch(s -> s.getLength() > 0));
		// thermal profiles at 10.40 €/kg, hinges at 6.40 and the handle at 18.50, less the
		// discounts of cfg/default.vs (-10 %) and cfg/default.va (-8 %)
		double kg = sections.stream().mapToDouble(s -> s.getPeso() * s.getLength() / 1000).sum();
		assertEquals(kg * 10.40 * 0.9, w.workspace.totalMaterialCost, 1e-6);
		assertEquals((2 * 6.40 + 18.50) * 0.92, w.workspace.otherCost, 1e-6);
		assertEquals(w.workspace.totalMaterialCost + w.workspace.otherCost, w.workspace.unitsTotal, 1e-6);
		// the Profili tab: the frame's three Z pieces merge into one row priced as the three
		PropertyList list = new PropertyList("", 0);
		list.m_obj = w;
		list.tryCommit(false);
		JTable rows = TemplateTest.find(list, JTable.class).get(0);
		double z = sections.stream().filter(s -> s.getID().equals("ALU6001")).mapToDouble(s -> s.getPeso() * s.getLength() / 1000 * 10.40 * 0.9).sum();
		assertTrue(IntStream.range(0, rows.getRowCount()).anyMatch(r -> Utils.formatCurrency(z).equals(rows.getValueAt(r, 5))));
		// two such windows: the row is priced as the six pieces
		w.quantity = 2;
		list.tryCommit(false);
		assertTrue(IntStream.range(0, rows.getRowCount()).anyMatch(r -> Utils.formatCurrency(2 * z).equals(rows.getValueAt(r, 5))));
		w.quantity = 1;
		// a right click on a row offers to delete an accessory, not a section, which can't be
		// taken off the window
		PropertyList accessoryList = new PropertyList("", 1);
		accessoryList.m_obj = w;
		accessoryList.tryCommit(false);
		JFrame frame = new JFrame();
		frame.setLayout(new FlowLayout());
		frame.add(list);
		frame.add(accessoryList);
		SwingUtilities.invokeAndWait(() -> { frame.pack(); frame.setVisible(true); });
		for (PropertyList l : List.of(list, accessoryList)) {
			JTable t = TemplateTest.find(l, JTable.class).get(0);
			SwingUtilities.invokeAndWait(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
			assertEquals(l == accessoryList, MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
			SwingUtilities.invokeAndWait(MenuSelectionManager.defaultManager()::clearSelectedPath);
		}
		frame.dispose();
		// the reports' row of the window holds its size
		assertTrue(w.describe(false, false).contains(w.window.getName2()));
		// a new user's rate is 1, and Preferences confirmed with the order open keep what was typed,
		// a municipality chosen for an order that had none among them
		assertEquals(Utils.formatCurrency(w.workspace.unitsTotal), order.formatAmount(w.workspace.unitsTotal));
		TemplateTest.fill = d -> {
			TemplateTest.find(d, ThermalZonePreferences.class).forEach(p -> {
				((JTabbedPane) p.getParent()).setSelectedComponent(p);
				((JComboBox<?>) p.getControl("m_com_IN")).setSelectedIndex(0);
				((JComboBox<?>) p.getControl("m_com")).setSelectedIndex(0);
			});
			TemplateTest.find(d, ExportPreferences.class).forEach(p -> {
				((JTabbedPane) p.getParent()).setSelectedComponent(p);
				((JTextField) p.getControl("m_cuttingTime")).setText("5");
			});
		};
		assertNull(order.m_com);
		SwingUtilities.invokeAndWait(((JButton) app.getCurrent().get().toolBar.getComponent(0))::doClick);
		assertEquals(5, app.m_cuttingTime);
		assertNotNull(order.m_com);
		// the company page's Load takes the logo saved with the other company details
		String logo = app.getConfig(true).getString("Logo");
		app.getConfig(true).put("Logo", TemplateTest.file().description());
		CompanyPage company = new CompanyPage();
		company.load();
		app.getConfig(true).put("Logo", logo);
		assertEquals(TemplateTest.file().description(), company.m_logo.description());
		// a changed order whose close question is shut with the window's X stays open
		order.markModified();
		TemplateTest.fill = d -> {
			if (!TemplateTest.find(d, CheckList.class).isEmpty())
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		};
		boolean[] closed = {true};
		SwingUtilities.invokeAndWait(() -> closed[0] = order.confirmClose());
		assertFalse(closed[0]);
	}
}
