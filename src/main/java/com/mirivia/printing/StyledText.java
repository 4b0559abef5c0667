package com.mirivia.printing;

import com.mirivia.utils.Utils;

import java.util.EnumSet;

/**
 * A cell value printed with its own styles.
 */
public final class StyledText {

	public enum Style {
		boldStyle, italicStyle, underlineStyle,
		/**
		 * The text carries "&#b" (bold on) and "&#p" (plain) marks and goes on in the same cell.
		 */
		continueStyle
	}

	final Object value;
	final EnumSet<Style> styles;

	public StyledText(Object value, Style style) {
		this(value, EnumSet.of(style));
	}

	public StyledText(Object value, EnumSet<Style> styles) {
		this.value = value;
		this.styles = styles;
	}

	/**
	 * The value as a table cell shows it, without the marks of a continued text.
	 */
	@Override
	public final String toString() {
		String s = Utils.toDisplayString(value);
		if (s == null) {
			s = String.valueOf(value);
		}
		return styles.contains(Style.continueStyle) ? s.replace("&#b", "").replace("&#p", "") : s;
	}
}
