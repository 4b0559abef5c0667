/*
 * Holds the optimization options for one section: the cropper index, the bar type, the ideal
 * length range and step, the reference offsets, the scrap allowances, a list of lengths, crop
 * entries and the enabled best-fit methods. It extends FitOptions for the shared fields and
 * supplies an icon, tooltip and color for combo display. Instances sort by sortKey, then by their
 * id/finish text. Serialization uses a fixed field order, and readExternal converts older stored
 * formats according to StorageFactory.readVersion.
 */
package BestFit;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.combo.ItemDecoration;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Couple;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Icon;

public class SectionOpt extends FitOptions implements ItemDecoration, Externalizable, Comparable {
	static final long serialVersionUID = 1L;
	static final ResourceBundle res = ResourceBundle.getBundle("BestFit.Res");

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Cropper")
	int m_cropperIdx;

	@Data(control = DataPanel.Ctrl.ComboBox, format = "Tipo_barra", editable = true, width = 3)
	Type m_typeOpt = Type.Standard;
	transient double tmpValue;
	@Data(control = DataPanel.Ctrl.TextField, format = "Minimo", width = 1)
	double m_minIdeal;
	@Data(control = DataPanel.Ctrl.TextField, format = "Massimo", width = 1)
	double m_maxIdeal;
	@Data(control = DataPanel.Ctrl.TextField, format = "Passo", width = 1)
	double m_stepIdeal;

	@Data(control = DataPanel.Ctrl.TextField, format = "Testa")
	double m_rifA;
	@Data(control = DataPanel.Ctrl.TextField, format = "Coda")
	double m_rifB;

	@Data(control = DataPanel.Ctrl.Table, width = 5, methods = Data.MethodType.fromTo)
	ArrayList<Double> m_diff;

	@Data(control = DataPanel.Ctrl.Table, visible = true, maxValue = 200, minValue = 184, width = 4)
	ArrayList<Crop> m_crops = new ArrayList<Crop>();

	/**
	 * Together with m_finish, this forms the toString text, which compareTo uses to break ties.
	 */
	transient String m_id;
	transient String m_finish;

	/**
	 * Standard-type validity compares this accumulated length with getRequiredLength.
	 */
	transient double accLength;

