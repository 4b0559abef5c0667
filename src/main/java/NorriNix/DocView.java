/*
 * Serves as the base panel for views of a WinDoc. It holds the view's actions, toolbar and storage
 * root, and exposes the document's Arrange. Subclasses supply a view transform through
 * getTransform, which the point and rectangle helpers pass to Utils. A static helper writes a
 * rendered window into a print job.
 */
package NorriNix;

import com.mirivia.printing.Arrange;
import com.mirivia.printing.SectionWriter;
import com.mirivia.swingEx.apps.ActionRegistry;
import com.mirivia.swingEx.apps.ModelPanel;
import com.mirivia.utils.Utils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

public abstract class DocView<T extends WinDoc> extends ModelPanel<T, WinDoc.UpdateMsg> {
   /**
    * Loaded from the classpath once, when the class is initialised.
    */
   static final Icon importIcon = new ImageIcon(NorriNix.class.getResource("/NorriNix/img/import 24.gif"));
   ActionRegistry settings = new ActionRegistry();
   ArrayList<Action> actions = new ArrayList<>();
   JToolBar toolBar = null;
   public String storageRoot;

   public DocView() {
      this.setPreferredSize(new Dimension(600, 600));
      this.setOpaque(true);
      this.storageRoot = NorriNix.getInstance().getAppName();
   }

   final Arrange getArrange() {
      return ((WinDoc)this.getDoc()).arrange;
   }

   /**
    * The base returns null, and that null is passed straight to the Utils helpers below.
    */
   protected AffineTransform getTransform() {
      return null;
   }

   /**
    * transformPoint applies the Utils inverse transform, while inverseTransformPoint applies the
    * forward one; the point is changed in place.
    */
   protected final void transformPoint(Point2D point) {
      Utils.inverseTransformPoint(point, this.getTransform());
   }

   protected final void inverseTransformPoint(Point2D point) {
      Utils.transformPoint(point, this.getTransform());
   }

   protected final void transformRect(Rectangle rect) {
      Utils.inverseTransformRect(rect, this.getTransform());
   }

   @Override
   public final boolean validate2() {
      return true;
   }

   static void addWindowRow(Arrange.PrintJob job, ActualWindowP win, boolean draft) {
      // A blank text section is written first, and the window image is added to it as a row.
      SectionWriter writer = job.writeText(" ");
      Rectangle2D.Double bounds = job.getBounds();
      // page size in points converted to pixels, less a fixed 320-point band
      Dimension size = new Dimension((int)(bounds.width / 0.75D), (int)((bounds.height - 320.0D) / 0.75D));
      writer.addRow(win.render(size, draft, true));
   }
}
