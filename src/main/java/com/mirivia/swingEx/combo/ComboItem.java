/*
 * Wraps an arbitrary value for display in a combobox, carrying display text, tooltip, icon, indent
 * index and an enabled flag. Every constructor funnels through assign with indent 0. equals and
 * hashCode look only at the wrapped value, so an item also equals a bare value equal to it.
 * compareTo orders items by their displayed text, ignoring case.
 */
package com.mirivia.swingEx.combo;

/**
 * Combobox item wrapping a value with optional description, tooltip and icon
 */
public class ComboItem<T> implements ItemDecoration, Toggleable, Comparable {

    private boolean enabled = true;

    public T value;
    private String description;
    private String tooltip;
    private javax.swing.Icon icon;
    private int index;

    /**
     * Being final, it cannot be overridden, so calling it from the constructors always runs this
     * body; it leaves the enabled flag untouched.
     */
    public final void assign(T value, String description, String tooltip,
            javax.swing.Icon icon, int index) {
        this.value = value;
        this.description = description;
        this.tooltip = tooltip;
        this.icon = icon;
        this.index = index;
    }

    public ComboItem(T value, String description, String tooltip,
            javax.swing.Icon icon) {
        assign(value, description, tooltip, icon, 0);
    }

    public ComboItem(T value, String description, String tooltip) {
        assign(value, description, tooltip, null, 0);
    }

    /**
     * The description doubles as the tooltip.
     */
    public ComboItem(T value, String description) {
        assign(value, description, description, null, 0);
    }

    public ComboItem(T value) {
        assign(value, null, null, null, 0);
    }
    
    public ComboItem(T value, boolean enabled) {
        assign(value, null, null, null, 0);
        // Set after assign, because assign never touches the enabled flag.
        this.enabled = enabled;
    }

    /**
     * Comboboxes use equals() when looking for items within the popup menu
     *
     */
    @Override
    public boolean equals(Object another) {
        // A null-valued item equals null itself or any other item whose value is also null.
        if (value == null) {
            return another == null || ((another instanceof ComboItem)
                    && ((ComboItem) another).value == null);
        }

        if (another == null) {
            return false;
        }

        if (another instanceof ComboItem) {
            return value.equals(((ComboItem) another).value);
        }

        // Lets a raw value match an item, e.g. new ComboItem<>("a", "Alpha").equals("a") is true.
        return value.equals(another);
    }

    /**
     * Consistent with equals(): based on the wrapped value only.
     */
    @Override
    public int hashCode() {
        // A null value hashes to 91.
        return 91 + (value != null ? value.hashCode() : 0);
    }

    /**
     * ItemDecoration interface support
     */
    @Override
    final public int getIndex() { return index; }

    @Override
    final public javax.swing.Icon getIcon() { return icon; }

    @Override
    public String toString() {
        // Falls back to the value's own text; if both description and value are null, this throws
        // NullPointerException.
        return description != null ? description : value.toString();
    }

    @Override
    final public String getTooltip() { return tooltip; }

    @Override
    final public java.awt.Color getColor() { return null; }

    /**
     * Toggleable interface support
     */
    final public void setEnabled(boolean enable) { this.enabled = enable; }

    @Override
    public boolean isEnabled() {
        return enabled;
    }


    @Override
    public int compareTo(Object t) {
        // Comparing "apple" with "Banana" gives a negative result; an argument that is not a
        // ComboItem throws ClassCastException.
        ComboItem<T> ci = this;
        ComboItem<T> other = (ComboItem<T>)t;
        return ci.toString().compareToIgnoreCase(other.toString());
    }
}
