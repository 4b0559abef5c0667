/*
 * Swing action that stores the tree's selected item in the application history under the tree's
 * virtual window.
 */
package NorriNix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class PropertyTree$8 extends AbstractAction {
   private PropertyTree.PropertyTreeView owner;

   PropertyTree$8(PropertyTree.PropertyTreeView view, String name, Icon icon) {
      super(name, icon);
      this.owner = view;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      // Removing first clears what the history held for that window before the selected item is
      // added.
      NorriNix.getApp().history.removeItem(this.owner.tree.virtualWindow);
      NorriNix.getApp().history.addItem(this.owner.tree.virtualWindow, this.owner.tree.selectedNode.item);
   }
}
