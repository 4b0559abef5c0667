/*
 * Calls clearAccs on the tree's current section directly, with no recalculation step and no node
 * refresh.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ResetAccessoriesAction extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	ResetAccessoriesAction(PropertyTree.PropertyTreeView view, String name) {
		super(name);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.tree.m_section.clearAccs();
	}
}
