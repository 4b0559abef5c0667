/*
 * Swing action that forwards its trigger to the property tree owned by the view, asking it to edit
 * profiles.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EditProfilesAction extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	EditProfilesAction(PropertyTree.PropertyTreeView view, String name) {
		super(name);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		this.owner.tree.editProfiles();
	}
}
