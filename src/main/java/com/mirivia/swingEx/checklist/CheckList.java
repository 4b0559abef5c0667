/*
 * Builds check-box lists over models of Selectable items, keeping each mark in the item rather
 * than in the list's selection. Mouse presses and the space key both go through toggle, which
 * subclasses can override. The renderer reads each mark back when painting, so a change shows only
 * after the repaint that toggle or selectAll requests. The optional popup marks or clears every
 * enabled item at once.
 */
package com.mirivia.swingEx.checklist;

import com.mirivia.swingEx.combo.ItemDecoration;
import com.mirivia.swingEx.combo.Toggleable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * A list of Selectable items, each drawn with a check box: a click or the space bar toggles the
 * item under it. Items that are Toggleable and not enabled are drawn disabled and don't toggle.
 */
public class CheckList<E extends Selectable> extends JList<E> {

    /**
     * Supplies the popup's labels; the bundle is loaded once at class initialisation, so a missing
     * bundle fails there.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

    public CheckList(ListModel<E> model) {
        this(model, new JCheckBox(), false);
    }

    public CheckList(List<E> items) {
        this(new ItemListModel<>(items));
    }

    public CheckList(Stream<E> items) {
        this(new ItemListModel<>(items));
    }

    /**
     * Package-private so that RadioList can pass a radio button as the mark and show icons; the
     * public constructors use a check box without icons.
     */
    CheckList(ListModel<E> model, JToggleButton mark, boolean showIcons) {
        super(model);
        // Keeps the highlighted row, which the space key toggles, to one item; the check marks are
        // independent of it.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new CheckRenderer(mark, showIcons));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even below the last one, so the bounds
                // check stops a press in empty space from toggling the last item; popup-trigger
                // presses are left to the menu.
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint()) && !e.isPopupTrigger()) {
                    toggle(index);
                }
            }
        });
        // Binds the space key in the list's focused input map to toggling the highlighted row.
        getInputMap().put(KeyStroke.getKeyStroke(' '), "toggleItem");
        getActionMap().put("toggleItem", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedIndex() >= 0) {
                    toggle(getSelectedIndex());
                }
            }
        });
    }

    /**
     * Items that are not Toggleable count as enabled.
     */
    static boolean isEnabled(Object item) {
        return !(item instanceof Toggleable) || ((Toggleable) item).isEnabled();
    }

    /**
     * Flips the check mark of an enabled item.
     */
    void toggle(int index) {
        E item = getModel().getElementAt(index);
        // Both the list and the item must be enabled; otherwise the press is ignored.
        if (isEnabled() && isEnabled(item)) {
            item.setSelected(!item.isSelected());
            // Only the toggled cell is redrawn, since the model fires no event for a mark kept
            // inside the item.
            repaint(getCellBounds(index, index));
        }
    }

    /**
     * Adds a popup menu that checks or clears every enabled item.
     */
    public final void installPopupListener() {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new AbstractAction(res.getString("Seleziona_tutto")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectAll(true);
            }
        });
        popup.add(new AbstractAction(res.getString("Deseleziona_tutto")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectAll(false);
            }
        });
        setComponentPopupMenu(popup);
    }

    private void selectAll(boolean selected) {
        for (int i = 0; i < getModel().getSize(); i++) {
            E item = getModel().getElementAt(i);
            // Disabled items keep their mark; one repaint afterwards covers all rows.
            if (isEnabled(item)) {
                item.setSelected(selected);
            }
        }
        repaint();
    }

    /**
     * Draws an item as its check mark (a check box or a radio button) followed by its text, and
     * its icon when asked for.
     */
    private final class CheckRenderer extends JPanel implements ListCellRenderer<E> {

        private final JToggleButton mark;
        private final JLabel label = new JLabel();
        private final boolean showIcons;

        CheckRenderer(JToggleButton mark, boolean showIcons) {
            super(new BorderLayout());
            this.mark = mark;
            this.showIcons = showIcons;
            mark.setOpaque(false);
            add(mark, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends E> list, E value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // A row draws disabled when either the list or its item is, matching what toggle
            // allows.
            boolean enabled = list.isEnabled() && CheckList.isEnabled(value);
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            label.setFont(list.getFont());
            label.setText(String.valueOf(value));
            label.setIcon(showIcons && value instanceof ItemDecoration ? ((ItemDecoration) value).getIcon() : null);
            label.setEnabled(enabled);
            mark.setEnabled(enabled);
            // The same mark and label serve every row, so each property is reset on every call; a
            // null value draws unchecked.
            mark.setSelected(value != null && value.isSelected());
            return this;
        }
    }
}
