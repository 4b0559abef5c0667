/*
 * Holds one cross line through a window: a list of CrossNode, a BitSet marking the selected nodes,
 * an orientation flag and an offset. updateEnds turns a node into two end points, using the first
 * and last element points with the coordinate picked by !vertical set to offset. Drawing and DXF
 * export both go through those end points. writeAll writes every selected node, collecting the
 * Span left in current after each write. It then reloads the DXF to measure its bounds, adds
 * dimension markers and a label, and moves the caller's point past the drawing.
 */
package NorriNix.VirtualWindow;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.dxf.DxfLoader;
import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.Utils;

import java.awt.Graphics2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;

public class CrossStore implements Utils.Copyable, Externalizable {
	static final long serialVersionUID = 1L;
	/**
	 * Bit i selected means nodes.get(i) is drawn and written. The list constructor sets bits 0 to
	 * size - 1.
	 */
	public BitSet selection;
    public boolean vertical;
    double offset;
    ArrayList<CrossNode> nodes;
    private String m_name = new String();

    /**
     * Scratch values, cleared by reset before each write and not serialized.
     */
    transient double minX, minY, maxY;
    /**
     * Read by writeAll after each node is written. writeDxf receives this store and may set it.
     */
    transient Span current;
    public CrossStore() {
    }

    private void reset() {
        minX = minY = maxY = 0;
    }

    /**
     * Clones, then gives the copy its own node list filled by Utils.copyList and its own BitSet.
     * Editing the copy's selection or list then leaves this store alone. Returns null if cloning
     * is refused.
     */
    public final Utils.Copyable copy() {
        try {
            CrossStore store = (CrossStore)clone();
            store.nodes = new ArrayList<>();
            Utils.copyList(nodes, store.nodes);
            store.selection = (BitSet)selection.clone();
            return store;
        } catch (CloneNotSupportedException ex) {
        }
        return null;
    }

    /**
     * The list is kept by reference, not copied, and every node starts selected.
     */
    public CrossStore(ArrayList<CrossNode> store) {
        this();
        selection = new BitSet();
        selection.set(0, store.size());
        nodes = store;
    }

    public final int size() {
        return nodes.size();
    }

    final void setIndexName(int index) {
        // Zero-based index 2 is shown as "3", so toString gives "V 3" or "O 3".
        m_name = Integer.toString(index + 1);
    }

    private void updateEnds(RealPoint[] dest, int index) {
        CrossNode node = nodes.get(index);
        dest[0] = new RealPoint(node.element(0).point);
        dest[1] = new RealPoint(node.element(node.size() - 1).point);
        dest[0].setCoordinate(!vertical, offset);
        dest[1].setCoordinate(!vertical, offset);
    }

    public final void drawNode(Graphics2D g2, int index) {
        RealPoint[] borders = new RealPoint[2];
        borders[0] = new RealPoint();
        borders[1] = new RealPoint();
        updateEnds(borders, index);
        // Pushes the first end by -20 and the last by +20, so the drawn line overhangs the node.
        borders[0].addSigned(new RealPoint(-20, 0, vertical), true);
        borders[1].addSigned(new RealPoint(20, 0, vertical), true);
        g2.draw(borders[0].lineTo(borders[1]));
    }

    final void drawSelected(Graphics2D g2) {
        selection.stream().forEach((i) -> {
            drawNode(g2, i);
        });
    }

    public final void drawSpan(Graphics2D g2) {
        // The colour is set back to black, not to whatever the caller had before.
        g2.setColor(java.awt.Color.green);
        RealPoint[] begin = new RealPoint[2];
        RealPoint[] end = new RealPoint[2];
        updateEnds(begin, 0);
        updateEnds(end, nodes.size() - 1);
        g2.draw(begin[0].lineTo(end[1]));
        g2.setColor(java.awt.Color.black);
    }

    @Override
    public String toString() {
        return (vertical ? "V" : "O") + " " + m_name;

    }

    public static class StorePair {

        public StorePair() {
            stores = new CrossStore[2];
        }
        public CrossStore[] stores;
    }
    final class Span {

        Span(int _index, double _from, double _length, double _value) {
            index = _index;
            from = _from;
            length = _length;
            value = _value;
        }
        int index;
        double from, length, value;

    }

