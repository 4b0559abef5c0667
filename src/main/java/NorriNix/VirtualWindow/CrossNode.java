package NorriNix.VirtualWindow;

import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Incrocio: le sezioni attraversate una dopo l'altra, senza interruzione, da una linea di taglio
 * verticale o orizzontale. Ogni elemento è una sezione, con il punto dove la linea vi entra e la
 * larghezza attraversata.
 */
public class CrossNode implements Externalizable, Utils.Copyable {
	static final long serialVersionUID = 1L;

	/** Sezione attraversata */
	static final class Element {
		short mark;
		int wing, side;
		String id;
		RealPoint point;
		double width, depth;
		/** Lunghezza della sezione, solo durante resolveCode */
		transient double length;
	}

	private ArrayList<Element> elements = new ArrayList<>();

	public CrossNode() {
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(elements.size());
		for (Element e : elements) {
			out.writeShort(e.mark);
			out.writeInt(e.wing);
			out.writeInt(e.side);
			out.writeObject(e.id);
			out.writeObject(e.point);
			out.writeDouble(e.width);
			out.writeDouble(e.depth);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		elements = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			final Element e = new Element();
			e.mark = in.readShort();
			e.wing = in.readInt();
			e.side = in.readInt();
			e.id = (String) in.readObject();
			e.point = (RealPoint) in.readObject();
			e.width = in.readDouble();
			e.depth = in.readDouble();
			elements.add(e);
		}
	}

	@Override
	public final Utils.Copyable copy() {
		final CrossNode node = new CrossNode();
		for (Element e : elements) {
			final Element c = new Element();
			c.mark = e.mark;
			c.wing = e.wing;
			c.side = e.side;
			c.id = e.id;
			c.point = new RealPoint(e.point);
			c.width = e.width;
			c.depth = e.depth;
			node.elements.add(c);
		}
		return node;
	}

	public final int size() {
		return elements.size();
	}

	final Element element(int i) {
		return elements.get(i);
	}

	/** Sezione della finestra con contrassegno mark, anta index e lato side */
	final boolean matches(short mark, int index, int side) {
		return elements.stream().anyMatch(e -> e.mark == mark && e.wing == index && e.side == side);
	}

	/** Sezione della finestra con contrassegno mark sul lato side, di qualunque anta */
	final boolean matches(short mark, int side) {
		return elements.stream().anyMatch(e -> e.mark == mark && e.side == side);
	}

	/** Come matches, ma un indice negativo indica una qualunque delle sezioni esterne alle ante */
	final boolean accepts(short mark, int index, int side) {
		return elements.stream().anyMatch(e -> e.mark == mark && e.side == side && (index < 0 ? e.wing < 0 : e.wing == index));
	}

	/** Sezione della finestra con contrassegno mark nell'anta index */
	final boolean hasMark(short mark, int index) {
		return elements.stream().anyMatch(e -> e.mark == mark && e.wing == index);
	}

	private double start(boolean vertical) {
		return elements.get(0).point.getCoordinate(vertical);
	}

	private double end(boolean vertical) {
		final Element last = elements.get(elements.size() - 1);
		return last.point.getCoordinate(vertical) + last.width;
	}

	/**
	 * Disegna ogni sezione come un rettangolo largo quanto il tratto attraversato e profondo quanto
	 * lo spessore, oltre p sull'asse trasversale. Registra in store il tratto scritto e, con sd,
	 * l'estensione della finestra lungo la linea.
	 */
	final boolean writeDxf(DxfFile writer, boolean vertical, VirtualWindow w, int index, Dimensions sd, CrossStore store, RealPoint p) {
		if (elements.isEmpty())
			return false;
		final double along = p != null ? p.getCoordinate(vertical) : 0;
		final double across = p != null ? p.getCoordinate(!vertical) : 0;
		for (Element e : elements) {
			final double a = e.point.getCoordinate(vertical) + along, b = a + e.width;
			writer.addPolyline(new RealPoint[] { new RealPoint(a, across, vertical), new RealPoint(b, across, vertical),
					new RealPoint(b, across - e.depth, vertical), new RealPoint(a, across - e.depth, vertical) }, new double[4]);
			store.minY = Math.min(store.minY, across - e.depth);
			store.maxY = Math.max(store.maxY, across);
		}
		final double from = start(vertical), to = end(vertical);
		// value: luce tra l'incrocio precedente e questo
		final double value = index > 0 ? from - store.nodes.get(index - 1).end(vertical) : 0;
		store.current = store.new Span(index, from, to - from, value);
		store.minX = Math.min(store.minX, from);
		if (sd != null) {
			sd.min = w.minCoord(vertical);
			sd.max = w.maxCoord(vertical);
		}
		return true;
	}

