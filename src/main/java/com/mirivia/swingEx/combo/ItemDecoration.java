package com.mirivia.swingEx.combo;

/**
 * Allows ComboItem and other items to contain additional information
 */
public interface ItemDecoration {

    /**
     * Image to be shown before the item text in IconCellRenderer.
     * Default (null) means no image.
     */
    default javax.swing.Icon getIcon() {
        return null;
    }

    /**
     * Indent for text in IconCellRenderer to create tree-like structure.
     * Zero means no indent. No effect on the value shown in the combobox itself.
     *
     */
    default int getIndex() {
        // Each level adds 16 pixels of left indent in IconCellRenderer.
        return 0;
    }

    /**
     * Tooltip for items with icons in IconCellRenderer and in the selected item
     * of the combobox
     */
    default String getTooltip() {
        return null;
    }

    /**
     * Get color for item in IconCellRenderer.
     */
    default java.awt.Color getColor() {
        // When non-null, this colour replaces the item's foreground, and for the closed value also
        // the tooltip target's foreground.
        return null;
    }
}
