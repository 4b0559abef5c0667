package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$17 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$17(PropertyTree.PropertyTreeView view, String name) {
		super(name);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		// Passes straight through to the tree's profile editor; this action keeps no state.
		this.owner.tree.editProfiles();
	}
}
