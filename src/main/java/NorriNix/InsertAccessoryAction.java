/*
 * Inserts a new accessory into the tree's current section after the user confirms the accessory
 * dialog, creating it inside a recalculation step.
 */
package NorriNix;

import Comps.Accessory.Accessory;

import com.mirivia.utils.ShortSequence;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;

final class InsertAccessoryAction extends AbstractAction {

	private PropertyTree.PropertyTreeView owner;

	InsertAccessoryAction(PropertyTree.PropertyTreeView view, String name) {
		super(name);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		// finishCodes is looked up by the ordinal of the section's kind, so its order must follow
		// that enum's declaration order.
		this.owner.tree.accessoryDialog.accName = this.owner.tree.finishCodes.get(this.owner.tree.m_section.getKind().ordinal());
		this.owner.tree.applyDialog.setPanel(this.owner.tree.accessoryDialog);
		this.owner.tree.applyDialog.setTitle(NorriNix.bundle.getString("Inserisci_un_nuovo"));
		if (this.owner.tree.applyDialog.showDialog() == 1) {
			PropertyTree.Recalcable action = () -> {
				// The mark is set from the window's solution code before creation; only on success
				// is the section extended and the next mark stored back, so a failed creation
				// returns false and leaves solutionCode as it was.
				ShortSequence.setMark(this.owner.tree.window.solutionCode);
				Optional created;
				if (!(created = Accessory.createAccIdx(NorriNix.getInstance().archive, this.owner.tree.accessoryDialog.m_accID, this.owner.tree.accessoryDialog.accName, this.owner.tree.accessoryDialog.m_howmany, this.owner.tree.accessoryDialog.m_detrazione, null, this.owner.tree.window.m_finish)).isPresent()) {
					return false;
				} else {
					((List) this.owner.tree.m_section.getAccIdxs()).add(created.get());
					this.owner.tree.window.solutionCode = ShortSequence.nextMark();
					return true;
				}
			};
			action.recalc(this.owner.tree, false);
		}

	}
}
