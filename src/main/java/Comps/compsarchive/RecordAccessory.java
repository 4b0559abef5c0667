/*
 * Stores an accessory record for a database layer through Record.merge and Java's Externalizable
 * streaming. merge copies every field into another instance: the three arrays are cloned and
 * m_ranges gets a new list, while the Range objects, the Color and the strings are shared with the
 * source. writeExternal and readExternal move the fields in one fixed order. Arrays, the string,
 * the colour and the range list go as objects, numbers and flags as typed primitives, and the
 * price type as one byte holding its enum ordinal.
 */
package Comps.compsarchive;

import com.beldenex.db.Record;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Technical and commercial data of an accessory (KeyA).
 */
public class RecordAccessory implements Record, Externalizable
{
    static final long serialVersionUID=1;

    /**
     * How the unit price applies: per piece, per metre, per square metre or per kg.
     */
    public enum TipoPrezzo { pezzo, ml, mq, kg }

    /**
     * A dependent accessory (m_son, m_howMany pieces) used within the given size ranges.
     */
    public static class Range extends VariableItem
    {
        static final long serialVersionUID=1;
        public String m_son;
        public short m_howMany;

        public Range() {}

        @Override
        public void writeExternal(ObjectOutput oo) throws IOException
        {
            // The VariableItem part goes first because readExternal calls super.readExternal
            // before reading m_son and m_howMany; both sides must keep that order.
            super.writeExternal(oo);
            oo.writeObject(m_son);
            oo.writeShort(m_howMany);
        }
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
        {
            super.readExternal(oi);
            m_son=(String)oi.readObject();
            m_howMany=oi.readShort();
        }
    }

    /**
     * These lengths are only the defaults of a new record: readExternal replaces each array with
     * the stored one, so after reading, the lengths are whatever was written.
     */
    public double[] m_detrazione=new double[2];
    public double[] m_price=new double[10];
    public double[] m_beV=new double[3];
    public double m_arrotondamento, m_ug, m_discount, m_peso, m_minFatturazione, m_montaggio, m_confezione, m_altezza, m_larghezza;
    public int m_rw, m_ctr, m_c, m_classC, m_classT;
    public boolean m_bNB, m_coppia, m_ottimizzazione;
    public String m_alternate;
    /**
     * Cyan until set; it travels through Java serialization as a whole Color object.
     */
    public Color m_rgb=Color.cyan;
    public short m_multiploQ;
    /**
     * Stored as its ordinal, so reordering or inserting constants changes what existing stored
     * bytes mean.
     */
    public TipoPrezzo m_tipoPrezzo=TipoPrezzo.pezzo;
    public ArrayList<Range> m_ranges=new ArrayList<>();

    public RecordAccessory() {}

    /**
     * Copies this record into the argument, which must be a RecordAccessory.
     */
    @Override
    public final void merge(Record record)
    {
        RecordAccessory ra=(RecordAccessory)record;
        // Cloning keeps the target's arrays independent, so later edits to either record's prices
        // do not reach the other.
        ra.m_detrazione=m_detrazione.clone();
        ra.m_price=m_price.clone();
        ra.m_beV=m_beV.clone();
        ra.m_arrotondamento=m_arrotondamento;
        ra.m_ug=m_ug;
        ra.m_discount=m_discount;
        ra.m_peso=m_peso;
        ra.m_minFatturazione=m_minFatturazione;
        ra.m_montaggio=m_montaggio;
        ra.m_confezione=m_confezione;
        ra.m_altezza=m_altezza;
        ra.m_larghezza=m_larghezza;
        ra.m_rw=m_rw;
        ra.m_ctr=m_ctr;
        ra.m_c=m_c;
        ra.m_classC=m_classC;
        ra.m_classT=m_classT;
        ra.m_bNB=m_bNB;
        ra.m_coppia=m_coppia;
        ra.m_ottimizzazione=m_ottimizzazione;
        ra.m_alternate=m_alternate;
        ra.m_rgb=m_rgb;
        ra.m_multiploQ=m_multiploQ;
        ra.m_tipoPrezzo=m_tipoPrezzo;
        // Only the list is new; both records hold the same Range objects, so changing a Range in
        // one changes it in the other.
        ra.m_ranges=new ArrayList<>(m_ranges);
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        // The write order must match readExternal.
        oo.writeObject(m_detrazione);
        oo.writeObject(m_price);
        oo.writeObject(m_beV);
        oo.writeDouble(m_arrotondamento);
        oo.writeDouble(m_ug);
        oo.writeDouble(m_discount);
        oo.writeDouble(m_peso);
        oo.writeDouble(m_minFatturazione);
        oo.writeDouble(m_montaggio);
        oo.writeDouble(m_confezione);
        oo.writeDouble(m_altezza);
        oo.writeDouble(m_larghezza);
        oo.writeInt(m_rw);
        oo.writeInt(m_ctr);
        oo.writeInt(m_c);
        oo.writeInt(m_classC);
        oo.writeInt(m_classT);
        oo.writeBoolean(m_bNB);
        oo.writeBoolean(m_coppia);
        oo.writeBoolean(m_ottimizzazione);
        oo.writeObject(m_alternate);
        oo.writeObject(m_rgb);
        oo.writeShort(m_multiploQ);
        // The ordinal fits in one byte for the four constants; for example, mq is written as 2.
        oo.writeByte(m_tipoPrezzo.ordinal());
        oo.writeObject(m_ranges);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        // Each read must match the write at the same position; a field added on one side only
        // shifts every later value.
        m_detrazione=(double[])oi.readObject();
        m_price=(double[])oi.readObject();
        m_beV=(double[])oi.readObject();
        m_arrotondamento=oi.readDouble();
        m_ug=oi.readDouble();
        m_discount=oi.readDouble();
        m_peso=oi.readDouble();
        m_minFatturazione=oi.readDouble();
        m_montaggio=oi.readDouble();
        m_confezione=oi.readDouble();
        m_altezza=oi.readDouble();
        m_larghezza=oi.readDouble();
        m_rw=oi.readInt();
        m_ctr=oi.readInt();
        m_c=oi.readInt();
        m_classC=oi.readInt();
        m_classT=oi.readInt();
        m_bNB=oi.readBoolean();
        m_coppia=oi.readBoolean();
        m_ottimizzazione=oi.readBoolean();
        m_alternate=(String)oi.readObject();
        m_rgb=(Color)oi.readObject();
        m_multiploQ=oi.readShort();
        // A stored byte outside 0..3 makes values() throw ArrayIndexOutOfBoundsException instead
        // of yielding a price type.
        m_tipoPrezzo=TipoPrezzo.values()[oi.readByte()];
        // The cast is unchecked: the element types of the stored list are not verified here.
        m_ranges=(ArrayList<Range>)oi.readObject();
    }
}
