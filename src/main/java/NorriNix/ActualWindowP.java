/*
 * Holds the settings of a window template: a VirtualWindow plus limits for the X and Y measures
 * (minimum, maximum, step), three minimum amounts, a category, a note and a door flag, with most
 * fields marked by @Data so a DataPanel can edit them. writeExternal and readExternal move the
 * fields in one fixed order, and data older than storage version 8 stops after the note. copyFrom
 * duplicates another instance field by field. render draws the held window using the
 * application-wide archive and fill type.
 */
package NorriNix;

import NorriNix.VirtualWindow.VWEmpty;
import NorriNix.VirtualWindow.VirtualWindow;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ActualWindowP implements Externalizable {
  static final long serialVersionUID = 1L; 
  
  VirtualWindow   window;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Posa_in_opera") double	m_minPosa;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Officina") double	    m_minOfficina;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Minimo_quadratura") double	    m_minQ;
  @Data(control=DataPanel.Ctrl.TextField, format="Categoria") public String m_ctg;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.CheckBox, format="Portoncino") boolean m_bPortoncino;
  @Data(control=DataPanel.Ctrl.TextArea, format="Note", minValue=5) public String m_note;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Minima", width=1) double m_minMeasureX;
  /**
   * Both maxima start at 3000 from these initializers, while the constructor sets each minimum to
   * 1000 and each step to 100.
   */
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Massima", width=1) double m_maxMeasureX = 3000;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Passo", width=1)   double m_stepX;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Minima", width=2) double m_minMeasureY;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Massima", width=2) double m_maxMeasureY = 3000;
  @SuppressWarnings("unused") @Data(control=DataPanel.Ctrl.TextField, format="Passo", width=2)   double m_stepY;
  
  /**
   * The order here, with the maxima written before the minima, is the stream layout, so
   * readExternal must read in exactly this order and any new field has to be added at the end of
   * both methods.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(window);
    out.writeDouble(m_minPosa);
    out.writeDouble(m_minOfficina);
    out.writeDouble(m_minQ);
    out.writeDouble(m_maxMeasureX);
    out.writeDouble(m_maxMeasureY);
    out.writeDouble(m_minMeasureX);
    out.writeDouble(m_minMeasureY);
    out.writeDouble(m_stepX);
    out.writeDouble(m_stepY);
    out.writeObject(m_note);
    out.writeObject(m_ctg);
    out.writeBoolean(m_bPortoncino);
  }
  
  /**
   * Each read mirrors a write in writeExternal, so reordering either method breaks old and new
   * data alike.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    window = (VirtualWindow)in.readObject();
    m_minPosa = in.readDouble();
    m_minOfficina = in.readDouble();
    m_minQ = in.readDouble();
    m_maxMeasureX = in.readDouble();
    m_maxMeasureY = in.readDouble();
    m_minMeasureX = in.readDouble();
    m_minMeasureY = in.readDouble();
    m_stepX = in.readDouble();
    m_stepY = in.readDouble();
    m_note = (String)in.readObject();
    // older storage versions carry neither category nor door flag
    if (StorageFactory.readVersion() < 8)
      m_ctg = "Standard";
    else {
      m_ctg = (String)in.readObject(); 
      m_bPortoncino = in.readBoolean();
    }
  }

  /**
   * The strings start empty and the window starts as a VWEmpty, so copyFrom, render and
   * writeExternal find non-null objects even on an unedited template.
   */
  public ActualWindowP() {
    m_minMeasureX = 1000;
    m_minMeasureY = 1000;
    m_stepX = 100;
    m_stepY = 100;
    m_note = new String();
    m_ctg = new String();
    window = new VWEmpty();
  }

  /**
   * The window goes through clone() while strings, numbers and the flag are assigned directly; any
   * new field must also be added here or copies will lose it.
   */
  final void copyFrom(ActualWindowP sh) {
    window = (VirtualWindow)sh.window.clone();
    m_note = sh.m_note;
    m_ctg = sh.m_ctg;
    m_minOfficina = sh.m_minOfficina;
    m_minPosa = sh.m_minPosa;
    m_minQ = sh.m_minQ;
    m_maxMeasureX = sh.m_maxMeasureX;
    m_maxMeasureY = sh.m_maxMeasureY;
    m_minMeasureX = sh.m_minMeasureX;
    m_minMeasureY = sh.m_minMeasureY;
    m_stepX = sh.m_stepX;
    m_stepY = sh.m_stepY;
    m_bPortoncino = sh.m_bPortoncino;
  }

  /**
   * The render flags are the global fill type ORed with 4, plus 16 when bFill is set; with a fill
   * type of 1 and bFill true this gives 1|4|16 = 21, and with bFill false it gives 5.
   */
  final BufferedImage render(Dimension size, boolean bFill, boolean bBorder2) {
    return window.renderImage(NorriNix.getInstance().archive, size, new Dimension(0, 0), NorriNix.getInstance().m_fillType | 4 |
        (bFill?16:0), bFill, bBorder2, false);
  }
}
