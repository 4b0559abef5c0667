/*
 * Serves a JList by reading size and elements straight from a backing list; it fires no change
 * events, so views are not told when that list is altered.
 */
package com.mirivia.swingEx.checklist;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;

/**
 * The entries of a CheckList. The List constructor keeps the caller's list.
 */
public class ItemListModel<E extends Selectable> extends AbstractListModel<E> {

    private final List<E> items;

    public ItemListModel(List<E> items) {
        this.items = items;
    }

    public ItemListModel(Stream<E> stream) {
        // The stream is consumed here, into a new list that only this model holds.
        this(stream.collect(Collectors.toList()));
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public E getElementAt(int index) {
        return items.get(index);
    }
}