	transient Color color;
	transient Icon icon;
	transient int sortKey;
	transient String label;

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(m_diff);
		out.writeObject(m_crops);
		out.writeInt(m_cropperIdx);
		out.writeObject(m_optEff);
		out.writeInt(m_typeOpt.ordinal());
		out.writeDouble(m_minScrap);
		out.writeDouble(m_minIdeal);
		out.writeDouble(m_maxIdeal);
		out.writeDouble(m_stepIdeal);
		out.writeDouble(m_rifA);
		out.writeDouble(m_rifB);
		out.writeDouble(m_scrap45);
		out.writeDouble(m_scrap90);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		m_diff = (ArrayList<Double>) StorageFactory.readObject(in);
		// Before format 43, crops were a list of either RealPoint or Couple, detected from the
		// first element. An empty list or any other type adds nothing. Entries are appended to
		// m_crops.
		if (StorageFactory.readVersion() < 43) {
			// older versions stored the crops as points or couples
			final Object crops;
			if ((crops = in.readObject()) instanceof ArrayList) {
				if (!((ArrayList) crops).isEmpty()) {
					if (((ArrayList) crops).get(0) instanceof RealPoint) {
						for (final RealPoint p : (ArrayList<RealPoint>) crops) {
							// The point's y is cast to int, which drops the fraction, so 2.9
							// becomes 2.
							m_crops.add(new Crop(p.x, (int) p.y));
						}
					} else {
						if (((ArrayList) crops).get(0) instanceof Couple) {
							for (final Couple<Double, Integer> c : (ArrayList<Couple<Double, Integer>>) crops) {
								m_crops.add(new Crop(c.getFirst(), c.getSecond()));
							}
						}
					}
				}
			}
		} else {
			m_crops = (ArrayList<Crop>) StorageFactory.readObject(in);
		}
		m_cropperIdx = in.readInt();
		// The int mask is widened the same way as in CropperParams.
		if (StorageFactory.readVersion() < 41) {
			// older versions stored the methods as an int bit mask
			final int m_bestFit = in.readInt();
			// The int mask is read unsigned, as in CropperParams.
			m_optEff = BitSet.valueOf(new long[] { m_bestFit & 0xFFFFFFFFL });
		} else {
			this.m_optEff = (BitSet) in.readObject();
		}
		// The type is restored by ordinal, so reordering the Type constants would change the
		// meaning of stored data.
		m_typeOpt = Type.values()[in.readInt()];
		m_minScrap = in.readDouble();
		m_minIdeal = in.readDouble();
		m_maxIdeal = in.readDouble();
		m_stepIdeal = in.readDouble();
		m_rifA = in.readDouble();
		m_rifB = in.readDouble();
		m_scrap45 = in.readDouble();
		m_scrap90 = in.readDouble();
	}

	public SectionOpt() {
	}

	/**
	 * m_optEff is the same BitSet object held by cropper 0's parameters, so a change made through
	 * either one is seen by both. The offsets and scraps start at -1.
	 */
	public SectionOpt(final BestFit fit) {
		m_bPreferCrop = false;
		accLength = 0;
		m_typeOpt = Type.Standard;
		m_minIdeal = m_maxIdeal = m_stepIdeal = 0;
		m_minScrap = Double.MAX_VALUE;
		m_optEff = fit.getParams(0).m_bestFitMethods;
		m_rifA = m_rifB = m_scrap45 = m_scrap90 = -1;
		m_diff = new ArrayList<Double>();
		m_crops = new ArrayList<Crop>();
		m_cropperIdx = 0;
	}

	@Override
	public String toString() {
		// The text is id and finish joined by a slash, and a null part prints as "null".
		return m_id + ("/" + m_finish);
	}

	final double getDiff(final int key) {
		return m_diff.get(key);
	}

	/**
	 * Example: offsets 50 and 50 with scraps 10 and 5 give 50 + 50 + 10 = 110. The constructor
	 * defaults of -1 give -3.
	 */
	final double getRequiredLength() {
		return m_rifA + m_rifB + Math.max(m_scrap45, m_scrap90);
	}

	/**
	 * Crops, accLength and the display fields are not copied. m_optEff ends up shared with src,
	 * while m_diff is refilled element by element, so this object's list must already exist.
	 */
	final void copyFrom(final SectionOpt src) {
		m_cropperIdx = src.m_cropperIdx;
		m_bPreferCrop = src.m_bPreferCrop;
		m_maxIdeal = src.m_maxIdeal;
		m_minIdeal = src.m_minIdeal;
		m_rifA = src.m_rifA;
		m_rifB = src.m_rifB;
		m_scrap45 = src.m_scrap45;
		m_scrap90 = src.m_scrap90;
		m_stepIdeal = src.m_stepIdeal;
		m_typeOpt = src.m_typeOpt;
		m_optEff = src.m_optEff;
		m_diff.clear();
		m_diff.addAll(src.m_diff);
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
	public final String getTooltip() {
		return label;
	}

	@Override
	public final Color getColor() {
		// Red marks a section with no best-fit method enabled.
		if (m_optEff.isEmpty()) {
			return Color.red;
		}
		return Color.black;
	}

	/**
	 * isInvalid is true for Standard when accLength is below the required length. For Ideale it is
	 * true when the step is not positive, the minimum is not above the required length, or the
	 * minimum is not below the maximum. For Diverse it is true when m_diff is empty.
	 */
	static enum Type {
		/**
		 * canSplit is true for Standard and Diverse and false for Ideale. Each description comes
		 * from the resource key matching the constant's name.
		 */
		Standard(true, opt -> (opt.accLength < opt.getRequiredLength())), Ideale(false,
				opt -> ((opt.m_stepIdeal <= 0) || (opt.m_minIdeal <= opt.getRequiredLength())
						|| opt.m_minIdeal >= opt.m_maxIdeal)), Diverse(true, opt -> {
							return (opt.m_diff.size() == 0);
						});
		private final String descr;
		private final boolean bCanUseBigCuts;
		private final Predicate<SectionOpt> test;

		private Type(final boolean bUseBigCuts, final Predicate<SectionOpt> t) {
			this.bCanUseBigCuts = bUseBigCuts;
			this.test = t;
			this.descr = res.getString(name());
		}

		public final boolean isInvalid(final SectionOpt opt) {
			return test.test(opt);
		}

		public final boolean canSplit() {
			return bCanUseBigCuts;
		}

		@Override
		public final String toString() {
			return descr;
		}
	}

	@Data(control = DataPanel.Ctrl.Indirect)
	public Function fromM_diff() {
		return item -> {
			return new Crop((Double) item, 0);
		};
	}

	@Data(control = DataPanel.Ctrl.Indirect)
	public Function toM_diff() {
		return item -> {
			return ((Crop) item).len;
		};
	}

	@Override
	public int compareTo(final Object o) {
		final SectionOpt a = (SectionOpt) o;
		final SectionOpt b = this;
		// Sorting is ascending by sortKey, with ties ordered by the toString text.
		if (b.sortKey != a.sortKey) {
			return b.sortKey - a.sortKey;
		}
		return b.toString().compareTo(a.toString());
	}
}
