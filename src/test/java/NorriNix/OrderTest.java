package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BestFit.AccInfo;
import BestFit.StockPiece;

import Comps.Section.Section;

import java.util.ArrayList;
import java.util.List;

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
	}
}