    private boolean writeNodeAt(DxfFile writer, VirtualWindow w, Dimensions sd, int index,
        RealPoint p) {
        return nodes.get(index)
            .writeDxf(writer, vertical, w, index, sd, this, p);
    }

    public final boolean writeNode(DxfFile writer, VirtualWindow w, int index) {
        reset();
        return writeNodeAt(writer, w, null, index, null);
    }

    /**
     * Returns false when nothing is selected or no node write succeeded. In either case no markers
     * or text are added and p is left unchanged.
     */
    public final boolean writeAll(DxfFile writer, VirtualWindow w, boolean drawSpans,
        RealPoint p) {
        if (selection.isEmpty()) {
            return false;
        }
        ArrayList<Span> spans = new ArrayList<>();
        Dimensions sd = new Dimensions();
        reset();
        boolean written = false;
        for (int i = 0; i < nodes.size(); ++i) {
            if (selection.get(i)) {
                written |= writeNodeAt(writer, w, sd, i, p);
                spans.add(current);
            }
        }
        if (!written) {
            return written;
        }
        RealPoint minPoint = new RealPoint();
        RealPoint maxPoint = new RealPoint();
        DxfLoader dxfr = new DxfLoader();
        // Reloading the writer is how the bounds of everything written so far are measured.
        dxfr.load(writer);
        dxfr.getDrawable().bounds(minPoint, maxPoint);
        double shift = 0;
        if (drawSpans) {
            double py = vertical ? minPoint.x + 20 : maxPoint.y - 20;
            if (p != null) {
                shift = p.getCoordinate(vertical);
            }
            double maxValue = 0;
            // Starting at -10 means the first span never counts as adjacent, because index 0 minus
            // -10 is 10, not 1.
            int previous = -10;
            for (Span s : spans) {
                // Consecutive selected nodes also get a gap marker from the previous span's end.
                // For example, a span at 100 with length 50 followed by index+1 at 170 gives a
                // marker from 150 to 170 labelled with that span's value, then one from 170 to 210
                // labelled 40.
                if (s.index - previous == 1) {
                    writer.addBoundaryMarker(maxValue, s.from, py, shift, vertical,
                        Utils.formatPlain(s.value, 1));
                }
                writer.addBoundaryMarker(s.from, s.from + s.length, py, shift, vertical,
                    Utils.formatPlain(s.length, 1));
                previous = s.index;
                maxValue = s.from + s.length;
            }
            // The overall marker, labelled with w.span minus sd.extent, needs both the first and
            // last nodes selected. It is added only when the marked range plus 80 exceeds sd.max -
            // sd.min. spans is not empty here, because written is true.
            if (selection.get(0) && (selection.get(size() - 1))) {
                if (maxValue - spans.get(0).from + 80
                    > sd.max - sd.min) {
                    double step = vertical ? 20 : -20;
                    writer.addBoundaryMarker(sd.min, sd.max, py + step, shift, vertical,
                        Utils.formatPlain(w.span(vertical) - sd.extent, 1));
                }
            }
        }
        RealPoint textPoint;
        if (vertical) {
            textPoint = new RealPoint(maxPoint.x - 20,
                (maxPoint.y + minPoint.y) / 2 - shift);
        } else {
            textPoint = new RealPoint(
                (maxPoint.x + minPoint.x) / 2 - shift,
                minPoint.y + 20);
        }
        writer.addText(textPoint, vertical, toString());

        // Moves p by (max - min) - 100 on the other axis. With bounds 0 and 300 it moves by 200,
        // ready for the next store.
        if (p != null) {
            p.setCoordinate(!vertical, p.getCoordinate(!vertical) - (minPoint.getCoordinate(!vertical)
                - maxPoint.getCoordinate(!vertical) + 100));
        }

        return true;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(m_name);
        out.writeDouble(offset);
        out.writeBoolean(vertical);
        // A placeholder int that readExternal reads and discards, so both sides must keep it in
        // the same place.
        out.writeInt(0);
        out.writeObject(selection);
        out.writeObject(nodes);
    }

    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
        m_name = (String)in.readObject();
        offset = in.readDouble();
        vertical = in.readBoolean();
        in.readInt();
        selection = (BitSet)in.readObject();
        nodes = (ArrayList)StorageFactory.readObject(in);
    }
}
