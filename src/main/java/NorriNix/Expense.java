/*
 * Stores one named extra cost with its price, both editable through @Data with the name required.
 * It writes the name as an object followed by the price as a double, reads either that layout or a
 * legacy array, and copy returns a clone.
 */
package NorriNix;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Expense implements Utils.Copyable, Externalizable {
  static final long serialVersionUID = 1L; 
  
  @Data(control=DataPanel.Ctrl.TextField, format="Descrizione", required=true) private String m_name;
  @Data(control=DataPanel.Ctrl.TextField, format="Valore") private double	m_price;
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(m_name);
    out.writeDouble(m_price);
  }

  /**
   * In the legacy layout element 0 is the name and element 1 is a Double that is unboxed into the
   * price; the newer layout stores the name as an object followed by a raw double.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    Object obj = in.readObject();
    // legacy format stored name and price together as an array
    if (obj instanceof Object[]) {
      Object[] ds = (Object[])obj;
      m_name  = (String)ds[0];
      m_price = (Double)ds[1];
    } else {
      m_name = (String)obj;
      m_price = in.readDouble(); 
    }
  }

  final String name() { return m_name; }
  final double getPrice() { return m_price; }

  /**
   * When clone throws CloneNotSupportedException the exception is swallowed and copy returns null,
   * so callers must handle a null result.
   */
  public final Utils.Copyable copy() {
    try {
      return (Expense)clone();
    } catch (CloneNotSupportedException e) {
    }
    return null;
  }
}
