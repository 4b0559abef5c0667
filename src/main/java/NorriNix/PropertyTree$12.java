/*
 * Fits the virtual window to the drawing panel inside a recalculation step that always reports a
 * change.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class PropertyTree$12 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$12(PropertyTree.PropertyTreeView view, String name, Icon icon) {
		this.owner = view;
		super(name, icon);
	}

	public final void actionPerformed(ActionEvent event) {
		PropertyTree.Recalcable action = () -> {
			// The panel bounds are read when the step runs, so the fit uses the panel's size at
			// that moment.
			this.owner.tree.virtualWindow.fitToPanel(NorriNix.getInstance().archive, NorriNix.getInstance().clipboard, NorriNix.getInstance(), this.owner.tree.drawPanel, this.owner.tree.drawPanel.getBounds());
			return true;
		};
		action.recalc(this.owner.tree, true);
	}
}
