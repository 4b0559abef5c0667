package com.mirivia.swingEx.combo;

import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * Combobox with searchable items and support of ItemDecoration interface
 *
 */
public class SearchableComboBox<E> extends JComboBox<E> {

    private javax.swing.Timer tipTimer;
    private String subString = "";
    private transient Popup popup = null;
    private javax.swing.JToolTip tipWidget;

    public SearchableComboBox() {
        setupTypeAhead(true);
    }

    public SearchableComboBox(java.util.stream.Stream<E> items) {
        super(new ItemListModel<E>(items));
        setupTypeAhead(true);
    }

    /**
     * Selects the list element equal to the given object, unless the object is
     * null, a ComboItem, or typed text of an editable combobox with no selection.
     */
    @Override
    public void setSelectedItem(Object anObject) {
        // Other objects, such as bare values, are swapped for the first element equal to them, so
        // a ComboItem wrapping that value is found. If nothing matches, the selection becomes
        // null.
        if (anObject == null || anObject instanceof ComboItem
                || (isEditable() && getSelectedIndex() < 0)) {

            super.setSelectedItem(anObject);
            return;
        }

        super.setSelectedItem(IntStream.range(0, getModel().getSize())
                .mapToObj(i -> getModel().getElementAt(i))
                .filter(item -> item.equals(anObject))
                .findFirst().orElse(null));
    }

    /**
     * Gets value of the selected item, i.e. item.value when item is ComboItem
     * or item it self for regular combobox
     *
     */
    final public Object getValue() {
        Object v = getSelectedItem();
        return v instanceof ComboItem ? ((ComboItem) v).value : v;
    }

    /**
     * Setup a simple type ahead search for ComboBox, which shows a tooltip-like
     * popup at combobox to indicate what the user has typed.
     */
    private void setupTypeAhead(boolean ahead) {
        // Clears the typed text and dismisses the popup
        tipTimer = new Timer(2000, ev -> {
            subString = "";
            if (popup != null) {
                popup.hide();
                popup = null;
            }
        });
        tipTimer.setRepeats(false);

        setRenderer(new IconCellRenderer<E>(this, true));

        setKeySelectionManager((char aKey, javax.swing.ComboBoxModel<?> aModel) -> {
            // Other keys neither select nor extend the typed text.
            if (!Character.isLetterOrDigit(aKey)) {
                return -1;
            }

            int current = -1;

            Object item = aModel.getSelectedItem();
            if (item != null) {
                // The current position is found by reference, not by equals.
                current = IntStream.range(0, aModel.getSize())
                        .filter(i -> {
                            if (item == aModel.getElementAt(i)) {
                                return true;
                            }
                            return false;
                        }).findFirst().orElse(-1);
            }

            if (popup == null) { // No popup is alive
                PopupFactory pf = PopupFactory.getSharedInstance();
                // getLocationOnScreen needs the combobox to be showing. The popup covers the
                // combobox at its own size.
                java.awt.Point convertedPoint = getLocationOnScreen();
                tipWidget = new JToolTip();
                tipWidget.setComponent(this);
                tipWidget.setPreferredSize(getSize());
                popup = pf.getPopup(this, tipWidget,
                        convertedPoint.x, convertedPoint.y);
            }

            tipTimer.restart();
            boolean reset = subString.isEmpty();
            subString += String.valueOf(aKey).toLowerCase();

            tipWidget.setTipText(subString);
            popup.show();
            // A fresh search starts after the current item. A continued one re-tests the current
            // item, so typing more letters can keep it. Example: current 3 and "a" starts at 4;
            // then "ab" starts at 3.
            int size = aModel.getSize();
            if (size == 0) {
                return -1;
            }
            int next = (current + (reset ? 1 : 0)) % size;
            // This is the item before current, wrapping around. A fresh search stops after testing
            // it; a continued search stops on reaching it, without testing it.
            int last = (current + size - 1) % size;

            do {
                Object val = aModel.getElementAt(next);
                if (val != null && val.toString() != null) {
                    // Spaces are dropped from the item text. The typed text is used as a regular
                    // expression matched anywhere in it.
                    String valstr = val.toString().toLowerCase().replaceAll(" ", "");
                    if (!valstr.isEmpty() && valstr.matches(".*" + subString + ".*")) {
                        return next;
                    }
                }

                if (reset && next == last) {
                    break;
                }
                next = (next + 1) % size;
            } while (reset || next != last);

            return -1;
        });
    }
}
