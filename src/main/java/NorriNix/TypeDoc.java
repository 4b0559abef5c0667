/*
 * Document that holds a single window template, saved, restored and edited on its own. Only the
 * template is serialized; the print layout is rebuilt by init after reading and on initialize,
 * where the user also picks a shape for a new template. Saving is refused with a warning when the
 * template window cannot be built, and showIn replaces the template's window with one taken from
 * another document after the user confirms.
 */
package NorriNix;

import NorriNix.VirtualWindow.SpaceException;
import NorriNix.VirtualWindow.VirtualWindow;

import com.mirivia.printing.Arrange;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class TypeDoc extends WinDoc implements Externalizable {
   static final long serialVersionUID = 1L;
   /**
    * Shared by every instance; chooseShape resets it to rectangle before each use.
    */
   private static final JComboBox<VirtualWindow.ShapeSel> shapeCombo = new JComboBox<>(VirtualWindow.ShapeSel.values());
   protected ActualWindowP template = new ActualWindowP();

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeObject(this.template);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // writeExternal stores only the template, so init must recreate the layout here.
      this.template = (ActualWindowP)input.readObject();
      this.init();
   }

   @Override
   protected final boolean doSave() {
      if (!this.template.window.tryBuild()) {
         JOptionPane.showMessageDialog(NorriNix.getInstance(), NorriNix.bundle.getString("La_tipologia_corrente"), null, JOptionPane.WARNING_MESSAGE);
         return false;
      } else {
         return super.doSave();
      }
   }

   @Override
   public final Icon getIcon() {
      return this.template.window.createDefaultIcon(NorriNix.getInstance().archive, 32);
   }

   @Override
   protected final String getDocName() {
      return "Tipologia";
   }

   @Override
   public final void showIn(DocNode node, boolean add) {
      // Declining the confirmation leaves the template unchanged.
      if (!NorriNix.getInstance().confirm(NorriNix.bundle.getString("Cancellare_la"), getName())) {
         return;
      }

      ActualWindow source;
      // Any document other than a TypeDoc is cast to PatternDoc, and that cast throws for any
      // other type.
      if (node.getDocument() instanceof TypeDoc) {
         source = new ActualWindow(((TypeDoc)node.getDocument()).template);
      } else {
         source = ((PatternDoc)node.getDocument()).window;
      }

      this.template.window = VirtualWindow.fromSpace(source.window);
      this.notifyUpdate(WinDoc.UpdateMsg.invalidate);
   }

   private void init() {
      this.arrange = new Arrange("Tipologia");
      this.arrange.setImage(NorriNix.getInstance().logoImage);
      this.arrange.disable(false);
   }

   final boolean chooseShape() {
      shapeCombo.setSelectedIndex(VirtualWindow.ShapeSel.rectangle.ordinal());
      // The dialog result is ignored, so whatever shape is selected when it closes is used and the
      // method returns true; a SpaceException leaves the template window null.
      JOptionPane.showConfirmDialog(NorriNix.getInstance(), shapeCombo, NorriNix.bundle.getString("Scegli_il_tipo_di"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE);

      try {
         this.template.window = VirtualWindow.fromShape(VirtualWindow.ShapeSel.values()[shapeCombo.getSelectedIndex()]);
      } catch (SpaceException e) {
         this.template.window = null;
      }

      return true;
   }

   @Override
   protected final boolean initialize() {
      this.init();
      return this.chooseShape();
   }
}
