/*
 * Represents one piece to cut, with its length, end angles, group and the StockPiece it comes
 * from. Each check uses the cropper parameters that BestFit.getParams returns for m_cropperIdx.
 * truncation adds extra length for priced or unusually angled sides, totalLength and wasteWith
 * build on that, and isAllowed filters pieces by the minimum and maximum truncation limits. Items
 * sort longest first.
 */
package BestFit;

import com.mirivia.utils.Utils;

public class FitItem implements Comparable {
	public int m_cropperIdx;
	public double m_angleL;
	public double m_angleR;
	public double length;
	public StockPiece side;
	public int group;
	public int m_idx;
	public boolean flagged;

	FitItem() {
	}

	FitItem(final FitItem item) {
		this(item, 0);
	}

	/**
	 * A child of 0 keeps the same side, and a child n above 0 takes the side's child at n-1, so
	 * child 1 uses m_children.get(0).
	 */
	FitItem(final FitItem item, final int child) {
		this.m_cropperIdx = item.m_cropperIdx;
		this.m_angleL = item.m_angleL;
		this.m_angleR = item.m_angleR;
		this.length = item.length;
		this.group = item.group;
		this.m_idx = item.m_idx;
		if (child > 0) {
			this.side = item.side.m_children.get(child - 1);
		} else {
			this.side = item.side;
		}
		this.flagged = item.flagged;
	}

	/**
	 * A side with a positive stock price adds the curve truncation once. Otherwise each side end
	 * not near 45, 90 or 135 degrees adds the bounded truncation. When trunc is given, trunc[0]
	 * marks the left end and trunc[1] the right; flags are only set, never cleared. Example: with
	 * a bounded value of 5, a left angle of 60 degrees and a right angle of 90 degrees, the result
	 * is 5 and only trunc[0] is set.
	 */
	final double truncation(final BestFit fit, final boolean[] trunc) {
		double ret = 0.0;
		if (side.m_stockPrice > 0.0) {
			ret += fit.getParams(m_cropperIdx).m_truncCurve;
		} else {
			double trunc_bounded = fit.getParams(m_cropperIdx).m_truncBounded;
			if (trunc_bounded > 0.0) {
				// extra truncation for each end not cut at 45, 90 or 135 degrees
				if (!Utils.isNearlyEqual(side.m_angleR, Math.PI / 4.0)
						&& !Utils.isNearlyEqual(side.m_angleR, Math.PI / 2.0)
						&& !Utils.isNearlyEqual(side.m_angleR, Math.PI * 3.0 / 4.0)) {
					ret += trunc_bounded;
					if (trunc != null)
						trunc[1] = true;
				}
				if (!Utils.isNearlyEqual(side.m_angleL, Math.PI / 4.0)
						&& !Utils.isNearlyEqual(side.m_angleL, Math.PI / 2.0)
						&& !Utils.isNearlyEqual(side.m_angleL, Math.PI * 3.0 / 4.0)) {
					ret += trunc_bounded;
					if (trunc != null)
						trunc[0] = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Each end is checked against the 90-degree minimum when it is near a right angle, and against
	 * the 45-degree minimum otherwise. If m_maxTrunc is positive, the result depends only on
	 * length being strictly below it: with a limit of 300, length 300 is rejected.
	 */
	public final boolean isAllowed(final BestFit fit) {
		if (Utils.isNearlyEqual(m_angleR, Math.PI / 2.0)) {
			if (this.length < fit.getParams(m_cropperIdx).m_minTrunc90) {
				return false;
			}
		} else {
			if (this.length < fit.getParams(m_cropperIdx).m_minTrunc45) {
				return false;
			}
		}
		if (Utils.isNearlyEqual(m_angleL, Math.PI / 2.0)) {
			if (this.length < fit.getParams(m_cropperIdx).m_minTrunc90) {
				return false;
			}
		} else {
			if (this.length < fit.getParams(m_cropperIdx).m_minTrunc45) {
				return false;
			}
		}
		if (fit.getParams(m_cropperIdx).m_maxTrunc > 0.0) {
			if (this.length < fit.getParams(m_cropperIdx).m_maxTrunc) {
				return true;
			}
			return false;
		}
		if (fit.getParams(m_cropperIdx).m_bTruncOver90) {
			return true;
		}
		// When truncation over 90 degrees is off, both side angles must be at most a right angle,
		// within tolerance.
		if (Utils.isNearlyEqual(side.m_angleL, Math.PI / 2.0) || side.m_angleL <= Math.PI / 2.0) {
			if (Utils.isNearlyEqual(side.m_angleR, Math.PI / 2.0) || side.m_angleR <= Math.PI / 2.0) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final double getTotalLength(final BestFit fit) {
		return totalLength(fit, null);
	}

	public final double totalLength(final BestFit fit, final boolean[] trunc) {
		return length + truncation(fit, trunc);
	}

	public final double getWaste(final BestFit fit) {
		return wasteWith(fit, null);
	}

	/**
	 * Waste is the total length, truncation included, minus the side's used length.
	 */
	public final double wasteWith(final BestFit fit, final boolean[] trunc) {
		return totalLength(fit, trunc) - side.m_usedLen;
	}

	@Override
	public int compareTo(final Object o) {
		final FitItem a = (FitItem) o;
		// Negating the comparison orders longer items first.
		return -Double.compare(length, a.length);
	}
}
