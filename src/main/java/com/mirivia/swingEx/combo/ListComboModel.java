package com.mirivia.swingEx.combo;

import java.util.stream.Stream;

/**
 * Combobox model of plain texts, chosen by position.
 */
public class ListComboModel extends ItemListModel<String> {

    public ListComboModel(Stream<String> items) {
        super(items);
    }
}
