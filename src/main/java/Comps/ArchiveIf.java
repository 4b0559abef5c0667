/*
 * Provides the shared vocabulary of the component archive: one identifier string per instance,
 * plus nested enums for shapes, ways, positions, styles, quotes, uses, kinds and document types,
 * and static helpers built on them. Enum labels are read from the Comps.Res bundle loaded once
 * when the class initializes, and their icons are loaded from /Comps/img when each enum
 * initializes. The static *Items methods turn enum constants into ComboItem streams for Swing
 * combo boxes. Use ties each use to its applicable RecordUse values and to per-Kind byte codes,
 * which getIndex maps through kindIndexes. reportMissed and clearErrors drive three static
 * MessageList collectors of ids whose lookup failed.
 */
package Comps;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Finish;
import Comps.compsarchive.RecordUse;
import Comps.compsarchive.RecordUse.Values;

import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.combo.ComboItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import static Comps.compsarchive.RecordUse.Values.*;

/**
 * Externalizable base whose only serialized state is m_id; the implicit public no-argument
 * constructor is what readExternal needs to rebuild an instance.
 */
public class ArchiveIf implements Externalizable {

    static final long serialVersionUID = 1L;
    /**
     * Default-locale bundle used by every label lookup in this class and its enums; Use.getName is
     * the one path that reads another locale.
     */
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    /**
     * Shared fallback icon, used by Sof.antaNo and by Style.no, whose file names are null.
     */
    public static final ImageIcon defaultIcon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/default.gif"));

    /**
     * Language code to ResourceBundle, filled lazily by Use.getName and shared by every caller.
     */
    static HashMap<String, ResourceBundle> bundleCache = new HashMap<>();

    /**
     * Empties the bundle cache, so the next Use.getName for any code reloads its bundle.
     */
    public static void clearCache() {
        bundleCache.clear();
    }

    public enum Missed {
        missedSection, missedAccessory, missedComp
    }

    /**
     * Tube options; every constant passes an empty file name, so each icon is built from the bare
     * /Comps/img/ path.
     */
    public enum Tubol {

        normale(""), maggiorata(""), extra("");

        private final ImageIcon icon;

        Tubol(String file) {

            icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + file));
        }

        /**
         * Label key is "Tubol_" plus the ordinal, e.g. extra reads "Tubol_2".
         */
        public final String getLabel() {
            return res.getString("Tubol_" + ordinal());
        }
    }

    /**
     * Three uses kept as a ready-made group: Blindatura, CounterFrame and Rinforzo.
     */
    public static Use[] defaultUses = {Use.Blindatura, Use.CounterFrame, Use.Rinforzo};
    // errors
    private static final MessageList accessoryNotFoundError;
    private static final MessageList compositePartialError;
    private static final MessageList sectionNotFoundError;

    static {

        // no errand section [missedAccessory]
        sectionNotFoundError = new MessageList(res.getString("Section_not_found"));
        // incomplete composite [missedComp]
        compositePartialError = new MessageList(res.getString("Composite_Partial"));
        // no section correspondance for accessory [missedSection]
        accessoryNotFoundError = new MessageList(res.getString("Acc_not_found"));
    }

// file prefix
    public static String prefix(String fileID) {
        // Returns the first three characters; an id shorter than three throws
        // IndexOutOfBoundsException, which is caught so "" is returned instead. A null id is not
        // caught.
        try {
            return fileID.substring(0, 3);
        } catch (IndexOutOfBoundsException ex) {
        }
        return "";
    }

