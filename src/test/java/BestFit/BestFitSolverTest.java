/*
 * Tests the bar-cutting optimiser and what is built on its result. item makes the input pieces and
 * solve cuts them from 6000 bars, leaving the result in the returned option's piece group. The
 * first tests check each bar item's pieces, fill and waste, the group's totals, and how bar items
 * are copied and groups merged. lengths reads each machine's export back into one sorted list of
 * piece lengths, so every export can be compared with the same expected list. The last test drives
 * the cropper editor's validation.
 */
package BestFit;

import static org.junit.jupiter.api.Assertions.*;

import com.mirivia.storage.StorageManager;
import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.utils.Couple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests share the single cropper held in fit, so its parameters and storage folder, once set
 * by a test, stay set for the rest of that test.
 */
class BestFitSolverTest {
    // one default cropper: no truncation, every method off but the one CropperParams sets
    final BestFit fit = new BestFit(null, new ArrayList<>());

    /**
     * Makes len-long items cut n at a time, with both ends square (PI / 2). The stock piece's code
     * and finish match the id and finish solve gives its group.
     */
    static FitItem item(double len, int n) {
        StockPiece s = new StockPiece();
        s.m_code = "S1"; s.m_finish = "F"; s.m_rif = "1"; s.m_client = "C"; s.m_material = "B";
        s.m_angleL = s.m_angleR = Math.PI / 2; s.m_length = len; s.m_pieces = n;
        FitItem f = new FitItem();
        f.length = len; f.group = n; f.side = s; f.m_angleL = f.m_angleR = Math.PI / 2;
        return f;
    }

    /** Cuts the items from 6000 bars with 10 + 10 trimmed and a 5 blade on each side. */
    SectionOpt solve(FitItem... items) {
        // Both scraps are 5, so every piece costs its length plus 5 on the bar, as the first
        // test's sum of used length shows.
        SectionOpt opt = new SectionOpt(fit);
        opt.m_scrap45 = opt.m_scrap90 = 5;
        opt.fitItems = new ArrayList<>(List.of(items));
        opt.pieceGroup = new PieceGroup();
        opt.pieceGroup.m_id = "S1"; opt.pieceGroup.m_finish = "F";
        // The one stock bar is offered at 5980, the 6000 less the 20 trimmed, and the same 20 goes
        // to the solver, which reports it as a 6000 bar with a fill of 5980.
        ArrayList<Bar> bars = new ArrayList<>(List.of(new Bar("S1", "F", "m", 6000 - 20)));
        // The solver does its work when it is built and is not kept. The group's own bar list is
        // passed in, so the chosen bars end up in the group.
        new BestFitSolver(fit, new DownloadProgress(null, "", "", 0, 1), opt, 20, 0, opt.toString(),
                bars, opt.pieceGroup.bars(), new ArrayList<>(), new ArrayList<>());
        // The pieces are registered only after solving. The merge test counts them later through
        // pieces().
        for (FitItem f : items)
            opt.pieceGroup.addPiece(f.side);
        return opt;
    }

    @Test
    void everyPieceIsCutOnceWithinItsBar() {
        // This is 3 × 2000 + 2 × 1500 = 9000 of pieces, and three 2000 pieces (3 × 2005 = 6015)
        // cannot share one 5980 bar.
        FitItem a = item(2000, 3), b = item(1500, 2);
        PieceGroup g = solve(a, b).pieceGroup;
        Map<StockPiece, Integer> placed = new IdentityHashMap<>();
        // Each bar item is one cutting pattern. Its index is the number of bars cut that way, and
        // each fit item's group is that item's count per bar.
        for (BarItem bi : g.m_barItems) {
            double used = 0;
            for (FitItem fi : bi.getFitItems()) {
                // The total for a stock piece is the sum of index × group over the patterns, so a
                // piece cut once on each of two bars adds 2 × 1.
                placed.merge(fi.side, bi.index * fi.group, Integer::sum);
                used += fi.group * (fi.totalLength(fit, null) + 5);
            }
            assertEquals(5980, bi.fill, 1e-9);
            assertEquals(6000, bi.size, 1e-9);
            assertTrue(used <= bi.fill);
            // For example, a bar with two 2000 pieces and one 1500 piece uses 2 × 2005 + 1505 =
            // 5515, which leaves a price of 465.
            assertEquals(bi.fill - used, bi.price, 1e-9); // the waste left on the bar
        }
        assertEquals(2, placed.size());
        assertEquals(3, placed.get(a.side));
        assertEquals(2, placed.get(b.side));
        // two bars of 6000 for 9000 of pieces: 25 % lost to blades, trims and leftovers
        assertEquals(2, g.m_sheetCount);
        // Two bars give 12000 of stock for 9000 of pieces, so (12000 − 9000) / 12000 = 25 %.
        assertEquals(25.0, g.m_avgCost, 1e-9);
        // The two bars are listed once, as a single bar entry with a capacity of 2.
        assertEquals(1, g.barCount());
        assertEquals(2, g.bar(0).capacity);
    }

