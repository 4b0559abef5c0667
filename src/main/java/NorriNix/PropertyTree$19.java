/*
 * Dialog used by the cross-tree view's preview: navigating moves the preview's current node to its
 * next or previous sibling.
 */
package NorriNix;

import com.mirivia.swingEx.dialogs.SingleDialog;

import java.awt.Frame;

final class PropertyTree$19 extends SingleDialog {
	private PropertyTree.CrossTreeView owner;

	PropertyTree$19(PropertyTree.CrossTreeView view, Frame frame, String title, int options) {
		this.owner = view;
		super(frame, title, 4256);
	}

	@Override
	public final void navigate(boolean forward) {
		this.owner.tree.preview.current = (PropertyTree.CrossNode) (forward ? this.owner.tree.preview.current.getNextSibling() : this.owner.tree.preview.current.getPreviousSibling());
		// The refresh must follow the assignment, since it redraws the preview from the newly set
		// current node.
		this.owner.tree.preview.refresh(false);
	}
}
