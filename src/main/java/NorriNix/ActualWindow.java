/*
 * Models one window entry in an order: its quantity, position reference, finish, cross sections,
 * catalogue entries, U value and cost workspace. update is the central step. It recomputes
 * workshop time, compatible catalogue entries and the U value, where a copy scaled to a sample
 * size may supply the value. It then refreshes the icon and clears the workspace, which
 * prepareSheet must refill before describe reads costs. Labels stay live until frozen, after which
 * the snapshot in frozenLabels is shown instead. writeExternal and readExternal persist the fields
 * in one fixed order, with version checks for older streams.
 */
package NorriNix;

import BestFit.AccInfo;
import BestFit.StockPiece;

import Comps.Accessory.Accessory;
import Comps.ArchiveIf;
import Comps.compsarchive.CEInfo;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyCE;

import NorriNix.VirtualWindow.CrossStore;
import NorriNix.VirtualWindow.Uw;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;
import com.mirivia.utils.ShortSequence;

import java.awt.Color;
import java.awt.Dimension;
import java.io.Externalizable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class ActualWindow extends ActualWindowP implements
		com.mirivia.swingEx.combo.ItemDecoration, Externalizable {

	/**
	 * Pairs the horizontal section drawing (index 0) with the vertical one (index 1) of the cross
	 * stores, as built by getSections.
	 */
	final class SectionCut extends CrossStore.StorePair {

		SectionCut() {
			window = ActualWindow.this;
		}

		com.mirivia.dxf.Drawable[] profiles = new com.mirivia.dxf.Drawable[2];
		ActualWindow window;
		double scale = 100.0D;
	}

	/**
	 * Defaults: printed, enabled and selected, quantity and scaleIndex 1, and an empty Uw so calc
	 * is set before the first update.
	 */
	public ActualWindow() {
		bSelected = true;
		m_bPrint = true;
		bEnabled = true;
		m_finish = new Finish();
		discount = 0.0D;
		fixedTime = false;
		extraCost = 0.0D;
		quantity = scaleIndex = 1;
		calc = new Uw();
	}

	/**
	 * Sets the defaults first, so fields that copyFrom leaves alone keep them.
	 */
	public ActualWindow(ActualWindowP actualwindowp) {
		this();
		copyFrom(actualwindowp);
	}

	/**
	 * Gives one combo item per compatible catalogue entry, shown by its toString with m_descr as
	 * the extra text.
	 */
	final com.mirivia.swingEx.combo.ItemListModel<com.mirivia.swingEx.combo.ComboItem<CEInfo>> ceItems() {
		return new com.mirivia.swingEx.combo.ItemListModel<>(
				ceInfos.stream()
						.map(key -> new com.mirivia.swingEx.combo.ComboItem<>(key, key.toString(), key.m_descr)));
	}

	/**
	 * m_sampleUw is a 1-based index into samplePoints, with 0 meaning no sample; for example 3
	 * yields " (1230 x 1480)" with zero decimals, grouped by Utils.formatGrouped.
	 */
	final String sampleSizeText() {
		if (m_sampleUw == 0) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		text.append(" ");
		if (m_bPortoncino) {
			text.append(NorriNix.bundle.getString("Portoncino"));
		}
		text.append(" (");
		text.append(Utils.formatGrouped(samplePoints[m_sampleUw - 1].x, 0));
		text.append(" x ");
		text.append(Utils.formatGrouped(samplePoints[m_sampleUw - 1].y, 0));
		text.append(")");
		return text.toString();
	}

	final String uwText(boolean bSign) {
		// The prefix marks a value taken from a sample size, and appears only when bSign is set.
		return ((bSign) && (m_sampleUw > 0) ? "&#i" : "") + Utils.formatGrouped(uw, 2);
	}

	/**
	 * Adds this window's totals, multiplied by quantity, into vals: [0] U times area, [1] that
	 * product weighted by 0.11 + 0.55 × screen, [2] area. Example: quantity 2, sumUArea 3, sumArea
	 * 2, no frame accessory: screen −0.2 makes the weight 0, so vals[0] += 6, vals[1] += 0,
	 * vals[2] += 4.
	 */
	final Object[] addUValue(double[] vals, final double maxUV) {
		String[] strs = splitLists();
		double dArea;
		double dUArea;
		String descr = calc.describeAreas();
		if (calc.sumArea() > 0.0D) {
			dArea = calc.sumArea() * quantity;
			dUArea = calc.sumUArea() * quantity;
			double screen = (frameAccessory > 0) ? Accessory.getScreenValue(
					frameAccessory) : -0.2D;
			vals[0] += dUArea;
			vals[1] += dUArea * (0.11D + 0.55D * screen);
			vals[2] += dArea;
		}
		// The last cell is the U text, flagged NC_ when above maxUV, followed by any screen and
		// casing descriptions on their own lines.
		return new Object[]{division.m_name, new Object[]{render(
					new Dimension(100, 100), false, false), "\n"
					+ window.getName2()}, m_rif, kindNames(), m_name, quantity,
					strs[0], descr, Double.valueOf(calc.sumUArea()),
					Double.valueOf(calc.sumArea()),
					uwText(true)
					+ (uw > maxUV ? " " + NorriNix.bundle.getString("NC_") : "")
					+ (frameAccessory > 0 ? "\n"
					+ Accessory.getScreenDescr(frameAccessory)
					: "")
					+ (glassAccessory > 0 ? "\n"
					+ Accessory.getCasingDescr(glassAccessory) : "")
				};
	}

	/**
	 * Builds one report row whose columns depend on both flags: print adds the image and accessory
	 * size and position and drops the accessory finish; cost drops the couples and appends five
	 * cost columns. uv is the order's U limit used for the NC_ mark.
	 */
	final ArrayList<Object> describe(boolean cost, boolean print) {
		ArrayList<Object> l = new ArrayList<>();

		StringBuilder descr = new StringBuilder();
		double uv = order.appendUValueDescription(descr);

		String[] strs = splitLists();

		l.add(division.m_name);
		if (print) {
			l.add(window.renderImage(NorriNix.getInstance().archive,
					new Dimension(100, 100),
					NorriNix.getInstance().m_bShape ? new Dimension(10, 10)
					: new Dimension(), NorriNix.getInstance().m_fillType | 4,
					false, false, NorriNix.getInstance().m_bShape));
		}

		l.add(m_rif);
		l.add(kindNames());
		l.add(m_name);
		l.add(m_finish.m_finInt);
		l.add(m_finish.m_finExt);
		if (!print) {
			l.add(m_finish.m_finAcc);
		}
		l.add(Integer.toString(quantity));
		l.add(window.getName2());
		if (!cost) {
			l.add(couplesText());
		}
		l.add(m_note);
		l.add(strs[0]);
		if (print) {
			l.add(calc.describeAccessorySize());
			l.add(calc.describeAccessoryPos());
		}

		l.add(uwText(true)
				+ (uw > uv ? " " + NorriNix.bundle.getString("NC_")
				: "")
				+ (frameAccessory > 0 ? "\n"
				+ Accessory.getScreenDescr(frameAccessory) : "")
				+ (glassAccessory > 0 ? "\n"
				+ Accessory.getCasingDescr(glassAccessory)
				: ""));

		l.add(strs[1]);

		l.add(strs[2]);

		if (cost) {

			// Cost columns: minimum quantity, times quantity, then the price per minimum unit, per
			// piece and for all pieces; for example unitsTotal 300 and m_minQ 1.5 give 200 per
			// unit.
			l.add(Utils.formatNumber(workspace.m_minQ));
			l.add(Utils.formatNumber(quantity * workspace.m_minQ));

			l.add(order.formatAmount(workspace.unitsTotal / workspace.m_minQ));
			l.add(order.formatAmount(workspace.unitsTotal));
			l.add(order.formatAmount(workspace.unitsTotal * quantity));
		}

		return l;
	}

	/**
	 * Returns the first non-empty label, or "" when every label is empty.
	 */
	public final String firstLabel() {
		return labels().stream().filter(value -> !value.isEmpty()).findFirst().orElse("");
	}

	/**
	 * applyUw fills result and may change the acoustic class, so the returned class is stored
	 * back. The mean U is sumUArea / sumArea, or 0 with no area.
	 */
	private Uw computeUw() {
		Uw result = new Uw();
		m_acousticClass = window.applyUw(result,
				NorriNix.getInstance().archive, crossStores, glassAccessory,
				m_acousticClass);

		double sum;
		double value;
		if ((sum = result.sumArea()) > 0d) {
			value = result.sumUArea() / sum;
		} else {
			value = 0d;
		}

		// With a shutter fraction f and a frame accessory, the value blends to value × (1 − f) + f
		// / (1/value + 0.55 × screen + 0.11). Example: value 2, f 0.5, screen 0.2: 1.0 + 0.5 /
		// 0.72 ≈ 1.694. A value of 0 stays 0, because 1/0 is infinite in double arithmetic.
		if (order.m_fshut > 0.d) {
			if (frameAccessory > 0) {
				value = value * (1 - order.m_fshut) + order.m_fshut
						/ (1 / value + 0.55 * Accessory
								.getScreenValue(frameAccessory) + 0.11);
			}
		}

		// Truncated to three significant digits, for example 1.694 becomes 1.69.
		result.uValue = new BigDecimal(value, new MathContext(3, RoundingMode.DOWN));

		return result;
	}

	/**
	 * Span along y when fy is true, otherwise along x.
	 */
	public final double measure(boolean fy) {
		return window.span(fy);
	}

	/**
	 * Recomputes time, catalogue entries, U value and icon, then resets the cost workspace, so
	 * prepareSheet must run again before costs are read.
	 */
	final void update() {
		// Automatic workshop time applies only when the order's costs enable it and the time isn't
		// fixed; the sum is rounded up to a whole minute.
		if ((order.costs.m_bAutotime) && (!fixedTime)) {
			m_minOfficina = Math.ceil(
					window.sumValue(NorriNix.getInstance().m_buttingTime,
							NorriNix.getInstance().m_cuttingTime));
		}
		// Catalogue lookup needs a division; the first compatible entry is selected, or null when
		// there is none.
		if (division != null) {
			NorriNix.getInstance().archive.findCompatibleCE(ceInfos, firstLabel(), label, window.span(false),
					window.span(true));
			if (ceInfos.size() > 0) {
				selectedCe = ceInfos.get(0);
			} else {
				selectedCe = null;
			}
		}
		calc = computeUw();
		uw = calc.uValue.doubleValue();

		// The sample index is reset and only set again when a sample's U value is adopted below.
		m_sampleUw = 0;
		if (order.m_sampleUw > 0) {
			StringBuilder descr = new StringBuilder();
			double uv = order.appendUValueDescription(descr);

			// The sample is a copy with the same reference and no division. Its window is scaled
			// to a preset size picked by area: with m_bPortoncino, below 3.6 picks 1, otherwise 2;
			// without it, below 2.3 picks 3, otherwise 4. Example: area 2.0 without m_bPortoncino
			// picks 1230 × 1480.
			ActualWindow windowSample = new ActualWindow(order, null, this,
					null);
			double frameFactor = window.area();
			if (frameFactor > 0) {
				int unit;
				if (m_bPortoncino) {
					if (frameFactor < 3.6) {
						unit = 1;
					} else {
						unit = 2;
					}
				} else {
					if (frameFactor < 2.3) {
						unit = 3;
					} else {
						unit = 4;
					}
				}
				RealPoint z = samplePoints[unit - 1];
				try {
					windowSample.window = windowSample.window.cloneAndScale(
							NorriNix.getInstance().archive, z,
							order.m_currPrice);
					Uw calc2 = windowSample.computeUw();
					// The sample's U value replaces the real one when forced (order mode 2) or when
					// the real value exceeds the limit and the sample's meets it.
					if ((order.m_sampleUw == 2)
							|| ((uw > uv) && (calc2.uValue.doubleValue() <= uv))) {
						uw = calc2.uValue.doubleValue();
						calc = calc2;
						m_sampleUw = unit;
					}
				} catch (Comps.ArchiveException ex) {
				}
			}
		}
		// Notifies the order, so order must be set here.
		refreshIcon(true);

		workspace.clear();
		workspace.order = order;
		workspace.multiplier = quantity;
	}

	/**
	 * An empty frozenLabels means the labels are still live.
	 */
	final boolean isUnfrozen() {
		return frozenLabels.isEmpty();
	}

	final void freeze() {
		// When there is at least one kind, labels() returns one entry per kind, so the snapshot is
		// non-empty and the window counts as frozen.
		frozenLabels = labels();
	}

	/**
	 * Unlinks a copy from the order, which gets no more notices from it; the division stays for
	 * the labels.
	 */
	final void detach() {
		order = null;
	}

	/**
	 * Leaves only this window on the clipboard, so paste reads it back as entry zero.
	 */
	final void copy() {
		NorriNix.getInstance().clipboard.removeAllOf(this);
		NorriNix.getInstance().clipboard.addOf(this, this);
	}

	/**
	 * Takes the structure and data of the first copied window and recomputes; false when the
	 * clipboard holds none.
	 */
	final boolean paste() {
		java.util.List<Object> copied = NorriNix.getInstance().clipboard.getAllOf(this);
		if (copied == null) {
			return false;
		}
		copyFrom((ActualWindowP) copied.get(0));
		update();
		return true;
	}

	/**
	 * Returns true only when a frozen window is unlocked after the user confirms, which also
	 * clears the marks and the snapshot. An unfrozen window is frozen and false is returned.
	 */
	final boolean canLock() {
		if (isUnfrozen()) {
			frozenLabels = labels();
		} else if (NorriNix.getInstance().confirm(
				NorriNix.bundle.getString("loose_lock"), toString())) {
			window.resetMarks();
			frozenLabels.clear();
			return true;
		}
		return false;
	}

	/**
	 * A window without types is valid only if the user chooses to continue.
	 */
	final boolean isValid() {
		return !window.hasNoTypes() || NorriNix.getInstance().askContinue((short) 2);
	}

	final void applyPoint(RealPoint point)
			throws Comps.ArchiveException {
		// The window is replaced by a clone scaled to point at the order's current price; archive
		// errors are cleared even when scaling fails.
		try {
			window = window.cloneAndScale(NorriNix.getInstance().archive, point,
					order.m_currPrice);
			update();
		} finally {
			ArchiveIf.clearErrors();
		}
	}

	final void applyArchive(Comps.compsarchive.ProgressDialog pd,
			String series, SolDivision division) throws Comps.ArchiveException {
		// Mark 0 is set before building, so solutionCode records the next mark after
		// buildFromCode; applyPoint(null) then rescales and updates.
		window.resetMarks();
		ShortSequence.setMark((short) 0);
		pd.m_finish = m_finish;

		window.buildFromCode(series, pd, NorriNix.getInstance().archive,
				NorriNix.getInstance().scheme, division);
		solutionCode = ShortSequence.nextMark();
		applyPoint(null);
	}

	final void applyFinish(byte type) {
		try {
			window.applyFinish(NorriNix.getInstance().archive, m_finish, type,
					order.m_currPrice);
			// Bit 0x2 of type asks for a rescale through applyPoint; otherwise only update runs.
			// On an archive error the message is shown, the marks are reset and nothing is
			// recomputed.
			if ((type & 0x2) != 0) {
				applyPoint(null);
			} else {
				update();
			}
		} catch (Comps.ArchiveException ex) {
			ex.showMessage(NorriNix.getInstance());
			window.resetMarks();
		}
	}

	final void refreshIcon(boolean modify) {
		// A 56-pixel icon, drawn with flag 1 once the window is built.
		icon = window.createIcon(NorriNix.getInstance().archive,
				56, (window.isBuilt()) ? (byte) 1 : (byte) 0);
		if (modify) {
			order.notifyUpdate(WinDoc.UpdateMsg.invalidate, false);
		}
	}

	/**
	 * One flag per archive kind, indexed by ordinal and set by prepare.
	 */
	private boolean[] kindFlags = new boolean[ArchiveIf.Kind.count()];

	private java.util.List<String> frozenLabels = new java.util.ArrayList<>();

	boolean m_bPrint;
	public int quantity;
	public String m_rif;
	public Finish m_finish;
	public String m_name;

 	/**
 	 * Not persisted; update and prepareSheet reset it, and the copy constructor copies its totals.
 	 */
 	public transient CostAccumulator workspace = new CostAccumulator();
	transient SolDivision division;
	transient OrderDoc order = null;

	/**
	 * kindCode is empty for a window without types; each kind that matches the code gets its flag
	 * set.
	 */
	final void prepare() {
		kindCode = window.hasNoTypes() ? "" : window.chooseTypeCode();
		for (ArchiveIf.Kind kind : ArchiveIf.Kind.values()) {
			if (kind.match(kindCode)) {
				kindFlags[kind.ordinal()] = true;
			}
		}
	}

	/**
	 * The cost minimum is at least the window area: m_minQ 1.0 with area 0.8 gives 1.0, and with
	 * area 1.4 it gives 1.4.
	 */
	final void prepareSheet(java.util.List<StockPiece> stock,
			java.util.List<AccInfo> accList,
			java.util.List<CutLine> cutLines, double wastePerc,
			HashMap<String, Double> costAdjust) {
		workspace.clear();
		workspace.order = order;
		workspace.multiplier = quantity;
		workspace.windowArea = window.area();

		workspace.m_minQ = Math.max(m_minQ, workspace.windowArea);

		workspace.accumulate(stock, accList, cutLines, costAdjust, this,
				wastePerc);
	}

	/**
	 * Lists each couple as its value with one decimal followed by its code in parentheses, one per
	 * line.
	 */
	final String couplesText() {
		ArrayList<Couple<Short, Double>> couples = new ArrayList<>();
		window.collectCouples(NorriNix.getInstance().archive, couples);
		return couples.stream()
				.map(cp -> Utils.formatGrouped(cp.getSecond(), 1) + '(' + cp.getFirst()
						+ ')').collect(
								Collectors.joining("\n"));
	}

	/**
	 * fillMaps fills two maps: strs[0] holds the keys of the first map, strs[1] the keys of the
	 * second, and strs[2] the values of the second, each joined by newlines in HashMap iteration
	 * order.
	 */
	final String[] splitLists() {
		@SuppressWarnings("unchecked") final HashMap<String, String>[] m = new HashMap[2];
		Arrays.setAll(m, a -> new HashMap<String, String>());
		window.fillMaps(m);
		final String[] strs = new String[3];
		for (int n = 0; n < 2; n++) {
			strs[n] = m[n].keySet().stream()
					.collect(Collectors.joining("\n"));
		}
		strs[2] = m[1].values().stream().collect(Collectors.joining("\n"));
		return strs;
	}

	/**
	 * Gives min-max-step for the chosen axis, for example 500-2000-100.
	 */
	final String measureRange(boolean fy) {
		return Utils.formatNumber(fy ? m_minMeasureY : m_minMeasureX)
				+ '-'
				+ Utils.formatNumber(fy ? m_maxMeasureY : m_maxMeasureX)
				+ '-'
				+ Utils.formatNumber(fy ? m_stepY : m_stepX);
	}

	/**
	 * Live names are the solution names of the flagged kinds; frozen names are the non-empty
	 * snapshot entries.
	 */
	final String kindNames() {
		if (isUnfrozen()) {
			return Arrays.stream(ArchiveIf.Kind.values())
					.filter(kind -> kindFlags[kind.ordinal()])
					.map(kind -> division.getSolution(kind).m_ss)
					.collect(Collectors.joining("\n"));
		} else {
			return frozenLabels.stream().filter(value -> !value.isEmpty())
					.collect(Collectors.joining("\n"));
		}
	}

	/**
	 * Returns one entry per kind in Kind order, with "" for unflagged kinds, so positions line up
	 * with ordinals. The frozen branch returns a copy, so callers can't alter the snapshot.
	 */
	final java.util.List<String> labels() {
		if (isUnfrozen()) {
			return Arrays
					.stream(ArchiveIf.Kind.values())
					.map(kind -> kindFlags[kind.ordinal()] ? division.getSolution(
							kind).m_ss : "").collect(Collectors.toList());
		} else {
			return new java.util.ArrayList<>(frozenLabels);
		}
	}

	/**
	 * k counts the sections placed for each orientation. A store reuses the pair at index k[n]
	 * when the other orientation is ahead, otherwise it starts a new pair. Example: stores H, H, V
	 * give pair0 = H+V and pair1 = H. Stores whose writeAll returns false are skipped.
	 */
	final ArrayList<SectionCut> getSections(boolean flag) {
		int[] k = { 0, 0 };
		ArrayList<SectionCut> prList = new ArrayList<>();
		for (CrossStore store : crossStores) {
			DxfFile f = new DxfFile();
			if (store.writeAll(f, window, flag, null)) {
				int n = store.vertical ? 1 : 0;
				SectionCut pair;
				if (k[n] < k[n ^ 1]) {
					pair = prList.get(k[n]);
				} else {
					pair = new SectionCut();
					pair.window = this;
					prList.add(pair);
				}
				com.mirivia.dxf.DxfLoader dl = new com.mirivia.dxf.DxfLoader();
				dl.load(f);
				pair.profiles[n] = dl.getDrawable();
				pair.stores[n] = store;
				k[n]++;
			}
		}
		return prList;
	}

	final boolean saveDxf(Comps.compsarchive.ProgressDialog pd,
			String series, String path) {
		try {
			DxfFile file = new DxfFile();
			// Horizontal sections are offset 200 down and vertical ones 200 left.
			RealPoint[] pr = { new RealPoint(0.0D, -200.0D),
				new RealPoint(-200.0D, 0.0D) };
			if (pd != null) {
				pd.setNote((series != null ? series + " " : "") + m_name);
			}

			for (CrossStore store : crossStores) {
				// Cancelling closes the dialog and returns false before anything is written.
				if ((pd != null) && (pd.isCanceled())) {
					pd.close();
					return false;
				}
				DxfFile f2 = new DxfFile();
				if (pd != null) {
					pd.advance(1);
				}
				store.writeAll(f2, window, true, pr[(store.vertical ? 1
						: 0)]);
				file.copyFrom(f2);
			}

			window.exportDxf(file);

			// With a series, path is a directory and the file name is built from the series, the
			// window's name and its position; otherwise path is the file itself.
			if (series != null) {
				path = path + File.separator + series + " " + m_name + " " + m_rif + ".dxf";
			}
			try (FileWriter w = new FileWriter(path)) {
				file.write(w);
				w.flush();
			}
		} catch (IOException | UncheckedIOException ex) {
			NorriNix.getInstance().reportError(ex);
			return false;
		}
		return true;
	}

	@Override
	public final Icon getIcon() {
		return icon;
	}

	@Override
	public final int getIndex() {
		return 0;
	}

	@Override
	public String toString() {
		return m_name + " " + m_rif;
	}

	@Override
	public final String getTooltip() {
		return MessageFormat.format("<html>{0}<br>{1}</html>", new Object[]{
					m_rif, window.getName2()
				});
	}

	public final boolean isActive() {
		return (m_bPrint) && (window.isBuilt());
	}

	@Override
	public final Color getColor() {
		// Gray when not printed, red when frozen, black otherwise.
		return m_bPrint ? isUnfrozen() ? Color.black : Color.red : Color.gray;
	}

	/**
	 * The write order must match readExternal field for field.
	 */
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
		oo.writeBoolean(m_bPrint);
		oo.writeBoolean(bEnabled);
		oo.writeBoolean(bSelected);
		oo.writeBoolean(fixedTime);

		oo.writeShort(solutionCode);
		oo.writeInt(quantity);
		oo.writeInt(scaleIndex);
		oo.writeInt(frameAccessory);
		oo.writeInt(glassAccessory);
		oo.writeByte(m_acousticClass);

		oo.writeObject(m_rif);
		oo.writeObject(kindCode);
		oo.writeObject(m_finish);

		oo.writeObject(m_name);

		oo.writeObject(kindFlags);
		oo.writeObject(crossStores);
		oo.writeObject(expenses);
		oo.writeObject(frozenLabels);

		oo.writeDouble(extraCost);
		oo.writeDouble(discount);
		oo.writeDouble(uw);

		oo.writeObject(calc);

		oo.writeObject(ceInfos);
		oo.writeObject(selectedCe);
		oo.writeObject(label);

		oo.writeInt(m_sampleUw);
	}

	@Override
	public void readExternal(ObjectInput oi) throws IOException,
			ClassNotFoundException {
		super.readExternal(oi);
		// Streams older than version 11 have no print flag, so it defaults to true; before 20 the
		// acoustic class is 0, and before 9 there is no sample index.
		if (StorageFactory.readVersion() < 11) {
			m_bPrint = true;
		} else {
			m_bPrint = oi.readBoolean();
		}
		bEnabled = oi.readBoolean();
		bSelected = oi.readBoolean();
		fixedTime = oi.readBoolean();

		solutionCode = oi.readShort();
		quantity = oi.readInt();
		scaleIndex = oi.readInt();
		frameAccessory = oi.readInt();
		glassAccessory = oi.readInt();
		if (StorageFactory.readVersion() < 20) {
			m_acousticClass = 0;
		} else {
			m_acousticClass = oi.readByte();
		}

		m_rif = (String) oi.readObject();
		kindCode = (String) oi.readObject();
		m_finish = (Finish) oi.readObject();

		m_name = (String) oi.readObject();

		kindFlags = (boolean[]) oi.readObject();

		crossStores = (ArrayList<CrossStore>) StorageFactory.readObject(oi);

		expenses = (ArrayList<Expense>) StorageFactory.readObject(oi);

		frozenLabels = (java.util.List<String>) StorageFactory.readObject(oi);

		extraCost = oi.readDouble();
		discount = oi.readDouble();
		uw = oi.readDouble();

		calc = (Uw) oi.readObject();

		Object obj = oi.readObject();
		// Older streams hold a Vector, which is appended to the existing list.
		if (obj instanceof Vector<?>) {
			@SuppressWarnings("unchecked") Vector<CEInfo> vc = (Vector<CEInfo>) obj;
			ceInfos.addAll(vc);
		} else {
			ceInfos = (ArrayList<CEInfo>) obj;
		}

		// Before version 31, copies is taken from the archive as offset + 1; entries not found
		// keep their stored value.
		if (StorageFactory.readVersion() < 31) {
			for (CEInfo info : ceInfos) {
				KeyCE catEl;
				if ((catEl = (KeyCE) new KeyCE(info.m_code)
						.locate(NorriNix.getInstance().archive)) != null) {
					info.copies = catEl.getOffset() + 1;
				}
			}
		}
		selectedCe = (CEInfo) oi.readObject();

		label = (String) oi.readObject();
		// A missing label falls back to the window name.
		if (label == null) {
			label = m_name;
		}

		if (StorageFactory.readVersion() < 9) {
			m_sampleUw = 0;
		} else {
			m_sampleUw = oi.readInt();
		}

	}

	/**
	 * copyFrom runs first, then the lists, calc, finish, flags and cost totals are copied into
	 * separate instances. s gives a new reference, or null keeps the source's.
	 */
	ActualWindow(OrderDoc docorder, SolDivision soldivision,
			ActualWindow actualwindow, String s) {
		order = docorder;
		division = soldivision;
		copyFrom(actualwindow);

		if (actualwindow.crossStores != null) {
			crossStores = new ArrayList<CrossStore>();
			Utils.copyList(actualwindow.crossStores, crossStores);
		}
		kindCode = actualwindow.kindCode;
		System.arraycopy(actualwindow.kindFlags, 0, kindFlags, 0,
				kindFlags.length);
		calc = new Uw(actualwindow.calc);

		quantity = actualwindow.quantity;
		uw = actualwindow.uw;
		m_sampleUw = actualwindow.m_sampleUw;

		glassAccessory = actualwindow.glassAccessory;
		m_acousticClass = actualwindow.m_acousticClass;
		frameAccessory = actualwindow.frameAccessory;

		frozenLabels.addAll(actualwindow.frozenLabels);

		if (s != null) {
			m_rif = s;
		} else {
			m_rif = actualwindow.m_rif;
		}

		m_name = actualwindow.m_name;

		label = actualwindow.label;
		ceInfos = new ArrayList<CEInfo>(actualwindow.ceInfos);
		selectedCe = actualwindow.selectedCe;

		Utils.copyList(actualwindow.expenses, expenses);

		bSelected = actualwindow.bSelected;
		m_bPrint = actualwindow.m_bPrint;
		bEnabled = actualwindow.bEnabled;

		m_finish = new Finish(actualwindow.m_finish);
		discount = actualwindow.discount;
		fixedTime = actualwindow.fixedTime;
		extraCost = actualwindow.extraCost;
		scaleIndex = actualwindow.scaleIndex;

		CostAccumulator costaccumulator = actualwindow.workspace;

		// Copy lengths come from this window's arrays, so the source arrays must be at least as
		// long.
		System.arraycopy(costaccumulator.materialCost, 0,
				workspace.materialCost, 0, workspace.materialCost.length);
		System.arraycopy(costaccumulator.materialWeight, 0,
				workspace.materialWeight, 0, workspace.materialWeight.length);
		System.arraycopy(costaccumulator.materialQty, 0,
				workspace.materialQty, 0, workspace.materialQty.length);
		System.arraycopy(costaccumulator.colorCost, 0,
				workspace.colorCost, 0, workspace.colorCost.length);
		workspace.m_minQ = costaccumulator.m_minQ;
		workspace.windowArea = costaccumulator.windowArea;
		workspace.multiplier = costaccumulator.multiplier;
		workspace.otherCost = costaccumulator.otherCost;
		workspace.totalMaterialCost = costaccumulator.totalMaterialCost;
		workspace.totalCostWithQty = costaccumulator.totalCostWithQty;
		workspace.unitsTotal = costaccumulator.unitsTotal;
	}

	static final long serialVersionUID = 1L;
	boolean bSelected;
	int scaleIndex;
	short solutionCode;

	String kindCode;
	String label;

	ArrayList<CrossStore> crossStores = new ArrayList<>();
	ArrayList<Expense> expenses = new ArrayList<>();
	double discount;
	int frameAccessory;
	int glassAccessory;
	byte m_acousticClass;

	CEInfo selectedCe;
	double extraCost;
	boolean bEnabled;
	boolean fixedTime;
	private double uw;

	Uw calc;
	private ArrayList<CEInfo> ceInfos = new ArrayList<CEInfo>();
	private transient Icon icon;

	final static double[] scales;
	static {

		scales = new double[] { 1.0d, 2.0d, 3.0d, 4.0d, 5.0d, 10.0d, 20.0d };
	}

	/**
	 * Four preset sample sizes indexed by m_sampleUw − 1: entries 1–2 are used for m_bPortoncino
	 * windows and 3–4 for the others.
	 */
	private static final RealPoint[] samplePoints = {
		new RealPoint(1230.0d, 2180.0d), new RealPoint(2000.0d, 2180.0d),
		new RealPoint(1230.0d, 1480.0d), new RealPoint(1480.0d, 2180.0d) };
	private int m_sampleUw;
}
