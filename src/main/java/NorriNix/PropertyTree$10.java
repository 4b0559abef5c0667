/*
 * Clears the clipboard entries kept for the tree's window, then stores that window under itself,
 * so paste actions can read it back with getAllOf.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class PropertyTree$10 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$10(PropertyTree.PropertyTreeView view, String name, Icon icon) {
		super(name, icon);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		NorriNix.getInstance().clipboard.removeAllOf(this.owner.tree.window);
		NorriNix.getInstance().clipboard.addOf(this.owner.tree.window, this.owner.tree.window);
	}
}