	/** Tratto attraversato dalla linea in coord sulla sezione s, null se la linea non la tocca */
	private static double[] crossing(Section s, boolean vertical, double coord) {
		final TreeSet<Double> hits = new TreeSet<>();
		for (int k = 0; k < 4; k++) {
			final RealPoint v0 = s.getVertex(k), v1 = s.getVertex((k + 1) % 4);
			final double c0 = v0.getCoordinate(!vertical), c1 = v1.getCoordinate(!vertical);
			if ((c0 - coord) * (c1 - coord) <= 0 && c0 != c1) {
				final double t = (coord - c0) / (c1 - c0);
				hits.add(v0.getCoordinate(vertical) + t * (v1.getCoordinate(vertical) - v0.getCoordinate(vertical)));
			}
		}
		return hits.size() < 2 || Utils.isNear(hits.first(), hits.last()) ? null : new double[] { hits.first(), hits.last() };
	}

	/** Raccoglie gli elementi di win e dei figli attraversati dalla linea */
	private static void collect(VirtualWindow win, boolean vertical, double coord, List<Element> out) {
		for (Section s : win.getSections()) {
			double[] ab;
			if (s.matchesUse(ArchiveIf.Use.Empty) || !s.hasVertices() || (ab = crossing(s, vertical, coord)) == null)
				continue;
			final Element e = new Element();
			e.mark = win.getMark();
			e.wing = s.getWingIdx();
			e.side = s.getSide();
			e.id = s.getID();
			e.point = new RealPoint(ab[0], coord, vertical);
			e.width = ab[1] - ab[0];
			e.depth = s.getTickness();
			e.length = s.getLength();
			out.add(e);
		}
		win.getChildren().forEach(c -> collect(c, vertical, coord, out));
	}

	/** Linea di taglio in coord: gli elementi in ordine, raggruppati in incroci dove si toccano */
	private static CrossStore cut(VirtualWindow win, boolean vertical, double coord) {
		final List<Element> all = new ArrayList<>();
		collect(win, vertical, coord, all);
		all.sort(Comparator.comparingDouble(e -> e.point.getCoordinate(vertical)));
		final ArrayList<CrossNode> nodes = new ArrayList<>();
		CrossNode node = null;
		for (Element e : all) {
			if (node == null || e.point.getCoordinate(vertical) > node.end(vertical) + 0.1)
				nodes.add(node = new CrossNode());
			node.elements.add(e);
		}
		final CrossStore store = new CrossStore(nodes);
		store.vertical = vertical;
		store.offset = coord;
		return store;
	}

	/**
	 * Rifà le linee di taglio della finestra costruita: una per ogni campo tra le aste, in verticale
	 * e in orizzontale. Ogni incrocio aggiunge a uw l'area del telaio che rappresenta, larga quanto
	 * l'incrocio e lunga quanto la sua prima sezione, con l'Uf della serie per quelle sezioni.
	 *
	 * @return la serie della finestra, null se non ha sezioni
	 */
	static String resolveCode(Uw uw, CompsArchive arc, VirtualWindow win, ArrayList<CrossStore> crossStores) {
		final List<Section> sections = win.collectSections(true);
		if (sections.isEmpty())
			return null;
		final String series = sections.get(0).getSs();
		crossStores.clear();
		final ArrayList<VirtualWindow> all = new ArrayList<>();
		collectWindows(win, all);
		for (boolean vertical : new boolean[] { true, false }) {
			// Una linea verticale attraversa i campi tra montanti, lungo x
			final TreeSet<Double> bounds = new TreeSet<>();
			bounds.add(win.minCoord(!vertical));
			bounds.add(win.maxCoord(!vertical));
			all.stream().filter(w -> w instanceof VWRod && ((VWRod) w).horizontal != vertical)
					.forEach(w -> bounds.add(((VWRod) w).getRodPosition()));
			final Double[] b = bounds.toArray(new Double[0]);
			for (int i = 0; i + 1 < b.length; i++) {
				final CrossStore store = cut(win, vertical, (b[i] + b[i + 1]) / 2);
				if (store.size() == 0)
					continue;
				store.setIndexName(crossStores.size());
				crossStores.add(store);
				for (int n = 0; n < store.size(); n++) {
					final CrossNode node = store.nodes.get(n);
					final double area = (node.end(vertical) - node.start(vertical)) * node.elements.get(0).length / 1E06;
					final ArrayList<String> ids = node.elements.stream().map(e -> e.id).collect(Collectors.toCollection(ArrayList::new));
					uw.areaFrame += area;
					uw.uFrameArea += area * arc.getUf(series, ids);
				}
			}
		}
		return series;
	}

	private static void collectWindows(VirtualWindow win, ArrayList<VirtualWindow> out) {
		out.add(win);
		win.getChildren().forEach(c -> collectWindows(c, out));
	}
}
