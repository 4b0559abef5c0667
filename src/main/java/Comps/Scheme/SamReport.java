/*
 * Holds one report's two pairs of integer ids, a thickness, up to three sections and an optional
 * accessory list. getSection and getSectionIfNegative choose a section from a Rules.SectionP
 * reference, and findByIndex matches reports by their secondary ids. exportCommercial writes
 * SAM1.txt into the output directory, one fixed-width line per bar of every piece group and then
 * one per accessory.
 */
package Comps.Scheme;

import BestFit.AccInfo;
import BestFit.BestFit;
import BestFit.PieceGroup;

import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.compsarchive.KeyA;

import NorriNix.ActualWindow;
import NorriNix.commercial.CommercialIf;

import com.mirivia.storage.StorageException;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class SamReport implements CommercialIf {
    /**
     * Two-element array, so getPrimaryId accepts only index 0 or 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private int primaryIds[];
    /**
     * Two-element array read by getX and searched by findByIndex, where a match on either element
     * counts.
     */
    private int secondaryIds[];
    private double m_tickness;
    private Section primary, secondary, tertiary; // sections
    /**
     * Set only by the constructor that takes a list; every other constructor leaves it null.
     */
    private List<AccIdx> accessories;

    public SamReport(int a0, int a1, int b0, int b1, double thickness, Section primary, Section secondary, Section tertiary) {
        primaryIds = new int[]{a0, a1};
        secondaryIds = new int[]{b0, b1};
        this.m_tickness = thickness;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }
    public SamReport(int a0, int a1, int b0, int b1, double thickness, Section primary) {
        this(a0, 0, b0, b1, thickness, primary, null, null);
    }
    public SamReport(int a0, int a1, int b0, int b1, double thickness, Section primary, Section secondary) {
        this(a0, a1, b0, b1, thickness, primary, secondary, null);
    }
    public SamReport(int a0, int a1, int b0, int b1, double thickness, Section primary, List<AccIdx> accessories) {
        this(a0, 0, b0, b1, thickness, primary, null, null);
        this.accessories = accessories;
    }

    final Section getPrimary() {
        return primary;
    }
    final Section getSecondary() {
        return secondary;
    }
    final List<AccIdx> getAccessories() {
        return accessories;
    }


    final int getPrimaryId(int idx) {
        return primaryIds[idx];
    }
    public final int getX(int idx) {
        return secondaryIds[idx];
    }
    public final double getThickness() {
        return m_tickness;
    }
    public final void setTertiary(Section tertiary) {
        this.tertiary = tertiary;
    }
    /**
     * Returns the first report in list order whose first or second secondary id equals type; no
     * match or an empty list gives an empty Optional. With reports {3,5} and {5,7}, searching 5
     * yields the first.
     */
    public static Optional<SamReport> findByIndex(List<SamReport> list, int type) {
        return list.stream().filter(sam -> (sam.secondaryIds[0] == type || sam.secondaryIds[1] == type)).findFirst();
    }
    /**
     * primo gives the primary section, secondo the secondary, any other constant the tertiary,
     * which stays null unless set by the full constructor or setTertiary.
     */
    final Section getSection(Rules.SectionP ref) {
        switch (ref) {
            case primo:
                return primary;
            case secondo:
                return secondary;
            default:
                return tertiary;
        }
    }
    /**
     * With coeff {-1, 2}, primo yields secondary, while secondo yields null because coeff[1] is
     * not negative; other references never read coeff.
     */
    final Section getSectionIfNegative(Rules.SectionP ref, short[] coeff) {
        switch (ref) {
            case primo:
                return coeff[0] < 0 ? secondary : null;
            case secondo:
                return coeff[1] < 0 ? primary : null;
            default:
                return null;
        }
    }

    /**
     * Leaves both id arrays and all sections null and the thickness zero.
     */
    public SamReport() {}

    /**
     * Every group must hold at least one piece, since weight and cost come from its first piece.
     */
    @Override
    public void exportCommercial(BestFit bf, File out, ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> window, List<ArrayList<PieceGroup>> groupBars, ArrayList<AccInfo> accessories)
            throws TransformerException, TransformerConfigurationException, SAXException, IOException,
            ParserConfigurationException, StorageException {
        out.mkdirs();
        // Bar lines hold name 15, date 10, prefix 3, code 15, finish 8, description 28, "ba", the
        // bar length floored to hundreds (6500 gives 65), capacity in 9 digits, a two-letter unit,
        // an 11-wide quantity, a 13-wide price, then 17 blanks, 'C' and the first letter of
        // m_extra.
        try (PrintWriter wr = new PrintWriter(new File(out, "SAM1.txt"))) {
            // main bars
            for (ArrayList<PieceGroup> pg : groupBars)
                for (PieceGroup group : pg)
                    for (int b = 0; b < group.barCount(); b++) {
                        // name
                        wr.printf("%-15s", Utils.truncate(out.getName(), 15));
                        // date
                        wr.printf("%-10s", Utils.formatShortDate(LocalDate.now()));
                        // prefix
                        wr.printf("%-3s", ArchiveIf.prefix(group.m_id));
                        // code
                        wr.printf("%-15s", Utils.truncate(ArchiveIf.suffix(group.m_id), 15));
                        // finish
                        wr.printf("%-8s", Utils.truncate(group.m_finish, 8));
                        // description
                        wr.printf("%-28s", Utils.truncate(group.m_descr, 28));
                        // u.m.
                        wr.print("ba");
                        // bar length in hundreds
                        wr.printf("%2.0f", Math.floor(group.barLength(b, false) / 100.0));
                        // order
                        wr.printf("%9d", group.bar(b).capacity);
                        // length
                        double len = group.barLength(b, true);
                        // SAM format uses the weight for aluminium, linear meters for others
                        if (group.m_extra.equals("Alluminio")) {
                            // Aluminium reports weight: length 6.5 with m_peso 1.2 prints 7.8.
                            wr.print("Kg");
                            wr.printf(Locale.US,"%11.1f", len * group.pieces().get(0).m_peso);
                        } else {
                            // Other materials report the length itself, with one decimal.
                            wr.print("ml");
                            wr.printf(Locale.US,"%11.1f", len);
                        }
                        // price
                        wr.printf(Locale.US,"%13.1f", group.pieces().get(0).cost(len));
                        // phase, dummy
                        wr.print("                 C" + group.m_extra.substring(0, 1));
                        // next
                        wr.println();
                    }
            // accessories
            for (AccInfo acc : accessories) {
                // name
                wr.printf("%-15s", Utils.truncate(out.getName(), 15));
                // date
                wr.printf("%-10s", Utils.formatShortDate(LocalDate.now()));
                // prefix
                wr.printf("%-3s", ArchiveIf.prefix(acc.m_name));
                // code
                wr.printf("%-15s", Utils.truncate(ArchiveIf.suffix(acc.m_name), 15));
                // finish
                wr.printf("%-8s", Utils.truncate(acc.m_finish, 8));
                // description
                wr.printf("%-28s", Utils.truncate(acc.m_descrizione, 28));
                // u.m.: cf=confezioni, mq
                if (acc.m_confezione > 0) {
                    // Packs are rounded up: amount 25 with m_confezione 10 gives 2.5, printed as
                    // 3.
                    wr.print("cf  ");
                    // packaging
                    wr.printf("%9d", (int) Math.ceil(acc.amount / acc.m_confezione));
                } else {
                    // Unpackaged square-meter accessories print "mq" and their factor in the same
                    // 13 characters.
                    if (acc.getUnit() == KeyA.UM.mq) {
                        // UM
                        wr.print("mq  ");
                        // measured amount
                        wr.printf(Locale.US,"%9.1f", acc.factor);
                    } else {
                        // Thirteen blanks replace the 4-character unit and 9-character count so
                        // later columns stay aligned.
                        wr.printf("%13s", "");
                    }
                }
                // The second unit is "Pe" for square-meter accessories, otherwise the unit's own
                // name.
                if (acc.getUnit() == KeyA.UM.mq) {
                    // UM
                    wr.print("Pe");
                } else {
                    // UM
                    wr.print(acc.getUnit().toString());
                }
                // amount
                wr.printf(Locale.US,"%11.1f",acc.amount);
                // Price
                wr.printf(Locale.US,"%13.1f", acc.m_price);
                // Size prints as zero-padded five-digit numbers: 1200 by 800 gives 01200x00800,
                // eleven characters.
                if (acc.getUnit() == KeyA.UM.mq) {
                    // size
                    wr.printf(Locale.US,"%05.0fx%05.0f", acc.m_size.x, acc.m_size.y);
                } else {
                    // Eleven blanks match the width of the size field.
                    wr.printf("%11s", "");
                }
                // padding and tag
                wr.print("      CC");
                // next
                wr.println();
            }
        }
    }
}
