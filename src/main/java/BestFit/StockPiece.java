/*
 * Describes one stock piece: its code, angles, lengths, cost and weight data, plus child pieces
 * and works. It provides Piece's matching and merging. matches checks code, finish, type and
 * reference; sameAs also checks angles, length within tolerance and edge. equals holds only for
 * pieces without works. compareTo sorts by code, then length, then reference. It can also cost a
 * length, draw an icon and report the remaining length.
 */
package BestFit;

import Comps.Accessory.Works;
import Comps.ArchiveIf;
import Comps.compsarchive.ArchiveIcons;
import Comps.compsarchive.RecordSection;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Objects;

public final class StockPiece extends Piece implements Utils.Copyable
{
    /**
     * Loaded once, when the class initialises, from the BestFit resource bundle.
     */
    public static final String SIDES_LABEL = BestFit.res.getString("Sides");

    public String    m_lotNo;
    public String    m_comment;
    public double    m_angleL;
    public double    m_angleR;
    public double    m_barLen;
    public double    m_cutAllow;
    public double    m_stockLen;
    public double    m_length;
    public double    m_weightFactor;
    public double    m_minScrap;
    public double    m_peso;
    public double    m_cost;
    public double    m_unitWeight;
    public double    m_stockPrice;
    public double    m_rifA;
    public double    m_rifB;
    public double    m_scrap45;
    public double    m_scrap90;
    public double    m_yield;
    /**
     * Consumed length; remainder() subtracts it from m_length.
     */
    double           m_usedLen;
    public double[]  m_quote;
    public Color     m_color;
    public ArchiveIf.Use m_type;
    public boolean   m_bReversibile;
    public int       m_sideCount;
    public int       m_fixedCount;
    public int       m_edge;
    public int       m_side;
    public String   m_material;
    public int       m_wingIdx;
    public int       m_lineIdx;
    public int       m_qty;
    public int       m_pieces;
    public int       m_orderNo;
    public String   m_client;
    public boolean   m_mirror;
    public boolean   m_bLocked;
    public String   m_note;
    public RecordSection.Orientation m_orientation;
    /**
     * PieceGroup's copy constructor picks from this list by merge level.
     */
    public ArrayList<StockPiece> m_children = new ArrayList<>();
    public ArrayList<Works> m_works = new ArrayList<>();
    public ArrayList<Double> m_diffs = new ArrayList<>();
    
    
    //-----------------------------------------------------------------------------------
    @Override
    public final String key() { return Integer.toString(m_qty);}
    
    //-----------------------------------------------------------------------------------
    @Override
    public final Utils.Copyable copy()
    {
        // If cloning fails, the exception is swallowed and null is returned, so callers can
        // receive null.
        try
        {
            return (StockPiece) clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    //-----------------------------------------------------------------------------------
    public final double remainder() { return m_length - m_usedLen; }
    
    //-----------------------------------------------------------------------------------
    @Override
    public final void merge(Piece p, int op)
    {
        StockPiece pi = (StockPiece)p;
        
        // Op 0 adds quantity and piece count and keeps the smaller minimum scrap. Op 1 sums price,
        // cost and length, adds pi's weight scaled by its length in thousandths, and takes pi's
        // piece count. Any other op changes nothing.
        switch (op)
        {
            case 0:
                if (m_minScrap > pi.m_minScrap) m_minScrap = pi.m_minScrap;
                m_qty += pi.m_qty;
                m_pieces += pi.m_pieces;
                break;
                
            case 1:
                m_price += pi.m_price;
                m_cost += pi.m_cost;
                m_length += pi.m_length;
                m_peso += pi.m_peso * pi.m_length / 1000;
                m_pieces = pi.m_pieces;
                break;
                
            case 2:
                // Example: with m_pieces 2, pi.m_qty 3 and pi.m_pieces 6, the check passes, and a
                // pi length of 500 adds 1500 to m_length.
                if ((pi.m_qty * m_pieces) != pi.m_pieces)
                    throw new IllegalArgumentException();
                
                m_length += pi.m_qty * pi.m_length;
                m_price += pi.m_price * pi.m_qty;
                m_cost += pi.m_cost * pi.m_qty;
                break;
        }
    }
    
    //-----------------------------------------------------------------------------------
    public final double cost(double length)
    {
        // A positive fixed count replaces m_peso with 1. Example: m_peso 2.5, m_unitWeight 4 and
        // length 3 give 30 normally, or 12 with a fixed count.
        return (m_fixedCount > 0 ? 1 : m_peso) * m_unitWeight * length;
    }
    
    //-----------------------------------------------------------------------------------
    public final BufferedImage render(int sz)
    {
        // The vertical scale is 1 when mirrored and -1 otherwise.
        return ArchiveIcons.createIcon(m_code, new Dimension(sz, sz), m_orientation.ordinal(),
                new RealPoint(1.0, m_mirror ? 1.0 : -1.0));
    }
    
    //-----------------------------------------------------------------------------------
    @Override
    public final boolean matches(Piece p)
    {
        // p is cast to StockPiece, so passing another Piece subclass throws ClassCastException.
        return m_code.equals(p.m_code)
                && m_finish.equals(p.m_finish)
                && m_type == ((StockPiece)p).m_type
                && m_rif.compareTo(p.m_rif) == 0;
    }
    
    //-----------------------------------------------------------------------------------
    public final boolean sameAs(StockPiece p)
    {
        // Adds tolerant checks on both angles and the length, plus an exact edge check, on top of
        // matches.
        return matches(p)
                && Utils.isNearlyEqual(m_angleL, p.m_angleL)
                && Utils.isNearlyEqual(m_angleR, p.m_angleR)
                && Utils.isNear(m_length, p.m_length)
                && m_edge == p.m_edge;
    }
    
    //-----------------------------------------------------------------------------------
    @Override
    public final boolean equals(Object o)
    {
        if (!(o instanceof StockPiece))
            return false;

        StockPiece p = (StockPiece)o;
        // A piece that has works is never equal to anything, itself included.
        return (p.m_works.isEmpty() && m_works.isEmpty() && sameAs(p));
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final int hashCode()
    {
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.m_code);
        hash = 17 * hash + Objects.hashCode(this.m_rif);
        // Angles and length are left out: equals compares them within a tolerance.
        hash = 17 * hash + (byte)this.m_type.ordinal();
        hash = 17 * hash + this.m_edge;
        // equals requires both works lists to be empty, so equal pieces also hash the same here.
        hash = 17 * hash + Objects.hashCode(this.m_works);
        return hash;
    }

    // sort by code, then length, then reference
    //-----------------------------------------------------------------------------------
    @Override
    public final int compareTo(Object o)
    {
        StockPiece p = (StockPiece) o;
        int i = m_code.compareTo(p.m_code);
        if (i == 0)
        {
            // Lengths within the isNear tolerance count as equal, and the reference then decides;
            // otherwise the sign of the difference does.
            double d = m_length - p.m_length;
            if (Utils.isNear(d, 0))
            {
                i = m_rif.compareTo(p.m_rif);
            }
            else if (d > 0)
                i = 1;
            else
                i = -1;
        }
        return i;
    }


}
