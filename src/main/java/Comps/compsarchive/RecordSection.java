/*
 * Stores a profile record for a database layer through Record.merge and Java's Externalizable
 * streaming. merge copies all fields into another instance, cloning the BitSet, copying
 * m_differents into a new list and copying m_commercials row by row, so the two records share no
 * mutable arrays. writeExternal and readExternal move the fields in one fixed order, with both
 * enums written as one-byte ordinals. readExternal asks StorageFactory.readVersion which format
 * the accessory flags were stored in, so it can also load older archives.
 */
package Comps.compsarchive;

import com.beldenex.db.Record;
import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Technical and commercial data of a profile (KeyP).
 */
public class RecordSection implements Record, Externalizable
{
    static final long serialVersionUID=1;

    /**
     * Rotation of the profile drawing, in steps of 90 degrees.
     */
    public enum Orientation { o0, o90, o180, o270 }

    /**
     * Commercial values kept for each price list.
     */
    public enum Commercials { barLen, Kg, KgT, Ml }

    /**
     * m_bPrint is the only flag that starts true in a new record.
     */
    public boolean m_reversibile, m_bNB, m_bPrint=true, m_bMirror, m_termico;
    public double m_rifInfilare, m_sezione;
    public double m_larghezzaSq1, m_altezzaSq1, m_larghezzaSq2, m_altezzaSq2;
    public double m_jx, m_jy, m_wx, m_wy;
    public double m_minScrap, m_resina, m_discount, m_peso, m_perimetroTotale, m_superfVista;
    public BitSet m_flagAcc=new BitSet();
    /**
     * Kept as a raw byte and read back unchecked, so any byte value can come out of a stored
     * archive.
     */
    public byte m_tipoPrezzo;
    public Orientation m_orientation=Orientation.o0;
    public KeyP.Material m_mat=KeyP.Material.normal;
    public ArrayList<Double> m_differents=new ArrayList<>();
    /**
     * One row per Commercials constant, one column per price list.
     */
    public double[][] m_commercials=new double[Commercials.values().length][10];

    public RecordSection() {}

    /**
     * The row is the constant's ordinal and the column is the price list; for example,
     * getCommercial(3, Commercials.Kg) returns m_commercials[1][3]. A priceList outside the stored
     * row length throws ArrayIndexOutOfBoundsException.
     */
    public final double getCommercial(int priceList, Commercials c) {
        return m_commercials[c.ordinal()][priceList];
    }

    /**
     * Copies this record into the argument, which must be a RecordSection.
     */
    @Override
    public final void merge(Record record)
    {
        RecordSection rs=(RecordSection)record;
        rs.m_reversibile=m_reversibile;
        rs.m_bNB=m_bNB;
        rs.m_bPrint=m_bPrint;
        rs.m_bMirror=m_bMirror;
        rs.m_termico=m_termico;
        rs.m_rifInfilare=m_rifInfilare;
        rs.m_sezione=m_sezione;
        rs.m_larghezzaSq1=m_larghezzaSq1;
        rs.m_altezzaSq1=m_altezzaSq1;
        rs.m_larghezzaSq2=m_larghezzaSq2;
        rs.m_altezzaSq2=m_altezzaSq2;
        rs.m_jx=m_jx;
        rs.m_jy=m_jy;
        rs.m_wx=m_wx;
        rs.m_wy=m_wy;
        rs.m_minScrap=m_minScrap;
        rs.m_resina=m_resina;
        rs.m_discount=m_discount;
        rs.m_peso=m_peso;
        rs.m_perimetroTotale=m_perimetroTotale;
        rs.m_superfVista=m_superfVista;
        // Cloning gives the target its own flags, so setting a bit in one record does not change
        // the other.
        rs.m_flagAcc=(BitSet)m_flagAcc.clone();
        rs.m_tipoPrezzo=m_tipoPrezzo;
        rs.m_orientation=m_orientation;
        rs.m_mat=m_mat;
        rs.m_differents=new ArrayList<>(m_differents);
        // A fresh outer array with each row cloned; cloning only the outer array would leave both
        // records sharing the same rows.
        rs.m_commercials=new double[m_commercials.length][];
        for (int i=0; i<m_commercials.length; i++)
            rs.m_commercials[i]=m_commercials[i].clone();
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        // The write order must match readExternal.
        oo.writeBoolean(m_reversibile);
        oo.writeBoolean(m_bNB);
        oo.writeBoolean(m_bPrint);
        oo.writeBoolean(m_bMirror);
        oo.writeBoolean(m_termico);
        oo.writeDouble(m_rifInfilare);
        oo.writeDouble(m_sezione);
        oo.writeDouble(m_larghezzaSq1);
        oo.writeDouble(m_altezzaSq1);
        oo.writeDouble(m_larghezzaSq2);
        oo.writeDouble(m_altezzaSq2);
        oo.writeDouble(m_jx);
        oo.writeDouble(m_jy);
        oo.writeDouble(m_wx);
        oo.writeDouble(m_wy);
        oo.writeDouble(m_minScrap);
        oo.writeDouble(m_resina);
        oo.writeDouble(m_discount);
        oo.writeDouble(m_peso);
        oo.writeDouble(m_perimetroTotale);
        oo.writeDouble(m_superfVista);
        // From version 41 on the BitSet is stored as an object; readExternal turns older 16-bit
        // values into a BitSet, so a stored 5 becomes bits 0 and 2.
        oo.writeObject(m_flagAcc);
        oo.writeByte(m_tipoPrezzo);
        // Both enums are stored as ordinals, and readExternal looks them up with values(), so
        // reordering their constants changes the meaning of existing data.
        oo.writeByte(m_orientation.ordinal());
        oo.writeByte(m_mat.ordinal());
        oo.writeObject(m_differents);
        oo.writeObject(m_commercials);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_reversibile=oi.readBoolean();
        m_bNB=oi.readBoolean();
        m_bPrint=oi.readBoolean();
        m_bMirror=oi.readBoolean();
        m_termico=oi.readBoolean();
        m_rifInfilare=oi.readDouble();
        m_sezione=oi.readDouble();
        m_larghezzaSq1=oi.readDouble();
        m_altezzaSq1=oi.readDouble();
        m_larghezzaSq2=oi.readDouble();
        m_altezzaSq2=oi.readDouble();
        m_jx=oi.readDouble();
        m_jy=oi.readDouble();
        m_wx=oi.readDouble();
        m_wy=oi.readDouble();
        m_minScrap=oi.readDouble();
        m_resina=oi.readDouble();
        m_discount=oi.readDouble();
        m_peso=oi.readDouble();
        m_perimetroTotale=oi.readDouble();
        m_superfVista=oi.readDouble();
        // Before version 41 BitSets were stored as a short.
        if (StorageFactory.readVersion()<41)
            m_flagAcc=BitSet.valueOf(new long[] {oi.readUnsignedShort()});
        else
            m_flagAcc=(BitSet)oi.readObject();
        m_tipoPrezzo=oi.readByte();
        m_orientation=Orientation.values()[oi.readByte()];
        m_mat=KeyP.Material.values()[oi.readByte()];
        m_differents=(ArrayList<Double>)oi.readObject();
        // The stored array replaces the default one, so its row and column counts come from the
        // stream rather than from Commercials.
        m_commercials=(double[][])oi.readObject();
    }
}
