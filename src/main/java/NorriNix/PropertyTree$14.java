/*
 * Pastes clipboard content into the window structure inside a recalculation step, using the
 * structure's paste result as the step's report of a change.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$14 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$14(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> this.owner.tree.window.structure.paste(NorriNix.getInstance(), NorriNix.getInstance().clipboard);
		action.recalc(this.owner.tree, true);
	}
}
