package BestFit;

import static org.junit.jupiter.api.Assertions.*;

import com.mirivia.swingEx.DownloadProgress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BestFitSolverTest {
    // one default cropper: no truncation, every method off but the one CropperParams sets
    final BestFit fit = new BestFit(null, new ArrayList<>());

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
        SectionOpt opt = new SectionOpt(fit);
        opt.m_scrap45 = opt.m_scrap90 = 5;
        opt.fitItems = new ArrayList<>(List.of(items));
        opt.pieceGroup = new PieceGroup();
        opt.pieceGroup.m_id = "S1"; opt.pieceGroup.m_finish = "F";
        ArrayList<Bar> bars = new ArrayList<>(List.of(new Bar("S1", "F", "m", 6000 - 20)));
        new BestFitSolver(fit, new DownloadProgress(null, "", "", 0, 1), opt, 20, 0, opt.toString(),
                bars, opt.pieceGroup.bars(), new ArrayList<>(), new ArrayList<>());
        for (FitItem f : items)
            opt.pieceGroup.addPiece(f.side);
        return opt;
    }

    @Test
    void everyPieceIsCutOnceWithinItsBar() {
        FitItem a = item(2000, 3), b = item(1500, 2);
        PieceGroup g = solve(a, b).pieceGroup;
        Map<StockPiece, Integer> placed = new IdentityHashMap<>();
        for (BarItem bi : g.m_barItems) {
            double used = 0;
            for (FitItem fi : bi.getFitItems()) {
                placed.merge(fi.side, bi.index * fi.group, Integer::sum);
                used += fi.group * (fi.totalLength(fit, null) + 5);
            }
            assertEquals(5980, bi.fill, 1e-9);
            assertEquals(6000, bi.size, 1e-9);
            assertTrue(used <= bi.fill);
            assertEquals(bi.fill - used, bi.price, 1e-9); // the waste left on the bar
        }
        assertEquals(2, placed.size());
        assertEquals(3, placed.get(a.side));
        assertEquals(2, placed.get(b.side));
        // two bars of 6000 for 9000 of pieces: 25 % lost to blades, trims and leftovers
        assertEquals(2, g.m_sheetCount);
        assertEquals(25.0, g.m_avgCost, 1e-9);
        assertEquals(1, g.barCount());
        assertEquals(2, g.bar(0).capacity);
    }

    @Test
    void nothingToCutOrTooLongIsRejected() {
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
        assertNotSame(bi.getFitItems(), copy.getFitItems());

        PieceGroup a = solve(item(2000, 3)).pieceGroup, b = solve(item(1500, 2)).pieceGroup;
        PieceGroup other = new PieceGroup(b);
        other.m_id = "S2";
        List<PieceGroup> list = new ArrayList<>(List.of(a));
        int items = a.m_barItems.size() + b.m_barItems.size();
        PieceGroup.mergeAll(b, list);
        PieceGroup.mergeAll(other, list);
        assertEquals(List.of(a, other), list);
        assertEquals(items, a.m_barItems.size());
        assertEquals(2, a.pieces().size());
        assertEquals(1, a.barCount());
        assertEquals(2 + 1, a.bar(0).capacity);
    }

    @Test
    void croppersWriteTheirMachineFiles(@TempDir Path dir) throws Exception {
        PieceGroup g = solve(item(2000, 3), item(1500, 2)).pieceGroup;
        CropperParams p = fit.getParams(0);
        p.label = BestFit.Croppers.Elumatec.name();
        p.m_name = "M1";
        p.materials[0].m_dir = "elu";
        fit.exportCroppers(dir.toString(), 0, "ORD", new ArrayList<>(List.of(g)), false);
        String tx = Files.readString(dir.resolve("elu/M1/ORD.$tx"));
        assertEquals(5, tx.split("\rKTN", -1).length - 1); // one line per piece
        assertEquals(g.m_barItems.size(), tx.split("\rKSN", -1).length - 1);
        assertTrue(new File(dir.toFile(), "elu/M1/ORD.$et").length() > 0);
    }
}
