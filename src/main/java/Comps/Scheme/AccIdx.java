package Comps.Scheme;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.Position;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.VariableItem;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.utils.ShortSequence;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Struttura dei dati della serie di profili Alluminio.<br>
 */
public class AccIdx extends ArchiveIf implements Utils.Copyable, Externalizable {
    static final long serialVersionUID = 1L;
    private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    //used for A.* KeyA
    private short m_mark;
    //used for A for all closers
    private short level;
    //used for .0/BS keydata
    private short m_howmany;
    //Used for EA.*
    private KeyA.Appl m_appl = KeyA.Appl.no;
    //bit0: per rinforzo
    private byte m_detrazione;
    private byte m_flag;
    private byte m_icon;
    private Finish m_finish;

    /**
     * Scrive un oggetto AccIdx in uno stream di uscita.
     * @param out stream di uscita dove scrivere
     * @throws IOException possibile eccezione di I/O
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order here must match readExternal exactly. m_appl is stored as its ordinal in
        // one byte, so reordering the KeyA.Appl constants changes the meaning of stored data.
        super.writeExternal(out);
        out.writeShort(m_mark);
        out.writeShort(level);
        out.writeShort(m_howmany);
        out.writeByte(m_appl.ordinal());
        out.writeByte(m_detrazione);
        out.writeByte(m_flag);
        out.writeByte(m_icon);
        out.writeObject(m_finish);
    }

    /**
     * Legge un oggetto AccIdx da uno stream di ingresso.
     * @param in stream di ingresso da cui leggere
     * @throws IOException possibile eccezione di I/O
     * @throws ClassNotFoundException precedentemente riscontrata definizione classe non valida
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_mark = in.readShort();
        level = in.readShort();
        m_howmany = in.readShort();
        // An ordinal outside KeyA.Appl.values() throws ArrayIndexOutOfBoundsException.
        m_appl = KeyA.Appl.values()[in.readByte()];
        m_detrazione = in.readByte();
        m_flag = in.readByte();
        // The icon byte is always written but read only for stream version 4 or later. Older data
        // leaves m_icon at 0.
        if (StorageFactory.readVersion() >= 4)
            m_icon = in.readByte();
        m_finish = (Finish) in.readObject();
    }

    /**
     * Costruttore della classe AccIdx.
     */
    public AccIdx() {
        // Every new instance starts with its own Finish, so m_finish is not null before a read.
        m_finish = new Finish();
    }

    @Override
    public final Utils.Copyable copy() {
        try {
            // clone() is shallow, so the Finish is replaced to keep the copy from sharing it. Null
            // is returned when cloning is not supported.
            AccIdx c = (AccIdx) clone();
            c.m_finish = new Finish(m_finish);
            return c;
        } catch (CloneNotSupportedException ex) {
        }
        return null;
    }

    /**
     * Costruttore della classe AccIdx.
     * @param idx serve per creare un clone dell'oggetto
     * @param flag bit0 indica se c'e' una sostituzione
     */
    public AccIdx(AccIdx idx, byte flag) {
        // The mark is kept, so the *ByMark methods find, filter and remove the copy together with
        // the source.
        m_mark = idx.m_mark;
        level = idx.level;
        setID(idx.getID());
        m_detrazione = idx.m_detrazione;
        m_appl = idx.m_appl;
        m_flag = idx.m_flag;
        m_howmany = idx.m_howmany;
        m_icon = idx.m_icon;
        m_finish = new Finish(idx.m_finish);
        // The flag argument replaces the value copied above.
        m_flag = flag;
    }

    /**
     * Costruttore della classe AccIdx.
     * @param id identificativo accessorio
     * @param level livello di riferimento per accessori ad "A"
     * @param howmany numero di livelli nella serie
     * @param appl modalita' di applicazione
     * @param detrazione campo a bit con vari significati {D5, rinforzo}
     * @param flag bit3 da applicare anche alla sezione, bit0 rappresenta una sostituzione
     * @param icon icona
     * @param finish finitura
     */
    public AccIdx(String id, short level, short howmany, KeyA.Appl appl, byte detrazione, byte flag, byte icon, Finish finish) {
        // A fresh mark from ShortSequence starts a new group for the *ByMark methods.
        m_mark = ShortSequence.nextMark();
        this.level = level;
        m_appl = appl;
        m_detrazione = detrazione;
        m_flag = flag;
        m_howmany = howmany;
        m_icon = icon;
        setID(id);
        m_finish = new Finish(finish);
    }

    /**
     * Ottiene lista di posizioni dei figli dipendenti di una serie (AC)
     * @param archive riferimento all'Archivio
     * @param pre prefisso
     * @param suf suffisso
     * @return la lista di posizioni dei figli dipendenti
     */
    public static List<Position> findDependents(CompsArchive archive, String pre, String suf) {
        RecordAccSeries seri = new RecordAccSeries();
        // A new empty list is returned when the series record is not found.
        if (archive.loadAccSeries(seri, pre, suf))
            return seri.m_dependents;
        else
            return new ArrayList<>();
    }

