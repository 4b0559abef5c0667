package com.mirivia.swingEx.checklist;

import java.util.Arrays;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;

/**
 * A CheckList where one item only is checked: the checked item is the list's selection, so
 * selection listeners already see the new choice. Disabled items can't be chosen.
 */
public class RadioList<E extends Selectable> extends CheckList<E> {

    public RadioList(E[] items) {
        this(items, false);
    }

    /**
     * @param showIcons draw each item's icon beside its text
     */
    public RadioList(E[] items, boolean showIcons) {
        super(new ItemListModel<>(Arrays.asList(items)), new JRadioButton(), showIcons);
        DefaultListSelectionModel selection = new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                if (index1 < 0 || index1 >= getModel().getSize() || !isEnabled(getModel().getElementAt(index1))) {
                    return;
                }
                for (int i = 0; i < getModel().getSize(); i++) {
                    getModel().getElementAt(i).setSelected(i == index1);
                }
                super.setSelectionInterval(index1, index1);
            }
        };
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The item given as checked starts selected, before the list draws any item: an item's
        // text may need what its owner sets after building the list.
        if (firstSelectedIndex() >= 0) {
            selection.setSelectionInterval(firstSelectedIndex(), firstSelectedIndex());
        }
        setSelectionModel(selection);
    }

    /**
     * @return the index of the checked item, -1 when none is
     */
    public final int firstSelectedIndex() {
        for (int i = 0; i < getModel().getSize(); i++) {
            if (getModel().getElementAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the item at index (when it is enabled) and unchecks the others.
     */
    public final void selectIndex(int index) {
        setSelectedIndex(index);
        repaint();
    }

    @Override
    void toggle(int index) {
        selectIndex(index);
    }
}