// file identifier
    public static String suffix(String fileID) {
        // Returns everything after the first three characters, so "ABC123" gives "123", "ABC"
        // gives "" and "AB" throws, which is caught so "" is returned.
        try {
            return fileID.substring(3);
        } catch (IndexOutOfBoundsException ex) {
        }
        return "";
    }



    // report error
    public static void reportMissed(Missed m, String id) {
        // Picks one of the three static lists by failure kind and appends the id to it; the lists
        // persist across calls until clearErrors.
        MessageList error;
        // The pairing follows the notes in the static block: missedSection goes to the
        // accessory-not-found list and missedAccessory to the section-not-found list.
        switch (m) {
            case missedSection:
                error = accessoryNotFoundError;
                break;
            case missedAccessory:
                error = sectionNotFoundError;
                break;
            case missedComp:
                error = compositePartialError;
                break;
            // Java needs error definitely assigned before the add below, so the default branch
            // returns instead of falling through with it unset.
            default:
                return;
        }
        error.add(id);
    }

    /**
     * Calls flush(null) on all three error lists, one after the other, in the same order each
     * time.
     */
    public static void clearErrors() {
        accessoryNotFoundError.flush(null);
        compositePartialError.flush(null);
        sectionNotFoundError.flush(null);
    }

    /**
     * Starts as an empty string, so getID and toString return "" until setID is called.
     */
    private String m_id = new String();

// comboItems styles
    public static Stream<ComboItem<Style>> styleItems(boolean plus) {
        // Keeps only styles whose icon is not null and labels each with getLabel; the plus
        // argument is not read.
        return Arrays.stream(Style.values()).filter(s -> {
            if (s.icon == null) {
                return false;
            } else {
                return true;
            }
        }).map(s -> new ComboItem<>(s, "", s.getLabel(), s.icon));
    }

// comboItems styles with alternate labels
    public static Stream<ComboItem<Style>> styleItemsWithAlt() {
        // EnumSet.range covers normal, rounded, shaped and user1 in declaration order, so this
        // yields four items; only user1 has an alternate icon and label, the others fall back to
        // their normal ones.
        return EnumSet.range(Style.normal, Style.user1).stream().map(s -> new ComboItem<>(s, "", s.getAltLabel(), s.altIcon == null ? s.icon : s.altIcon));
    }

// comboItems tubol
    public static Stream<ComboItem<Tubol>> tubeItems() {
        // One item per Tubol constant, in declaration order, with no filtering.
        return Arrays.stream(Tubol.values()).map(s -> new ComboItem<>(s, "", s.getLabel(), s.icon));
    }

// comboItems overlap
    public static Stream<ComboItem<Sof>> overlapItems(boolean plus) {
        // Same null-icon filter as styleItems; Sof.antaNo still appears because its constructor
        // assigns defaultIcon.
        return Arrays.stream(Sof.values()).filter(s -> {
            if (s.icon == null) {
                return false;
            } else {
                return true;
            }
        }).map(s -> new ComboItem<>(s, "", s.getLabel(), s.icon));
    }

