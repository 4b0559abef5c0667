/*
 * Pastes into the tree's virtual window the first clipboard entry stored for it, inside a
 * recalculation step.
 */
package NorriNix;

import NorriNix.VirtualWindow.VirtualWindow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class PropertyTree$13 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$13(PropertyTree.PropertyTreeView view, String name, Icon icon) {
		this.owner = view;
		super(name, icon);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> {
			ArrayList copied;
			// A null list means nothing was copied for this virtual window, so the step returns
			// false and the window is left unchanged.
			if ((copied = NorriNix.getInstance().clipboard.getAllOf(this.owner.tree.virtualWindow)) != null) {
				this.owner.tree.virtualWindow.copyFrom((VirtualWindow) copied.get(0));
				return true;
			} else {
				return false;
			}
		};
		action.recalc(this.owner.tree, true);
	}
}
