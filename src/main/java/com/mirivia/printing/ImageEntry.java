/*
 * Holder for an image together with the format and quality it is written with.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;

import java.awt.image.BufferedImage;

/**
 * Holder for an image.
 */
public final class ImageEntry{
BufferedImage image;
ImgWriter.Format format;
int quality;

public ImageEntry(BufferedImage image,
                  ImgWriter.Format format,
                  int quality){
    this.image = image;
    this.format = format;
    this.quality = quality;
}

}
