package com.mirivia.crypto;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the hardware protection key (a USB device read through its vendor's driver),
 * which this machine does not have. It reports no key: a state other than isOk, no features,
 * no key buffer, and verify refuses; the program so stays in its demo mode. resolveUrl builds
 * the vendor's web addresses from the system property "norrinix.server" (default
 * http://localhost:8000/), where stubs/ serves what the program reads.
 */
public final class HwCard {

	public enum Product {
		NorriNix
	}

	public enum State {
		isOk,
		notPresent
	}

	public HwCard(int major, Product product, String storageDir, int[] codes) {
	}

	public boolean isPresent() {
		return false;
	}

	public State getState() {
		return State.notPresent;
	}

	/**
	 * @return the key's buffer; none without a key
	 */
	public byte[] getBuf() {
		return null;
	}

	public boolean hasFeature(short feature) {
		return false;
	}

	/**
	 * @return the logo the key holds; without a key, an empty image
	 */
	public Image getLogo() {
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	}

	public static boolean verify(HwCard card, byte[] data) {
		return false;
	}

	public static String resolveUrl(String path) {
		return System.getProperty("norrinix.server", "http://localhost:8000/") + path;
	}
}
