package com.mirivia.barcode;

import com.google.zxing.oned.Code128Writer;

/**
 * Code 128: any ASCII text, in code sets B, C (pairs of digits) or A, between the start symbol and
 * the check symbol (the weighted sum of the symbol values modulo 103) and stop.
 */
public class Code128Barcode extends AbstractBarcode {

	@Override
	boolean isValid(String str) {
		return str.chars().allMatch(c -> c < 128);
	}

	@Override
	BarcodeSize encode(String asciiText) {
		return sizeOf(new Code128Writer().encode(asciiText));
	}

	/**
	 * Bars and spaces are one to four modules wide.
	 */
	@Override
	double getModuleWidth(int segment) {
		return moduleSize * segment;
	}
}
