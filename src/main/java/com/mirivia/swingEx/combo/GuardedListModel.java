/*
 * List model whose selection change is gated by a Commitable guard. With no guard, selection
 * passes straight through. Otherwise tryCommit(true) must succeed first, and then tryCommit(false)
 * runs while selectionAllowed is raised.
 */
package com.mirivia.swingEx.combo;

import com.mirivia.swingEx.dialogs.Commitable;

final public class GuardedListModel<T> extends ItemListModel<T> {

    public boolean selectionAllowed;
    private Commitable guard;

    public GuardedListModel() {
    }

    public GuardedListModel(java.util.stream.Stream<T> items) {
        super(items);
    }

    public final void setGuard(Commitable commitable) {
        guard = commitable;
    }

    @Override
    public final void setSelectedItem(Object anObject) {
        if (guard == null) {
            super.setSelectedItem(anObject);
            return;
        }

        // When this returns false, the selection and its listeners are left untouched.
        if (guard.tryCommit(true)) { // Open guard
            super.setSelectedItem(anObject);
            // Close guard
            selectionAllowed = true;
            guard.tryCommit(false);
            selectionAllowed = false;
        }
    }
}
