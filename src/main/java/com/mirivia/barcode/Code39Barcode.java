package com.mirivia.barcode;

import com.google.zxing.oned.Code39Writer;

/**
 * Code 39: the 43 characters below between start and stop asterisks, each of five bars and four
 * spaces, three of them wide. With hasChecksum the check character follows the text.
 */
public class Code39Barcode extends AbstractBarcode {
	static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

	/** Wide elements are this many narrow ones. */
	private static final double WIDE = 3;

	@Override
	boolean isValid(String str) {
		return str.chars().allMatch(c -> CHARACTERS.indexOf(c) >= 0);
	}

	/**
	 * The character at the sum of the characters' values modulo 43.
	 */
	static char checkCharacter(String str) {
		return CHARACTERS.charAt(str.chars().map(CHARACTERS::indexOf).sum() % 43);
	}

	@Override
	BarcodeSize encode(String asciiText) {
		return sizeOf(new Code39Writer().encode(hasChecksum ? asciiText + checkCharacter(asciiText) : asciiText));
	}

	/**
	 * The writer gives wide elements as two modules.
	 */
	@Override
	double getModuleWidth(int segment) {
		return segment > 1 ? moduleSize * WIDE : moduleSize;
	}
}
