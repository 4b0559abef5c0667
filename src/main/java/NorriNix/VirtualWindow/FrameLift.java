/*
 * A frame that must sit in a SashLift. After base layout, refreshLayout also rejects shapes that
 * fail isRectangular2.
 */
package NorriNix.VirtualWindow;

public class FrameLift extends VWFrame {
	static final long serialVersionUID = 6451704603934639304L;

	public FrameLift() {
        super(res.getString("Telaio_alzante"), "|Fa");
    }

    final void refreshLayout() throws SpaceException {
        super.refreshLayout();
        if (!isRectangular2()) {
            throw new SpaceException(SpaceException.Error.NOTRECT);
        }
    }

    final void checkParent(VirtualWindow parent) throws SpaceException {
        if (!(parent instanceof SashLift)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
    }
}
