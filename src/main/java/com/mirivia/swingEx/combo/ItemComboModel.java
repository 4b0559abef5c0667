package com.mirivia.swingEx.combo;

import java.util.stream.Stream;

/**
 * Combobox model of ComboItem entries.
 */
public class ItemComboModel<T> extends ItemListModel<ComboItem<T>> {

    public ItemComboModel(Stream<ComboItem<T>> items) {
        super(items);
    }
}