    /**
     * Ottiene lista dei figli accessori di una serie per la posizione del pannello
     * @param archive riferimento all'Archivio
     * @param point cordinate usate per filtrare
     * @return la lista dei figli accessori
     * @throws DataException possibile eccezione per dati scorretti
     */
    public final List<AccIdx> findChildren(CompsArchive archive, RealPoint point) throws DataException {
        RecordAccessory seri = new RecordAccessory();
        // A missing accessory record is an error, not an empty result.
        if (archive.loadAccessory(seri, getID(), null) == null)
            throw new DataException(MessageFormat.format(res.getString("Cremonese_nf"), getID()));
        // Children carry only the id and m_howmany. The other fields keep the no-arg defaults:
        // mark 0, appl no and a new Finish.
        List<AccIdx> list = VariableItem.filterByPoint(seri.m_ranges, point)
                .map(x -> {
                    AccIdx accIdx = new AccIdx();
                    accIdx.setID(x.m_son);
                    accIdx.m_howmany = x.m_howMany;
                    return accIdx;
                }).collect(Collectors.toList());
        // Only for appl ac must at least one range match the point; other modes accept an empty
        // list.
        if (m_appl == KeyA.Appl.ac && list.isEmpty())
            throw new DataException(MessageFormat.format(res.getString("Cremonese_nr"), getID(), point.formatPair()));
        return list;
    }

    /**
     * Filtra la lista degli accessori in base al parametro m_mark
     * @param list lista accessori
     * @param mark il parametro usato per filtrare
     * @return  true se list conteneva degli elementi per mark
     */
    public static boolean removeByMark(List<AccIdx> list, short mark) {
        // Removes every match, not just the first, and returns true if at least one was removed.
        return list.removeIf(x -> mark == x.m_mark);
    }

    /**
     * Filtra la lista degli accessori in base al parametro m_mark
     * @param list lista accessori
     * @param mark il parametro usato per filtrare
     * @return il primo accessorio con il valore m_mark indicato, se presente
     */
    public static Optional<AccIdx> findByMark(List<AccIdx> list, short mark) {
        return list.stream().filter(x -> x.m_mark == mark).findFirst();
    }

    /**
     * Filtra la lista degli accessori in base al parametro m_mark
     * @param acs lista accessori
     * @param mark il parametro usato per filtrare
     * @return una lista che contiene gli accessori filtrati per m_mark
     */
    public static List<ArchiveIf> filterByMark(List<AccIdx> acs, short mark) {
        return acs.stream().filter(x -> x.m_mark == mark).collect(Collectors.toList());
    }

    /**
     * Ottiene il livello di riferimento per accessori ad "A"
     * @return il livello di riferimento per accessori ad "A"
     */
    public final short getLevel() {
        return level;
    }

    /**
     * Ottiene il campo a bit con vari significati {applicazione su sezione, x su y, x su y anche per rivestimenti}
     * @return campo a bit con vari significati {applicazione su sezione, x su y, x su y anche per rivestimenti}
     */
    public final byte getFlag() {
        return m_flag;
    }

    /**
     * Ottiene la modalita' di applicazione
     * @return la modalita' di applicazione
     */
    public final KeyA.Appl getAppl() {
        return m_appl;
    }

    /**
     * Ottiene il numero di livelli nella serie
     * @return il numero di livelli nella serie
     */
    public final short getHowmany() {
        return m_howmany;
    }

    /**
     * Ottiene il campo a bit con vari significati {D5, rinforzo}
     * @return  campo a bit con vari significati {D5, rinforzo}
     */
    public final byte getDetrazione() {
        return m_detrazione;
    }

    /**
     * Ottiene Icona con vari significati
     * @return Icona con vari significati
     */
    public final byte getIcon() {
        return m_icon;
    }

    /**
     * Ottiene la finitura
     * @return la finitura
     */
    public final Finish getFinish() {
        return m_finish;
    }

    /**
     * Imposta una nuova finitura
     * @param archive  riferimento all'Archivio
     * @param finish finitura
     * @param flags (BIT 0=TAG, BIT 1=SCHEMES, BIT 2=LITES, BIT 3=SECTIONS)
     */
    @Override
    public final void applyFinish(CompsArchive archive, Finish finish, int flags) {
        // Only a copy of finish is stored; archive and flags are not used here.
        m_finish = new Finish(finish);
    }

    /**
     * Ottiene il parametro usato per filtrare
     * @return il valore m_mark
     */
    public final short getMark() {
        return m_mark;
    }
}
