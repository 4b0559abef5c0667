/*
 * Combobox whose items depend on the value selected in a master combobox. bind stores the master,
 * an item loader and a converter. After that, every master action or master model change rebuilds
 * this box's model by applying the loader to the master's value. setInput works in the reverse
 * direction, choosing the master entry that matches an item of this box.
 */
package com.mirivia.swingEx.combo;

import java.util.function.Function;
import java.util.stream.Stream;

public class LinkedComboBox<I> extends SearchableComboBox<I> {

    private SearchableComboBox<?> master;
    private boolean selectFirst = true;
    private Function<Object, Stream<I>> itemSource;
    private Function inputConverter;

    private void initialize() {
        if (itemSource != null) {
            // A null master value yields an empty model; otherwise the loader's stream is
            // collected into a fresh model each time.
            setModel(master.getValue() == null ? new ItemListModel<I>()
                    : new ItemListModel<I>(itemSource.apply(master.getValue())));
        }
    }

    final public void setInput(Object aSelectedItem) {
        if (inputConverter != null && aSelectedItem != null) {
            // Maps an item of this box to the master's key; selecting that key in the master
            // triggers the listener registered in bind, which refills this box.
            Object inputKey = inputConverter.apply(aSelectedItem);

            if (inputKey != null) {
                master.setSelectedItem(inputKey);
            }
        }
    }

    final public void bind(SearchableComboBox<?> sourceCombobox,
            Function<Object, Stream<I>> itemLoader, Function converter) {

        master = sourceCombobox;
        itemSource = itemLoader;
        inputConverter = converter;
        master.addPropertyChangeListener("model", ev -> {
            initialize();
        });
        master.addActionListener(ev -> {
            initialize();
            // After a refill the first item is selected; an empty model clears the selection with
            // index -1.
            if (selectFirst && getModel().getSize() > 0) {
                setSelectedIndex(0);
            } else {
                setSelectedIndex(-1);
            }
        });
    }
}
