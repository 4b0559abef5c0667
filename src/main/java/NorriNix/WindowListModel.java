/*
 * Swing list model that reads the current division's windows from doc on every call; doc must be
 * set before the list uses the model.
 */
package NorriNix;

import javax.swing.AbstractListModel;

final class WindowListModel extends AbstractListModel {
   OrderDoc doc;

   @Override
   public final int getSize() {
      return this.doc.getCurrentDivision().windowCount();
   }

   public final void refresh() {
      this.fireContentsChanged(this, 0, this.getSize() - 1);
   }

   @Override
   public final Object getElementAt(int index) {
      return this.doc.getCurrentDivision().getWindow(index);
   }
}
