package com.mirivia.utils;

import com.mirivia.dbLib.LocalizedString;
import com.mirivia.swingEx.apps.AppFrame;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** <h3>General utilities.</h3>
 */
public final class Utils {
	
	/** This interface must be implemented by those classes that want to be "clonable"—to be
	* copied.
	* It is a type-safe version of the standard Cloneable interface provided by Java
	*/
	public interface Copyable extends Cloneable {
	   /** Returns a copy of this object.
	   * @return a copy of this object
	   */
	   public Copyable copy();
	}

	public enum Platform {
        windows("Windows", "wmic"),
        mac("Mac OS X", "ioreg"),
        linux("Linux", "lshw");

        Platform(String osname, String command) {
            this.osname = osname;
            this.command = command;
        }

        private final String osname;
        private final String command;

        public final String getCommand() {
            return command;
        }
    }

	/** Returns the compound factor obtained applying up to 3 successive
	 * percentage rates, each multiplied by the given term.<br>
	 * Rates close to zero are skipped.
	 * 
	 * @param rates
	 *            contains the relative percentage rates for 3 successive terms
	 * @param term
	 *            defines the term to apply percentages on
	 * @return the compound factor of the combined terms
	 */
	public static double compoundPercent(double[] rates, int term) {
		// Total percentage profit
		double percent = 1;
		// First term applies on the initial value
		if (!isNear(rates[0], 0))
			percent *= 1 + rates[0] * term / 100;
		// Second term applies on last computed value
		if (!isNear(rates[1], 0))
			percent *= 1 + rates[1] * term / 100;
		// Third term applies on last computed value
		if (!isNear(rates[2], 0))
			percent *= 1 + rates[2] * term / 100;
		return percent;
	}

	/** Returns the factor of one percentage rate multiplied by the given term:
	 * a rate of 20 with term -1 gives 0.8.
	 */
	public static double scale(double rate, int term) {
		return 1 + rate * term / 100;
	}

	public static int compareVersion(String v1, String v2) {
		String[] v1Split = v1.replace('_', '.').split("\\.");
		String[] v2Split = v2.replace('_', '.').split("\\.");
		for (int i = 0; i < v1Split.length || i < v2Split.length; i++) {
			final int d = Integer.compare(i < v1Split.length ? Integer.parseInt(v1Split[i]) : 0,
					i < v2Split.length ? Integer.parseInt(v2Split[i]) : 0);
			if (d != 0)
				return d;
		}

		return 0;
	}

	/** Counter mixed into the random digests */
	private static long seed = System.currentTimeMillis();
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/** Array of localized NumberFormat with thousands separators */
	private static final NumberFormat[] groupedFormats;
	/** English number format with a single decimal and no grouping */
	private static final NumberFormat oneDecimalFormat;
	/** Localized number format */
	private static NumberFormat numberFormat;
	/** Localized NumberFormat array without grouping */
	private static final NumberFormat[] plainFormats;
	/** Currency NumberFormat without currency symbol */
	private static NumberFormat currencyFormat;
	/** Currency NumberFormat without decimals */
	private static NumberFormat wholeCurrencyFormat;
	/** Localized percent number format */
	private static NumberFormat percentFormat;
	/** Date and time format for the locale */
	private static DateTimeFormatter dateTimeFormat;
	/** Short date format for the locale */
	private static DateTimeFormatter shortDateFormat;
	/** Long date format for the locale */
	private static DateTimeFormatter longDateFormat;
	// Static initialization
	static {
		groupedFormats = new NumberFormat[4];
		plainFormats = new NumberFormat[4];
		numberFormat = null;
		oneDecimalFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
		currencyFormat = null;
		wholeCurrencyFormat = null;
		dateTimeFormat = null;
		shortDateFormat = null;
		longDateFormat = null;
		percentFormat = null;
		// start them
		initFormats((Locale) null);
	}

