/*
 * Removes the works entry held by the selected node from the current section, then reloads that
 * node's parent so the tree drops the removed child.
 */
package NorriNix;

import Comps.Accessory.Works;

import com.mirivia.swingEx.tree.LazyTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$6 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$6(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.tree.m_section.getWorks().remove((Works) this.owner.tree.selectedNode.ch);
		this.owner.reloadNode((LazyTreeNode) this.owner.tree.selectedNode.getParent());
	}
}
