package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.IntStream;

import javax.swing.JPanel;

/**
 * Asta (montante o traverso): divide lo spazio in due con una linea verticale o, se
 * <code>horizontal</code>, orizzontale. children[0] è la parte che contiene il vertice 0 dello
 * spazio (a destra o in basso), children[1] l'altra; le sezioni dell'asta stanno sul lato di
 * children[0] lungo la linea.
 */
public abstract class VWRod extends VirtualWindow implements Externalizable {
	static final long serialVersionUID = 1L;

	/** Larghezza dell'asta prima della costruzione */
	double m_width;
	/** Asta orizzontale (traverso) */
	boolean horizontal;
	/** Posizione bloccata: distanza dal lato iniziale invece che frazione dello spazio */
	boolean fixed;
	/** Frazione dello spazio o, se <code>fixed</code>, distanza dal lato iniziale */
	private double m_pos = 0.5;

	VWRod(ArchiveIf.Use use, String descr) {
		super(use, descr, "");
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeDouble(m_width);
		out.writeBoolean(horizontal);
		out.writeBoolean(fixed);
		out.writeDouble(m_pos);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_width = in.readDouble();
		horizontal = in.readBoolean();
		fixed = in.readBoolean();
		m_pos = in.readDouble();
	}

	@Override
	public void copyState(VirtualWindow win) {
		super.copyState(win);
		final VWRod rod = (VWRod) win;
		m_width = rod.m_width;
		horizontal = rod.horizontal;
		fixed = rod.fixed;
		m_pos = rod.m_pos;
	}

	/** Coordinata della linea dell'asta: x per un montante, y per un traverso */
	final double getRodPosition() {
		return minCoord(horizontal) + (fixed ? m_pos : m_pos * span(horizontal));
	}

	final void setRodPosition(double at) {
		m_pos = fixed ? at - minCoord(horizontal) : (at - minCoord(horizontal)) / span(horizontal);
	}

	/** Stessa direzione e stessa posizione */
	final boolean sameAs(VWRod rod) {
		return horizontal == rod.horizontal && Utils.isNear(getRodPosition(), rod.getRodPosition());
	}

	@Override
	int getRodIndex(boolean horizontal) {
		return this.horizontal == horizontal ? 1 : -1;
	}

	/** Le sezioni di ogni anta stanno sui lati del figlio corrispondente */
	@Override
	public Space getSpace(int wing) {
		return wing >= 0 && wing < childCount() ? children[wing] : this;
	}

	/**
	 * Divide lo spazio lungo la linea dell'asta in <code>at</code>; la parte 0 contiene il vertice 0.
	 * Il lato del taglio prende l'uso dell'asta.
	 */
	private Space[] splitAt(double at) throws SpaceException {
		final RealPoint[] hits = { new RealPoint(), new RealPoint() };
		final int[] sides = new int[2];
		if (!collectIntersections(new RealPoint(at, at), horizontal ? 0 : Double.POSITIVE_INFINITY, hits, sides))
			throw new SpaceException(SpaceException.Error.INV_ELEMENT);
		final ArrayList<Space.Constraint> cons = new ArrayList<>();
		for (int j = 0; j < 2; j++) {
			final Space.Constraint c = new Space.Constraint();
			c.index = sides[j];
			c.points = new Couple<>(hits[j], hits[j]);
			// Un taglio che passa per un vertice lo sostituisce
			if (hits[j].equalsPoint(position(sides[j])))
				c.align = Space.Align.center;
			cons.add(c);
		}
		final Space[] parts = { new Space(), new Space() };
		splitAndJoin(parts, cons, use);
		return parts;
	}

	/** Lato di <code>part</code> lungo la linea dell'asta, -1 se nessuno */
	private int cutSide(Space part) {
		final double at = getRodPosition();
		return IntStream.range(0, part.vertexCount()).filter(i -> part.isAxisAligned(i, horizontal)).boxed()
				.min(Comparator.comparingDouble(i -> Math.abs(part.position(i).getCoordinate(horizontal) - at))).orElse(-1);
	}

	/**
	 * Assegna ai figli le due parti, ciascuna spostata di shift[k] verso l'interno sul lato del
	 * taglio.
	 */
	private void placeChildren(double[] shift) throws SpaceException {
		final Space[] parts = splitAt(getRodPosition());
		for (int k = 0; k < 2; k++) {
			final double[] ds = new double[parts[k].vertexCount()];
			ds[cutSide(parts[k])] = shift[k];
			parts[k].setAllValues(ds);
			children[k].copyFrom(parts[k]);
		}
	}

	/** I figli sono separati dalla larghezza dell'asta, metà per parte */
	@Override
	void refreshLayout() throws SpaceException {
		if (childCount() < 2)
			return;
		placeChildren(new double[] { m_width / 2, m_width / 2 });
	}

