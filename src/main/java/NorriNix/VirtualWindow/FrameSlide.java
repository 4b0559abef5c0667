/*
 * A frame that accepts only a SashSlide parent. After base layout, refreshLayout rejects shapes
 * that fail isRectangular2.
 */
package NorriNix.VirtualWindow;

public class FrameSlide extends VWFrame {
	static final long serialVersionUID = 5827995908300068756L;

	public FrameSlide() {
        super(res.getString("Telaio_scorrevole"), 
            "|Fs;Fn|Rs Fs;Fm|Rs Fs;Fi|Rs Fs");
    }

    final void refreshLayout() throws SpaceException {
        super.refreshLayout();
        if (!isRectangular2()) {
            throw new SpaceException(SpaceException.Error.NOTRECT);
        }
    }

    final void checkParent(VirtualWindow parent) throws SpaceException {
        if (!(parent instanceof SashSlide)) {
            throw new SpaceException(SpaceException.Error.INV_PARENT);
        }
    }
}
