package Comps.compsarchive;

import com.beldenex.db.Record;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Data of an accessory in one finish (KeyAF): the code of the finished item and its prices.
 */
public class RecordAF implements Record, Externalizable
{
    static final long serialVersionUID=1;

    public String m_IDF;
    public double[] m_price=new double[10];

    public RecordAF() {}

    /**
     * Copies this record into the argument, which must be a RecordAF.
     */
    @Override
    public final void merge(Record record)
    {
        RecordAF ra=(RecordAF)record;
        ra.m_IDF=m_IDF;
        ra.m_price=m_price.clone();
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        oo.writeObject(m_IDF);
        oo.writeObject(m_price);
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_IDF=(String)oi.readObject();
        m_price=(double[])oi.readObject();
    }
}
