/*
 * Applies a copied wing to the tree's virtual window inside a recalculation step.
 */
package NorriNix;

import NorriNix.VirtualWindow.Wing;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

final class PropertyTree$15 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$15(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> {
			ArrayList copied;
			// Entries are looked up by the Wing class name rather than by the current window, so a
			// wing copied from any window can be applied; null yields false.
			if ((copied = NorriNix.getInstance().clipboard.getAllByName(Wing.class.getName())) != null) {
				((Wing) copied.get(0)).apply(this.owner.tree.virtualWindow);
				return true;
			} else {
				return false;
			}
		};
		action.recalc(this.owner.tree, true);
	}
}
