/*
 * Wraps a Database indexed by the Idxs constants and grouped by the Sets constants, and answers
 * lookups over it: series values and flags, accessory prices, finishes by use, records that fit
 * given sizes, and class entries. open either loads an existing store and runs migrations on it,
 * or builds a new one that initialize seeds with a default class. Most lookups locate a key, call
 * update to fill a fresh record object, and return a fixed default when the key is absent.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Database;
import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class CompsArchive extends Database<CompsArchive.Idxs, CompsArchive.Sets> {
    static final long serialVersionUID = 1;
    
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    
    /**
     * Declaration order matters: initialize takes EnumSet.range(CTS, CC), so moving a constant
     * changes which indexes get the default class.
     */
    public enum Idxs {
        Sections,           
        Accs,
        Use,                
        UP,                 
        Series,             
        Finish,
        Systems,
        SP,
        PS,
        Multiple,
        UM,
        PF,
        AS,
        SA,
        AH,
        HA,
        AF,
        Type,
        CE,
        CEST,
        W,
        U,
        GW,
        M,
        CTS,
        CTA,
        CC,
        UF,
        Nor,
        Lab
    }
    public enum Sets {
        sectionsSet,
        accsSet,
        useSet,
        seriesSet,
        finishSet,
        afSet,
        accSeriesSet,
        worksSet,
        ceSet
    }
    private void initialize(ConfigNode conf) {
        super.init(conf, Idxs.values(), Sets.values());
        
        // The range covers CTS, CTA and CC, and each gets the entry with index 0.
        for (Idxs l : EnumSet.range(Idxs.CTS, Idxs.CC))
            this.insert(l, new KeyR(0, "Classe predefinita"));
    }
    static public String dbFilePath(String name) {
        // For example, "arch" gives "arch/Db".
        return name + '/' + "Db";
    }
    /**
     * An existing store is opened and migrated according to the bDummy flags. Otherwise a new
     * store is built with default class entries. If Database.open throws, null is returned. If a
     * migration step throws, the store is returned as far as it got. Either error is logged.
     */
    static public Database open(ConfigNode conf) throws StorageException {
        CompsArchive db = null;
        if (conf.exists()) {
            try {
            db = (CompsArchive)Database.open(conf);
            // The bDummy flags select the migration. For RecordCE, 1 stores each record's m_dummy
            // as the translation of its key's text key. Any other positive value gives every Itt
            // item a new random 16-digit hex code and stores its name, value and number as
            // translations under the X$, Y$ and W$ prefixes.
            if (RecordCE.bDummy > 0 || RecordSeries.bDummy > 0) {
                // The lambda below needs an effectively final reference, and db is reassigned
                // elsewhere in this method.
                CompsArchive opened = db;
                Iterator<?> i;
                if (RecordCE.bDummy > 0) {
                    i = db.iteratorFor(Idxs.CE);
                    KeyCE k;
                    while ( i.hasNext() ) {
                        k = (KeyCE)i.next();
                        RecordCE r = (RecordCE)k.getRecord(db);
                        if (RecordCE.bDummy == 1) {
                            db.putTranslation(k.getTextKey(), r.m_dummy);
                            continue;
                        }
                        for (Itt ti : r.m_itt) {
                            ti.m_code = Utils.randomHex(16);
                            db.putTranslation("X$" + ti.m_code, ti.name);
                            db.putTranslation("Y$" + ti.m_code, ti.value);
                            db.putTranslation("W$" + ti.m_code, ti.number);
                        }
                    }
                }
                if (RecordSeries.bDummy > 0) {
                    i = db.iteratorFor(Idxs.Series);
                    i.forEachRemaining( (kObj) -> {
                        KeyS k = (KeyS)kObj;
                        RecordSeries r = (RecordSeries)k.getRecord(opened);
                        opened.putTranslation(k.getTextKey(), r.dummy);
                    });
                }
            }
            if (RecordSeries.bDummy < 0) {
                // Copy the hS2_3 value of each series into its sash and central uses
                RecordUse ru;
                Iterator<?> i = db.iteratorFor(Idxs.Series);
                while ( i.hasNext() ) {
                    KeyS ks = (KeyS)i.next();
                    RecordSeries r = new RecordSeries();
                    ks.update(db, r);
                    // The negated test also skips NaN, as well as zero and negative values.
                    if (!(r.getValue(RecordSeries.Values.hS2_3) > 0.))
                        continue;
                    // Walks series to KeySP entries by the series id, then KeySP to KeyU entries
                    // by the KeySP id.
                    Iterator<?> j = db.iterateMatches(new KeySP(ks.id()));
                    while ( j.hasNext() ) {
                        KeySP ksp = (KeySP)j.next();
                        Iterator<?> k = db.iterateMatches(new KeyU(ksp.id()));
                        while ( k.hasNext() ) {
                            KeyU ku = (KeyU)k.next();
                            if (ku.m_use != ArchiveIf.Use.Sash && ku.m_use != ArchiveIf.Use.CentralAddP)
                                continue;
                            ru = (RecordUse)ku.getRecord(db);
                            // The value is written at the hS2_3 slot of the use record's m_values
                            // array.
                            ru.m_values[RecordUse.Values.hS2_3.ordinal()] = r.getValue(RecordSeries.Values.hS2_3);
                        }
                    }
                }
            }
            } catch (Throwable e){ SystemHelper.logException(e); }
        } else {
            db = new CompsArchive();
            db.initialize(conf);
        }
        return db;
    }
    /**
     * Items come in EnumSet order, which is the declaration order of Defaults, whatever order the
     * caller listed them in.
     */
    static Stream<ComboItem<String>> defaultCombos(EnumSet<Defaults> options) {
        return options.stream().map((Defaults d) -> d.item);
    }
    public enum Defaults {
        def(new ComboItem<>("()", "()", res.getString("Default"))),
        rough(new ComboItem<>("-", "-", res.getString("Grezzo"))),
        rough2(new ComboItem<>("-", "-", "-")),
        pr(new ComboItem<>("","----"));
        private final ComboItem<String> item;
        private Defaults(ComboItem<String> item) {
            this.item = item;
        }    
    }
    
    /**
     * Each KeyAF match of code adds the price in column idx under "A$" plus the code's prefix plus
     * its m_IDF. The accessory's own price goes under "A$" plus code, and it overwrites any
     * earlier entry with that key.
     */
    final public void fillAccessoryPrices(HashMap<String, Double> accPr, String code, int idx) {
        Iterator iAF = iterateMatches(new KeyAF(code));
        RecordAF raf = new RecordAF();
        // One RecordAF is reused for every key; this works because each price is read into the map
        // right after update fills it.
        iAF.forEachRemaining( (Consumer<KeyAF>) k -> {
           k.update(CompsArchive.this, raf);
           accPr.put("A$" + ArchiveIf.prefix(code) + raf.m_IDF, raf.m_price[idx]); 
        });
            
        RecordAccessory ra = new RecordAccessory();
        loadAccessory(ra, code, null);
        accPr.put("A$" + code, ra.m_price[idx]);
    }
    final public void syncExternalSource() throws Exception {
        // Sources are loaded from the parent of this database's storage.
        ExternalSource.loadSources(this, getStorage().getParent());
    }
            
    final public List<String> finishIdsByUse(byte use) {
        // A finish matches when any bit of use is set in its m_use, so use 0x03 selects finishes
        // with bit 0x01 or bit 0x02.
        Iterator<KeyF> iF = iteratorFor(Idxs.Finish);
        return Utils.toStream(iF)
            .filter( (KeyF r) -> {
                if ( (r.m_use & use) != 0 )
                    return true;
                return false;
            })
            .map( (KeyF rf) -> rf.id() )
            .collect(Collectors.toList());
    }
    /**
     * Only mask 128 has a fallback. If bit 128 is clear and the series pr has the diffSide flag,
     * bit 0x200 decides instead, so flags 0x200 with mask 128 gives true for such a series.
     */
    final public boolean hasFlag(int flags, int mask, String pr) {
        boolean b = (flags & mask) != 0;
        if (!b && mask == 128 && hasSeriesFlag(pr, KeyS.Flags.diffSide))
            return (flags & 0x200) != 0;
        return b;
    }
    
    /**
     * Returns null and leaves out and descr untouched when code is not found; otherwise descr
     * receives the text that update returns.
     */
    final public KeyA loadAccessory(RecordAccessory out, String code, StringBuilder descr) {
        KeyA k = (KeyA)new KeyA(code).locate(this);
        if (k == null)
            return null;
        String cd = k.update(this, out);
        if (descr != null)
            descr.append(cd);
        return k;
    }
    final public boolean loadAccSeries(RecordAccSeries out, String code, String series) {
        KeyAS k = (KeyAS)new KeyAS(code, series).locate(this);
        if (k == null)
            return false;
        k.update(this, out);
        return true;
    }
    /**
     * Replaces out with every record listed for code and confOptions that is at least w wide and h
     * high, smallest width plus height first. With w 900 and h 1000, a 1000x1200 record is kept
     * and an 800x1500 one is dropped. A null confOptions leaves out empty, and records whose KeyCE
     * cannot be located are skipped.
     */
    final public void findCompatibleCE(ArrayList<CEInfo> out, String code, String confOptions, double w, double h) {
        out.clear();
        if (confOptions == null)
            return;
        // Backslash separators are turned into slashes before the options are matched against
        // KeyCEST entries.
        confOptions = confOptions.replace('\\', '/');    
        
        Iterator<KeyCEST> ce_list = iterate(new KeyCEST(code, confOptions), KeyCEST.idPathComparator);
        while (ce_list.hasNext()) {
            KeyCEST ce = ce_list.next();
            KeyCE kce = (KeyCE)new KeyCE(ce.tag).locate(this);
            if (kce != null) {
                RecordCE re = new RecordCE();
                String descr = kce.update(this, re);
                if (re.m_width >= w && re.m_height >= h) {
                    // The key's offset is passed in as the copy count.
                    out.add(new CEInfo(ce.tag, descr, kce.getOffset(), re));
                }
            }
        }
        Collections.sort(out);
    }
    /**
     * The type argument is ignored: column cutting selects CTA, anything else CTS.
     */
    static public Idxs selectIdx(boolean type, boolean column_cutting) {
        return column_cutting ? Idxs.CTA : Idxs.CTS;
    }
    final public String getNorDescription(int norm) {
        KeyR kr = (KeyR)find(Idxs.Nor,new KeyR(norm));
        if (kr == null)
            return "";
        return kr.m_descr;
    }
    
    final public boolean hasSeriesFlag(String pr, KeyS.Flags flag) {
        KeyS k = (KeyS)new KeyS(pr).locate(this);
        if (k == null)
            return false;
        return k.hasFlag(flag);
    }
    /**
     * out needs at least two slots: out[0] gets the minimum gap and out[1] the maximum, and both
     * are 0 when the series is not found.
     */
    final public void getGapRange(String pr, double[] out) {
        KeyS k = (KeyS)new KeyS(pr).locate(this);
        if (k != null) {
            RecordSeries r = new RecordSeries();
            k.update(this, r);
            out[1] = r.getValue(RecordSeries.Values.maxGapFV);
            out[0] = r.getValue(RecordSeries.Values.minGapFV);
            return;
        }
        out[1] = out[0] = 0.;
    }
    final public IntStream getIndexes(Idxs list) {
        Iterator<KeyR> i = iteratorFor(list);
        return Utils.toStream(i).mapToInt( (KeyR r) -> r.m_idx  );
    }
    final public String getDescription(Idxs list, int idx) {
        KeyR k = (KeyR)find(list, new KeyR(idx));
        if (k != null)
            return k.m_descr;
        return "";
    }
    /**
     * Returns 0 for an unknown series. Otherwise returns the uf of the first Ufs entry whose
     * sections equal centralSized, so stored [B, A] matches [A, B]; if no entry matches, the
     * series uf is returned.
     */
    final public double getUf(String pr, ArrayList<String> centralSized) {
        KeyS k = (KeyS)new KeyS(pr).locate(this);
        if (k == null)
            return 0.;
        RecordSeries r = new RecordSeries();
        k.update(this, r);
        
        double seriesUf = r.getValue(RecordSeries.Values.uf);
        // Match the section list in either direction
        for (Ufs s : r.m_ufs) {
            // Only lists of equal length are compared, so an empty centralSized matches only an
            // entry with no sections.
            if (s.sections.size() == centralSized.size()) {
                boolean diffFirst = IntStream.range(0, s.sections.size())
                    .anyMatch(i -> !s.sections.get(i).equals(centralSized.get(i)));
                if (!diffFirst)
                    return s.uf;
                boolean diffSecond = IntStream.range(0, s.sections.size())
                    .anyMatch(i -> !s.sections.get(i).equals(centralSized.get(s.sections.size() - i - 1)));
                if (!diffSecond)
                    return s.uf;
            }
        }        
        return seriesUf;
    }
    
    /**
     * Fills a fresh RecordSeries, so callers cannot change values shared with other lookups.
     */
    private Optional<RecordSeries> findSeries(String pr) {
        KeyS k = (KeyS)new KeyS(pr).locate(this);
        if (k == null)
            return Optional.empty();
        RecordSeries r = new RecordSeries();
        k.update(this,r);
        return Optional.of(r);
    }
    
    /**
     * Takes m_hcr from the first range that filterByPoint selects for the point (w, 0), and falls
     * back to 400 when there is no such range or no such series.
     */
    final public double getHcr(String pr, double w) {
        return findSeries(pr).map((r) -> {
            return VariableItem.filterByPoint(r.m_ranges, new RealPoint(w, 0.))
                .mapToDouble(c -> c.m_hcr)
                .findFirst()
                .orElse(400.);
        }).orElse(400.);
    }
    final public double getAltezzaCass(String pr) {
        return findSeries(pr).map((r) -> {
            return r.getValue(RecordSeries.Values.altezzaCass);   
        }).orElse(0.);
    }
    /**
     * Falls back to class 2 for an unknown series.
     */
    final public byte getAcousticClass(String pr) {
        return findSeries(pr).map((r) -> {
            return r.m_acousticClass;
        }).orElse((byte)2);
    }
    final public KeyM.Angle getGbCutAngle(String pr) {
        return findSeries(pr).map((r) -> {
            return r.m_gbCutAngle;
        }).orElse(KeyM.Angle.angle90_H);
    }
    final public Stream<CheckItem> getSeriesEntries() {
        // One RecordSeries is shared by the mapping lambda, and each item's text is built right
        // after update fills it. Nothing is read until the stream is consumed.
        RecordSeries rul = new RecordSeries();
        Iterator<KeyS> i = iteratorFor(Idxs.Series);
        return Utils.toStream(i).map( 
            (KeyS k) -> { String d = k.update(this, rul); return new CheckItem(k.id(), rul.m_system + ' ' + d); } )
        .sorted( (i1, i2) -> 
            i1.toString().compareTo(i2.toString()) );
    }
    final public Stream<ClassOption> getCCEntries() {
        Iterator<KeyR> i = iteratorFor(Idxs.CC);
        // Sorting uses ClassOption.compareTo, which orders options by their description text.
        return Utils.toStream(i).map((KeyR r) -> new ClassOption(r.m_descr, r.m_idx)).sorted();
    }
    /**
     * Inner class, so each option is tied to the archive that made it; options order by toString
     * and keep their index for lookups by number.
     */
    final public class ClassOption extends CheckItem implements Comparable {        
        private int m_idx;
        public ClassOption(String descr, int idx) {
            super(descr);
            m_idx = idx;
        }
        public final int getIdx() {
            return m_idx;
        }
        @Override
        public final int compareTo(Object arg0) {
            ClassOption other = (ClassOption)arg0;
            return toString().compareTo(other.toString());
        }
    }
}
