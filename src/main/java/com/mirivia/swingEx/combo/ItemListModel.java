package com.mirivia.swingEx.combo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/**
 * This model supports Toggleable items. If an object selected, which is
 * implementing interface <code>com.mirivia.swingEx.combo.Toggleable</code> and
 * returns false on the <code>isEnabled()</code> call, the next item on the list
 * will be selected, if any.
 */
public class ItemListModel<E> extends AbstractListModel<E>
        implements Serializable, MutableComboBoxModel<E> {

    /**
     * The List constructor shares the caller's list, so outside changes to it show here without
     * list events.
     */
    private List<E> items;
    /**
     * Typed as Object because setSelectedItem accepts any object, not only list elements.
     */
    private Object selected;

    /**
     * Constructs an empty <code>ItemListModel</code> object.
     */
    public ItemListModel() {
        items = new ArrayList<>();
    }

    /**
     * Constructs a ItemListModel object initialized with an array of objects
     *
     */
    public ItemListModel(E[] items) {
        this.items = new ArrayList<>(items.length);
        this.items.addAll(Arrays.asList(items));

        // A non-empty array starts with its first element selected.
        if (this.items.size() > 0) {
            selected = getElementAt(0);
        }
    }

    /**
     * Constructs a ItemListModel object that contains the elements of a list.
     * This constructor keeps the external reference of the list - data is no
     * copied.
     */
    public ItemListModel(List<E> v) {
        items = v;

        if (items.size() > 0) {
            selected = getElementAt(0);
        }
    }

    /**
     * Constructs a ItemListModel object that is built from the elements of a
     * stream.
     */
    public ItemListModel(Stream<E> stream) {
        this(stream.collect(Collectors.toList()));
    }

    /**
     * Override it to search for the element among items of the list.
     */
    public E findItem(String text) {
        return null;
    }

    /**
     * If given object is <code>com.mirivia.swingEx.combo.Toggleable</code> and
     * returns false on the <code>isEnabled</code> call, the next item in the
     * list will be selected. If no items have <code>isEnabled</code> true,
     * nothing will be changed
     */
    @Override
    public void setSelectedItem(Object anObject) {
        if (anObject instanceof Toggleable) {
            Toggleable toggleable = (Toggleable) anObject;
            if (!toggleable.isEnabled()) {
                // The search starts after the disabled item and wraps around. Example: size 4 with
                // item 2 disabled tests 3, 0 and 1. If none is enabled, the selection is left
                // unchanged.
                int selectedIndex = getIndexOf(anObject);
                anObject = null;
                int remaining = selectedIndex < 0 ? getSize() : getSize() - 1;
                int index = remaining > 0 ? (selectedIndex + 1) % getSize() : 0;
                while (remaining-- > 0) {
                    Object item = getElementAt(index);
                    if (item instanceof Toggleable) {
                        Toggleable toggleable1 = (Toggleable) item;
                        if (!toggleable1.isEnabled()) {
                            index = (index + 1) % getSize();
                            continue;
                        }
                    }
                    anObject = item;
                    break;
                }

                if (anObject == null) {
                    return;
                }
            }
        }

        // Listeners hear only real changes, judged by equals; the range -1, -1 is the combobox
        // convention for a selection change.
        if ((selected != null && !selected.equals(anObject))
                || (selected == null && anObject != null)) {
            selected = anObject;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public E getElementAt(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index < 0 || index >= items.size()) {
            return null;
        }

        return items.get(index);
    }

    final public int getIndexOf(Object anObject) {
        return items.indexOf(anObject);
    }

    @Override
    public void addElement(E anObject) {
        items.add(anObject);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);

        // The first non-null element added to an empty model with no selection becomes selected.
        if (items.size() == 1 && selected == null && anObject != null) {
            setSelectedItem(anObject);
        }
    }

    @Override
    public void insertElementAt(E anObject, int index) {
        items.add(index, anObject);
        // Unlike addElement, this never selects the inserted element.
        fireIntervalAdded(this, index, index);
    }

    @Override
    public void removeElementAt(int index) {
        // Removing the selected element (same reference) first moves the selection to the previous
        // element, or to the next one at index 0. Removing the only element leaves no selection.
        // The selection event fires before the removal event.
        if (getElementAt(index) == selected) {
            if (index == 0) {
                setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
            } else {
                setSelectedItem(getElementAt(index - 1));
            }
            if (getElementAt(index) == selected) {
                setSelectedItem(null);
            }
        }

        items.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    @Override
    public void removeElement(Object anObject) {
        // Objects not in the list are ignored.
        int index = items.indexOf(anObject);
        if (index != -1) {
            removeElementAt(index);
        }
    }
}
