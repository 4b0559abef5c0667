/*
 * Selects scheme rules and applies them to reports, and exports a cutting list. Each instance
 * holds a set of schemes and a closure bitmask; applyRules takes the archive's schemes within that
 * set whose closure bits overlap the mask, feeds the reports to their accepted rules, and hands
 * the gathered slots to Schemes.addAccessories once at the end. export writes output.txt with one
 * fixed-width line per fit item, repeated per bar.
 */
package Comps.Scheme;

import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.PieceGroup;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.ProgressDialog;

import app.export.ListExporter;

import com.mirivia.utils.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class SchemeBase implements ListExporter {
    private EnumSet<Schemes.Scheme> range;
    /**
     * Tested against each scheme's m_chiusura: the default -1 has all bits set, so any non-zero
     * scheme mask passes. With mask 2, a scheme with 6 passes since 6 & 2 is 2, one with 4 fails.
     */
    private byte m_chiusura;

    SchemeBase(EnumSet<Schemes.Scheme> p_range) {
        this(p_range, (byte) -1);
    }

    SchemeBase(EnumSet<Schemes.Scheme> p_range, byte p_chiusura) {
        range = p_range;
        m_chiusura = p_chiusura;
    }

    /**
     * Applies the rules of the schemes in range to every report.
     *
     * @param type type code
     * @param c progress dialog
     * @param arch comps archive
     * @param archive scheme archive
     * @param applied accessory choices
     * @param list list of {@code SamReport} objects
     * @param p_substrate substrate
     */
    public final void applyRules(short type, ProgressDialog c, CompsArchive arch, SchemeArchive archive, AccChoices applied, List<SamReport> list, String p_substrate) {
        // An empty list returns before any rule runs, so addAccessories is not called.
        if (list.isEmpty()) {
            return;
        }

        // One list across all schemes, so every rule's output reaches the single addAccessories
        // call.
        ArrayList<Schemes.SchemeSlot> slots = new ArrayList<>();

        archive.streamOf(range).
                filter(schemes -> (schemes.m_chiusura & m_chiusura) != 0).
                forEach(schemes -> {
            List<Rules> rules;
            // apply general rules, if any
            if ((rules = archive.rulesFor(schemes.m_regola)) != null) {
                for (Rules rule : rules) {
                    // Every accepted rule runs on every report, collecting accessories into slots.
                    if (rule.accepts(this)) {
                        for (SamReport report : list) {
                            rule.applyRule(schemes, report, slots);
                        }
                    }
                }
            }
        });
        Schemes.addAccessories(type, c, arch, archive, applied, p_substrate, slots);
    }

    /**
     * Leaves range null and the mask zero, and a zero mask rejects every scheme in applyRules.
     */
    public SchemeBase() {}

    @Override
    public void export(BestFit bf, String path, String description, List<PieceGroup> list, boolean flag) {
        // Overwrites output.txt in the path directory; a failure to open it is caught below and
        // only logged.
        try (PrintWriter wr = new PrintWriter(new File(path, "output.txt"))) {
            wr.println(description);
            for (PieceGroup pg : list) {
                // main
                for (BarItem item : pg.m_barItems) {
                    // item.index acts as a repeat count: index 3 with two fit items writes six
                    // lines.
                    for (int bar = 0; bar < item.index; ++bar) {
                        for (FitItem fitItem : item.getFitItems()) {
                            // The waste from a fresh two-flag array is printed as the left trim.
                            double trim = fitItem.wasteWith(bf, new boolean[2]);
                            wr.printf(Locale.US,"%3d", fitItem.group);
                            wr.print("1 ");
                            // left trim
                            wr.printf(Locale.US,"%6.1f", trim);
                            // left angle
                            wr.printf(Locale.US,"%6.1f", Math.toDegrees(fitItem.m_angleL));
                            // right angle
                            wr.printf(Locale.US,"%6.1f", Math.toDegrees(fitItem.m_angleR));
                            // end margins
                            wr.print("  90.0  90.0 ");
                            // finish
                            wr.printf("%-15s", pg.m_finish);
                            // code
                            wr.printf("%-15s", ArchiveIf.suffix(pg.m_id));
                            // family
                            wr.printf("%-10s", fitItem.side.m_family.replace(',', '-'));
                            // variant
                            wr.printf("%-6s", fitItem.side.m_rif);
                            // rest is dummy
                            wr.print("                             ");
                            // lunghezza taglio
                            wr.printf(Locale.US,"%5.1f ", fitItem.side.m_length);
                            // lunghezza interna taglio
                            wr.printf(Locale.US,"%5.1f", fitItem.side.m_length);
                            // Both length columns print the same m_length; fixed zeros close the
                            // line.
                            wr.println("   0.0   0.0   0.0");
                        }
                    }
                }
                // no accessories
            }
        } catch (IOException ex) {
            SystemHelper.logException(ex);
        }
    }

}
