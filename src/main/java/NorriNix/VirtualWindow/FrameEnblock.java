/*
 * A frame that sets its angle to angle90_H. refreshLayout rejects it when it is not rectangular or
 * when its parent has a VWFrame ancestor.
 */
package NorriNix.VirtualWindow;

import Comps.compsarchive.KeyM;

public class FrameEnblock extends VWFrame {
	static final long serialVersionUID = -4593469032706473243L;

	public FrameEnblock() {
        super(res.getString("Telaio_monoblocco"), "|Fm");
        angle = KeyM.Angle.angle90_H;
    }

    final void refreshLayout() throws SpaceException {
        super.refreshLayout();
        if ((getParent() != null) && (getParent().hasAncestor(VWFrame.class))) {
            throw new SpaceException(SpaceException.Error.FRAME_IN_FRAME);
        }
        if (!isRectangular2()) {
            throw new SpaceException(SpaceException.Error.NOTRECT);
        }
    }
}
