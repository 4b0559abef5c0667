/*
 * Holds a summary of one record that fits requested sizes: code, a title and subtitle split from
 * its description, width, height, year, norm, testing mode, copy count and its Itt list.
 * CompsArchive.findCompatibleCE builds these from a RecordCE and sorts them by width plus height.
 * Fields are written and read one by one through Externalizable, so writeExternal and readExternal
 * must keep the same order.
 */
package Comps.compsarchive;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class CEInfo implements Externalizable, Comparable {
    static final long serialVersionUID = 1;

    public String m_code;
    public String m_descr;
    public String subtitle;
    public int m_norm;
    public String m_year;
    public int copies;
    
    private double m_width;
    private double m_height;
    private int m_testingMode;

    public List<Itt> m_itt;

    public CEInfo() {
        m_itt = new ArrayList<>();
    }
    /**
     * If the description has no newline, it becomes the title and the subtitle is empty.
     * The itt list is shared with the record, not copied.
     */
    CEInfo(String code, String descr, int copies, RecordCE re) {
        this.m_code = code;
        // Only the first two lines are used: "Top\nSide\nMore" gives title "Top" and subtitle
        // "Side", and "More" is dropped.
        String s[] = descr.split("\n");
        if (s.length < 2)
            s = new String[] {s.length > 0 ? s[0] : "", ""};
        this.m_descr = s[0];
        this.subtitle = s[1];
        m_width = re.m_width;
        m_height = re.m_height;
        m_year = re.m_year;
        m_norm = re.m_norm;
        m_testingMode = re.m_testingMode;
        this.copies = copies;

        m_itt = re.m_itt;
    }
    
    @Override
    public String toString() {
        return m_code;
    }
    /**
     * Indexed directly by m_testingMode, so the mode must be 0 to 4 or getTestingLabel throws
     * ArrayIndexOutOfBoundsException.
     */
    static private String[] modeLabels = { "1+", "1", "2+", "3", "4" };
    public final String getTestingLabel() {
        return modeLabels[m_testingMode];
    }
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeObject(m_code);
        oo.writeObject(m_descr);
        oo.writeDouble(m_width);
        oo.writeDouble(m_height);
        oo.writeObject(m_year);
        oo.writeObject(subtitle);
        
        oo.writeInt(m_norm);
        oo.writeInt(m_testingMode);
        oo.writeInt(copies);

        oo.writeObject(m_itt);
    }
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        m_code = (String)oi.readObject();
        m_descr = (String)oi.readObject();
        m_width = oi.readDouble();
        m_height = oi.readDouble(); 
        m_year = (String)oi.readObject();
        subtitle = (String)oi.readObject();
        
        m_norm = oi.readInt();
        // Streams written below version 31 hold no testing mode or copy count, so mode 3 (label
        // "3") and one copy are assumed.
        if (StorageFactory.readVersion() < 31) {
            m_testingMode = 3;
            copies = 1;
        } else {
            m_testingMode = oi.readInt();
            copies = oi.readInt();
        }
        m_itt = (List<Itt>)StorageFactory.readObject(oi);
    }
    @Override
    public int compareTo(Object r) {
        CEInfo a = this, b = (CEInfo)r;
        return Double.compare(a.m_width + a.m_height, b.m_width + b.m_height);
    }   
}