// comboItems quotes
    public static Stream<ComboItem<Quote>> quoteItems(boolean plus) {
        // QtNull has a null icon and is dropped, leaving Qt1 to Qt4; the second item argument is
        // toString(), which is "" for every constant that has an icon.
        return Arrays.stream(Quote.values()).filter(s -> {
            if (s.icon == null) {
                return false;
            } else {
                return true;
            }
        }).map(s -> new ComboItem<>(s, s.toString(), null, s.icon));
    }

    /**
     * Non-final default returning an empty string; subclasses may override it.
     */
    public String description() {
        return "";
    }

    /**
     * Non-final default returning an empty string.
     */
    public String subtitle() {
        return "";
    }

    /**
     * Has an empty body in this class, so calling it on a plain ArchiveIf changes nothing.
     */
    public void applyFinish(CompsArchive base, Finish finish, int color) {
    }

    public final String getID() {
        return m_id;
    }

    public final void setID(String id) {
        m_id = id;
    }

    /**
     * The id is the display text, so a combo or list holding these objects shows their ids.
     */
    @Override
    public String toString() {
        return m_id;
    }

    /**
     * Writes only the id; readExternal must read exactly the same single object back in the same
     * order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(m_id);
    }

    /**
     * The cast assumes the stream holds the String written by writeExternal.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_id = (String) in.readObject();
    }

    // quotes
    public enum Quote {

        /**
         * Ordinal counts matter: computeLength sums ordinal() - 1 extra quotes, and QtNull alone
         * gets no icon.
         */
        QtNull(false), Qt1(true), Qt2(true), Qt3(true), Qt4(true);
        private final ImageIcon icon;

        Quote(boolean ico) {
            // The image file name is the constant name plus ".gif", e.g. Qt2 loads Qt2.gif.
            icon = ico ? new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + name() + ".gif")) : null;
        }

        /**
         * Angles go to Math.tan, so they are in radians; the result is the quote total times the
         * sum of the two cotangents.
         */
        public final double computeLength(double interasse, double top, double bottom, double[] quotes) {
            double tana = 1.0 / Math.abs(Math.tan(top));
            double tanb = 1.0 / Math.abs(Math.tan(bottom));
            // Both terms are absolute values, so k is never negative and is near zero only when
            // both angles are close to a right angle.
            double k = tana + tanb;
            // Returns 0 rather than a vanishing product when both cotangents are almost zero.
            if (Math.abs(k) < 0.0001) {
                return 0;
            }

            // Sums interasse with quotes[0] through quotes[ordinal() - 2]; for Qt3 that is
            // interasse + quotes[0] + quotes[1], while QtNull and Qt1 give an empty range and
            // leave interasse. Example: top = bottom = π/4 gives k = 2, and Qt2 with interasse 100
            // and quotes[0] = 20 gives q = 120 and a length of 240.
            double q = IntStream.range(0, ordinal() - 1).mapToDouble(i -> quotes[i]).reduce(interasse, Double::sum);
            return q * k;
        }

        @Override
        public final String toString() {
            // "----" marks QtNull in a combo; every constant with an icon shows only its image and
            // an empty string.
            if (icon == null) {
                return "----";
            }

            return "";
        }
    }

    // common enums
    public enum Shape {
        /**
         * Tinf and Linf pass an empty file name, and N passes null, which leaves its icon null; N
         * reuses the "Way_0" label key.
         */
        T("ShapeT", "T.gif"), Z("ShapeZ", "Z.gif"), L("ShapeL", "L.gif"), Tinf("ShapeTI", ""), Linf("ShapeLI", ""), N("Way_0", null);
        private final String label;
        private final ImageIcon icon;

        Shape(String labelKey, String fileName) {
            label = res.getString(labelKey);
            // Labels are resolved once, when Shape initializes, so later locale changes do not
            // affect them.
            icon = fileName != null ? new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + fileName)) : null;
        }

        @Override
        public final String toString() {
            return label;
        }

        /**
         * Tinf and Linf are the two inferior variants; isLShape and isTShape each accept the base
         * shape and its inferior variant.
         */
        public final boolean isInferior() {
            return this == Linf || this == Tinf;
        }

        public final boolean isLShape() {
            return this == L || this == Linf;
        }

        public final boolean isTShape() {
            return this == T || this == Tinf;
        }
    }

    public enum Handle {
        /**
         * anyway shares the "Way_0" label key with Way.anyWay, Shape.N and Style.no.
         */
        left("left"), right("right"), anyway("Way_0");

        @Override
        public final String toString() {
            return descr;
        }
        private final String descr;

        Handle(String k) {
            descr = res.getString(k);
        }
    }

    // position
    public enum Pos {
        /**
         * Each position only carries an icon; Use.getPositionLabel takes its text from the
         * ordinal.
         */
        laterale("Laterale.gif"), latAlt("Laterale alt.gif"), inferiore("Inferiore.gif"), superiore("Superiore.gif"), tipo2X("Tipo2X.gif"), tipo3X("Tipo3X.gif"), tipo4("Tipo4.gif"), tipo2I("Tipo2I.gif"), tipo3I("Tipo3I.gif");

        private final ImageIcon icon;

        Pos(String fileName) {
            icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + fileName));
        }
    }

    // way
    public enum Way {
        /**
         * Labels come from "Way_" plus the ordinal, so anyWay, internalWay and externalWay read
         * Way_0, Way_1 and Way_2.
         */
        anyWay("Qualsiasi.gif"), internalWay("Interno.gif"), externalWay("Esterno.gif");

        @Override
        public final String toString() {
            return res.getString("Way_" + ordinal());
        }

        // reverse from tee
        public final Way flipFor(ArchiveIf.Shape shape) {
            // For T and Tinf the result is internalWay only when this is externalWay, so both
            // internalWay and anyWay come back as externalWay; other shapes return this unchanged.
            if (shape.isTShape()) {
                return this == externalWay ? internalWay : externalWay;
            }
            return this;
        }

        private final ImageIcon icon;

        Way(String f) {
            icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + f));
        }
    }

    // overlap
    public enum Sof {
        /**
         * antaNo has no file and falls back to defaultIcon; label and toString both use the
         * constant name as the bundle key.
         */
        antaSormonto("Sormonto.gif"), antaComplanare("Complanare.gif"), antaDoppioSormonto("Doppio Sormonto.gif"), antaNo(null);
        private final ImageIcon icon;

        Sof(String nm) {
            icon = nm == null ? defaultIcon : new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + nm));
        }

        public final String getLabel() {
            return res.getString(name());
        }

        @Override
        public final String toString() {
            return res.getString(name());
        }
    }

    public enum Style {

        /**
         * Label keys are "Style_" plus the ordinal, so normal to user3 use Style_0 to Style_5,
         * while no uses Way_0.
         */
        normal("Normale.gif"),
        rounded("Arrotondato.gif"),
        shaped("Sagomato.gif"),
        /**
         * The only constant with a second file, so it is the one whose altIcon is not null and
         * whose getAltLabel reads its own key.
         */
        user1("Utente1.gif", "Angolino.gif"),
        user2("Utente2.gif"),
        user3("Utente3.gif"),
        no(null);
        
        private final ImageIcon icon, altIcon;

        Style(String s) {
            this(s, null);
        }

        Style(String s, String s1) {
            // A null main file gives defaultIcon, so no icon here is null.
            icon = s == null ? defaultIcon : new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + s));
            // A null second file leaves altIcon null, which getAltLabel and styleItemsWithAlt
            // treat as "no alternate".
            altIcon = s1 == null ? null : new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + s1));
        }

        public final String getLabel() {
            
            return res.getString(this == no ? "Way_0" : "Style_"+ordinal());
            
        }

        /**
         * For user1 (ordinal 3) this reads "StyleA_3"; every other style returns getLabel.
         */
        public final String getAltLabel() {
            if (altIcon == null) {
                return getLabel();
            }
            return res.getString("StyleA_" + ordinal());
        }
    }

    public enum LowHigh {
        /**
         * Labels come from the bundle keys "L" and "H".
         */
        L, H;

        @Override
        public final String toString() {
            return res.getString(name());
        }
    }

    public enum Use {

        /**
         * Each constant takes a cross-section flag, a node flag, the RecordUse values that apply
         * to it, and per-Kind byte codes indexed by Kind ordinal; an empty code array behaves as
         * if every entry were 101.
         */
        Empty(true, false, new Values[]{}, new byte[]{101, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Frame(true, true, new Values[]{spost, controsagoma, intestatura, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo, incTapparella, spostSuperiore}, new byte[]{}),
        Sash(true, true, new Values[]{spost, controsagoma, intestatura, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo, spostCentrale, spostInferiore, spostSuperiore, spostMarmo, hS2_3}, new byte[]{}),
        RiportoT(true, true, new Values[]{spost, controsagoma, intestatura, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo, spostCentrale, spostInferiore, spostMarmo}, new byte[]{}),
        CentralAddP(true, true, new Values[]{spost, controsagoma, alaVetro, quotaTubolare, alaBattuta, giocoProfilo, spostCentrale, spostInferiore, spostSuperiore, spostMarmo, hS2_3}, new byte[]{}),
        
        Mullion(true, true, new Values[]{controsagoma, intestatura, spostVetroH, spostVetroL, alaVetro, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        Transom(true, true, new Values[]{intestatura, controsagoma, spostVetroH, spostVetroL, alaVetro, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        GlazingBead(true, false, new Values[]{controsagoma, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, alaBattuta, giocoProfilo}, new byte[]{40, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        RiduttoreVetro(true, true, new Values[]{controsagoma, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, alaBattuta, giocoProfilo}, new byte[]{41, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Skirting(true, true, new Values[]{controsagoma, intestatura, spostVetroH, spostVetroL, alaVetro, quotaTubolare, giocoProfilo, spostInferiore}, new byte[]{42, 43, 44, 101, 101, 101, 101, 101, 101, 101}),
        SubSkirting(true, false, new Values[]{quotaTubolare, giocoProfilo, spostInferiore}, new byte[]{45, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Threshold(true, true, new Values[]{intestatura, spostVetroH, spostVetroL, alaVetro, quotaTubolare, giocoProfilo}, new byte[]{46, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        AddSkirting(true, true, new Values[]{controsagoma, intestatura, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, quotaTubolare, giocoProfilo}, new byte[]{}),
        RabbetReversal(true, true, new Values[]{spost, controsagoma, intestatura, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{53, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        RabbetReversalSwingDoor(true, true, new Values[]{spost, controsagoma, intestatura, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        RabbetReversalRSwingDoor(true, true, new Values[]{spost, controsagoma, intestatura, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        Battuta(true, true, new Values[]{controsagoma, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo, spostCentrale}, new byte[]{}),
        RaccordoTT(true, true, new Values[]{spost, controsagoma, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        RiportoTA(true, true, new Values[]{spost, controsagoma, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        ClosingRod(false, false, new Values[]{giocoProfilo}, new byte[]{67, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        ShutterSlat(false, false, new Values[]{quotaTubolare, giocoProfilo}, new byte[]{}),
        SlatBead(true, false, new Values[]{intestatura, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        ShutterCompensator(true, false, new Values[]{giocoProfilo, compensazioneDa, compensazioneA}, new byte[]{}),
        ShutterPositioner(true, false, new Values[]{giocoProfilo, alaVetro}, new byte[]{}),
        CounterFrame(true, false, new Values[]{spost, controsagoma, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo, spostSuperiore}, new byte[]{72, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        CFM(true, false, new Values[]{controsagoma, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{}),
        Staves(false, false, new Values[]{controsagoma, alaVetro, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{81, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Davanzale(true, false, new Values[]{spost, quotaTubolare, giocoProfilo, compensazioneDa, compensazioneA}, new byte[]{82, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        AntaScuro(true, false, new Values[]{spost, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{83, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Drip(false, false, new Values[]{alaBattuta, giocoProfilo}, new byte[]{84, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        VaschettaCondensa(true, false, new Values[]{spost, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{85, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Track(true, false, new Values[]{spost, controsagoma, alaVetro, quotaTubolare, alaBattuta, giocoProfilo, spostSuperiore}, new byte[]{}),
        CassSq(true, true, new Values[]{controsagoma, spostVetroH, spostVetroL, alaVetro, saldaturaPVC, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{87, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        CassBomb(true, true, new Values[]{quotaTubolare, giocoProfilo}, new byte[]{88, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        ProtectionBar(false, false, new Values[]{quotaTubolare, giocoProfilo}, new byte[]{89, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        GuidaTapparella(true, false, new Values[]{giocoProfilo, incTapparella}, new byte[]{90, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        CompensatoreMuro(false, false, new Values[]{controsagoma, intestatura, alaVetro, quotaTubolare, alaBattuta, giocoProfilo, compensazioneDa, compensazioneA}, new byte[]{91, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Rullo(false, false, new Values[]{giocoProfilo}, new byte[]{92, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        DistanziatoreGT(true, false, new Values[]{giocoProfilo}, new byte[]{93, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        RaccordoAngolo(false, false, new Values[]{quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{94, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Inglesina(false, false, new Values[]{intestatura, quotaTubolare, giocoProfilo}, new byte[]{95, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Blindatura(false, false, new Values[]{quotaTubolare, giocoProfilo}, new byte[]{96, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Rinforzo(false, false, new Values[]{alaBattuta, giocoProfilo, passoRinforzo}, new byte[]{97, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Guarnizione(false, false, new Values[]{alaBattuta, giocoProfilo}, new byte[]{98, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Poliammide(false, false, new Values[]{alaBattuta, giocoProfilo}, new byte[]{99, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        Universal(false, false, new Values[]{Values.saldaturaPVC, controsagoma, alaVetro, quotaTubolare, alaBattuta, giocoProfilo}, new byte[]{100, 101, 101, 101, 101, 101, 101, 101, 101, 101}),
        ;
        /**
         * Fixed per constant at declaration and read through isCrossSection and isNode.
         */
        private final boolean crossSection, node;
        /**
         * Lists which RecordUse values apply to this use; the order is kept as written.
         */
        private final RecordUse.Values[] valid;
        /**
         * Each array is either empty or has ten entries, one per Kind constant, so a Kind ordinal
         * indexes it directly.
         */
        private final byte[] kindsDex;

        Use(boolean cs, boolean n, RecordUse.Values[] i, byte[] index) {
            crossSection = cs;
            node = n;
            valid = i;
            kindsDex = index;
        }

        public final boolean isCrossSection() {
            return crossSection;
        }

        public final boolean isNode() {
            return node;
        }

        public final byte getCode(Kind k) {
            // Gives 101 when the array is too short for the kind, which happens only for empty
            // arrays; e.g. Skirting with Shutter (ordinal 1) gives 43, and Frame with any kind
            // gives 101.
            return k.ordinal() < kindsDex.length ? kindsDex[k.ordinal()] : 101;
        }

        /**
         * Returns -1 for code 101; otherwise the code is used as a position in kindIndexes.
         */
        public final int getIndex(Kind k) {
            byte b = getCode(k);
            if (b == 101) {
                return -1;
            }
            
            // kindIndexes has 101 slots, 0 to 100, so every listed code other than 101 is a valid
            // position.
            return kindIndexes[b];
        }

        public final String getPositionLabel(Pos p) {
            int dex = p.ordinal(); // shift indexes in case of Inglesina
            // Inglesina reads two keys further on, e.g. laterale (ordinal 0) gives "SectionP_2"
            // instead of "SectionP_0".
            if (this == Inglesina) {
                dex += 2;
            }
            return res.getString("SectionP_" + dex);
        }

        @Override
        public final String toString() {
            // Empty has no label, so it shows as a blank entry.
            if (this == Empty) {
                return "";
            }
            return res.getString("SectionD_" + ordinal());
        }

        // change locale
        public final String getName(String code) {
            // Same "SectionD_" key as toString, but read from the bundle for the given language
            // code.
            if (this == Empty) {
                return "";
            }
            else {
            
            // A cached bundle is reused, so repeated calls for one code load it only once until
            // clearCache.
            ResourceBundle bundle = bundleCache.get(code);
            if (bundle == null) {
            Locale current = Locale.getDefault();
                // ResourceBundle.getBundle(String) resolves against the default locale, so the
                // default is switched to the requested language, the bundle loaded and cached, and
                // the previous default put back.
                Locale.setDefault(new Locale(code));
                bundle = ResourceBundle.getBundle("Comps.Res");
                bundleCache.put(code, bundle);
                Locale.setDefault(current);
            }
            
            return bundle.getString("SectionD_" + ordinal());
        }
        }

        /**
         * Frame is the second constant and Universal the last, so the range holds every use except
         * Empty.
         */
        public static EnumSet<Use> framesAndLater() {
            return EnumSet.range(Frame, Universal);
        }
    }

    // table index
    private static final int[] kindIndexes = new int[101];

    static {
        Arrays.fill(kindIndexes, -1); // no filter table: every criterion is checked, as for code 101
        Use[][] acceptity = new Use[][]{
            new Use[]{},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Transom, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal},
            new Use[]{Use.CentralAddP, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.RiduttoreVetro, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal},
            new Use[]{Use.Frame, Use.Skirting, Use.AddSkirting, Use.Transom, Use.Universal},
            new Use[]{Use.GlazingBead, Use.Universal},
            new Use[]{Use.RiduttoreVetro, Use.CentralAddP, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.Universal},
            new Use[]{Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.CassSq, Use.Transom, Use.Universal},
            new Use[]{Use.SubSkirting, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal},
            new Use[]{Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Transom, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.CentralAddP, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.RiduttoreVetro, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.CentralAddP, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.RiduttoreVetro, Use.Universal},
            new Use[]{Use.RabbetReversalRSwingDoor, Use.Universal},
            new Use[]{Use.RiportoTA, Use.Battuta, Use.Universal},
            new Use[]{Use.RaccordoTT, Use.Universal},
            new Use[]{Use.RiportoTA, Use.Battuta, Use.Universal},
            new Use[]{Use.ClosingRod, Use.Universal},
            new Use[]{Use.ShutterSlat, Use.Staves, Use.Universal},
            new Use[]{Use.SlatBead, Use.ShutterPositioner, Use.Universal},
            new Use[]{Use.ShutterCompensator, Use.Universal},
            new Use[]{Use.SlatBead, Use.ShutterPositioner, Use.Universal},
            new Use[]{Use.CounterFrame, Use.Universal},
            new Use[]{Use.CFM, Use.Davanzale, Use.Universal},
            new Use[]{Use.ShutterSlat, Use.Staves, Use.Universal},
            new Use[]{Use.CFM, Use.Davanzale, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal},
            new Use[]{Use.Drip, Use.Universal},
            new Use[]{Use.VaschettaCondensa, Use.Universal},
            new Use[]{Use.Track, Use.Universal},
            new Use[]{Use.Frame, Use.Sash, Use.RiportoT, Use.Mullion, Use.AddSkirting, Use.Skirting, Use.Threshold, Use.AntaScuro, Use.RabbetReversal, Use.RabbetReversalSwingDoor, Use.CassSq, Use.Universal},
            new Use[]{Use.CassBomb, Use.Universal},
            new Use[]{Use.ProtectionBar, Use.Universal},
            new Use[]{Use.GuidaTapparella, Use.Universal},
            new Use[]{Use.CompensatoreMuro, Use.Universal},
            new Use[]{Use.Rullo, Use.Universal},
            new Use[]{Use.DistanziatoreGT, Use.Universal},
            new Use[]{Use.RaccordoAngolo, Use.Universal},
            new Use[]{Use.Inglesina, Use.Universal},
            new Use[]{Use.Rinforzo, Use.Blindatura, Use.Universal},
            new Use[]{Use.Rinforzo, Use.Blindatura, Use.Universal},
            new Use[]{Use.Guarnizione},
            new Use[]{Use.Poliammide},
            new Use[]{Use.Universal},
        };
    }

    // kind
    public enum Kind {
        /**
         * Each kind is tagged by one character, and all ten characters are distinct, so match and
         * kindOf never find two kinds for one character.
         */
        Normal('n'), Shutter('p'), InternalDoor('i'), SwingDoor('c'), WindDoor('v'), Pivoting('b'), Enblock('m'), Slide('s'), Lift('a'), UpAndDown('d');

        private final char c;

        Kind(char c0) {
            c = c0;
        }

        /**
         * Ten, the same as the length of each full Use code array.
         */
        public static int count() {
            return Kind.values().length;
        }

        @Override
        public final String toString() {
            return res.getString("SectionK_" + ordinal());
        }

        /**
         * True when the character appears anywhere in the name, e.g. "nv" matches both Normal and
         * WindDoor.
         */
        public final boolean match(String name) {
            return name.indexOf(c) >= 0;
        }
    }

    // document type
    public enum DocType {
        Profili, Accessori, Serie, Lavorazioni, CE, Finiture;
        private final ImageIcon icon;

        /**
         * Icon file is the constant name plus ".gif", and the label reads the bundle key equal to
         * the name.
         */
        DocType() {
            icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + name() + ".gif"));
        }

        public final ImageIcon getIcon() {
            return icon;
        }

        @Override
        public final String toString() {
            return res.getString(name());
        }
    }

    public static Kind kindOf(char k) {

        // Optional.get throws NoSuchElementException when no kind carries the character, so
        // callers must pass one of the ten tag characters.
        return Arrays.stream(Kind.values()).filter(rk -> rk.c == k).findFirst().get();
    }
}
