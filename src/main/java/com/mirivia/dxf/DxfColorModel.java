package com.mirivia.dxf;

import java.awt.Color;

/**
 * The 256 DXF colour indexes: 0 is the background, 7 contrasts with it, 1-6 are red, yellow,
 * green, cyan, blue, magenta, 8-9 and 250-255 are greys, and 10-249 are 24 hues in five shades,
 * even indexes full and odd ones half saturated.
 */
public class DxfColorModel {
	private static DxfColorModel defaultModel;
	public final Color[] colors = new Color[256];

	public DxfColorModel(Color background) {
		colors[0] = background;
		Color[] primaries = { Color.red, Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta };
		System.arraycopy(primaries, 0, colors, 1, primaries.length);
		// black on a light background, white on a dark one
		int light = background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114;
		colors[7] = light < 128000 ? Color.white : Color.black;
		colors[8] = new Color(128, 128, 128);
		colors[9] = new Color(192, 192, 192);
		float[] shades = { 1f, 165 / 255f, 127 / 255f, 76 / 255f, 38 / 255f };
		for (int i = 10; i < 250; i++) {
			colors[i] = Color.getHSBColor((i - 10) / 10 / 24f, i % 2 == 0 ? 1f : .5f, shades[(i - 10) % 10 / 2]);
		}
		for (int i = 250; i < 256; i++) {
			int grey = (int) (51 + 40.8 * (i - 250));
			colors[i] = new Color(grey, grey, grey);
		}
	}

	/**
	 * The model for a white background.
	 */
	public static DxfColorModel getDefault() {
		if (defaultModel == null) {
			defaultModel = new DxfColorModel(Color.white);
		}
		return defaultModel;
	}
}
