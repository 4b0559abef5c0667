/*
 * The basic frame. After base layout, refreshLayout rejects it when the parent has a VWFrame
 * ancestor.
 */
package NorriNix.VirtualWindow;

public class FrameNormal extends VWFrame {
	static final long serialVersionUID = 4636304932237806277L;

	public FrameNormal() {
        super(res.getString("Telaio"), "|Fn;|Fv;|Fc;|Fp");
    }

    final void refreshLayout() throws SpaceException {
        super.refreshLayout();
        if ((getParent() != null) && (getParent().hasAncestor(VWFrame.class))) {
            throw new SpaceException(SpaceException.Error.FRAME_IN_FRAME);
        }

    }
}
