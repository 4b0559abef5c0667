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
 * CE marking data (KeyCE): the tested size, year, norm, testing mode and the test results (Itt).
 */
public class RecordCE implements Record, Externalizable
{
    static final long serialVersionUID=1;

    /**
     * Set while reading an older archive, for CompsArchive.open: 1 when a record still holds its
     * description in m_dummy, 2 when the test results hold plain texts (before version 34).
     */
    public static int bDummy=0;

    /**
     * Description kept in the record by older archives; current ones leave it null.
     */
    public String m_dummy;
    public List<Itt> m_itt=new ArrayList<>();
    public double m_width, m_height;
    public String m_year="";
    public int m_norm;
    public int m_testingMode=3;

    public RecordCE() {}

    /**
     * Copies this record into the argument, which must be a RecordCE. The Itt list is shared.
     */
    @Override
    public final void merge(Record record)
    {
        RecordCE rc=(RecordCE)record;
        rc.m_dummy=m_dummy;
        rc.m_itt=m_itt;
        rc.m_width=m_width;
        rc.m_height=m_height;
        rc.m_year=m_year;
        rc.m_norm=m_norm;
        rc.m_testingMode=m_testingMode;
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        // The write order must match readExternal.
        oo.writeObject(m_dummy);
        oo.writeObject(m_itt);
        oo.writeDouble(m_width);
        oo.writeDouble(m_height);
        oo.writeObject(m_year);
        oo.writeInt(m_norm);
        oo.writeInt(m_testingMode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_dummy=(String)oi.readObject();
        m_itt=(List<Itt>)StorageFactory.readObject(oi);
        m_width=oi.readDouble();
        m_height=oi.readDouble();
        m_year=(String)oi.readObject();
        m_norm=oi.readInt();
        m_testingMode=oi.readInt();
        if (StorageFactory.readVersion()<34)
            bDummy=2;
        else if (m_dummy!=null)
            bDummy=1;
    }
}
