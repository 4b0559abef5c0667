/*
 * Edits the offset of the selected works entry: its name and start offset are loaded into the
 * operation dialog, and on confirmation the new offset is stored, the tree refreshed and the
 * drawing repainted.
 */
package NorriNix;

import com.mirivia.utils.ResourceHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PropertyTree$7 extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PropertyTree$7(PropertyTree.PropertyTreeView view, String name) {
		this.owner = view;
		super(name);
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.tree.operationDialog.m_id = this.owner.tree.selectedWorks.name();
		// The start offset is read with 0.0 and false as arguments, which gives the dialog its
		// initial value.
		this.owner.tree.operationDialog.m_offset = this.owner.tree.selectedWorks.offsetStart(0.0D, false);
		this.owner.tree.applyDialog.setPanel(this.owner.tree.operationDialog);
		this.owner.tree.applyDialog.setTitle(ResourceHandler.String.BTN_MOD.toString());
		if (this.owner.tree.applyDialog.showDialog() == 1) {
			this.owner.tree.selectedWorks.setOffset(this.owner.tree.operationDialog.m_offset);
			// The listening flag is cleared only around the refresh and set back right after it,
			// so the rebuild runs with the flag off.
			this.owner.tree.listening = false;
			this.owner.tree.refresh(false);
			this.owner.tree.listening = true;
			this.owner.tree.drawPanel.repaint();
		}

	}
}
