package NorriNix;

import Comps.ArchiveException;
import NorriNix.VirtualWindow.Space;
import NorriNix.VirtualWindow.VirtualWindow;
import NorriNix.VirtualWindow.WindowPicker;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.GraphicsStateSaver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Vista di una tipologia: disegna la finestra del modello e passa alla finestra i clic, i
 * trascinamenti e l'elemento scelto. Con un elemento scelto il clic lo inserisce nella
 * specchiatura colpita; senza, il clic modifica l'elemento sotto il mouse (lati del telaio, ante) o,
 * su una finestra vuota, il contorno. Il tasto Maiuscole toglie invece di aggiungere.
 */
public class TypePanel extends DocView<TypeDoc> {
   private final JComboBox<Object> elementCombo = new JComboBox<>();
   private final JPanel drawPanel = new JPanel() {
      /** L'ultimo disegno è fallito e l'errore è già stato mostrato */
      private boolean paintFailed = false;

      @Override
      protected void paintComponent(Graphics g) {
         super.paintComponent(g);
         final VirtualWindow root = getWindow();
         if (root == null)
            return;
         Graphics2D g2d = (Graphics2D) g;
         try (GraphicsStateSaver saver = new GraphicsStateSaver(g2d)) {
            g2d.setColor(Color.black);
            g2d.transform(getTransform());
            root.drawAll(NorriNix.getInstance().archive, g2d, (byte) (4 | (root.isBuilt() ? 1 : 0)));
            if (selected != null)
               selected.highlight(g2d);
            paintFailed = false;
         } catch (Throwable t) {
            if (!paintFailed)
               SwingUtilities.invokeLater(() -> NorriNix.getInstance().reportError(t));
            paintFailed = true;
         }
      }
   };
   /** Finestra che ha accettato la pressione del mouse e riceve il trascinamento */
   private VirtualWindow pressed = null;
   /** Vertice del contorno trascinato, -1 se nessuno */
   private int vertex = -1;
   private VirtualWindow selected = null;

   public TypePanel() {
      setLayout(new BorderLayout());
      toolBar = NorriNix.getInstance().createToolBar();
      elementCombo.addItem("");
      for (VirtualWindow.Windows w : VirtualWindow.Windows.values())
         elementCombo.addItem(w);
      final JToolBar bar = new JToolBar();
      bar.add(elementCombo);
      final JButton build = new JButton(NorriNix.bundle.getString("Tipologia"));
      build.addActionListener(e -> checkBuild());
      bar.add(build);
      add(bar, BorderLayout.NORTH);
      add(drawPanel, BorderLayout.CENTER);
      final MouseAdapter mouse = new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent evt) {
            press(toModel(evt), evt.isShiftDown());
         }

         @Override
         public void mouseDragged(MouseEvent evt) {
            drag(toModel(evt), evt.isShiftDown());
         }

