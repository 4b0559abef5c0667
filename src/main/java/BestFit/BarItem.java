/*
 * Describes a candidate bar entry holding a size, fill, price and an ordered list of FitItems.
 * Items are added in order, pruned by removeNonFitting against a BestFit, and deep-copied item by
 * item by the copy constructor and copy. compareTo ranks entries by their item lists first and
 * then by price.
 */
package BestFit;

import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BarItem implements Utils.Copyable, Comparable {

    public BarItem() {}

    /**
     * Each FitItem is rebuilt using expType. copy() uses expType 0 for the same purpose.
     */
    BarItem(BarItem it, int expType) {
        size = it.size;
        fill = it.fill;
        price = it.price;
        rotated = it.rotated;
        locked = it.locked;
        index = it.index;
        for (FitItem fi : it.fitItems) {
            addFitItem(new FitItem(fi, expType));
        }
    }

    public double fill;
    public double size;
    public double price;
    public boolean rotated;
    public boolean locked;
    public int index;
    /**
     * getFitItems hands out this live list, so callers who change it change this entry.
     */
    private ArrayList<FitItem> fitItems = new ArrayList<>();

    final void addFitItem(FitItem item) {
        fitItems.add(item);
    }

    /**
     * Returns true when no item is left, which tells the caller that the entry has become empty.
     */
    final boolean removeNonFitting(BestFit fit) {
        fitItems.removeIf(item -> {
            return !item.isAllowed(fit);
        });

        return fitItems.isEmpty();
    }

    public final List<FitItem> getFitItems(){ return fitItems;}

    @Override
    public final Utils.Copyable copy() {
        try {
            BarItem i = (BarItem) clone();
            i.fitItems = new ArrayList<>(); // the clone must not share the source's list
            for (FitItem fi : fitItems)
                i.addFitItem(new FitItem(fi,0));
            return i;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Compares items pair by pair and stops at the first difference. If one list is a prefix of
     * the other, the shorter list sorts first: [a,b] against [a,b,c] gives -1. Lists that match in
     * full fall back to price.
     */
    @Override
    public int compareTo(Object o) {
        BarItem item = (BarItem) o;
        BarItem me = this;
        int fitItemsCount = Math.min(me.fitItems.size(), item.fitItems.size());

        int c;
        for (int i = 0; i < fitItemsCount; i++)
            if((c = me.fitItems.get(i).compareTo(item.fitItems.get(i))) != 0) return c;

        if (me.fitItems.size() == item.fitItems.size()) return Double.compare(me.price, item.price);
        return me.fitItems.size()-item.fitItems.size();
    }
}
