/*
 * Swing action that copies the offset of the first history item stored for the tree's virtual
 * window onto the selected item, then repaints the drawing panel.
 */
package NorriNix;

import Comps.Accessory.Works;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class PropertyTree$9 extends AbstractAction {
   private PropertyTree.PropertyTreeView owner;

   PropertyTree$9(PropertyTree.PropertyTreeView view, String name, Icon icon) {
      super(name, icon);
      this.owner = view;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      ArrayList list;
      // Nothing happens when findItems returns null. Only the first item found is used, and both
      // it and the selected item must be Works, or the casts throw.
      if ((list = NorriNix.getApp().history.findItems(this.owner.tree.virtualWindow)) != null) {
         ((Works)this.owner.tree.selectedNode.item).setOffset(((Works)list.get(0)).getOffset());
         this.owner.tree.drawPanel.repaint();
      }
   }
}
