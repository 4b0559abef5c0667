/*
 * Acts as a document around a single ActualWindow, which is also the only thing it serializes. Its
 * icon and finish refresh both go through that window's VirtualWindow and the application's shared
 * archive.
 */
package NorriNix;

import Comps.ArchiveIf;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;

public class PatternDoc extends WinDoc implements Externalizable {
  static final long serialVersionUID = 1L; 
  
  protected ActualWindow  window;
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(window);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    window = (ActualWindow)in.readObject ();
  }

  public PatternDoc() {
    window = new ActualWindow();
  }
  
  protected final boolean initialize() { return true; }

  public final Icon getIcon() {
    return window.window.createDefaultIcon(NorriNix.getInstance().archive, 32);
  }
  
  protected final String getDocName() {
    return "Infisso";
  }
  
  /**
   * Refreshes the finish using the document's current price, then clears the archive errors, sets
   * saved to true and calls save(), in that order.
   */
  final void update() {
    window.window.refreshFinish(NorriNix.getInstance().archive, window.m_finish, (byte)3, m_currPrice);
    ArchiveIf.clearErrors();
    saved = true;
    save();
  }

  public final void showIn(DocNode node, boolean add) {
  }

}
