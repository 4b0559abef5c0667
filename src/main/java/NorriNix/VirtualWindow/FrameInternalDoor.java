/*
 * A frame whose refreshLayout rejects a VWFrame ancestor above its parent and any shape with fewer
 * than 3 vertices.
 */
package NorriNix.VirtualWindow;

public class FrameInternalDoor extends VWFrame {
	static final long serialVersionUID = 4863083965075609356L;

	public FrameInternalDoor() {
        super(res.getString("Telaio_porta_interna"), "|Fi");
    }

    final void refreshLayout() throws SpaceException {
        super.refreshLayout();
        if ((getParent() != null) && (getParent().hasAncestor(VWFrame.class))) {
            throw new SpaceException(SpaceException.Error.FRAME_IN_FRAME);
        }
        if (vertexCount() < 3) {
            throw new SpaceException(SpaceException.Error.INVALID_SPACE);
        }
    }
}
