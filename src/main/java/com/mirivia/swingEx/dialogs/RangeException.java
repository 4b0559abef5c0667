package com.mirivia.swingEx.dialogs;

/**
 * A number beyond its lowest or highest allowed value.
 */
public class RangeException extends DataException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param max   true when the value is above limit, false when below
	 * @param unit  shown after the limit, may be null
	 */
	public RangeException(boolean max, String unit, String limit) {
		super((max ? "\u2264 " : "\u2265 ") + limit + (unit == null ? "" : " " + unit));
	}
}
