// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses.
package com.sun.jimi.core.filters;

import java.awt.image.RGBImageFilter;

import com.jhlabs.image.GrayscaleFilter;

/**
 * Turns every pixel into its grey brightness (weighted red, green and blue), keeping its alpha.
 */
public class Gray extends RGBImageFilter {

    private final GrayscaleFilter grayscale = new GrayscaleFilter();

    public Gray() {
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        return grayscale.filterRGB(x, y, rgb);
    }
}
