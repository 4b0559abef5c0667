package NorriNix.VirtualWindow;

import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.GraphicsStateSaver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * The Icon to show in the UI.
 */
public final class WindowIcon
implements Icon{
  /**
   * The single size is used as both width and height, so the icon is always square.
   */
  public WindowIcon(VirtualWindow owner,CompsArchive archive,int size,byte flags){
    window=owner;
    this.archive=archive;
    m_size=size;
    this.flags=flags;
  }

  @Override
  public final void paintIcon(Component c,Graphics gr,int x,int y){
    Graphics2D gr2D=(Graphics2D)gr;
    try(final GraphicsStateSaver stateSaver=new GraphicsStateSaver(gr2D)){
      //Figure out window position to use.
      Rectangle2D.Double dstRect=new Rectangle2D.Double(0,0,m_size,m_size);
      RealPoint scale=new RealPoint();
      // The layout is computed for the size×size box before viewTransform maps the window into
      // that same box.
      window.fitToRect(dstRect,true,true,scale);
      AffineTransform f2w=window.viewTransform(dstRect,true);
      // The fit transform changes the caller's Graphics, so it is applied only inside the
      // state-saver block.
      gr2D.translate(x,y);
      gr2D.transform(f2w);
      gr2D.setColor(Color.black);
      // On any failure the icon is left partly drawn or blank, because the error is swallowed
      // below.
      window.drawAll(archive,gr2D,flags);
    }catch(Throwable ex){
      //painting errors are ignored.
    }
  }

  @Override
  public final int getIconWidth(){
    return m_size;
  }

  @Override
  public final int getIconHeight(){
    return m_size;
  }

  private CompsArchive archive;
  private VirtualWindow window;
  private int m_size;
  private byte flags;
}
