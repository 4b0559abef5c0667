/*
 * Moves the selection to the next Accessory among the structure elements that share the selected
 * accessory's mark, wrapping around the list.
 */
package NorriNix;

import Comps.Accessory.Accessory;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

final class PropertyTree$5 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$5(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.setNavigating(true);
		Accessory accessory = (Accessory) this.owner.tree.selectedNode.ch;
		List marked;
		int index = (marked = this.owner.tree.window.structure.getByMark(accessory.getMark())).indexOf(accessory);

		// Non-accessory elements are skipped, and a lone accessory wraps back to itself; with 3
		// elements and the current one at index 2, the search resumes at index 0.
		do {
			index = (index + 1) % marked.size();
		} while (!(marked.get(index) instanceof Accessory));

		this.owner.selectNode(marked.get(index));
	}
}
