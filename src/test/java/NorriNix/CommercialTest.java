/*
 * Runs every commercial export on the sample order with two windows and reads back what the
 * exports wrote. Each window's profiles go into one shared piece list, and its accessories into a
 * list of its own. The accessories are also merged into one list for the order, and the profiles
 * with group 0 are optimised into bars. The checks look for a component per window with its
 * profile and accessory codes, and for one line per bar and per merged accessory.
 */
package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BestFit.AccInfo;
import BestFit.PieceGroup;
import BestFit.StockPiece;

import NorriNix.commercial.CommercialIf;

import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.utils.Couple;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The commercial exports of an order with two windows, from the parts the cost report hands them
 * (the windows with their accessories, the optimised bars, the order's accessories).
 */
class CommercialTest {

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void exportsWriteTheOrdersRows() throws Exception {
		OrderDoc doc = (OrderDoc) ReportTest.order().getDoc();
		ArrayList<ActualWindow> windows = new ArrayList<>();
		// The windows are collected with the flag set to true.
		doc.collectWindows(windows, true);
		ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> parts = new ArrayList<>();
		List<StockPiece> pieces = new ArrayList<>();
		List<AccInfo> accessories = new ArrayList<>();
		for (ActualWindow w : windows) {
			ArrayList<AccInfo> acc = new ArrayList<>();
			// Profiles from every window go into the shared pieces list, while the window's
			// accessories go only into acc.
			doc.addWindowParts(true, pieces, acc, w, w.division.m_name, w.division.m_priceSection, w.division.m_priceFin);
			parts.add(new Couple<>(w, acc));
			// Each accessory is also wrapped in a new AccInfo for the order-wide list.
			acc.forEach(a -> accessories.add(new AccInfo(a)));
		}
		ArrayList<AccInfo> all = new ArrayList<>();
		doc.mergeAccessories(all, accessories);
		ArrayList<PieceGroup> bars = new ArrayList<>();
		// Only the pieces with group 0 are optimised. The resulting bars are passed to every
		// export as a single list of groups.
		doc.bestFit.optimize(TemplateTest.app, new DownloadProgress(TemplateTest.app, "", "", 0, 1), pieces.stream().filter(p -> p.group == 0), bars);
		// The exports write into a folder named after the order, inside a new temporary folder.
		File dir = Files.createTempDirectory("commercial").resolve(doc.getName()).toFile();
		for (CommercialIf.Commercials kind : CommercialIf.Commercials.values())
			CommercialIf.createByName(kind.name()).exportCommercial(doc.bestFit, dir, parts, List.of(bars), all);

		// a component for each window, with its profiles and accessories
		String xml = Files.readString(new File(dir, "Commercial1").toPath());
		String sam2 = Files.readString(new File(dir, "SAM2").toPath());
		for (String pos : new String[] {"01", "02"}) {
			assertTrue(xml.contains("<component><position>" + pos + "</position><name>Finestra</name>"), pos);
			assertTrue(sam2.contains("<cmp_position>" + pos + "</cmp_position><cmp_name>Finestra</cmp_name>"), pos);
		}
		for (String code : new String[] {"6001", "6020", "H100"}) {
			assertTrue(xml.contains("<name>" + code + "</name>"), code);
			assertTrue(sam2.contains("<mat_name>" + code + "</mat_name>"), code);
		}
		// a line for each bar, then one for each accessory of the order
		List<String> sam1 = Files.readAllLines(new File(dir, "SAM1.txt").toPath());
		// SAM1.txt has one line per bar, summed over every group's bar count, followed by one line
		// per merged accessory.
		assertEquals(bars.stream().mapToInt(PieceGroup::barCount).sum() + all.size(), sam1.size());
		// The first line starts with the order's name and names profile 6001, and the last line is
		// an accessory.
		assertTrue(sam1.get(0).startsWith(doc.getName()) && sam1.get(0).contains("ALU6001") && sam1.get(sam1.size() - 1).contains("ALUH"));
	}
}
