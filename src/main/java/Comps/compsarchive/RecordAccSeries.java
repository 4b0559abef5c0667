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
 * An accessory in one series (KeyAS): its own position and those of its dependent accessories.
 */
public class RecordAccSeries implements Record, Externalizable
{
    static final long serialVersionUID=1;

    public Position m_me=new Position();
    public List<Position> m_dependents=new ArrayList<>();

    public RecordAccSeries() {}

    /**
     * Copies this record into the argument, which must be a RecordAccSeries. Positions are shared.
     */
    @Override
    public final void merge(Record record)
    {
        RecordAccSeries ra=(RecordAccSeries)record;
        ra.m_me=m_me;
        ra.m_dependents=new ArrayList<>(m_dependents);
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        oo.writeObject(m_me);
        oo.writeObject(m_dependents);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_me=(Position)oi.readObject();
        m_dependents=(List<Position>)StorageFactory.readObject(oi);
    }
}
