/*
 * Represents one hardware accessory taken from a component archive and works out its quantity,
 * size, price, weight and placement along frame sections. The constructor looks up the accessory
 * key, derives the quantity from the unit of measure, then calls applyFinish, which copies the
 * archive record's data and computes the price. place sets the accessory's position or creates
 * spaced copies, and placeWorks attaches the matching machining works to the sections. Static
 * tables loaded by loadConfig are shared by every instance and are read by lookupRwCounts and the
 * option getters. Instances are written and read with a stream layout that depends on the storage
 * version.
 */
package Comps.Accessory;

import Comps.ArchiveIf;
import Comps.Scheme.AccIdx;
import Comps.Section.Section;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.PosDetails;
import Comps.compsarchive.Position;
import Comps.compsarchive.RecordAF;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Accessory extends ArchiveIf implements Utils.Copyable, Externalizable {
	static final long serialVersionUID = 1;

	private double m_ug, m_montaggio, quantity;
	private String m_name, m_descrizione, m_finish;
	private short m_mark, m_multiploQ;
	private boolean m_ottimizzazione;
	/**
	 * Unit of measure taken from the archive key; it sets how quantity is derived, how pieces are
	 * formatted and whether the size counts toward the area factor.
	 */
	private KeyA.UM m_um = KeyA.UM.pezzo;
	private byte m_icon;
	private int m_classC, m_classT, m_rw, m_ctr, m_c;
	private double m_confezione;
	/**
	 * Deductions per single quantity: each archive deduction factor times quantity before the qty
	 * multiplier. Streams older than version 42 fill only the first value.
	 */
	public Couple<Double, Double> deductions = new Couple<>();
	private double minBilling;
	private double m_peso, m_price, unitPrice, pieces;
	private RealPoint m_size, m_pos;
	private boolean m_bNB;
	/**
	 * Per-accessory values read through getBeValue; the default constructor sizes the array to
	 * three entries, and applyFinish replaces it with a copy of the record's array.
	 */
	private double[] m_beV;
	private Color m_rgb;

	/**
	 * These option lists and tables are static and filled by loadConfig, so every Accessory shares
	 * them; loadConfig appends to the lists and never clears them.
	 */
	static private List<ScreenOption> screenOptions = new ArrayList<ScreenOption>();
	static private List<ScreenOption> casingOptions = new ArrayList<ScreenOption>();
	static private HashMap<Integer, WindowType> type1Rows = new HashMap<Integer, WindowType>();
	static private HashMap<Integer, WindowType> type2Rows = new HashMap<Integer, WindowType>();
	static private List<AreaCorrection> areaCorrections = new ArrayList<AreaCorrection>();

	/**
	 * Fallback rows used only when the config has no B1_2 element. Columns are type (1 or 2), map
	 * key, rwValues[0], gasketValues[0], rwValues[1], gasketValues[1].
	 */
	static private final int[][] defaultWindowTable =
		{ {1, 27, 30, 1, 25, 1}, {1, 28, 31, 1, 26, 1}, {1, 29, 32, 1, 27, 1}, {1, 30, 33, 1, 28, 1}, {1, 32, 34, 1, 29, 1},
			{1, 34, 35, 1, 29, 1}, {1, 36, 36, 2, 30, 1}, {1, 38, 37, 2, 0, 0}, {1, 40, 38, 2, 0, 0}, {2, 24, 26, 1, 24, 1},
			{2, 25, 27, 1, 25, 1}, {2, 26, 28, 1, 26, 1}, {2, 27, 29, 1, 26, 1}, {2, 28, 30, 1, 27, 1}, {2, 30, 31, 1, 27, 1},
			{2, 32, 32, 2, 28, 1}, {2, 34, 33, 2, 0, 0}, {2, 36, 34, 2, 0, 0}};
	/**
	 * Fallback area thresholds in ascending order; loadConfig pairs them with corrections 0, -1,
	 * -2 and -3.
	 */
	static private final double[] areaLimits = {2.7, 3.6, 4.6, 100.0};

	public static final class ScreenOption {
		String descr;
		double value;

		@Override
		public final String toString() {
			return descr;
		}
	}

	public static final class WindowType {
		/**
		 * Index 0 or 1 is chosen by the type1 argument of lookupRwCounts; gasketValues at the same
		 * index is the minimum id the row needs.
		 */
		int[] rwValues = new int[2];
		int[] gasketValues = new int[2];

		@Override
		public final String toString() {
			return Integer.toString(rwValues[0]);
		}
	}

	public static final class AreaCorrection {
		double area;
		int corrections;

		@Override
		public final String toString() {
			return Integer.toString(corrections);
		}
	}

	// Metodi di interfaccia Externalizable
	@Override public void writeExternal(ObjectOutput oo) throws java.io.IOException {
		// The write order must match readExternal field for field. Writing always uses the newest
		// layout, while reading accepts older layouts by checking StorageFactory.readVersion.
		super.writeExternal(oo);
		oo.writeDouble(m_ug);
		oo.writeDouble(m_montaggio);
		oo.writeDouble(quantity);
		oo.writeObject(m_name);
		oo.writeObject(m_descrizione);
		oo.writeObject(m_finish);
		oo.writeShort(m_mark);
		oo.writeShort(m_multiploQ);
		oo.writeBoolean(m_ottimizzazione);
		oo.writeBoolean(m_bNB);
		oo.writeByte(m_um.ordinal());
		oo.writeByte(m_icon);
		oo.writeObject(m_beV);
		oo.writeInt(m_classT);
		oo.writeInt(m_classC);
		oo.writeInt(m_rw);
		oo.writeInt(m_ctr);
		oo.writeInt(m_c);
		oo.writeDouble(m_confezione);
		// from version 42
		oo.writeObject(deductions);
		oo.writeDouble(minBilling);
		oo.writeDouble(m_peso);
		oo.writeDouble(m_price);
		oo.writeDouble(unitPrice);
		oo.writeDouble(pieces);
		oo.writeObject(m_size);
		oo.writeObject(m_pos);
		// from version 7
		oo.writeObject(m_rgb);
	}

	/**
	 * Reads fields in the order writeExternal writes them and fills defaults for data missing from
	 * older streams. Each version check must sit at the same point in the sequence, or every later
	 * field is read from the wrong bytes.
	 */
	@Override public void readExternal(ObjectInput oi) throws java.io.IOException, ClassNotFoundException {
		super.readExternal(oi);
		m_ug = oi.readDouble();
		m_montaggio = oi.readDouble();
		quantity = oi.readDouble();
		m_name = (String)oi.readObject();
		m_descrizione = (String)oi.readObject();
		m_finish = (String)oi.readObject();
		m_mark = oi.readShort();
		m_multiploQ = oi.readShort();
		m_ottimizzazione = oi.readBoolean();
		m_bNB = oi.readBoolean();
		m_um = KeyA.UM.values()[oi.readByte()];
		// from version 2
		if (StorageFactory.readVersion() < 2) {
			// Streams before version 2 hold one byte in this place that is skipped. The three
			// fixed values are written into the array that the default constructor allocated.
			oi.readByte();
			m_beV[0] = 0.02;
			m_beV[1] = 0.06;
			m_beV[2] = 0.08;
		} else {
			// dalla versione 4
			if (StorageFactory.readVersion() >= 4)
				m_icon = oi.readByte();
			m_beV = (double[])oi.readObject();
			if (m_beV == null)
				m_beV = new double[3];
		}
		m_classT = oi.readInt();
		m_classC = oi.readInt();
		// dalla versione 20
		if (StorageFactory.readVersion() < 20)
			m_rw = m_ctr = m_c = 0;
		else {
			m_rw = oi.readInt();
			m_ctr = oi.readInt();
			m_c = oi.readInt();
		}
		m_confezione = oi.readDouble();
		// from version 42
		if (StorageFactory.readVersion() < 42) {
			// Before version 42 only one deduction double was stored, so the second value of the
			// pair stays null.
			double ded0 = oi.readDouble();
			deductions = new Couple<Double, Double>(ded0, null);
		} else
			deductions = (Couple<Double, Double>)StorageFactory.readObject(oi);
		minBilling = oi.readDouble();
		m_peso = oi.readDouble();
		m_price = oi.readDouble();
		unitPrice = oi.readDouble();
		pieces = oi.readDouble();
		m_size = (RealPoint)oi.readObject();
		m_pos = (RealPoint)oi.readObject();
		// from version 7
		if (StorageFactory.readVersion() < 7)
			m_rgb = Color.cyan;
		else
			m_rgb = (Color)oi.readObject();
	}

	@Override
	public final Utils.Copyable copy() {
		// After clone, the two points and the m_beV array are copied again, so moving or editing
		// the copy made in place does not change the source accessory.
		try {
			Accessory a = (Accessory)clone();
			a.m_size = new RealPoint(m_size);
			if (m_pos != null)
				a.m_pos = new RealPoint(m_pos);
			a.m_beV = new double[m_beV.length];
			System.arraycopy(m_beV, 0, a.m_beV, 0, m_beV.length);
			return a;
		} catch (CloneNotSupportedException e) {}
		return null;
	}

	public Accessory() {
		m_beV = new double[3];
		m_rgb = Color.cyan;
	}

	/**
	 * Throws IllegalArgumentException after reporting the miss when idA is not in the archive. For
	 * ml the length is scaled: dx 2 and mult 1500 give quantity 3.0. Deductions use that single
	 * quantity, and only then is it multiplied by qty.
	 */
	public Accessory(CompsArchive arc, short mark, String idA, Finish finish, int qty, int dx, byte icon, double mult, RealPoint dim,
		int col) {
		setID(idA);
		RecordAccessory r;
		KeyA key;
		if ((key = (KeyA)new KeyA(idA).locate(arc)) == null) {
			reportMissed(Missed.missedAccessory, getID());
			throw new IllegalArgumentException();
		} else
			m_um = key.m_um;
		switch (m_um) {
		case pezzo:
		case wk:
		case mq:
			quantity = dx;
			break;
		case ml:
			quantity = dx * mult / 1000.0;
			break;
		}

		r = new RecordAccessory();
		key.update(arc, r);
		deductions = new Couple<Double, Double>(quantity * r.m_detrazione[0], quantity * r.m_detrazione[1]);
		quantity *= qty;
		if (m_um == KeyA.UM.mq) {
			// A positive rounding value replaces each side's fraction: x 1234.4 with rounding 0.5
			// gives 1234 + 1 - 0.5 = 1234.5. Only mq accessories keep a real size.
			if (r.m_arrotondamento > 0)
				m_size = new RealPoint(Math.floor(dim.x) + 1 - r.m_arrotondamento, Math.floor(dim.y) + 1 - r.m_arrotondamento);
			else
				m_size = new RealPoint(dim);
		} else
			m_size = new RealPoint();
		m_mark = mark;
		m_icon = icon;
		m_pos = new RealPoint();
		// Must run last, because pricing reads quantity and m_size, which are set above.
		applyFinish(arc, finish, col);
	}

	/**
	 * Adds archive works for this accessory to sections. sections[0] is the accessory's own
	 * section, [1] the adjacent one and [2] the outer one, indexed by PosDetails.Section ordinal.
	 * Works whose target section is null are skipped.
	 */
	public final void placeWorks(CompsArchive arc, Section[] sections, Position me, boolean reverse, int quotaCV) {
		// prepare data
		boolean slopesSideId = sections[1] != null ? !sections[1].isHorizontal() : false;
		double sc1 = sections[1] != null ? sections[1].getCorner(slopesSideId).x : 0;
		double sc0 = sections[1] != null ? sections[0].getCorner(slopesSideId).x : 0;
		// Gives the side each section's work verse is compared with. Entry 0 follows whether
		// section 0 is reversed, entry 1 is true when the adjacent span is longer, and entry 2
		// stays true.
		boolean bSlopes[] = {!sections[0].isReversed(), true, true};
		if (sections[1] != null)
			bSlopes[1] = sections[1].getSpan(!slopesSideId) > sections[0].getSpan(!slopesSideId);
		for (PosDetails wa : me.m_works) {
			Section section;
			if ((section = sections[wa.m_section.ordinal()]) == null)
				continue;
			Use assemblyType = section.getType();
			// A work is taken when it ignores the verse, when it targets an adjacent section that
			// is neither mullion nor transom, or when its verse differs from the handle set by
			// bSlopes. Works that exclude the target section's ID are never taken.
			if ((wa.m_verse == Handle.anyway || // non dipende dal verso
				wa.m_section == PosDetails.Section.adj && assemblyType != Use.Mullion && assemblyType != Use.Transom ||
				wa.m_verse != (bSlopes[wa.m_section.ordinal()] ? Handle.left : Handle.right)) &&
				!wa.excludes(section.getID())) {
				Works.fromArchive(arc, wa.m_work, wa.m_note, m_name, wa.m_offset).ifPresent(work -> {
					final double lPos;
					switch (wa.m_section) {
					case me:
						work.setOffset(m_pos.x + (reverse ? -1 : 1) * work.getOffset());
						break;
					// Each quotaCV branch finishes the work itself and returns, so control never
					// falls through into the out case. The return only ends the lambda for this
					// single work.
					case adj:
						switch (quotaCV) {
						// With quotaCV 1 the offset is counted from the far end of the adjacent
						// section when section 0 has a nonzero side, and from its joint allowance
						// otherwise.
						case 1:
							if (sections[0].getSide() != 0)
								work.setOffset(sections[1].getLengthAfterQuote(me.m_qStart) - work.getOffset() -
									sections[1].getQuotaGiunzioni());
							else
								work.setOffset(work.getOffset() + sections[1].getQuotaGiunzioni());
							work.setOffset(work.getOffset() + sections[0].computeQuote(sections[wa.m_section.ordinal()]
								.isReversed() ? -1 : 1, me.m_qStart));
							sections[wa.m_section.ordinal()].getWorks().add(work);
							return;
						case 2:
						case 3:
							work.setOffset(work.getOffset() + (bSlopes[0] ? -1 : 1) * sections[0].getQuotaCv(quotaCV == 3) +
								sections[0].getSpan(slopesSideId) - sc1);
							work.setOffset(work.getOffset() + sections[0].computeQuote(sections[wa.m_section.ordinal()]
								.isReversed() ? -1 : 1, me.m_qStart));
							sections[wa.m_section.ordinal()].getWorks().add(work);
							return;
						default:
							work.setOffset(work.getOffset() + m_pos.x + sc0 - sc1);
							work.setOffset(work.getOffset() + sections[0].computeQuote(sections[wa.m_section.ordinal()]
								.isReversed() ? -1 : 1, me.m_qStart));
							sections[wa.m_section.ordinal()].getWorks().add(work);
							return;
						}
					case out:
						// Moves the accessory position into the outer section's frame by the
						// difference between the two sections' corner x values, both taken on the
						// same axis.
						lPos = m_pos.x + sections[0].getCorner(!sections[2].isHorizontal()).x -
							sections[2].getCorner(!sections[2].isHorizontal()).x;
						work.setOffset(work.getOffset() + lPos);
						break;
					}
					// Every branch ends by adding section 0's computed quote, signed by the target
					// section's reversal, and storing the work in the target section's list.
					work.setOffset(work.getOffset() + sections[0].computeQuote(sections[wa.m_section.ordinal()]
						.isReversed() ? -1 : 1, me.m_qStart));
					sections[wa.m_section.ordinal()].getWorks().add(work);
				});
			}
		}
	}

	/**
	 * Returns the placed accessories, with this instance always first, or an empty list when no
	 * position is given and none is found in the series archive. With qty 1 the position follows
	 * the reference point; otherwise qty accessories are spread along length L.
	 */
	public final List<Accessory >place(CompsArchive arc, String side, Position me, int qty, double off, Section[] sections, double L,
		double R, boolean mirror, int quotaCV, boolean reverseSpan) {
		ArrayList<Accessory> array = new ArrayList<Accessory>();
		if (me == null) {
			RecordAccSeries series = new RecordAccSeries();
			if (!arc.loadAccSeries(series, getID(), side))
				return array;
			else
				me = series.m_me;
		}
		// With reverseSpan set, the caller's L is replaced by section 0's length after the start
		// quote.
		if (reverseSpan)
			L = sections[0].getLengthAfterQuote(me.m_qStart);
		if (qty == 1) {
			switch (me.getReference()) {
			case ac:
				m_pos = new RealPoint(off + R + me.m_l, 0);
				break;
			case end:
				m_pos = new RealPoint(L + (quotaCV != 0 ? -sections[0].getQuotaGiunzioni() : off) - me.m_l, 0);
				break;
			case middle:
				m_pos = new RealPoint(off + L / 2 + me.m_l, 0);
				break;
			case start:
				m_pos = new RealPoint((quotaCV != 0 ? sections[0].getQuotaGiunzioni() : off) + me.m_l, 0);
				// When mirrored, a start reference is measured back from the end, using the same
				// formula as the end case.
				if (mirror)
					m_pos = new RealPoint(L + (quotaCV != 0 ? -sections[0].getQuotaGiunzioni() : off) - me.m_l, 0);
				break;
			}
			placeWorks(arc, sections, me, mirror, quotaCV);
			array.add(this);
		} else {
			boolean vert = !sections[0].isHorizontal();
			int idx = vert ? 1 : 0;
			// Picks the x margins by orientation. A negative start or end margin turns on even
			// spacing: L 1000 and qty 3 give 250, 500 and 750. Otherwise the first sits at xs and
			// the rest spread to L - xe: xs 100, xe 100 and L 1000 give 100, 500 and 900.
			final boolean byQuantity = me.m_xe[idx] < 0 || me.m_xs[idx] < 0;
			for (int i = 0; i < qty; ++i) {
				// Copies are made from this after its own position was set, so each copy's m_pos
				// is replaced right away. Multi-placement never mirrors works and always uses
				// quotaCV 0.
				Accessory accessory = i == 0 ? this : (Accessory)copy();
				if (i == 0) {
					if (byQuantity)
						m_pos = new RealPoint(off + L / (qty + 1), 0);
					else
						m_pos = new RealPoint(off + me.m_xs[idx], 0);
				} else
					accessory.m_pos = new RealPoint(off + (byQuantity ? ((i + 1) * L / (qty + 1)) :
						(me.m_xs[idx] + i * (L - me.m_xs[idx] - me.m_xe[idx]) / (qty - 1))), 0);
				accessory.placeWorks(arc, sections, me, false, 0);
				array.add(accessory);
			}
		}
		return array;
	}

	/**
	 * Map 0 collects the ID suffixes of mq accessories with null values, and map 1 collects name
	 * to description for accessories whose record sets m_bNB.
	 */
	public final void addToMaps(HashMap<String, String>[] aAccMe) {
		if (m_um == KeyA.UM.mq)
			aAccMe[0].put(suffix(getID()), null);
		if (m_bNB)
			aAccMe[1].put(m_name, m_descrizione);
	}

	public final String name() { return m_name; }

	@Override
	public final String description() { return m_descrizione; }

	@Override
	public final String subtitle() { return m_finish; }

	public final double getPieces() { return pieces; }

	public final String getPiecesText() {
		// Whole pieces show no decimals, and every other unit shows two.
		return Utils.formatGrouped(pieces, (m_um == KeyA.UM.pezzo) ? 0 : 2);
	}
	public final double getPackaging() { return m_confezione; }

	public final double getWeight() { return m_peso; }

	public final double getPrice() {
		return m_price;
	}

	public final double getUnitPrice() { return unitPrice; }

	public final short getMark() { return m_mark; }

	public final KeyA.UM getUm() { return m_um; }

	public final byte getIcon() { return m_icon; }

	public final RealPoint getSize() { return m_size; }

	public final RealPoint getPos() { return m_pos; }

	/**
	 * Returns empty when ido is not in the archive. Otherwise it subtracts the key's thickness
	 * from the length in lung, when one is given, and builds the index with fixed placeholder
	 * fields.
	 */
	public static Optional<AccIdx> createAccIdx(CompsArchive arc, String ido, String idf, short mark, byte nLab,
		Holder<Double> lung, Finish finish) {
		KeyA key;
		if ((key = (KeyA)new KeyA(ido).locate(arc)) == null)
			return Optional.empty();
		if (lung != null) {
			lung.setItem(lung.getItem() - key.m_tickness);
		}
		return Optional.of(new AccIdx(ido, (short)-1, mark, key.m_appl, (byte)0, nLab, (byte)0, finish));
	}

	public final String getDimensionText() {
		switch (m_um) {
		case mq: return m_size.formatPair();
		case ml: return Utils.formatNumber(pieces);
		default: return "";
		}
	}

	public final int getClassT() { return m_classT; }

	public final int getClassC() { return m_classC; }

	public final void refreshDescription(CompsArchive arc) {
		KeyA key = (KeyA)new KeyA(getID()).locate(arc);
		if (key != null) {
			// A finish-specific name is preferred, and the generic key name is used when the
			// current finish has no record. Nothing changes if the accessory itself is missing.
			KeyAF keyaf = (KeyAF)new KeyAF(getID(), m_finish).locate(arc);
			m_descrizione = keyaf == null ? key.displayName(arc) : keyaf.displayName(arc);
		}
	}

	/**
	 * Reloads all archive data for the current ID and recomputes the price. The finish code is the
	 * current m_finish when finish is null, the internal finish when the accessory finish is "-",
	 * and the accessory finish otherwise. col selects the price column.
	 */
	@Override public final void applyFinish(CompsArchive arc, Finish finish, int col) {
		StringBuilder sb = new StringBuilder();
		RecordAccessory r = new RecordAccessory();
		KeyA keyA;
		if ((keyA = arc.loadAccessory(r, getID(), sb)) != null) {
			String test = finish == null ? m_finish : finish.m_finAcc.equals("-") ? finish.m_finInt : finish.m_finAcc;
			KeyAF keyaf = (KeyAF)new KeyAF(getID(), test).locate(arc);
			if (keyaf == null) {
				// With no finish-specific record, the alternate name is used unless it is null,
				// empty or "-". The description comes from the text loadAccessory wrote into sb.
				m_name = r.m_alternate == null || r.m_alternate.isEmpty() || r.m_alternate.equals("-") ? getID() : r.m_alternate;
				m_finish = "-";
				m_descrizione = sb.toString();
				unitPrice = r.m_price[col];
			} else {
				RecordAF rr = new RecordAF();
				m_descrizione = keyaf.update(arc, rr);
				m_name = prefix(getID()) + rr.m_IDF;
				m_finish = test;
				unitPrice = rr.m_price[col];
			}
			m_beV = new double[r.m_beV.length];
			System.arraycopy(r.m_beV, 0, m_beV, 0, r.m_beV.length);
			m_rgb = r.m_rgb;
			m_ug = r.m_ug;
			m_rw = r.m_rw;
			m_ctr = r.m_ctr;
			m_c = r.m_c;
			m_bNB = r.m_bNB;
			unitPrice *= Utils.scale(r.m_discount, -1);
			// Paired records bill by the pair, rounding up: quantity 5 gives 3 pieces and quantity
			// 4 gives 2.
			pieces = ((r.m_coppia) ? Math.floor((quantity + 1) / 2) : quantity);
			m_peso = r.m_peso;
			m_multiploQ = r.m_multiploQ;
			minBilling = r.m_minFatturazione;
			m_montaggio = r.m_montaggio;
			m_ottimizzazione = r.m_ottimizzazione;
			m_confezione = r.m_confezione;
			// m_multiploQ and minBilling are set above this line on purpose, because getAreaFactor
			// below reads them.
			m_price = unitPrice * pieces;
			m_classC = r.m_classC;
			m_classT = r.m_classT;

			switch (r.m_tipoPrezzo) {
			case mq: m_price *= getAreaFactor(); return;
			case pezzo:
			case ml: return;
			// For kg, price is multiplied by weight and by the area factor, which is 1.0 unless
			// the unit is mq.
			case kg: m_price *= m_peso * getAreaFactor();
			}
		} else
			reportMissed(Missed.missedAccessory, getID());

	}

	/**
	 * Fills the two caller maps and the static tables from the XML under root, checked against the
	 * inline DTD. comuni maps province to municipality to zone, and zone maps each code name to
	 * zone values.
	 */
	public static void loadConfig(ConfigNode root, HashMap<String, HashMap<String, String>> comuni,
		HashMap<String, HashMap<String, Double>> zone) throws SAXException, IOException, ParserConfigurationException, StorageException {
		DtdXmlReader s =
			new DtdXmlReader("http://java.sun.com/dtd/termic.dtd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<!-- DTD for preferences -->" +
				"<!ELEMENT Termico (B1_2*,B3*,Schermi+,Cassonetti+,Codice+,Comuni+) >" +
				"<!ELEMENT Codice (Zona+) >" +
				"<!ATTLIST Codice          nome CDATA #REQUIRED >" +
				"<!ELEMENT Vetri EMPTY >" +
				"<!ATTLIST Vetri          descrizione CDATA #REQUIRED          normale CDATA #REQUIRED          tt CDATA #REQUIRED          altro CDATA #REQUIRED >" +
				"<!ELEMENT B1_2 EMPTY >" +
				"<!ATTLIST B1_2          type CDATA #REQUIRED          db CDATA #REQUIRED          Rw1 CDATA #REQUIRED          Guarnizioni1 CDATA #REQUIRED          Rw2 CDATA #REQUIRED          Guarnizioni2 CDATA #REQUIRED >" +
				"<!ELEMENT B2 EMPTY >" +
				"<!ATTLIST B2          db CDATA #REQUIRED          Rw1 CDATA #REQUIRED          Guarnizioni1 CDATA #REQUIRED          Rw2 CDATA #REQUIRED          Guarnizioni2 CDATA #REQUIRED >" +
				"<!ELEMENT B3 EMPTY >" +
				"<!ATTLIST B3          area CDATA #REQUIRED          correzioni CDATA #REQUIRED >" +
				"<!ELEMENT Schermi EMPTY >" +
				"<!ATTLIST Schermi          descrizione CDATA #REQUIRED          valore CDATA #REQUIRED >" +
				"<!ELEMENT Cassonetti EMPTY >" +
				"<!ATTLIST Cassonetti          descrizione CDATA #REQUIRED          valore CDATA #REQUIRED >" +
				"<!ELEMENT Zona EMPTY >" +
				"<!ATTLIST Zona          nome CDATA #REQUIRED          valore CDATA #REQUIRED >" +
				"<!ELEMENT Comuni EMPTY >" +
				"<!ATTLIST Comuni          prov CDATA #REQUIRED          comune CDATA #REQUIRED          zona CDATA #REQUIRED >");

		Element root2, comunale, zona;
		String prov, comu, Codice;
		NodeList cells, zones;
		int i;
		root2 = s.parse(root).getDocumentElement();
		boolean hasRead = false;
		// Every child node is cast to Element and dispatched by tag name; tags with no case are
		// ignored.
		for (cells = root2.getChildNodes(), i = 0; i < cells.getLength(); ++i)
			switch ((comunale = (Element)cells.item(i)).getNodeName()) {
			case "Comuni":
				comu = comunale.getAttribute("comune");
				prov = comunale.getAttribute("prov");
				if (!comuni.containsKey(prov))
					comuni.put(prov, new HashMap<String, String>());
				comuni.get(prov).put(comu, comunale.getAttribute("zona"));
				break;
			case "Codice":
				Codice = comunale.getAttribute("nome");
				zones = comunale.getChildNodes();
				HashMap<String, Double> aZone = new HashMap<String, Double>();
				for (int j = 0; j < zones.getLength(); ++j) {
					zona = (Element)zones.item(j);
					aZone.put(zona.getAttribute("nome"), new Double(zona.getAttribute("valore")));
				}
				zone.put(Codice, aZone);
				break;
			case "Cassonetti":
				ScreenOption casso2 = new ScreenOption();
				casso2.descr = comunale.getAttribute("descrizione");
				casso2.value = Double.parseDouble(comunale.getAttribute("valore"));
				casingOptions.add(casso2);
				break;
			case "Schermi":
				ScreenOption schermo2 = new ScreenOption();
				schermo2.descr = comunale.getAttribute("descrizione");
				schermo2.value = Double.parseDouble(comunale.getAttribute("valore"));
				screenOptions.add(schermo2);
				break;
			case "B1_2":
				WindowType window = new WindowType();
				hasRead = true;
				window.rwValues[0] = Integer.parseInt(comunale.getAttribute("Rw1"));
				window.rwValues[1] = Integer.parseInt(comunale.getAttribute("Rw2"));
				window.gasketValues[0] = Integer.parseInt(comunale.getAttribute("Guarnizioni1"));
				window.gasketValues[1] = Integer.parseInt(comunale.getAttribute("Guarnizioni2"));
				int type = Integer.parseInt(comunale.getAttribute("type"));
				int db = Integer.parseInt(comunale.getAttribute("db"));
				// B1_2 rows are keyed by their db value in the type 1 or type 2 map; any other
				// type aborts loading with ParserConfigurationException.
				switch (type) {
				case 1:
					type1Rows.put(db, window);
					break;
				case 2:
					type2Rows.put(db, window);
					break;
				default:
					throw new ParserConfigurationException("Invalid B1_2 type!");
				}
				break;
			case "B3":
				AreaCorrection area = new AreaCorrection();
				area.area = Double.parseDouble(comunale.getAttribute("area"));
				area.corrections = Integer.parseInt(comunale.getAttribute("correzioni"));
				areaCorrections.add(area);
				break;
			}
		// Defaults load only when no B1_2 row was read; the default area corrections are then
		// appended even if B3 rows were read. The loop bounds 18 and 4 match the lengths of the
		// two default arrays.
		if (hasRead == false) {
			for (int j = 0; j < 18; ++j) {
				WindowType window = new WindowType();
				window.rwValues[0] = defaultWindowTable[j][2];
				window.rwValues[1] = defaultWindowTable[j][4];
				window.gasketValues[0] = defaultWindowTable[j][3];
				window.gasketValues[1] = defaultWindowTable[j][5];
				int i1 = defaultWindowTable[j][1];
				switch (defaultWindowTable[j][0]) {
				case 1:
					type1Rows.put(i1, window);
					break;
				case 2:
					type2Rows.put(i1, window);
					break;
				default:
					throw new ParserConfigurationException("Invalid B1_2 type!");
				}
			}
			for (int j = 0; j < 4; ++j) {
				AreaCorrection area = new AreaCorrection();
				area.area = areaLimits[j];
				area.corrections = -j;
				areaCorrections.add(area);
			}
		}
	}

	/**
	 * Returns two values, [type 1 rw, type 2 rw minus type 1 rw], or zeros when no area correction
	 * covers area or no row is found. The first correction with area no larger than its limit is
	 * used, so the list must be in ascending order.
	 */
	public final int[] lookupRwCounts(double area, int id, int type1) {
		int[] rws = new int[2];
		areaCorrections.stream().filter(corr -> { if (area <= corr.area) return true; return false; })
			.findFirst().ifPresent(corr -> {
				WindowType w1 = null, w2 = null;
				int k;
				// Searches downward from the corrected key for a row with a positive rw at index
				// type1 and a gasket value no larger than id. With the defaults, m_rw 30, m_ctr 0,
				// area 3.0, type1 0 and id 1, correction -1 gives type 1 key 29 (rw 32) and type 2
				// key 28 (rw 30), so the result is [32, -2].
				for (k = m_rw + corr.corrections; k > 0; k--)
					if ((w1 = type1Rows.get(k)) != null && w1.rwValues[type1] > 0 && w1.gasketValues[type1] <= id)
						break;
				for (k = m_rw + m_ctr + corr.corrections; k > 0; k--)
					if ((w2 = type2Rows.get(k)) != null && w2.rwValues[type1] > 0 && w2.gasketValues[type1] <= id)
						break;
				if (w1 != null && w2 != null) {
					rws[0] = w1.rwValues[type1];
					rws[1] = w2.rwValues[type1] - rws[0];
				}
			});
		return rws;
	}

	public static List<ScreenOption> getScreenOptions() { return screenOptions; }

	public static List<ScreenOption> getCasingOptions() { return casingOptions; }

	/**
	 * indice indexes the static list in file order; an index out of range throws from List.get.
	 */
	public static String getScreenDescr(int indice) {
		return screenOptions.get(indice).descr;
	}

	public static String getCasingDescr(int indice) {
		return casingOptions.get(indice).descr;
	}

	public static double getScreenValue(int indice) {
		return screenOptions.get(indice).value;
	}

	public static double getCasingValue(int indice) {
		return casingOptions.get(indice).value;
	}

	public final double getBeValue(int i) { return m_beV[i]; }

	public final Color getColor() { return m_rgb; }

	public final double getUg() { return m_ug; }

	public final int getRw() { return m_rw; }

	public final int getCtr() { return m_ctr; }

	public final int getCValue() { return m_c; }

	/**
	 * Only mq accessories scale. Each side goes through Utils.ceilToStep with m_multiploQ, the
	 * product is divided by 1e6, and the result is raised to minBilling when smaller: a product of
	 * 0.5 with minBilling 1.0 returns 1.0.
	 */
	public final double getAreaFactor() {
		if (m_um == KeyA.UM.mq) {
			final double n = Utils.ceilToStep(m_size.x, m_multiploQ) * Utils.ceilToStep(m_size.y, m_multiploQ) / 1e6;
			return minBilling > n ? minBilling : n;
		}
		return 1.0;
	}

	/**
	 * Uses the total quantity after the constructor's qty multiplier, not the paired piece count.
	 */
	public final double getAssemblyCost() { return m_montaggio * quantity; }

}
