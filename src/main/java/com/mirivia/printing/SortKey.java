/*
 * Abstract sort key pairing a column index with a group, -1 by default.
 */
package com.mirivia.printing;

/**
 * Holder for a sorting key.
 */
public abstract class SortKey implements Comparable{
    public int index;
    public int group = -1;

    public long combinedKey() {
        // Group 2 with index 5 gives (2 << 32) | 5.
        return ((long)group) << 32 | (long)index;
    }
    public abstract int order();
}
