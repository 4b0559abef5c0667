package com.mirivia.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images as PNG or JPEG files, recording their resolution. The image writers are made once
 * and kept; reset lets them go.
 */
public final class ImgWriter
{
	public enum Format
	{
		PNG("png"), JPEG("jpg");

		public final String ext;
		private ImageWriter writer;

		Format(String ext)
		{
			this.ext = ext;
		}
	}

	private ImgWriter()
	{
	}

	/** Releases the kept image writers. */
	public static synchronized void reset()
	{
		for (Format f : Format.values())
		{
			if (f.writer != null)
				f.writer.dispose();
			f.writer = null;
		}
	}

	/**
	 * @param resolution dots per inch recorded in the file; 0 or less records none
	 */
	public static synchronized void write(BufferedImage image, File dest, Format format, int resolution) throws IOException
	{
		if (format.writer == null)
			format.writer = ImageIO.getImageWritersByFormatName(format.name().toLowerCase()).next();
		ImageWriter writer = format.writer;
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
		if (resolution > 0)
		{
			// The resolution goes in the format's own header: PNG's pHYs chunk, JPEG's JFIF segment.
			String tree = metadata.getNativeMetadataFormatName();
			if (format == Format.PNG)
			{
				IIOMetadataNode phys = new IIOMetadataNode("pHYs");
				phys.setAttribute("pixelsPerUnitXAxis", Integer.toString((int) Math.round(resolution / 0.0254)));
				phys.setAttribute("pixelsPerUnitYAxis", Integer.toString((int) Math.round(resolution / 0.0254)));
				phys.setAttribute("unitSpecifier", "meter");
				IIOMetadataNode root = new IIOMetadataNode(tree);
				root.appendChild(phys);
				metadata.mergeTree(tree, root);
			}
			else
			{
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(tree);
				IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
				jfif.setAttribute("resUnits", "1");
				jfif.setAttribute("Xdensity", Integer.toString(resolution));
				jfif.setAttribute("Ydensity", Integer.toString(resolution));
				metadata.setFromTree(tree, root);
			}
		}
		dest.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(dest))
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, metadata), writer.getDefaultWriteParam());
		}
		finally
		{
			writer.setOutput(null);
		}
	}
}
