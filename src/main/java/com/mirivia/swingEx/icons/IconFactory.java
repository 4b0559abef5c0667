package com.mirivia.swingEx.icons;

import com.mirivia.storage.ConfigNode;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Makes icons from image files kept in storage. A subclass tells where the file of a name is
 * (resolve); install makes an instance of it the one the static methods use.
 */
public abstract class IconFactory {
	private static IconFactory factory;

	/**
	 * @return the node of the image file for a name and an extension
	 */
	protected abstract ConfigNode resolve(String name, String ext);

	/**
	 * Makes an instance of the given factory class the one icons come from.
	 *
	 * @param component the window the icons are shown in
	 */
	public static void install(Class<? extends IconFactory> type, Component component)
			throws InstantiationException, IllegalAccessException {
		factory = type.newInstance();
	}

	/**
	 * @return the image of name, scaled to fit width x height keeping its proportions and
	 *         centred; null when there is no such file
	 */
	public static BufferedImage createImage(String name, int width, int height, String ext) {
		if (width <= 0 || height <= 0)
			return null;
		ConfigNode node = factory.resolve(name, ext);
		if (node == null || !node.exists())
			return null;
		// ImageIcon waits until the image is loaded.
		ImageIcon source = new ImageIcon(node.getImage());
		if (source.getIconWidth() <= 0 || source.getIconHeight() <= 0)
			return null;
		double scale = Math.min((double) width / source.getIconWidth(), (double) height / source.getIconHeight());
		int w = (int) Math.round(source.getIconWidth() * scale), h = (int) Math.round(source.getIconHeight() * scale);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source.getImage(), (width - w) / 2, (height - h) / 2, w, h, null);
		g.dispose();
		return image;
	}

	/**
	 * @param component the component the icon is shown in
	 * @return the icon of name at the given size, null when there is none
	 */
	protected static ImageIcon createIcon(Component component, String name, int width, int height, String ext) {
		Image image = createImage(name, width, height, ext);
		return image == null ? null : new ImageIcon(image);
	}
}
