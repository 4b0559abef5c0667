package NorriNix.VirtualWindow;

import Comps.compsarchive.CompsArchive;

import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.utils.ClassListMap;

import java.awt.LayoutManager;

/**
 * Base class for the specific dialogs who modify a VirtualWindow.
 */
public abstract class WindowDialog extends FormPanel{
  /**
   * Forwards to FormPanel.
   */
  public WindowDialog(LayoutManager lm){
    super(lm);
  }

  /**
   * Cut and copy are allowed; paste from this dialog is always refused.
   */
  @Override
  public final boolean canSwitch(boolean paste){
    if(!paste)
      return true;
    //Stop the operation.
    return false;
  }

  /**
   * This always returns false, even after a copy was made. The copy is only a side effect on
   * helper.
   */
  @Override
  public final boolean copySelection(){
    if(!tryCommit(true))
      return false;
    //create a new window of the same class and initialize it from this dialog.
    try{
      // The window's class needs an accessible no-argument constructor. If instantiation fails, no
      // copy is made and nothing is reported.
      VirtualWindow clone=window.getClass().newInstance();
      if(helper!=null)
        helper.removeAllOf(clone);
      clone.applyShape(this,helper!=null);
      if(helper!=null)
        helper.addOf(clone,clone);
    }
    catch(IllegalAccessException|InstantiationException ex){
    }
    return false;
  }

  VirtualWindow window;
  ClassListMap helper;
  CompsArchive archive;
}
