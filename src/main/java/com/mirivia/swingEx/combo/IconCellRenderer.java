/*
 * Renders list and combobox cells by restyling one reused label per call. It takes its state from
 * the value: text from toString, enabled state from Toggleable, and icon, indent, tooltip and
 * color from ItemDecoration. A negative index means the combobox's own display area. That area
 * gets no indent, and its tooltip and color may also go to tooltipTarget.
 */
package com.mirivia.swingEx.combo;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * This class implements ListCellRenderer with support of ItemDecoration
 * interface
 */
final public class IconCellRenderer<E> extends javax.swing.JLabel
        implements javax.swing.ListCellRenderer<E> {

    private static final javax.swing.border.Border raisedBorder
            = BorderFactory.createRaisedBevelBorder();

    /**
     * Cache of left paddings at 16 pixels per level: entry i pads 16*(i+1), and indent n uses
     * entry n-1, so indent 3 gives 48 pixels. Indents above 20 build a new border on each call.
     */
    private static final javax.swing.border.Border[] indentBorders;

    static {
        indentBorders = new javax.swing.border.Border[20];
        Arrays.setAll(indentBorders,
                i -> new javax.swing.border.EmptyBorder(0, 16 * (i + 1), 0, 0));
    }

    /**
     * When set, tooltip updates for the combobox display area go to this component instead of the
     * label.
     */
    private javax.swing.JComponent tooltipTarget = null;
    private boolean bordered = false;
    /**
     * Only affects the display area (negative index); popup rows always show their icon.
     */
    private boolean showIcons = true;
    private boolean alwaysShowTooltip = false;

    public IconCellRenderer() {
        this(javax.swing.SwingConstants.CENTER);
    }

    private IconCellRenderer(int position) {
        this(false, 0);
    }

    public IconCellRenderer(boolean bordered) {
        this(bordered, 0, 0);
    }

    private IconCellRenderer(boolean bordered, int position) {
        this(false, false, position, position);
    }

    private IconCellRenderer(boolean bordered, int textPosition, int alignment) {
        this(bordered, false, 0, 0);
    }

    private IconCellRenderer(boolean bordered, boolean alwaysShowTooltip, int textPosition, int alignment) {
        this.bordered = bordered;
        this.alwaysShowTooltip = false;
        setOpaque(true);
        setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        setHorizontalTextPosition(textPosition);
        setHorizontalAlignment(alignment);
    }

    public IconCellRenderer(javax.swing.JComponent tooltipTarget, boolean showIcons) {
        this.tooltipTarget = tooltipTarget;
        this.showIcons = showIcons;
        setOpaque(true);
    }

    @Override
    public final Component getListCellRendererComponent(JList<? extends E> list, E value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // Only text, icon and tooltip are cleared. Colors, border and enabled state stay as the
        // previous cell left them, since the label is reused.
        if (value == null) {
            setText(null);
            setIcon(null);

            if (tooltipTarget != null) {
                tooltipTarget.setToolTipText(null);
            } else {
                setToolTipText(null);
            }

            return this;
        }

        setText(value.toString());

        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        // Non-Toggleable values keep whatever enabled state the previous cell set.
        if (value instanceof Toggleable) {
            Toggleable toggleable = (Toggleable) value;
            setEnabled(toggleable.isEnabled());
        }

        if (value instanceof ItemDecoration) {
            ItemDecoration decoration = (ItemDecoration) value;
            setIcon((index >= 0 || showIcons) ? decoration.getIcon() : null);

            // The display area is never indented.
            int indent = index < 0 ? 0 : decoration.getIndex();
            Border indentBorder = null;

            if (indent > 0) {
                indentBorder = indent <= 20 ? indentBorders[indent - 1]
                        : new javax.swing.border.EmptyBorder(0, indent * 16, 0, 0);
            }

            // With bordered set, the bevel is drawn outside and the indent padding inside it.
            if (bordered) { // Raised border around each item
                if (indentBorder != null) {
                    indentBorder = new javax.swing.border.CompoundBorder(
                            raisedBorder,
                            indent <= 20 ? indentBorders[indent - 1] : new javax.swing.border.EmptyBorder(0, indent * 16, 0, 0));
                } else {
                    indentBorder = raisedBorder;
                }
            }

            // A null border removes any border left from the previously rendered cell.
            setBorder(indentBorder);

            if (index < 0 && tooltipTarget != null && isSelected) {
                tooltipTarget.setToolTipText(decoration.getTooltip());
            }

            // alwaysShowTooltip is always false in the shown constructors, so only the selected
            // row carries a tooltip on the label.
            if (isSelected || alwaysShowTooltip) {
                setToolTipText(decoration.getTooltip());
            } else {
                setToolTipText(null);
            }

            java.awt.Color color = decoration.getColor();
            if (color != null) {
                // Overrides the selection foreground set above, even on selected rows.
                setForeground(color);

                // Negative index: the value shown in the combobox itself
                if (index < 0 && tooltipTarget != null) {
                    tooltipTarget.setForeground(color);
                }
            }
        } else {
            // Plain values use their own text as the tooltip of the selected row.
            if (isSelected) {
                setToolTipText(value.toString());
            } else {
                setToolTipText(null);
            }
        }

        setFont(list.getFont());
        return this;
    }
}