	/**
	 * Costruita, la sezione dell'asta è centrata sulla linea: children[0] si estende di metà
	 * sezione oltre la linea e layoutAndApply lo riduce dell'intera sezione.
	 */
	@Override
	void layoutChildren(CompsArchive arc, RealPoint factor) throws ArchiveException {
		if (isBuilt() && factor == null && sectionCount() > 0) {
			final double half = sectionAt(0).getQuote(SectionP.Quote.quotaTubolare) / 2;
			placeChildren(new double[] { -half, half });
			layoutAndApply(children[0], 0, sectionCount());
		}
		super.layoutChildren(arc, factor);
	}

	/** Posiziona l'asta nel punto scelto e crea le due parti vuote */
	@Override
	void editProperties(Frame frame, CompsArchive arc, RealPoint dp) throws ArchiveException {
		setRodPosition(dp.getCoordinate(horizontal));
		children = new VirtualWindow[2];
		setChild(0, new VWEmpty());
		setChild(1, new VWEmpty());
		refreshLayout();
	}

	@Override
	public boolean isApplicable(boolean flag) {
		return false;
	}

	@Override
	public void fillPanel(CompsArchive arc, ClassListMap angMap, Frame frame, JPanel panel, Rectangle bounds) throws ArchiveException {
	}

	@Override
	void buildRecursive(StringBuilder code, BuildContext bc) throws ArchiveException {
		buildWindow(cutSide(children[0]), bc);
	}

	/** Colpisce la sezione dell'asta, tra i lati del taglio dei due figli */
	@Override
	void hitTestSegment(RealPoint hs, RealPoint he, HitInfo sai) {
		final int cut = cutSide(children[0]);
		if (sectionCount() > 0 && cut >= 0
				&& (children[0].hitsSegment(hs, he, cut) || children[1].hitsSegment(hs, he, cutSide(children[1])))) {
			if (sai.collectAll)
				sai.index = 0;
			else {
				sai.side = 0;
				sai.index = cut;
			}
		}
	}

	@Override
	Section siblingSection(Section si, int vi) {
		return findNeighbor(si, vi).orElse(null);
	}

	@Override
	public void drawAll(CompsArchive arc, Graphics2D g, byte mode) {
		super.drawAll(arc, g, mode);
		g.draw(getOutline());
	}

	/** Le quote delle aste si misurano lungo l'asse che dividono */
	@Override
	boolean isMeasurable(int bi) {
		return (bi != 0) == horizontal;
	}

	/** Inizio dello spazio, posizioni delle aste allineate e fine dello spazio */
	@Override
	double[] getMeasureStarts() {
		final ArrayList<VWRod> rods = sortedRods(horizontal);
		final double[] res = new double[rods.size() + 2];
		res[0] = minCoord(horizontal);
		for (int i = 0; i < rods.size(); i++)
			res[i + 1] = rods.get(i).getRodPosition();
		res[res.length - 1] = maxCoord(horizontal);
		return res;
	}

	@Override
	double[] getMeasureEnds() {
		final double[] pos = getMeasureStarts();
		final double[] res = new double[pos.length - 1];
		for (int i = 0; i < res.length; i++)
			res[i] = pos[i + 1] - pos[i];
		return res;
	}

	@Override
	Color getColor(int index) {
		final ArrayList<VWRod> rods = sortedRods(horizontal);
		return index < rods.size() && rods.get(index).fixed ? Color.blue : Color.black;
	}

	/** Sceglie il tratto tra due posizioni che contiene il punto */
	@Override
	void measureAt(RealPoint mp, MeasureState ms, ArrayList<Measure>[] measured) throws SpaceException {
		final double[] pos = getMeasureStarts();
		final double v = mp.getCoordinate(horizontal);
		IntStream.range(0, pos.length - 1).filter(i -> v > pos[i] && v < pos[i + 1]).findFirst().ifPresent(i -> {
			ms.type = MeasureState.Type.internal;
			ms.unit = i;
		});
	}

	/**
	 * Imposta la misura del tratto ms.unit spostando l'asta che lo chiude; l'ultimo tratto sposta
	 * l'ultima asta. Il blocco della misura rende fissa la posizione dell'asta.
	 */
	@Override
	void measure(MeasureState ms) throws ArchiveException {
		if (ms.type != MeasureState.Type.internal) {
			super.measure(ms);
			return;
		}
		final double[] pos = getMeasureStarts();
		final ArrayList<VWRod> rods = sortedRods(horizontal);
		final int i = ms.unit;
		final boolean last = i == rods.size();
		final VWRod rod = rods.get(last ? i - 1 : i);
		final double room = last ? pos[i + 1] - pos[i - 1] : pos[i + 2] - pos[i];
		final boolean[] lock = { rod.fixed };
		final double value = ms.measureRange(horizontal ? 1 : 0, pos[i + 1] - pos[i], rod.m_width, room - rod.m_width, lock);
		rod.fixed = lock[0];
		rod.setRodPosition(last ? pos[i + 1] - value : pos[i] + value);
		rod.refreshLayout();
	}
}
