/*
 * Supplies JFormattedTextField with one lazily created formatter that parses text by trying four
 * localized date styles in turn, then prints values back in whichever style last parsed
 * successfully. getFormatter ignores its field argument, so every field using this factory shares
 * that formatter and its remembered style.
 */
package com.mirivia.swingEx.calendar;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * Fornisce un formattatore di date che accetta i formati localizzati
 * completo, lungo, medio e corto.
 */
public final class DateFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	private JFormattedTextField.AbstractFormatter formatter;

	public DateFormatterFactory() {
		this.formatter = null;
	}

	public final JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField field) {
		if (this.formatter == null) {
			this.formatter = new DateFormatter();
		}

		return this.formatter;
	}
	
	final class DateFormatter extends JFormattedTextField.AbstractFormatter {
		private final DateTimeFormatter[] formats;
		/**
		 * Index into formats of the style used for output; it starts at 3, the short style, until
		 * a parse succeeds.
		 */
		private int formatIndex;
		
		public DateFormatter() {
			this.formats = new DateTimeFormatter[] {
					DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.getDefault()),
					DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault()),
					DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()),
					DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Locale.getDefault())
			};
			this.formatIndex = 3;
		}

		public final Object stringToValue(String text) throws ParseException {
			Object value = null;
			ParseException error = null;
			if (text != null && text.trim().length() != 0) {
				int i = 0;
				// Styles are tried from full to short and the first that parses wins; for example,
				// text that only the medium style accepts fails at 0 and 1 and sets formatIndex to
				// 2.
				while (i < 4) {
					try {
						value = this.formats[i].parse(text, LocalDate::from);
						this.formatIndex = i;
						error = null;
						break;
					} catch (DateTimeParseException ex) {
						error = new ParseException(ex.getParsedString(), ex.getErrorIndex());
						++i;
					}
				}

				// When all four styles fail, the exception thrown is the one from the short style,
				// the last tried; null or blank text returns null instead of an error.
				if (error != null) {
					throw error;
				} else {
					return value;
				}
			} else {
				return null;
			}
		}

		public final String valueToString(Object value) throws ParseException {
			return value != null ? this.formats[this.formatIndex].format((TemporalAccessor)value) : null;
		}
	}
}
