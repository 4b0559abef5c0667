/*
 * Groups stock pieces that are cut from the same bars, together with the bar list, bar items and
 * totals such as weight and average cost. The copy constructor can replace each piece by one of
 * its children, chosen by merge level. mergeAll folds groups that have equal ids and finishes.
 * Bars of nearly equal length and equal flag are pooled by adding their capacities, while other
 * bars, bar items and pieces are appended. Groups compare by id and finish for equality, and sort
 * by cropper index, then id.
 */
package BestFit;

import com.mirivia.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Gruppo di pezzi da tagliare a misura
 */
public final class PieceGroup implements Serializable, Comparable
{

    public String m_id;
    public String m_finish;
    public String m_descr;
    public int m_cropperIdx;
    public int m_sheetCount;
    public double m_weight = 0;
    
    public double m_maxLen;
    public double m_avgCost;
    public String m_extra;
    
    /**
     * Kept private, but pieces() returns this same list, so callers can change it directly.
     */
    private final ArrayList<StockPiece> m_pieces = new ArrayList<>();
    private final ArrayList<Bar> m_bars = new ArrayList<>();

    public ArrayList<BarItem> m_barItems = new ArrayList<>();

    //-----------------------------------------------------------------------------------
    public PieceGroup()
    {
    }
    
    //-----------------------------------------------------------------------------------
    public PieceGroup(PieceGroup other)
    {
        // Level 0 keeps each stock piece as it is instead of replacing it with a child.
        this(other, 0);
    }

    //-----------------------------------------------------------------------------------
    public PieceGroup(PieceGroup other, int nMergeLevel)
    {
        m_id = other.m_id;
        m_finish = other.m_finish;
        m_descr = other.m_descr;
        m_cropperIdx = other.m_cropperIdx;
        m_sheetCount = other.m_sheetCount;
        m_avgCost = other.m_avgCost;
        m_weight = other.m_weight;
        m_maxLen = other.m_maxLen;
        m_extra = other.m_extra;
        Utils.copyList(other.m_bars, m_bars);
        for (BarItem item : other.m_barItems)
            m_barItems.add(new BarItem(item, nMergeLevel));

        for (StockPiece sp : other.m_pieces)
        {
            // with a merge level, the child piece of that level takes the place of the piece
            if (nMergeLevel > 0)
            {
                // The child at index nMergeLevel - 1 takes the parent's references and replaces
                // it. The group's id, finish and description are then overwritten from that child,
                // so with several pieces the last one processed wins. A piece with fewer children
                // than the level throws IndexOutOfBoundsException.
                StockPiece last = sp.m_children.get(nMergeLevel - 1);
                last.m_rifB = sp.m_rifB;
                last.m_rifA = sp.m_rifA;
                sp = last;
                m_id = sp.m_code;
                m_finish = sp.m_finish;
                m_descr = sp.m_descrizione;
            }
            addPiece(sp);
        }
        // Ordered by StockPiece.compareTo: code, then length within tolerance, then reference.
        Collections.sort(m_pieces);
    }

    //-----------------------------------------------------------------------------------
    public final Bar bar(int i)
    {
        return m_bars.get(i);
    }
    
    //-----------------------------------------------------------------------------------
    public final ArrayList<StockPiece> pieces()
    {
        return m_pieces;
    }
    
    //-----------------------------------------------------------------------------------
    public final int barCount()
    {
        return m_bars.size();
    }
    
    //-----------------------------------------------------------------------------------
    final ArrayList<Bar> bars()
    {
        return m_bars;
    }
    
    //-----------------------------------------------------------------------------------
    final void addPiece(StockPiece sp)
    {
        m_pieces.add(sp);
    }
    
    //-----------------------------------------------------------------------------------
    public final double barLength(int idx, boolean bUseQty)
    {
        // The reference offsets come only from the first piece, so an empty piece list throws
        // here.
        StockPiece p = m_pieces.get(0);
        Bar b;
        // Flagged bars add no offsets. Example: length 6000 with rifA 10 and rifB 15 gives 6025
        // for an unflagged bar and 6000 for a flagged one.
        double q = (b = bar(idx)).length + (b.flagged ? 0 : 1) * (p.m_rifA + p.m_rifB);
        if (bUseQty)
            q *= b.capacity / 1000.0;
        return q;
    }
    
    //-----------------------------------------------------------------------------------
    final void clear()
    {
        m_sheetCount = 0;
        m_avgCost = m_weight = 0;
        m_pieces.clear();
        m_bars.clear();
        m_barItems.clear();
    }

    //-----------------------------------------------------------------------------------
    public static void mergeAll(PieceGroup group, List<PieceGroup> list)
    {
        // The lambda merges b into a, the group already in the list.
        Utils.addOrMerge(group, list, (a, b) ->
        {
            a.m_sheetCount += b.m_sheetCount;
            // This weighted average must be taken before a.m_weight is updated. Example: cost 2 at
            // weight 10 and cost 4 at weight 30 give (20 + 120) / 40 = 3.5. If both weights are 0,
            // the result is NaN.
            a.m_avgCost = (a.m_avgCost * a.m_weight + b.m_avgCost * b.m_weight) / (a.m_weight + b.m_weight);
            a.m_weight += b.m_weight;
            for (Bar nb : b.m_bars)
            {
                boolean bAdd = true;
                for (int nbar = 0; nbar < a.m_bars.size(); ++nbar)
                {
                    Bar mb;
                    // A bar matches only when its length is near and its flag is equal. The first
                    // match absorbs its capacity; otherwise a copy is appended.
                    if (Utils.isNear(nb.length, (mb = a.bar(nbar)).length) && nb.flagged == mb.flagged)
                    {
                        mb.capacity += nb.capacity;
                        bAdd = false;
                        break;
                    }
                }
                if (bAdd)
                    a.m_bars.add((Bar) nb.copy());
            }

            for (BarItem bi : b.m_barItems) // copyList would clear a's own bar items
                a.m_barItems.add((BarItem) bi.copy());

            // Pieces are appended by reference and the list is not re-sorted.
            for (StockPiece sp : b.m_pieces)
                a.m_pieces.add(sp);
        });
    }

    //-----------------------------------------------------------------------------------
    public final boolean pruneItems(BestFit fit)
    {
        // Removes every bar item for which removeNonFitting returns true. The method then reports
        // true when no bar item is left.
        m_barItems.removeIf(bi -> bi.removeNonFitting(fit));

        return m_barItems.isEmpty();
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final boolean equals(Object o)
    {
        if (!(o instanceof PieceGroup))
            return false;

        PieceGroup gr = (PieceGroup) o;
        // Only id and finish take part, the same two fields used by hashCode. A null m_id or
        // m_finish on this group throws NullPointerException.
        return m_id.equals(gr.m_id) && m_finish.equals(gr.m_finish);
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final int hashCode()
    {
        int hash = 3;
        hash = 31 * hash + Objects.hashCode(this.m_finish);
        hash = 31 * hash + Objects.hashCode(this.m_id);
        return hash;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final int compareTo(Object o)
    {
        PieceGroup gr = (PieceGroup) o;
        // Cropper indices are compared by subtraction, with ties broken by id order.
        return gr.m_cropperIdx != m_cropperIdx ? m_cropperIdx - gr.m_cropperIdx : m_id.compareTo(gr.m_id);
    }

}
