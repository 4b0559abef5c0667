/*
 * Runs the virtual window's configure routine inside a recalculation step, and that routine's
 * boolean result tells recalc whether anything changed.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$16 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$16(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> this.owner.tree.virtualWindow.configure(NorriNix.getInstance());
		action.recalc(this.owner.tree, true);
	}
}
