// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses and hands the quantizing on to the jhlabs
// QuantizeFilter.
package com.sun.jimi.core.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

import com.jhlabs.image.QuantizeFilter;

import com.sun.jimi.core.JimiException;

/**
 * Reduces an image to a limited number of colours. Fully transparent pixels stay fully
 * transparent and count as one of the colours; all other pixels come out opaque.
 */
public class ColorReducer {

    private final int maxColours;
    private final boolean dither;

    public ColorReducer(int maxColours, boolean dither) {
        this.maxColours = maxColours;
        this.dither = dither;
    }

    /**
     * Returns a copy of the image with at most maxColours different colours.
     *
     * @throws JimiException if fewer than two colours were asked for
     */
    public Image getColorReducedImage(BufferedImage image) throws JimiException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);

        boolean hasTransparent = false;
        for (int i = 0; i < pixels.length && !hasTransparent; i++) {
            hasTransparent = (pixels[i] >>> 24) == 0;
        }
        int colours = hasTransparent ? maxColours - 1 : maxColours;
        if (colours < 1) {
            throw new JimiException("Can not reduce an image to " + maxColours + " colours");
        }

        int[] reduced = new int[pixels.length];
        QuantizeFilter quantizer = new QuantizeFilter();
        quantizer.quantize(pixels, reduced, width, height, colours, dither, false);
        if (hasTransparent) {
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) == 0) {
                    reduced[i] = 0;
                }
            }
        }

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, width, height, reduced, 0, width);
        return result;
    }
}
