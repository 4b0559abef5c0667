/*
 * Shows list items in a single horizontal row inside a NavigationBar, with both scroll bars
 * hidden. Without a modifier, navigation callbacks scroll the visible window by one item, and with
 * CTRL by a page. With ALT they instead ask a subclass to move the selection through onMove, and
 * only when selectOnNavigate is set. Each final selection change is checked with isNavigable: if
 * it returns true, onNavigationBlocked is called; otherwise the change is reverted.
 */
package com.mirivia.swingEx.combo;

import com.mirivia.swingEx.NavigationBar;

import java.awt.event.ActionEvent;
import javax.swing.JList;
import javax.swing.ListModel;

public class IconList<E> extends NavigationBar {

    public enum Move {
        first, last, prev, next
    }

    /**
     * Raised just before a reverting setSelectedIndex, so the listener swallows the one event that
     * the revert itself fires.
     */
    private boolean suppressSelection = false;
    private JList<E> list;
    private javax.swing.JScrollPane scrollPane;
    private boolean selectOnNavigate = false;

    public IconList(ListModel<E> model, boolean selectOnNavigate) {
        build(model, selectOnNavigate, false);
    }

    public IconList(boolean selectOnNavigate) {
        build(null, selectOnNavigate, false);
    }

    private void build(ListModel<E> model, boolean selectOnNavigate,
            boolean enableDnd) {
        this.selectOnNavigate = selectOnNavigate;
        list = new JList<>();

        if (model != null) {
            list.setModel(model);
        }

        list.setCellRenderer(new IconCellRenderer<E>(false));
        list.setVisibleRowCount(1);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.addListSelectionListener(ev -> {
            // Intermediate events while the selection is still being adjusted are skipped; only
            // the settled selection is checked.
            if (ev.getValueIsAdjusting()) {
                return;
            }

            if (suppressSelection) {
                suppressSelection = false;
                return;
            }

            if (isNavigable()) {
                onNavigationBlocked();
            } else {
            	// Revert to the previous selection; the flag skips the event this causes
                suppressSelection = true;
                // Restores whichever end of the event range is not the current selection: for a
                // move from 2 to 5 the range is 2..5, the current index is 5, so 2 is restored.
                int i = list.getSelectedIndex();
                list.setSelectedIndex(i == ev.getFirstIndex()
                        ? ev.getLastIndex() : ev.getFirstIndex());
            }
        });

        // Scrolling happens only through ensureIndexIsVisible in the navigation handlers.
        scrollPane = new javax.swing.JScrollPane(list,
                javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        init(false);
    }

    @Override
    final protected javax.swing.JComponent createCenter() {
        return scrollPane;
    }

    protected boolean isNavigable() {
        return true;
    }

    protected void onNavigationBlocked() {

    }

    // ALT_MASK moves the selection, CTRL_MASK scrolls by a whole page
    @Override
    final protected void onNext(int options) {
        // ALT only requests a move, and only when something is selected and it is not the last
        // item; the list itself is not changed here.
        if ((options & ActionEvent.ALT_MASK) != 0) {
            if (selectOnNavigate) {
                int i = list.getSelectedIndex();
                if (i >= 0 && i < list.getModel().getSize() - 1) {
                    onMove(Move.next);
                }
            }
            return;
        }

        // Scrolls only while items remain beyond the last visible one.
        if (list.getLastVisibleIndex() < list.getModel().getSize() - 1) {
            int i = list.getLastVisibleIndex();

            // A page jumps by the visible span: with items 3..7 visible, di is 4 and the target is
            // 11, clamped to the last index.
            if ((options & ActionEvent.CTRL_MASK) != 0) {
                int i0 = list.getFirstVisibleIndex();
                int di = i - i0;
                // A zero span (only one item visible) leaves the view as it is.
                if (di <= 0) {
                    return;
                }

                i += di;
                if (i >= list.getModel().getSize()) {
                    i = list.getModel().getSize() - 1;
                }
            } else {
                ++i;
            }
            list.ensureIndexIsVisible(i);
        }
    }

    @Override
    final protected void onPrev(int options) {
        if ((options & ActionEvent.ALT_MASK) != 0) {
            if (selectOnNavigate) {
                int i = list.getSelectedIndex();
                if (i > 0) {
                    onMove(Move.prev);
                }
            }
            return;
        }

        if (list.getFirstVisibleIndex() > 0) {
            int i = list.getFirstVisibleIndex();

            // Mirror of onNext: with items 8..12 visible, the target is 8 - 4 = 4, clamped at 0.
            if ((options & ActionEvent.CTRL_MASK) != 0) {
                int i0 = list.getFirstVisibleIndex();
                int di = list.getLastVisibleIndex() - i0;
                if (di <= 0) {
                    return;
                }

                i -= di;
                if (i < 0) {
                    i = 0;
                }
            } else {
                --i;
            }
            list.ensureIndexIsVisible(i);
        }
    }

    @Override
    final protected void onFirst(int options) {
        if ((options & ActionEvent.ALT_MASK) != 0) {
            if (selectOnNavigate) {
                int i = list.getSelectedIndex();
                if (i >= 0) {
                    onMove(Move.first);
                }
            }
            return;
        }

        // Scrolls to the start without changing the selection.
        list.ensureIndexIsVisible(0);
    }

    @Override
    final protected void onLast(int options) {
        if ((options & ActionEvent.ALT_MASK) != 0) {
            if (selectOnNavigate) {
                int i = list.getSelectedIndex();
                if (i >= 0) {
                    onMove(Move.last);
                }
            }
            return;
        }

        list.ensureIndexIsVisible(list.getModel().getSize() - 1);
    }

    /**
     * Hook for subclasses; it is called only when selectOnNavigate is set and the guard checks in
     * the navigation handlers pass.
     */
    protected void onMove(Move move) {
    }

    final public JList<E> getList() {
        return list;
    }
}
