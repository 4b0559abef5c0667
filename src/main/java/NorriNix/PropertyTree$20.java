/*
 * Moves the selection to the next entry in the tree's selected items, wrapping from the last entry
 * back to the first.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$20 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$20(PropertyTree.PropertyTreeView view, String name, PropertyTree tree) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.setNavigating(true);
		int current;
		// If the selected node's object is not in the list, indexOf gives -1 and nothing changes;
		// at index 2 of 3 items the next index is (2 + 1) % 3 = 0.
		if ((current = this.owner.tree.selectedItems.indexOf(this.owner.tree.selectedNode.ch)) >= 0) {
			int next = (current + 1) % this.owner.tree.selectedItems.size();
			this.owner.selectNode(this.owner.tree.selectedItems.get(next));
		}

	}
}
