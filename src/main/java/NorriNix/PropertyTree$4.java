/*
 * Asks the structure, inside a recalculation step, to remove the mark of the accessory held by the
 * selected node; that node must hold an Accessory, or the cast throws.
 */
package NorriNix;

import Comps.Accessory.Accessory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$4 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$4(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> {
			this.owner.tree.window.structure.removeMark(((Accessory) this.owner.tree.selectedNode.ch).getMark());
			return true;
		};
		action.recalc(this.owner.tree, false);
	}
}
