package Comps.compsarchive;

import com.beldenex.db.Record;
import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Data of a series (KeyS).
 */
public class RecordSeries implements Record, Externalizable
{
    static final long serialVersionUID=1;

    /**
     * Set while reading an older archive, for CompsArchive.open: positive when a series still
     * holds its description in dummy, negative when hS2_3 must move into the uses (before
     * version 37).
     */
    public static int bDummy=0;

    /**
     * The constant order fixes each value's index in m_values.
     */
    public enum Values { uf, minGapFV, maxGapFV, altezzaCass, hS2_3 }

    /**
     * Cassonetto height (m_hcr) used within the given size ranges.
     */
    public static class Range extends VariableItem
    {
        static final long serialVersionUID=1;
        public double m_hcr;

        public Range() {}

        @Override
        public void writeExternal(ObjectOutput oo) throws IOException
        {
            super.writeExternal(oo);
            oo.writeDouble(m_hcr);
        }
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
        {
            super.readExternal(oi);
            m_hcr=oi.readDouble();
        }
    }

    /**
     * Description kept in the record by older archives; current ones leave it null.
     */
    public String dummy;
    public String m_system="";
    public double[] m_values=new double[Values.values().length];
    public List<Ufs> m_ufs=new ArrayList<>();
    public byte m_acousticClass=2;
    public KeyM.Angle m_gbCutAngle=KeyM.Angle.angle90_H;
    public ArrayList<Range> m_ranges=new ArrayList<>();

    public RecordSeries() {}

    public final double getValue(Values v) {
        return m_values[v.ordinal()];
    }

    /**
     * Copies this record into the argument, which must be a RecordSeries.
     */
    @Override
    public final void merge(Record record)
    {
        RecordSeries rs=(RecordSeries)record;
        rs.dummy=dummy;
        rs.m_system=m_system;
        rs.m_values=m_values.clone();
        rs.m_ufs=new ArrayList<>(m_ufs);
        rs.m_acousticClass=m_acousticClass;
        rs.m_gbCutAngle=m_gbCutAngle;
        rs.m_ranges=new ArrayList<>(m_ranges);
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        // The write order must match readExternal.
        oo.writeObject(dummy);
        oo.writeObject(m_system);
        oo.writeObject(m_values);
        oo.writeObject(m_ufs);
        oo.writeByte(m_acousticClass);
        oo.writeByte(m_gbCutAngle.ordinal());
        oo.writeObject(m_ranges);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        dummy=(String)oi.readObject();
        m_system=(String)oi.readObject();
        m_values=(double[])oi.readObject();
        m_ufs=(List<Ufs>)StorageFactory.readObject(oi);
        m_acousticClass=oi.readByte();
        m_gbCutAngle=KeyM.Angle.values()[oi.readByte()];
        m_ranges=(ArrayList<Range>)oi.readObject();
        if (dummy!=null)
            bDummy=1;
        else if (StorageFactory.readVersion()<37)
            bDummy=-1;
    }
}
