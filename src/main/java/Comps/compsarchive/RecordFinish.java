package Comps.compsarchive;

import com.beldenex.db.Record;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Prices of a finish (KeyF) for each price list: per kg, per extrusion perimeter and per visible
 * surface.
 */
public class RecordFinish implements Record, Externalizable
{
    static final long serialVersionUID=1;

    public double[] m_priceKg=new double[10];
    public double[] m_pricePerEst=new double[10];
    public double[] m_priceSupVis=new double[10];

    public RecordFinish() {}

    /**
     * Copies this record into the argument, which must be a RecordFinish.
     */
    @Override
    public final void merge(Record record)
    {
        RecordFinish rf=(RecordFinish)record;
        rf.m_priceKg=m_priceKg.clone();
        rf.m_pricePerEst=m_pricePerEst.clone();
        rf.m_priceSupVis=m_priceSupVis.clone();
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        oo.writeObject(m_priceKg);
        oo.writeObject(m_pricePerEst);
        oo.writeObject(m_priceSupVis);
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_priceKg=(double[])oi.readObject();
        m_pricePerEst=(double[])oi.readObject();
        m_priceSupVis=(double[])oi.readObject();
    }
}
