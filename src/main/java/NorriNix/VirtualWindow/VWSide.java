/*
 * Base for windows that wrap a single child in children[0] and tie its hit testing, use and
 * outline to one of that child's sides. childIndex and hitIndex both return 0 here. They are
 * package-private, non-final hooks, so a subclass can override them to pick other sides.
 * editProperties installs a fresh VWEmpty child once its layer has been checked.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.util.Optional;

public abstract class VWSide extends VirtualWindow 
{
  static final long serialVersionUID=-128283427158580965L;
  
  public VWSide(ArchiveIf.Use use, String descr)
  {
    super(use, descr, "");
  }

  /**
   * false selects the side used for this window's own hit test and use binding. true selects the
   * side used for the child's hit test and outline.
   */
  int childIndex(boolean rear) {
    return(0);
  }

  int hitIndex(){
    return(0);
  }

  @Override
  final void hitTestSegment(
    RealPoint hitPos,
    RealPoint localHit,
    HitInfo result
  )
  { 
  final VirtualWindow subWindow=children[0];

  // A hit on this window's segment or on the child's chosen segment counts. In collectAll mode
  // only index 0 is reported; otherwise side 0 and hitIndex() are reported.
  if (hitsSegment(hitPos, localHit, childIndex(false)) || 
      subWindow.hitsSegment(hitPos, localHit, childIndex(true))) { 
      if (result.collectAll) {
        result.index=0;
      } else {
        result.side=0;
        result.index=hitIndex();
      }
    }
  }

  /**
   * Layers must match, otherwise INV_AREA is thrown before the child's use is set.
   */
  void bindChild(final VirtualWindow other) throws SpaceException {
    if (getLayer() != other.getLayer()) 
      throw(new SpaceException(SpaceException.Error.INV_AREA));
    other.setUse(childIndex(false), use);
  }

  @Override
  void layoutChildren(
    CompsArchive archive,
    RealPoint offset
  )
  throws ArchiveException 
  {
    // The child's use is bound again on every layout, before the base layout runs.
    children[0].setUse(childIndex(false), use);
    super.layoutChildren(archive, offset);
  }

  @Override
  void editProperties(Frame owner, CompsArchive archive, RealPoint anchor)
  throws ArchiveException {

    VWEmpty e=new VWEmpty();
    bindChild(e);
    // bindChild runs before children is replaced, so a layer mismatch throws and leaves the old
    // children in place.
    children=new VirtualWindow[1];
    setChild(0, e);
  } 

  @Override
  final Section siblingSection(Section section, final int amount) 
  {
    Optional<Section> result=findNeighbor(section, amount);
    return(result.orElse(null));
  }

  @Override
  public final void drawAll(CompsArchive archive, Graphics2D g, byte face) {
    super.drawAll(archive, g, face);
    // The child's side outline is drawn after the base drawing, so it lies on top.
    g.draw(children[0].sideShape(childIndex(true)));
  }
}
