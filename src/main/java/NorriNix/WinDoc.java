/*
 * Serves as the base for documents, carrying an Arrange and a reference counter that are kept out
 * of Java serialization. The current price list index is read from the "CurrPrice" config entry
 * and stays 0 for the Guest role. The default file is the application folder for the document's
 * type, and subclasses decide how the document appears in a DocNode.
 */
package NorriNix;

import Comps.WinAidApp;

import com.mirivia.printing.Arrange;
import com.mirivia.storage.ConfigNode;
import com.mirivia.swingEx.apps.Document2;
import com.mirivia.utils.ParamMap;

import javax.swing.Icon;

public abstract class WinDoc extends Document2 {
   public transient int m_ref;
   /**
    * Marked transient, so it is not serialized and must be set again after loading;
    * DocView.getArrange and CostAccumulator read it.
    */
   transient Arrange arrange;
   int m_currPrice;

   public WinDoc() {
      this.m_ref = 0;
      if (NorriNix.getInstance().role != WinAidApp.Role.Guest) {
         ParamMap config = NorriNix.getInstance().getConfig(false);
         this.m_currPrice = config.getInt("CurrPrice", 0);
      }
   }

   public abstract void showIn(DocNode node, boolean add);

   @Override
   protected final ConfigNode getDefaultFile() {
      return NorriNix.getInstance().folderOf(this.getType());
   }

   public boolean canPrint() {
      return false;
   }

   public Icon getIcon() {
      return null;
   }

   /**
    * Message kinds sent to DocView panels, which take this enum as their update type.
    */
   public static enum UpdateMsg {
      invalidate,
      addWindow,
      addDiv,
      changePrefs,
      updateActions;
   }
}
