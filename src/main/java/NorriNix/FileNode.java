/*
 * Shows a storage folder as a plain browse tree in which only files are enabled, so directories
 * cannot be picked. Each load adds one node per child in listing order, without sorting or
 * filtering.
 */
package NorriNix;

import com.mirivia.storage.ConfigNode;
import com.mirivia.swingEx.tree.LazyTreeNode;

import java.util.Iterator;

final class FileNode extends LazyTreeNode {
   private final ConfigNode file;

   public FileNode(ConfigNode file) {
      this.file = file;
   }

   @Override
   public final void refreshFlags() {
      // Disabling directories is what makes DivisionEditor's mouseReleased ignore clicks on
      // folders.
      this.enabled = !this.file.isDirectory();
   }

   @Override
   public final boolean isEnabled() {
      return enabled;
   }

   @Override
   public final boolean loadChildren() {
      Iterator children = this.file.listChildren().iterator();

      while(children.hasNext()) {
         ConfigNode child = (ConfigNode)children.next();
         this.add(new FileNode(child));
      }

      return true;
   }

   public final ConfigNode getFile() {
      return this.file;
   }

   @Override
   public final String toString() {
      return this.file.getName();
   }

   @Override
   public final String getTooltip() {
      return this.file.getName();
   }
}
