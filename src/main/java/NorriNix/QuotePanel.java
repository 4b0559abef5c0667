/*
 * Shows the drawing of the active window in a zoomable scroll pane and lets the user measure it by
 * clicking. A mouse release on the canvas goes to handleClick, which either runs a measurement
 * that replaces the active window with a measured copy or selects the sub-window under the point.
 * The side buttons step the selection by mark or ask for an equidistant measurement. activeWindow,
 * orderDoc and the selected sub-window currentWindow are shared by the panel, its canvas and the
 * quote-type labels, and onResult(false) clears the selection.
 */
package NorriNix;

import Comps.ArchiveIf;
import Comps.ArchiveException;

import NorriNix.VirtualWindow.MeasureState;
import NorriNix.VirtualWindow.VWSash;
import NorriNix.VirtualWindow.VirtualWindow;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.GraphicsStateSaver;
import com.mirivia.swingEx.ScrollablePanel;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

public final class QuotePanel extends FormPanel
{
    /**
     * Icons for the quote-type choices and the equidistance button, loaded once from classpath
     * images.
     */
    private static final Icon estCenIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Est-Cen.gif")),
                              cenIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Cen.gif")),intCenIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Int-Cen.gif")),estIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Est.gif")),
                              intIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Int.gif")),equIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/Equ.gif"));
    private static final Border bevelBorder=BorderFactory.createRaisedBevelBorder();
    public ActualWindow activeWindow;
    public OrderDoc orderDoc;
    /**
     * Selected sub-window inside activeWindow.window; while it is null the navigation and
     * equidistance buttons do nothing.
     */
    VirtualWindow currentWindow=null;
    /**
     * Five quote positions offered as radio choices, with the centre one selected at start; the
     * selected index is passed to each measurement.
     */
    private final CheckItem[] quotaTypes={new QuoteType("Quota_Esterno",false,estIcon),new QuoteType("Quota_Sopra",false,estCenIcon),new QuoteType("Quota_Centro",true,cenIcon),new QuoteType("Quota_Sotto",false,intCenIcon),
                                          new QuoteType("Quota_Interno",false,intIcon)};
    private DrawCanvas canvas=new DrawCanvas();
    /**
     * Zoom in quarters of the base size, kept by zoom between 4 (1x) and 10 (2.5x).
     */
    int zoomLevel=4;
    private final RadioList<CheckItem> quotaChooser=new RadioList<>(quotaTypes,true);
    public QuotePanel()
    {
        super(new BorderLayout());
        setTitle(NorriNix.bundle.getString("Quote"));
        QuotePanel.this.setToolTipText(NorriNix.bundle.getString("QuoteTip"));
        canvas.addMouseListener(canvas);
        add(new JScrollPane(canvas),"Center");
        JPanel p;
        (p=new JPanel()).setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
        ConsumerAction action=new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_FWD.getImage()),NorriNix.bundle.getString("Successivo"),(e) ->
        {
            VirtualWindow vw;
            if (currentWindow!=null)
            {
                // Moves to the window with the next mark under the same root; when findByMark
                // returns null the selection and the view stay unchanged.
                if ((vw=currentWindow.getRoot().findByMark((short)(currentWindow.getMark()+1)))!=null)
                {
                    currentWindow=vw;
                    canvas.repaint();
                }
            }
        });
        JButton bn;
        (bn=new JButton(action)).setBorder(bevelBorder);
        bn.setAlignmentX(.5F);
        p.add(bn);
        action=new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_BACK.getImage()),NorriNix.bundle.getString("Precedente"),(e) ->
        {
            VirtualWindow vw;
            if (currentWindow!=null)
            {
                // Same stepping as the forward button, but to the mark one below.
                if ((vw=currentWindow.getRoot().findByMark((short)(currentWindow.getMark()-1)))!=null)
                {
                    currentWindow=vw;
                    canvas.repaint();
                }
            }
        });
        (bn=new JButton(action)).setBorder(bevelBorder);
        bn.setAlignmentX(.5F);
        p.add(bn);
        p.add(quotaChooser);
        action=new ConsumerAction(equIcon,NorriNix.bundle.getString("Equidistanza"),(e) ->
        {
            // Passing no point makes handleClick switch the measure state to equality instead of
            // measuring a clicked point.
            if (currentWindow!=null)
                canvas.handleClick(null,true);
        });
        (bn=new JButton(action)).setBorder(bevelBorder);
        bn.setAlignmentX(.5F);
        p.add(bn);
        add(p,"West");
    }
    @Override
    public final void onResult(boolean result) throws IllegalArgumentException
    {
        if (result==false) // reset
        {
            currentWindow=null;
            repaint();
        }
    }
    final void zoom(int increment)
    {
        // Steps that would leave the 4 to 10 range are ignored rather than clamped: at level 9 an
        // increment of 2 changes nothing. Otherwise the viewport extent is reset from the canvas
        // and the layout is validated again.
        if (zoomLevel+increment>=4 && zoomLevel+increment<=10)
        {
            zoomLevel+=increment;
            ((JViewport)canvas.getParent()).setExtentSize(canvas.getPreferredScrollableViewportSize());
            validate();
        }
    }
    
    final class DrawCanvas extends ScrollablePanel implements MouseListener
    {
        private QuotePanel owner;
        DrawCanvas()
        {
            super();
            owner=QuotePanel.this;
        }
        @Override
        protected final void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // Nothing is drawn until an active window has been assigned.
            if (owner.activeWindow==null) return;
            Graphics2D g2d=(Graphics2D)g;
            // the saver restores the graphics state when closed
            try(GraphicsStateSaver saver=new GraphicsStateSaver(g2d))
            {
                Rectangle rc=getBounds();
                Rectangle2D.Double clipBox=new Rectangle2D.Double(0,0,rc.width,rc.height);
                // Paints the whole window within the canvas bounds and hands over the selected
                // sub-window; any throwable from painting is logged so it does not escape the
                // paint call.
                owner.activeWindow.window.paint(NorriNix.getInstance().archive,g2d,clipBox,17,true,true,false,false,null,owner.currentWindow);
            }
            catch(Throwable t)
            {
                SystemHelper.logException(t);
            }
        }
        /**
         * pt is the clicked point, or null when the equidistance button calls; ctrl_key limits the
         * measurement to the selected sub-window when there is one, otherwise the whole window is
         * measured and the selection is dropped.
         */
        final void handleClick(RealPoint pt,boolean ctrl_key)
        {
            if (owner.activeWindow==null) return;
            MeasureState mS=new MeasureState(NorriNix.getInstance(),owner.quotaChooser.firstSelectedIndex());
            if (pt!=null)
            {
                Rectangle2D.Double clipBox=new Rectangle2D.Double(0,0,getWidth(),getHeight());
                if (owner.currentWindow!=null && ctrl_key)
                    owner.currentWindow.measurePoint(pt,mS,clipBox,true);
                else
                {
                    owner.activeWindow.window.measurePoint(pt,mS,clipBox,false);
                    owner.currentWindow=null;
                }
            }
            else
                mS.setEquality();
            // An active measure state means the click or button defined a measurement, so the
            // window is cloned and measured; otherwise the click only changes the selection.
            if (mS.isActive())
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    // The measured clone replaces activeWindow.window through its root, so later
                    // paints, clicks and navigation work on the measured copy; archive errors are
                    // shown to the user, and the archive error list is cleared in either case.
                    owner.currentWindow=owner.activeWindow.window.cloneAndMeasure(NorriNix.getInstance().archive,owner.currentWindow==null?owner.activeWindow.window:owner.currentWindow,mS,owner.orderDoc.m_currPrice);
                    owner.activeWindow.window=owner.currentWindow.getRoot();
                    owner.activeWindow.update();
                }
                catch(ArchiveException ae) {ae.showMessage(NorriNix.getInstance());}
                finally {ArchiveIf.clearErrors();}
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            else
            {
                // Selects the sub-window under the point and treats an empty one as no selection.
                owner.currentWindow=owner.activeWindow.window.windowAt(pt.toPoint2D());
                if (owner.currentWindow!=null && owner.currentWindow.isEmpty()) owner.currentWindow=null;
            }
            repaint();
        }

        @Override
        public final Dimension getPreferredSize()
        {
            Dimension sz=new Dimension(owner.getSize());
            // Subtracts fixed margins from the panel size and scales by zoomLevel/4, multiplying
            // before the integer division: a panel 860 wide at level 6 gives (800*6)/4 = 1200.
            sz.width=(sz.width-60)*owner.zoomLevel/4;
            sz.height=(sz.height-16)*owner.zoomLevel/4;
            return sz;
        }
        @Override
        public final void mouseClicked(MouseEvent me)
        {
        }
        @Override
        public final void mousePressed(MouseEvent me)
        {
        }
        @Override
        public final void mouseEntered(MouseEvent me)
        {
        }
        @Override
        public final void mouseExited(MouseEvent me)
        {
        }
        @Override
        public final void mouseReleased(MouseEvent me)
        {
            // Only the release triggers a click, and it carries whether Control was held.
            handleClick(new RealPoint(me.getPoint()),me.isControlDown());
        }
    }
    final class QuoteType extends CheckItem
    {
        private QuotePanel owner;
        public QuoteType(String label,boolean checkFlag,Icon icon)
        {
            super(label,checkFlag,icon);
            owner=QuotePanel.this;
        }
        
        @Override
        public final String toString()
        {
            // Appends W to the resource key when the selected sub-window is a sash, so the list
            // shows sash-specific labels for the same choices.
            String s=super.toString();
            if (owner.currentWindow instanceof VWSash)
                s+="W";
            return NorriNix.bundle.getString(s);
        }
    }
}
