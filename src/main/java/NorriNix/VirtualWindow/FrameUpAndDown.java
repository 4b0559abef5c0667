/*
 * A frame that accepts only a SashUpAndDown parent. After base layout, refreshLayout rejects
 * shapes that fail isRectangular2.
 */
package NorriNix.VirtualWindow;

public class FrameUpAndDown extends VWFrame {

	public FrameUpAndDown() {
        super(res.getString("Telaio_saliscendi"), 
            "|Fd;Fn|Rd Fd;Fm|Rd Fd;Fi|Rd Fd");

    }

    final void refreshLayout() throws SpaceException {
        super.refreshLayout();
        if (!isRectangular2()) {
            throw new SpaceException(SpaceException.Error.NOTRECT);
        }
    }

    final void checkParent(VirtualWindow parent) throws SpaceException {
        if (!(parent instanceof SashUpAndDown)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
    }
}