	/** Initialize predefined constant number formats
	 * @param locale defines the locale used to generate formats
	 */
	public static void initFormats(Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();

		// Generates localized arrays of NumberFormat for 0 to 3 fraction digits
		for (int i = 0; i < 4; i++) {

			groupedFormats[i] = NumberFormat.getInstance(locale);
			groupedFormats[i].setMaximumFractionDigits(i);

			plainFormats[i] = NumberFormat.getInstance(locale);
			plainFormats[i].setMaximumFractionDigits(i);
			plainFormats[i].setGroupingUsed(false);
		}

		oneDecimalFormat.setMaximumFractionDigits(1);
		oneDecimalFormat.setMinimumFractionDigits(1);
		oneDecimalFormat.setGroupingUsed(false);
		// Plain format
		numberFormat = NumberFormat.getInstance(locale);
		// Currency Format
		currencyFormat = NumberFormat.getCurrencyInstance(locale);
		currencyFormat = NumberFormat.getCurrencyInstance(locale);
		((DecimalFormat) currencyFormat).setPositivePrefix("");
		((DecimalFormat) currencyFormat).setPositiveSuffix("");
		((DecimalFormat) currencyFormat).setNegativePrefix("-");
		((DecimalFormat) currencyFormat).setNegativeSuffix("");
		// Rounded Currency Format
		wholeCurrencyFormat = NumberFormat.getCurrencyInstance(locale);
		wholeCurrencyFormat.setMaximumFractionDigits(0);
		wholeCurrencyFormat.setMinimumFractionDigits(0);

		DateFormat.getTimeInstance();
		DateFormat.getDateInstance(DateFormat.SHORT, locale);
		DateFormat.getDateInstance(DateFormat.FULL, locale);
		DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		dateTimeFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
		shortDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale);
		longDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale);
		// Percent Format
		percentFormat = NumberFormat.getPercentInstance(locale);

	}
	
	/** Returns a new string without blank space at the beginning of the word.
	 * @param word is the string to parse
	 * @return trimmed string
	 */
	public static final String trimLeft(String word) {
		return word.replaceAll("^\\s+", "");
	}

	/** Returns a new string without blank space at the end of the word.
	 * @param word is the string to parse
	 * @return trimmed string
	 */
	public static final String trimRight(String word) {
		return word.replaceAll("\\s+$", "");
	}

	/** Truncate the word to fit the expected number of maxLength character
	 * @param word is the string to truncate
	 * @param maxLength endpoint
	 * @return trimmed string
	 */
	public static final String truncate(String word, int maxLength) {
		if (word == null)
			return null;
		if (word.length() > maxLength)
			return word.substring(0, maxLength);
		else
			return word;
	}

	/**
	 * Translate the src string using the resource bundle specified.
	 *
	 * @param src	words to translate
	 * @param res	bundle to be used
	 * @return translated words or original in case of error
	 */
	public static final String localize(String src, ResourceBundle res) {
		try {
			return res == null ? src : res.getString(src);
		} catch (MissingResourceException mre) {
			return src;
		}
	}

	public static final <T extends Enum<T>> String[] enumNames(T[] values, ResourceBundle res) {
		final String[] names = new String[values.length];

		for (T it : values) {
			names[it.ordinal()] = localize(it.toString(), res);
		}

		return names;
	}

	/** Returns the first md5HexLength digits of an hexadecimal string representing a randomly
	 * generated 128 bit array.
	 *
	 * @return	Hex encoded string representing a 16 byte md5 digest
	 */
	public static final String randomHex(int md5HexLength) {
		return truncate(toHex(randomDigest(), 16), md5HexLength);
	}

	/** Returns an MD5 digest of the current time, the free memory and a counter
	 *
	 * @return	a 16 element byte array
	 */
	private static final byte[] randomDigest() {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			long freeMem = Runtime.getRuntime().freeMemory();
			return m.digest((System.currentTimeMillis() + "+" + freeMem + "+" + (seed++)).getBytes());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** Returns a 20 byte SHA-1 hash value computed from the input passed.
	 *
	 * @param input String to be encoded
	 * @return byte array containing the solution
	 */
	public static final byte[] sha1(String input) {
		return digest2("SHA", input);
	}
	
	/** Returns the byte buffer encoding the requested algorithm obtained from the input.
	 *
	 * @param algorithm	cryptographic algorithm to apply to the input
	 * @param input		String to be encoded
	 * @return			the digest of the input,
	 * or null in case the input is null or the requested algorithm was not provided by the crypto runtime
	 */
	private static byte[] digest2(String algorithm, String input) {
		if (input != null)
			try {
				MessageDigest m = MessageDigest.getInstance(algorithm);
				return m.digest(input.getBytes());
			} catch (NoSuchAlgorithmException e) {
			}
		return null;
	}

	/** Verify that input with requested algorithm is equal to the crypt output
	 *
	 * @param input		String representing the plain text to encode whose result should
	 * matches the crypted value
	 * @param crypted	byte array containing the encoded text to verify
	 * @return true in case of match or of a null crypted value
	 */
	public static final boolean verifySha1(String input, byte[] crypted) {
		return matchesDigest("SHA", input, crypted);
	}
	
	/** Perform same operation as verifySha1, but as would have been obtained by
	 * the specified algorithm.
	 *
	 * @param algorithm	cryptographic algorithm to apply to the input
	 * @param input		String to be encoded
	 * @param crypted	byte array containing the encoded text to verify
	 * @return true in case of match or of a null crypted value
	 */
	private static boolean matchesDigest(String algorithm, String input, byte[] crypted) {

		if (crypted == null)
			return true;
		try {
			byte[] answer;
			MessageDigest m = MessageDigest.getInstance(algorithm);
			answer = m.digest(input.getBytes());
			return !IntStream.range(0, answer.length).anyMatch(i -> answer[i] != crypted[i]);
		} catch (NoSuchAlgorithmException e) {
		}
		return false;
	}

	/**
	 * Returns a new String with the first character uppercase.
	 *
	 * @param value to capitalize
	 * @return a new capitalized String
	 */
	public static final String capitalize(String value) {
		if (value.isEmpty()) {
			return "";
		}
		return value.substring(0, 1).toUpperCase() + value.substring(1);
	}

	/** Returns true if bit n is set
	 *
	 * @param in the bitmask to check
	 * @param n the bit position to check, range 0-31
	 * @return true if bit n is set in in
	 *
	 */
	public static final boolean testBit(int in, int n) {
		if ((in & (1 << n)) != 0) {
			return true;
		}
		return false;
	}

	/** Returns true if two numbers differ by no more than a tenth.
	 *
	 * @param x first number to compare with
	 * @param y second number to compare with
	 * @return true if equal
	 */
	public final static boolean isNear(double x, double y) {
		if (Math.abs(x - y) <= (.1d)) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns true if two double precision numbers differ by no more than
	 * a ten thousandth.
	 *
	 * @param x first number to compare with
	 * @param y second number to compare with
	 * @return true if equal
	 */
	public final static boolean isNearlyEqual(double x, double y) {
		double eps = 1e-4;
		if (Math.abs(x - y) <= eps) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns true if the sine of the difference y - x, normalized to a half
	 * turn, is greater than a ten thousandth.
	 *
	 * @param y target angle to check in radians
	 * @param x angle to be compared
	 * @return true if y is greater than x
	 */
	public final static boolean isAngleGreater(double y, double x) {
		if (Math.sin(normalizeHalfTurn(y, -x)) > 1e-4) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns true if the argument is an odd quarter turn, like PI/2 or 3PI/2.
	 *
	 * @param x angle to check in radians
	 * @return true if an odd quarter turn
	 */
	public final static boolean isOddQuarterTurn(double x) {
		return isNear(Math.cos(x), 0);
	}

	/** Returns true if the argument is a multiple of PI, like 0, PI, 2PI, etc.
	 *
	 * @param x angle to be checked in radians
	 * @return true if multiple of pi
	 */
	public final static boolean isMultipleOfPi(double x) {
		return isNear(Math.sin(x), 0);
	}

	/** Returns true if the argument is not a multiple of pi/2.
	 *
	 * @param x angle to be checked in radians
	 * @return true if oblique
	 */
	public final static boolean isOblique(double x) {
		return !isMultipleOfPi(x) && !isOddQuarterTurn(x);
	}

	/** Ceil value to the nearest step multiple.
	 *
	 * @param value number to ceil
	 * @param step is the step the value must be a multiple of
	 * @return a multiple of step
	 */
	public final static double ceilToStep(double value, double step) {
		if (step > 0.0) {
			value = step * Math.ceil(value / step);
		}
		return value;
	}

	/** Swap two elements of the array specified
	 *
	 * @param idx1 index of the first element to swap
	 * @param idx2 index of the second element to swap
	 */
	public final static void swap(double[] array, int idx1, int idx2) {
		double tmp = array[idx1];
		array[idx1] = array[idx2];
		array[idx2] = tmp;
	}

	public final static <T> void swap(T[] array, int idx1, int idx2) {
		T tmp = array[idx1];
		array[idx1] = array[idx2];
		array[idx2] = tmp;
	}

	/** Returns the input parameter rounded at the ten thousandth decimal place
	 * with a standard <code>round()</code> method.
	 *
	 * @param v input value to be rounded
	 * @param tolerance not used
	 * @return rounded version of v
	 */
	public final static double roundToTenThousandth(double v, double tolerance) {
		return (1e-4) * Math.round(v / (1e-4));
	}

	/** Returns the parameter rounded at a tenth decimal with a standard round method.
	 *
	 * @param value the value to round
	 * @return value rounded to a tenth decimal
	 */
	public final static double round(double value) {
		return (1e-1) * Math.round(value / (1e-1));
	}

	/** Returns the angle in radians normalized to a 2PI turn, that is limited
	 * from 0 (included) to 2PI (excluded).
	 *
	 * @param angle is the angle to be normalized in radians
	 * @param adjustment what to add to the angle before the normalization
	 * @return normalized angle in radians
	 */
	public final static double normalizeTurn(double angle, double adjustment) {
		final double limit = 2 * Math.PI;
		// Normalize angle between 0 and 2pi
		double normalized = Math.IEEEremainder(angle + adjustment, limit);
		if (normalized < 0) {
			normalized += limit;
		}
		return normalized;
	}

	/** Returns the angle in radians normalized to a PI turn, that is limited
	 * from 0 (included) to PI (excluded).
	 *
	 * @param angle is the angle to be normalized in radians
	 * @param adjustment what to add to the angle before the normalization
	 * @return normalized angle in radians
	 */
	public final static double normalizeHalfTurn(double angle, double adjustment) {
		final double limit = Math.PI;
		double normalized = Math.IEEEremainder(angle + adjustment, limit);
		if (normalized < 0) {
			normalized += limit;
		}
		return normalized;
	}

	/** Transform the pt specified with the inverse of the trans one
	 *
	 * @param pt point to transform
	 * @param trans affine transformation to apply
	 */
	public final static void inverseTransformPoint(Point2D pt, AffineTransform trans) {
		try {
			trans.inverseTransform(pt, pt);
		} catch (NoninvertibleTransformException ex) {
		}
	}

	/**
	 *
	 * @param pt
	 * @param trans
	 *
	 * @see AffineTransform#transform(Point2D, Point2D)
	 */
	public final static void transformPoint(Point2D pt, AffineTransform trans) {
		trans.transform(pt, pt);
	}

	/** Transform the rect specified with the inverse of the trans one
	 *
	 * @param rect rectangle to transform
	 * @param trans affine transformation to apply
	 */
	public final static void inverseTransformRect(Rectangle2D rect, AffineTransform trans) {
		try {
			double bb[] = new double[]{
				rect.getX(),
				rect.getY(),
				rect.getX() + rect.getWidth(),
				rect.getY() + rect.getHeight(),};
			trans.inverseTransform(bb, 0, bb, 0, 2);
			if (bb[1] > bb[3]) {
				Utils.swap(bb, 1, 3);
			}
			if (bb[0] > bb[2]) {
				Utils.swap(bb, 0, 2);
			}
			rect.setRect(bb[0], bb[1], bb[2] - bb[0], bb[3] - bb[1]);

		} catch (NoninvertibleTransformException ex) {
		}
	}

	/**
	 *
	 * @param rect
	 * @param trans
	 *
	 * @see AffineTransform#transform(double[], int, double[], int, int)
	 */
	public final static void transformRect(Rectangle2D rect, AffineTransform trans) {
		double bb[] = new double[]{
			rect.getX(),
			rect.getY(),
			rect.getX() + rect.getWidth(),
			rect.getY() + rect.getHeight(),};
		trans.transform(bb, 0, bb, 0, 2);
		if (bb[1] > bb[3]) {
			Utils.swap(bb, 1, 3);
		}
		if (bb[0] > bb[2]) {
			Utils.swap(bb, 0, 2);
		}
		rect.setRect(bb[0], bb[1], bb[2] - bb[0], bb[3] - bb[1]);
	}
	
	/**
     * Gets current platform
     * @return the platform, or null if unknown
     */
    public final static Platform currentPlatform() {
        return Optional.ofNullable(System.getProperty("os.name"))
                .map(os -> (Platform) Arrays.stream(Platform.values())
                        .filter(pv -> os.startsWith(pv.osname))
                        .findFirst()
                        .orElse(null))
                .orElse(null);
    }

	/**
	 * Replaces the content of tgt with copies of the elements of src.
	 *
	 * @param src list to copy elements from
	 * @param tgt list to copy elements to
	 */
	public static final <T extends Utils.Copyable> void copyList(List<T> src, List<T> tgt) {
		tgt.clear();
		if (src.isEmpty()) {
			return;
		}
		for (T t : src) {
			tgt.add((T) t.copy());
		}
	}
	
	public static <T> Stream<T> toStream(Iterator<T> iterator) {
        Iterable<T> iterable = () -> iterator;
        return StreamSupport.stream(iterable.spliterator(), false);
    }

	/**
	 * Add the src element into the list container, or, in case an equal object
	 * is already present in the list, merge src into it with the given consumer
	 *
	 * @param <T>	generic element type
	 * @param src	new element to add to the destination list
	 * @param list	destination list
	 * @param merge	called with the existing element and src to perform the merging
	 * @return src	parameter in case it has been added to the list, the existing
	 * element otherwise
	 */
	public static <T> T addOrMerge(T src, List<T> list, BiConsumer<T, T> merge) {
		int idx = list.indexOf(src);
		if (idx < 0) {
			list.add(src);
			return src;
		} else {
			final T existingSrc = list.get(idx);
			merge.accept(existingSrc, src);
			return existingSrc;
		}
	}

	/**
	 * Searches the array for the position matching the given value. Returns -1
	 * if the array does not contains the specified element.
	 *
	 * @param <T> the element type parameter
	 * @param targetElement value to search
	 * @param targetArray the array
	 * @return the element position in the array
	 */
	public static <T> int indexOfElement(T targetElement, T[] targetArray) {
		return IntStream.range(0, targetArray.length)
			.filter(i -> targetElement.equals(targetArray[i]))
			.findFirst().orElse(-1);
	}

	/**
	 * Generates a user string representation of the value, what will be displayed by
	 * table cells or combo boxes. Return null if the value has no known string
	 * representation
	 *
	 * @param value the object to convert in a string
	 * @return the localized string representation of the object or null
	 */
	public static String toDisplayString(Object value) {

		if (value instanceof String || value instanceof Enum || value instanceof LocalizedString) {
			return value.toString();
		} else if (value instanceof Double) {
			return formatGrouped((Double) value, 3);
		} else if (value instanceof Duration) {
			Duration duration = (Duration) value;
			if (duration == Duration.ZERO) {
				return "0 S";
			}
			long seconds = duration.getSeconds();
			long hours = seconds / 3600;
			int minutes = (int) ((seconds % 3600) / 60);
			int remainingSeconds = (int) (seconds % 60);

			StringBuilder sb = new StringBuilder(24);
			if (hours != 0) {
				sb.append(hours).append(" h ");
			}
			if (minutes != 0) {
				sb.append(minutes).append(" m ");
			}
			if (remainingSeconds != 0 || duration.getNano() != 0 || sb.length() <= 2) {
				// Negative durations with a fractional part have their seconds
				// rounded down, so the whole seconds are shown one closer to zero
				if (remainingSeconds < 0 && duration.getNano() > 0) {
					if (remainingSeconds == -1) {
						sb.append("-0");
					} else {
						sb.append(remainingSeconds + 1);
					}
				} else {
					sb.append(remainingSeconds);
				}
				sb.append(" s");
			}

			return sb.toString();
		} else if (value instanceof LocalDate) {
			return formatShortDate((LocalDate) value);
		} else if (value instanceof LocalDateTime) {
			return formatDateTime((LocalDateTime) value);
		} else if (value instanceof Boolean) {
			return ((Boolean) value ? ResourceHandler.String.BTN_YES : ResourceHandler.String.BTN_NO).toString();
		} else {
			if (value instanceof Integer) {
				return Integer.toString((Integer) value);
			} else if (value instanceof Long) {
				return Long.toString((Long) value);
			} else if (value instanceof Short) {
				return Short.toString((Short) value);
			} else if (value instanceof Byte) {
				return Byte.toString((Byte) value);
			} else {
				return null;
			}
		}
	}

	/**
	 * Formats the value with the localized percent number format
	 */
	public static String formatPercent(double v) {
		return percentFormat.format((v));
	}

	/** Formats the value as currency without currency symbol */
	public static String formatCurrency(double v) {
		return currencyFormat.format((v));
	}

	/** Formats the value as currency without decimals */
	public static String formatWholeCurrency(double v) {
		return wholeCurrencyFormat.format((v));
	}

	/**
	 * Formats the value with the localized number format
	 *
	 */
	public static String formatNumber(double v) {
		return numberFormat.format(v);
	}

	/**
	 * Formats the value without grouping, with at most precision fraction
	 * digits (at most 3)
	 *
	 */
	public static String formatPlain(double v, int precision) {
		if (precision >= 4) {
			precision = 3;
		}
		return plainFormats[precision].format(v);
	}

	/**
	 * Formats the value with grouping, with at most precision fraction
	 * digits (at most 3)
	 *
	 */
	public static String formatGrouped(double v, int precision) {
		if (precision >= 4) {
			precision = 3;
		}
		return groupedFormats[precision].format(v);
	}

	/**
	 * Formats the value with a single decimal
	 *
	 */
	public static String formatOneDecimal(double v) {
		return oneDecimalFormat.format(v);
	}

	/** formats a date in a short format, appropriate for the current locale */
	public static String formatShortDate(LocalDate date) {
		return date == null ? "" : shortDateFormat.format(date);
	}

	/** formats a date in a long format, appropriate for the current locale */
	public static String formatLongDate(LocalDate date) {
		return date == null ? "" : longDateFormat.format(date);
	}

	public static String formatDateTime(LocalDateTime dateTime) {
		return dateTime == null ? "" : dateTimeFormat.format(dateTime);
	}

	/**
	 * Plain double parser
	 *
	 */
	public static double parseDouble(String s) throws ParseException {
		return numberFormat.parse(Utils.trimLeft(s)).doubleValue();
	}

	public static byte[] fromHex(String s) throws NumberFormatException {
		byte[] b;
		int l = s.length();
		if (l % 2 != 0) {
			throw new NumberFormatException("Invalid array of bytes");
		}
		b = new byte[l / 2];
		for (int i = 0; i < l; i += 2) {
			b[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
		}
		return b;
	}
	
	public static String toHex(byte[] b) {
		return toHex(b, b.length);
	}


	/* encodes the first maxLength bytes as hexadecimal; a negative
	 * maxLength encodes the whole array */
	public static String toHex(byte[] b, int maxLength) {
		StringBuilder sb = new StringBuilder();
		int unsignedValue;

		if (maxLength < 0) {
			maxLength = b.length;
		} else if (maxLength > b.length) {
			maxLength = b.length;
		}
		for (int i = 0; i < maxLength; i++) {

			unsignedValue = b[i] < 0 ? (int) b[i] + 256 : (int) b[i];
			if (unsignedValue < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(unsignedValue));
		}
		return sb.toString();
	}

	public static byte[] hardwareId() {		
		String serialNumber = "";
		Platform os = Utils.currentPlatform();
		try {
            switch (os) {
				case windows:
					String UDID = runSerialCommand("wmic path win32_physicalmedia where \"tag='\\\\\\\\.\\\\PHYSICALDRIVE0'\" get serialnumber");
					String BIOSSID = runSerialCommand("wmic path win32_bios get serialnumber");
					serialNumber = UDID + BIOSSID;
					if (serialNumber.isEmpty()) {
						serialNumber = runSerialCommand("wmic cpu get processorId");
					}   break;
				case mac:
					String mac = runSerialCommand("ioreg -l");
					serialNumber = mac;   break;
				case linux:
					String lin = runSerialCommand("lshw -short");
					serialNumber = lin;   break;
				default:
					break; 
            }
		} catch (IOException | InterruptedException e) {
            AppFrame.getInstance().showMessage(MessageFormat.format(res.getString("InvalidLS"), os.getCommand()));
			SystemHelper.logException(e);			
		} 
          
		return Utils.truncate(serialNumber, 80).getBytes();
	}
        
     private static String runSerialCommand(final String command) throws IOException, InterruptedException {
		String result = "";

		final Platform os = Utils.currentPlatform();
		final Process process = Runtime.getRuntime().exec(command);
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = in.readLine()) != null;) {
                if (!line.isEmpty()) {
                    switch (os) {
						case windows:
							result = Utils.trimLeft(Utils.trimRight(line));
							break;
						case mac:
							if (line.contains("IOPlatformSerialNumber")) {
								StringBuilder res = new StringBuilder(line.substring(line.indexOf('=') + 3, line.length() - 1));
								res.reverse();
								result = res.toString();
							} break;
						default:
							break;
                    }
                }
            }
		}
		return result;
	}
}
