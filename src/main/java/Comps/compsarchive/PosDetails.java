package Comps.compsarchive;

import Comps.ArchiveIf;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * A work (KeyW group m_work) that an accessory position brings onto a section.
 */
public class PosDetails implements Externalizable
{
    static final long serialVersionUID=1;

    /**
     * The section that gets the work: the accessory's own, the adjacent one, or the one beyond.
     */
    public enum Section { me, adj, out }

    public Section m_section=Section.me;
    /**
     * Hinge side the work depends on; anyway when it does not.
     */
    public ArchiveIf.Handle m_verse=ArchiveIf.Handle.anyway;
    public String m_work;
    public String m_note="";
    public double m_offset;
    /**
     * Profile codes that never get this work.
     */
    public ArrayList<String> m_excluded=new ArrayList<>();

    public PosDetails() {}

    public final boolean excludes(String sectionId) {
        return m_excluded.contains(sectionId);
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        oo.writeByte(m_section.ordinal());
        oo.writeByte(m_verse.ordinal());
        oo.writeObject(m_work);
        oo.writeObject(m_note);
        oo.writeDouble(m_offset);
        oo.writeObject(m_excluded);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        m_section=Section.values()[oi.readByte()];
        m_verse=ArchiveIf.Handle.values()[oi.readByte()];
        m_work=(String)oi.readObject();
        m_note=(String)oi.readObject();
        m_offset=oi.readDouble();
        m_excluded=(ArrayList<String>)oi.readObject();
    }
}
