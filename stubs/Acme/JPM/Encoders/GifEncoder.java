// Stand-in for an outside library (the ACME Labs GIF encoder) that no package registry serves.
// It holds only the members this program uses and hands the writing on to ImageIO's GIF writer.
package Acme.JPM.Encoders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image of at most 256 colours as a GIF to a stream. Fully transparent pixels become
 * the GIF's transparent colour; other alpha is ignored. The stream is not closed.
 */
public class GifEncoder {

    private final Image image;
    private final OutputStream out;

    /**
     * Unlike the ACME encoder, which reads any Image through its ImageProducer, this stub keeps
     * the image as given. encode casts it to BufferedImage, so any other Image fails there with a
     * ClassCastException.
     */
    public GifEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    /**
     * Encodes the image.
     *
     * @throws IOException "too many colors for a GIF" if the image holds more than 256 colours,
     *         or when writing fails
     */
    public void encode() throws IOException {
        // The program always hands over a BufferedImage; getRGB gives its pixels as ARGB
        BufferedImage argb = (BufferedImage) image;
        int width = argb.getWidth();
        int height = argb.getHeight();
        int[] pixels = argb.getRGB(0, 0, width, height, null, 0, width);

        // Build the palette; every fully transparent pixel shares one entry
        Map<Integer, Integer> indexOf = new HashMap<Integer, Integer>();
        int[] palette = new int[256];
        int transparentIndex = -1;
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int colour = (pixels[i] >>> 24) == 0 ? 0 : (pixels[i] | 0xff000000);
            Integer index = indexOf.get(colour);
            if (index == null) {
                if (indexOf.size() == 256) {
                    throw new IOException("too many colors for a GIF");
                }
                index = indexOf.size();
                indexOf.put(colour, index);
                palette[index] = colour;
                if (colour == 0) {
                    transparentIndex = index;
                }
            }
            indices[i] = (byte) index.intValue();
        }

        int size = Math.max(2, indexOf.size());
        int bits = 1;
        while ((1 << bits) < size) {
            bits++;
        }
        byte[] r = new byte[size];
        byte[] g = new byte[size];
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        IndexColorModel model = new IndexColorModel(bits, size, r, g, b, transparentIndex);
        BufferedImage indexed = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
        indexed.getRaster().setDataElements(0, 0, width, height, indices);

        ImageOutputStream output = ImageIO.createImageOutputStream(out);
        try {
            if (!ImageIO.write(indexed, "gif", output)) {
                throw new IOException("No GIF writer available");
            }
        } finally {
            output.close();
        }
        out.flush();
    }
}
