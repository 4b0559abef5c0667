/*
 * Immutable width and height of a rendered barcode, with getters that answer for an orientation.
 */
package com.mirivia.barcode;

public final class BarcodeSize {
	private final double width;
	private final double height;
	private final double nativeWidth;
	private final double nativeHeight;

	BarcodeSize(double width, double height, double nativeWidth, double nativeHeight, double lineWidth) {
		this.width = width;
		this.height = height;
		this.nativeWidth = nativeWidth;
		this.nativeHeight = nativeHeight;
	}

	final double getRotatedWidth(int orientation) {
		// For 90 and 270 degrees, negative ones too, the native width is returned, and for 0 and
		// 180 the native height; getRotatedHeight is the mirror, and prepare reads both that way.
		return orientation % 180 != 0 ? nativeWidth : nativeHeight;
	}

	final double getRotatedHeight(int orientation) {
		return orientation % 180 != 0 ? nativeHeight : nativeWidth;
	}

	@Override
	public final String toString() {
		StringBuilder buffer;
		(buffer = new StringBuilder(super.toString())).append("[width=");
		buffer.append(width);
		buffer.append("(");
		buffer.append(nativeWidth);
		buffer.append("),height=");
		buffer.append(height);
		buffer.append("(");
		buffer.append(nativeHeight);
		buffer.append(")]");
		return buffer.toString();
	}

}