    @Test
    void nothingToCutOrTooLongIsRejected() {
        // A count of 0 leaves nothing to cut, and 7000 is longer than the 5980 a bar offers. Both
        // must throw.
        assertThrows(IllegalArgumentException.class, () -> solve(item(1000, 0)));
        assertThrows(IllegalArgumentException.class, () -> solve(item(7000, 1)));
    }

    @Test
    void copiedBarItemsAndMergedGroupsKeepTheirPieces() {
        BarItem bi = new BarItem();
        bi.index = 2;
        bi.addFitItem(item(1000, 1));
        BarItem copy = (BarItem) bi.copy();
        assertEquals(1, bi.getFitItems().size());
        assertEquals(1, copy.getFitItems().size());
        // The copy must have its own list of fit items, so changing one does not change the other.
        assertNotSame(bi.getFitItems(), copy.getFitItems());

        // Group b's two 1500 pieces fit on one bar (2 × 1505 = 3010), so b holds a single bar.
        // other copies b but takes the id S2.
        PieceGroup a = solve(item(2000, 3)).pieceGroup, b = solve(item(1500, 2)).pieceGroup;
        PieceGroup other = new PieceGroup(b);
        other.m_id = "S2";
        List<PieceGroup> list = new ArrayList<>(List.of(a));
        int items = a.m_barItems.size() + b.m_barItems.size();
        // b has a's id, so it is folded into a and its bar items are added to a's. other has a new
        // id, so it is appended to the list.
        PieceGroup.mergeAll(b, list);
        PieceGroup.mergeAll(other, list);
        assertEquals(List.of(a, other), list);
        assertEquals(items, a.m_barItems.size());
        assertEquals(2, a.pieces().size());
        assertEquals(1, a.barCount());
        // The capacity is a's two bars plus b's one.
        assertEquals(2 + 1, a.bar(0).capacity);
    }

