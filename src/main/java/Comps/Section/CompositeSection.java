/*
 * Models one profile inside a composite section, copied from a Coupled record and then sized
 * against a host Section. Its own settings (finish type, count, angles, height and length
 * differences, battuta, work flag) are serialized after the superclass state. Once loaded,
 * computeLength derives the cut length from the host width, importSection pulls archive data, and
 * resolveFinish replaces the finish key with its resolved description.
 */
package Comps.Section;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Coupled;
import Comps.compsarchive.Finish;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordUse;

import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Sezione composita
 */
public class CompositeSection extends SectionP implements Utils.Copyable, Externalizable {
    static final long serialVersionUID = 1L;

    static {
        // Loads the Comps.Res bundle during class initialization and discards the result, so a
        // missing bundle makes initializing this class fail.
        ResourceBundle.getBundle("Comps.Res");
    }

    private Coupled.Type m_finishType = Coupled.Type.internal;
    private byte m_howmany;
    private double m_angleL, m_angleR, m_diffH, m_diffL, m_battuta;
    private boolean m_bWork;

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        super.writeExternal(out);
        // The finish type is stored as a one-byte ordinal, and readExternal indexes
        // Coupled.Type.values() with it, so reordering that enum changes the meaning of stored
        // data.
        out.writeByte(m_finishType.ordinal());
        out.writeByte(m_howmany);
        out.writeDouble(m_angleL);
        out.writeDouble(m_angleR);
        out.writeDouble(m_diffH);
        out.writeDouble(m_diffL);
        out.writeDouble(m_battuta);
        out.writeBoolean(m_bWork);
    }
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order and types writeExternal writes them, after the
        // superclass part.
        super.readExternal(in);
        m_finishType = Coupled.Type.values()[in.readByte()];
        m_howmany = in.readByte();
        m_angleL = in.readDouble();
        m_angleR = in.readDouble();
        m_diffH = in.readDouble();
        m_diffL = in.readDouble();
        m_battuta = in.readDouble();
        m_bWork = in.readBoolean();
    }

    @Override
    public final Utils.Copyable copy() {
        try {
            // Returns null when clone throws CloneNotSupportedException.
            return (CompositeSection)clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }


    /**
     * Own angles are in degrees and override the host angles only when positive. The host's
     * m_diffL is subtracted for a horizontal host, m_diffH otherwise, and then battuta times the
     * sum of both angle cotangents is added. Example: w 1000, horizontal, m_diffL 40, both angles
     * 45°, battuta 10 gives 1000 - 40 + 10*(1+1) = 980. Results under 2 become 0; anything else is
     * rounded by Utils.round.
     */
    final void computeLength(Section sec, double w) {
        setAngles(m_angleL > 0 ? Math.toRadians(m_angleL) : sec.getAngleL(), m_angleR > 0 ? Math.toRadians(m_angleR) : sec.getAngleR());
        w -= sec.isHorizontal() ? m_diffL : m_diffH;
        w += m_battuta * (1/Math.tan(getAngleL()) + 1/Math.tan(getAngleR()));
        length = w < 2 ? 0 : Utils.round(w);
    }

    /**
     * The order is angle L, angle R, battuta, diffH, diffL, which differs from field order;
     * callers read by position.
     */
    final public double[] getParams() { return new double[]{m_angleL, m_angleR, m_battuta, m_diffH, m_diffL}; }

    /**
     * m_profilo becomes the ID that importSection reports when the archive lookup fails.
     */
    final void load(Coupled c) {
        setID(c.m_profilo);
        m_type = c.m_use;
        m_angleL = c.m_aL;
        m_angleR = c.m_aR;
        m_finishType = c.m_tipoFinitura;
        m_finish = c.m_codiceFinitura;
        m_howmany = c.m_howmany;
        m_diffH = c.m_diffH;
        m_diffL = c.m_diffL;
        m_battuta = c.m_battuta;
        m_bWork = c.m_bWork;
    }

    @Override
    public final short getSlotCount() { return m_howmany; }

    @Override
    final public boolean isFlagged() { return m_bWork; }

    @Override
    final public short getSlotIndex() { return m_howmany; }

    /**
     * A failed archive lookup with Use.Empty records a missedComp entry as "key - ID" and returns
     * false before any price or commercial data is touched.
     */
    final boolean importSection(CompsArchive archive, byte flagsL, String key, int l) {
        RecordSection rMa = new RecordSection();
        RecordUse rPr = new RecordUse();
        if (!loadFromArchive(archive, rMa, rPr, ArchiveIf.Use.Empty, null)) {
            ArchiveIf.reportMissed(ArchiveIf.Missed.missedComp, key + " - " + getID());
            return false;
        }
        // RP_TEC in the flags loads the price type and the technical data (loadFromUse);
        // commercial data is loaded either way.
        if ((flagsL & RP_TEC) != 0) {
            m_tipoPrezzo = rMa.m_tipoPrezzo;
            loadFromUse(rMa, rPr);
        }
        loadCommercials(rMa, l);
        return true;
    }

    /**
     * Internal and external finish types take the matching key from the Finish record. Any other
     * type keeps the current m_finish as the key.
     */
    final public void resolveFinish(CompsArchive archive, Finish finish) {
        final String key;
        switch (m_finishType) {
            case internal:
                key = finish.m_finInt;
                break;
            case external:
                key = finish.m_finExt;
                break;
            default:
                key = m_finish;
        }
        m_finish = resolveDescription(archive, key);
    }

    /**
     * Internal maps to 1; every other finish type maps to 2.
     */
    final public byte getFinishCode() {
        return m_finishType == Coupled.Type.internal ? (byte) 1 : (byte) 2;
    }
}
