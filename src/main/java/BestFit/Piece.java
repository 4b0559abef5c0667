/*
 * Provides the base for cut pieces: shared descriptive fields, sort order by count, and the match,
 * merge and key operations that subclasses define. Two static helpers fold pieces together.
 * mergeAll adds a piece to a list or merges it into an existing one with merge type 0. mergeFrom
 * folds later matching entries of a list into a given piece with merge type 2.
 */
package BestFit;

import com.mirivia.printing.SortKey;
import com.mirivia.utils.Utils;

import java.util.List;

public abstract class Piece extends SortKey
{
    public String m_label;
    public String m_descrizione;
    public String m_finish;
    public String m_code;
    public String m_family;
    public String m_rif;
    public double m_price;
    public int m_count;
    
    /**
     * The sort order used by SortKey is the piece count.
     */
    @Override public final int order() { return m_count; }
    final public String fullCode()
    {
        return m_code + '/' + m_finish;
    }
    public abstract boolean matches(Piece pi);
    public abstract void merge(Piece pi, int type);
    public abstract String key();
    
    //-----------------------------------------------------------------------------------
    public static <T extends Piece> T mergeAll(T p, List<T> pcLst)
    {
        return Utils.addOrMerge(p, pcLst, (a, b) -> a.merge(b, 0));
    }
    
    
    //-----------------------------------------------------------------------------------
    // merges into p every following piece of the list that matches it
    public static <T extends Piece> void mergeFrom(T p, List<T> pcLst, int from)
    {
        // Only entries after index "from" are examined. After a removal, i is decremented so the
        // element that shifts into slot i is not skipped. For example, removing index 3 moves the
        // old index 4 to index 3, and the loop checks it next.
        for (int i = from + 1; i < pcLst.size(); ++i)
        {
            Piece pi = pcLst.get(i);
            if (pi.matches(p))
            {
                p.merge(pi, 2);
                pcLst.remove(i--);
            }
        }
    }
}