    /** The lengths of the pieces a cutting-machine file holds, one per piece, read in its own format. */
    static List<Double> lengths(BestFit.Croppers machine, Path folder) throws Exception {
        // Every case adds one length per piece. A record with a count adds that many copies.
        List<Double> found = new ArrayList<>();
        switch (machine) {
        case Elumatec: // a label per piece: PT"2000 mm"
            // Each piece has its own label, so each match is one length.
            Matcher m = Pattern.compile("PT\"([0-9]+) mm\"").matcher(Files.readString(folder.resolve("ORD.$et")));
            while (m.find())
                found.add(Double.valueOf(m.group(1)));
            break;
        case Pertici: // P,length in tenths,...
        case Kaban: // Profile;length in tenths;...
            // The length is the second field, written in tenths: a field of 20000 gives 2000.
            for (String line : Files.readAllLines(folder.resolve(machine == BestFit.Croppers.Pertici ? "ORD.doc" : "ORD.kbn")))
                if (line.startsWith("P,") || line.startsWith("Profile;"))
                    found.add(Double.parseDouble(line.split("[,;]")[1]) / 10);
            break;
        case KabanCut: // a header, then the cut length in column 10
            // The first line is a header. Column 10 is at index 9 once the line is split on ";".
            Files.readAllLines(folder.resolve("ORD.csv")).stream().skip(1).forEach(line -> found.add(Double.valueOf(line.split(";")[9])));
            break;
        case Oemme: // records of length, left angle, 0, right angle, 0, count (empty records to fill the file)
            // Each record has six lines: a length with six digits and one decimal, the left angle,
            // 0, the right angle, 0, and a three-digit count. A count of 003 adds three copies of
            // the length. The filler records have no such digits and do not match.
            m = Pattern.compile("(?m)^([0-9]{6}\\.[0-9])\n.*\n0\n.*\n0\n([0-9]{3})$").matcher(Files.readString(folder.resolve("LISTA1.OEM")));
            while (m.find())
                found.addAll(Collections.nCopies(Integer.parseInt(m.group(2)), Double.valueOf(m.group(1))));
            break;
        default: // EmmeGi: a title, then the count, ..., the length twice and three zeros
            // After the title line, the count is in the first three characters. The length is the
            // fifth token from the end: the first of its two copies, before the three zeros.
            Files.readAllLines(folder.resolve("output.txt")).stream().skip(1).forEach(line -> {
                String[] t = line.split(" +");
                found.addAll(Collections.nCopies(Integer.parseInt(line.substring(0, 3).trim()), Double.valueOf(t[t.length - 5])));
            });
        }
        // Sorting makes the result independent of the order in which a machine writes its pieces.
        Collections.sort(found);
        return found;
    }

    @Test
    void croppersWriteTheirMachineFiles(@TempDir Path dir) throws Exception {
        FitItem a = item(2000, 3), b = item(1500, 2);
        for (FitItem f : List.of(a, b)) {
            // as the order gives them
            f.side.m_label = "Finestra"; f.side.m_family = "Lotto 1"; f.side.m_note = ""; f.side.m_lotNo = "0";
            // Four quotes, all zero.
            f.side.m_quote = new double[4];
        }
        PieceGroup g = solve(a, b).pieceGroup;
        g.m_descr = "Telaio";
        // The cropper writes under the temporary folder, inside the material's folder (Alluminio)
        // and then a folder named after the machine.
        fit.storageDir = StorageManager.getInstance().getNode(dir.toString());
        CropperParams p = fit.getParams(0);
        p.materials[0].m_dir = "Alluminio";
        // The same cropper 0 is renamed and exported once for each machine except Default. Every
        // file must give back the same five lengths.
        for (BestFit.Croppers machine : BestFit.Croppers.values())
            if (machine != BestFit.Croppers.Default) {
                p.label = machine.name();
                p.m_name = machine.name();
                fit.exportCroppers(dir.toString(), 0, "ORD", new ArrayList<>(List.of(g)), false);
                assertEquals(List.of(1500.0, 1500.0, 2000.0, 2000.0, 2000.0), lengths(machine, dir.resolve("Alluminio").resolve(machine.name())), machine.name());
            }
    }

    @Test
    void croppersFormTakesValidValuesWithItsClassListDisabled() throws Exception {
        // cropper 0 of the editor: its classes are all those no other cropper takes
        BestFitDialog form = new BestFitDialog(List.of(new Couple<>(0, "Classe predefinita")));
        // This runs before any control is touched. The later verify(true) is what copies the
        // edited controls back into the fields, as the asserts show.
        form.verify(false);
        ((JTextField) form.getControl("m_scrap45")).setText("4");
        ((JComboBox<?>) form.getControl("m_cropper")).setSelectedItem(BestFit.Croppers.Elumatec);
        ((CheckItem) ((CheckList<?>) form.getControl("m_bestFitMethods")).getModel().getElementAt(0)).setSelected(true);
        form.verify(true);
        assertEquals(4, form.m_scrap45);
        assertEquals(BestFit.Croppers.Elumatec, form.m_cropper);
        // Only the first method is ticked, so the set holds index 0 alone.
        assertEquals("{0}", form.m_bestFitMethods.toString());
        // with the list enabled (another cropper) a class must be chosen
        form.m_idx = 1;
        form.verify(false);
        assertThrows(DataException.class, () -> form.verify(true));
    }
}
