// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses.
package com.sun.jimi.core.filters;

import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

/**
 * Gamma correction of each colour channel: a value v (0..1) becomes v^(1/gamma), so a gamma
 * above 1 brightens the channel, below 1 darkens it and 1 leaves it. Alpha is kept.
 */
public class Gamma extends RGBImageFilter {

    private final int[] redTable;
    private final int[] greenTable;
    private final int[] blueTable;

    /**
     * @param source the producer the filter will be applied to (the tables do not depend on it)
     */
    public Gamma(ImageProducer source, double redGamma, double greenGamma, double blueGamma) {
        redTable = buildTable(redGamma);
        greenTable = buildTable(greenGamma);
        blueTable = buildTable(blueGamma);
        canFilterIndexColorModel = true;
    }

    private static int[] buildTable(double gamma) {
        int[] table = new int[256];
        double exponent = 1.0 / gamma;
        for (int i = 0; i < 256; i++) {
            int v = (int) Math.round(255.0 * Math.pow(i / 255.0, exponent));
            table[i] = Math.max(0, Math.min(255, v));
        }
        return table;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        return (rgb & 0xff000000)
                | (redTable[(rgb >> 16) & 0xff] << 16)
                | (greenTable[(rgb >> 8) & 0xff] << 8)
                | blueTable[rgb & 0xff];
    }
}