         @Override
         public void mouseReleased(MouseEvent evt) {
            release(toModel(evt), evt.isShiftDown(), evt.getClickCount() > 1);
         }
      };
      drawPanel.addMouseListener(mouse);
      drawPanel.addMouseMotionListener(mouse);
   }

   private VirtualWindow getWindow() {
      return getDoc() == null || getDoc().template == null ? null : getDoc().template.window;
   }

   /** Trasformazione dal modello al pannello di disegno, con un margine di 3 pixel */
   @Override
   protected AffineTransform getTransform() {
      final Rectangle r = new Rectangle(drawPanel.getSize());
      r.grow(-3, -3);
      return getWindow().viewTransform(r, true);
   }

   private RealPoint toModel(MouseEvent evt) {
      final Point2D p = new Point2D.Double(evt.getX(), evt.getY());
      transformPoint(p);
      return new RealPoint(p);
   }

   private void press(RealPoint dp, boolean remove) {
      final VirtualWindow root = getWindow();
      if (root == null)
         return;
      pressed = null;
      vertex = -1;
      try {
         final Object choice = elementCombo.getSelectedItem();
         if (choice instanceof VirtualWindow.Windows) {
            place((VirtualWindow.Windows) choice, dp);
            return;
         }
         selected = root.windowAt(dp.toPoint2D());
         // La finestra più interna sotto il mouse o il primo contenitore che accetta il clic
         for (VirtualWindow w = selected; w != null && pressed == null; w = w.getParent())
            if (w.onPress(dp, remove))
               pressed = w;
         if (pressed != null) {
            pressed.onDrag(dp, remove);
            changed();
         } else if (root.isEmpty())
            vertex = root.nearestVertex(dp);
      } catch (ArchiveException e) {
         report(e);
      }
      drawPanel.repaint();
   }

   private void drag(RealPoint dp, boolean remove) {
      try {
         if (pressed != null) {
            pressed.onDrag(dp, remove);
            changed();
         }
      } catch (ArchiveException e) {
         report(e);
      }
   }

   /**
    * Rilascio: una finestra che accetta il clic aggiunge o toglie un elemento (ante); su una
    * finestra vuota sposta il vertice trascinato o, con doppio clic vicino a un lato, vi aggiunge un
    * vertice.
    */
   private void release(RealPoint dp, boolean remove, boolean twice) {
      final VirtualWindow root = getWindow();
      if (root == null || elementCombo.getSelectedItem() instanceof VirtualWindow.Windows)
         return;
      try {
         VirtualWindow w = pressed == null ? root.windowAt(dp.toPoint2D()) : null;
         while (w != null && !w.onRelease(dp, remove))
            w = w.getParent();
         if (w != null) {
            w.onMove(dp, remove);
            changed();
         } else if (root.isEmpty() && vertex >= 0) {
            setOutline(root.setSideAt(null, dp, true, vertex));
         } else if (root.isEmpty() && twice) {
            final int side = root.sidesWithin(dp, 32).orElse(-1);
            if (side >= 0)
               setOutline(root.setSideAt(null, dp, false, side));
         }
      } catch (ArchiveException e) {
         report(e);
      }
      pressed = null;
      vertex = -1;
      drawPanel.repaint();
   }

   /** Inserisce l'elemento scelto nella specchiatura sotto il punto */
   private void place(VirtualWindow.Windows kind, RealPoint dp) throws ArchiveException {
      final VirtualWindow src;
      try {
         src = VirtualWindow.newInstanceOf(kind);
      } catch (IllegalAccessException | InstantiationException e) {
         NorriNix.getInstance().reportError(e);
         return;
      }
      final WindowPicker wp = getWindow().placeWindow(kind, dp, NorriNix.getInstance(), NorriNix.getInstance().archive, src);
      if (wp == null)
         return;
      // Senza contenitore l'elemento prende il posto della radice
      if (wp.window == null)
         getDoc().template.window = src;
      else
         wp.setChild(src);
      selected = src;
      changed();
   }

   /** Il contorno modificato sostituisce la finestra vuota */
   private void setOutline(Space shape) {
      getDoc().template.window = VirtualWindow.fromSpace(shape);
      changed();
   }

   private void checkBuild() {
      final VirtualWindow root = getWindow();
      if (root == null)
         return;
      if (root.tryBuild())
         JOptionPane.showMessageDialog(NorriNix.getInstance(), root.chooseTypeCode());
      else
         JOptionPane.showMessageDialog(NorriNix.getInstance(), NorriNix.bundle.getString("La_tipologia_corrente"));
   }

   private void changed() {
      getDoc().markModified();
      drawPanel.repaint();
   }

   /** Gli errori di annullamento non vengono mostrati */
   private void report(ArchiveException e) {
      if (e.isError())
         NorriNix.getInstance().reportError(e);
      drawPanel.repaint();
   }

   @Override
   public final void onDocUpdate(Enum msg, Object[] args) {
      selected = null;
      drawPanel.repaint();
   }
}
