// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses and hands the painting on to the jhlabs OilFilter.
package com.sun.jimi.core.filters;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

import com.jhlabs.image.OilFilter;

/**
 * Oil painting effect: each pixel takes the most frequent brightness level (with its average
 * colour) of its neighbourhood, whose radius is the strength.
 */
public class Oil extends WholeImageBufferFilter {

    private final int strength;

    /**
     * @param source the producer the filter will be applied to
     * @param strength the neighbourhood radius in pixels
     */
    public Oil(ImageProducer source, int strength) {
        this.strength = strength;
    }

    @Override
    int[] filterPixels(int width, int height, int[] argb) {
        BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, width, height, argb, 0, width);
        OilFilter oil = new OilFilter();
        oil.setRange(strength);
        BufferedImage dst = oil.filter(src, null);
        return dst.getRGB(0, 0, width, height, null, 0, width);
    }
}
