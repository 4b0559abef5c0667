/*
 * Removes the tree's current section from the virtual window inside a recalculation step that
 * always reports a change, passing false as recalc's second argument.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$21 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$21(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> {
			this.owner.tree.virtualWindow.removeSection(this.owner.tree.m_section);
			return true;
		};
		action.recalc(this.owner.tree, false);
	}
}
