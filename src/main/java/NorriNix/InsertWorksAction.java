/*
 * Adds a works entry to the tree's current section: the operation dialog's id is cleared, the
 * dialog is shown in the shared apply dialog, and on confirmation the entry is looked up in the
 * archive.
 */
package NorriNix;

import Comps.Accessory.Works;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class InsertWorksAction extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	InsertWorksAction(PropertyTree.PropertyTreeView view, String name) {
		super(name);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.tree.operationDialog.m_id = "";
		this.owner.tree.applyDialog.setPanel(this.owner.tree.operationDialog);
		this.owner.tree.applyDialog.setTitle(NorriNix.bundle.getString("Inserisci_una_nuova"));
		if (this.owner.tree.applyDialog.showDialog() == 1) {
			// If the archive lookup yields nothing, the section and tree stay unchanged; otherwise
			// only the selected node is refreshed.
			Works.fromArchive(NorriNix.getInstance().archive, this.owner.tree.operationDialog.m_id, "", "", this.owner.tree.operationDialog.m_offset).ifPresent((works) -> {
				this.owner.tree.m_section.getWorks().add(works);
				this.owner.refreshNode(this.owner.tree.selectedNode);
			});
		}

	}
}
