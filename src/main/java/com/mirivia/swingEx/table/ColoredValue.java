/*
 * Pairs a comparable value with an index and a color; only the value has a public getter, while
 * the index and color are package-visible fields.
 */
package com.mirivia.swingEx.table;

import java.awt.Color;

public final class ColoredValue<T extends Comparable> {

    T value;
    int index;
    Color color;

    public ColoredValue(T lValue, int lIndex, Color lColor) {
        value = lValue;
        index = lIndex;
        color = lColor;
    }

    public final T getValue() {
        return value;
    }
}
