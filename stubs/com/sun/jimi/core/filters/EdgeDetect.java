// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses and hands the detection on to the jhlabs EdgeFilter.
package com.sun.jimi.core.filters;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

import com.jhlabs.image.EdgeFilter;

/**
 * Edge detection: each colour channel becomes the strength of the edge (Sobel gradient) at the
 * pixel, so edges show bright on dark; alpha is kept.
 */
public class EdgeDetect extends WholeImageBufferFilter {

    /**
     * @param source the producer the filter will be applied to
     */
    public EdgeDetect(ImageProducer source) {
    }

    @Override
    int[] filterPixels(int width, int height, int[] argb) {
        BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, width, height, argb, 0, width);
        BufferedImage dst = new EdgeFilter().filter(src, null);
        return dst.getRGB(0, 0, width, height, null, 0, width);
    }
}
