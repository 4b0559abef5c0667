package com.mirivia.swingEx.checklist;

import com.mirivia.swingEx.combo.ItemDecoration;
import com.mirivia.swingEx.combo.Toggleable;

import javax.swing.Icon;

/**
 * A labelled entry of a CheckList or RadioList, with its check mark, an enabled flag, an optional
 * icon and an optional id (the key the entry stands for, when the label is only its text).
 */
public class CheckItem implements Selectable, Toggleable, ItemDecoration {

    private final String id;
    private final String text;
    private final Icon icon;
    private boolean selected;
    private boolean enabled = true;

    public CheckItem(String text) {
        this(null, text, false, null);
    }

    public CheckItem(String text, boolean selected) {
        this(null, text, selected, null);
    }

    public CheckItem(String text, boolean selected, Icon icon) {
        this(null, text, selected, icon);
    }

    public CheckItem(String id, String text) {
        this(id, text, false, null);
    }

    private CheckItem(String id, String text, boolean selected, Icon icon) {
        this.id = id;
        this.text = text;
        this.selected = selected;
        this.icon = icon;
    }

    public final String getId() {
        return id;
    }

    @Override
    public final boolean isSelected() {
        return selected;
    }

    @Override
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
