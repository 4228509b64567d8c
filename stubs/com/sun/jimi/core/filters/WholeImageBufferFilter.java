// The shared base of the stand-ins Oil and EdgeDetect; the outside library they stand in for has
// no such class.
package com.sun.jimi.core.filters;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;

/**
 * An ImageFilter for operations that need the whole image: the pixels are collected as default
 * RGB while they arrive, and the result of filterPixels is sent on when the image is complete.
 */
abstract class WholeImageBufferFilter extends ImageFilter {

    private int width;
    private int height;
    private int[] pixels;

    /**
     * Returns the filtered ARGB pixels (row by row, width * height) of the given pixels.
     */
    abstract int[] filterPixels(int width, int height, int[] argb);

    @Override
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        super.setDimensions(width, height);
    }

    @Override
    public void setColorModel(ColorModel model) {
        super.setColorModel(ColorModel.getRGBdefault());
    }

    @Override
    public void setHints(int hints) {
        // The result is sent in one piece, top down, once every pixel is known.
        super.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                | ImageConsumer.SINGLEPASS | (hints & ImageConsumer.SINGLEFRAME));
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int offset, int scansize) {
        for (int row = 0; row < h; row++) {
            int src = offset + row * scansize;
            int dst = (y + row) * width + x;
            for (int col = 0; col < w; col++) {
                pixels[dst + col] = model.getRGB(data[src + col] & 0xff);
            }
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int offset, int scansize) {
        for (int row = 0; row < h; row++) {
            int src = offset + row * scansize;
            int dst = (y + row) * width + x;
            for (int col = 0; col < w; col++) {
                pixels[dst + col] = model.getRGB(data[src + col]);
            }
        }
    }

    @Override
    public void imageComplete(int status) {
        if (status == ImageConsumer.STATICIMAGEDONE || status == ImageConsumer.SINGLEFRAMEDONE) {
            int[] result = filterPixels(width, height, pixels);
            consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), result, 0, width);
        }
        super.imageComplete(status);
    }
}
