package Comps.compsarchive;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Where an accessory (or its dependent m_son) is placed on a section, and the works it brings.
 */
public class Position implements Externalizable
{
    static final long serialVersionUID=1;

    /**
     * Point the distance m_l is measured from; projection copies the position of the main piece.
     */
    public enum Reference { start, end, middle, ac, projection }

    /**
     * Section that receives the accessory. The constants before crossBefore come in groups of four
     * whose ordinal % 4 is the side offset from the main section (same, next, opposite,
     * previous): in the same window, in the window beyond the edge, along the same line. The
     * cross constants are hit across the main section.
     */
    public enum Section {
        same, next, opposite, previous,
        externSame, externNext, externOpposite, externPrevious,
        adSame, adNext, adOpposite, adPrevious,
        crossBefore, crossAfter
    }

    private Reference m_reference=Reference.start;
    private Section m_section=Section.same;
    public String m_son;
    public ArchiveIf.Quote m_qStart=ArchiveIf.Quote.QtNull;
    public double m_l;
    /**
     * Start and end margins for repeated pieces, [0] on horizontal sections and [1] on vertical
     * ones; a negative margin spaces the pieces evenly.
     */
    public double[] m_xs=new double[2], m_xe=new double[2];
    public List<PosDetails> m_works=new ArrayList<>();

    public Position() {}

    public final Reference getReference() { return m_reference; }

    public final Section getSection() { return m_section; }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        oo.writeByte(m_reference.ordinal());
        oo.writeByte(m_section.ordinal());
        oo.writeObject(m_son);
        oo.writeByte(m_qStart.ordinal());
        oo.writeDouble(m_l);
        oo.writeObject(m_xs);
        oo.writeObject(m_xe);
        oo.writeObject(m_works);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_reference=Reference.values()[oi.readByte()];
        m_section=Section.values()[oi.readByte()];
        m_son=(String)oi.readObject();
        m_qStart=ArchiveIf.Quote.values()[oi.readByte()];
        m_l=oi.readDouble();
        m_xs=(double[])oi.readObject();
        m_xe=(double[])oi.readObject();
        m_works=(List<PosDetails>)StorageFactory.readObject(oi);
    }
}
