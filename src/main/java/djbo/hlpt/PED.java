package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * PPM (colour) and PGM (grey) image files, read and written through the PNM plug-in for ImageIO.
 * Both readers take any of the Netpbm kinds (plain or raw, 8 or 16 bits) and give a
 * TYPE_INT_RGB image; the writers write raw 8 bit files (P6 and P5).
 */
final class PED {

    private PED() {
    }

    static BufferedImage readPpm(File file) throws IOException {

        return read(file);
    }

    static BufferedImage readPgm(File file) throws IOException {

        return read(file);
    }

    /**
     * Grey samples are copied as they are (scaled to 8 bits): a grey image's colour model would
     * otherwise pass them through a linear grey colour space and brighten them.
     */
    private static BufferedImage read(File file) throws IOException {

        BufferedImage decoded = ImageIO.read(file);

        // ImageIO.read gives null, not an exception, when no registered reader takes the file.
        if (decoded == null) {

            throw new IOException(Lang.instance.errorNoImageReadFromFile + ": " + file.getAbsolutePath());
        }

        int width = decoded.getWidth();
        int height = decoded.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Raster raster = decoded.getRaster();
        // One row buffer is reused for every line of either path.
        int[] row = new int[width];

        // Fewer than three bands is read as grey: only band 0 is used and copied into all three
        // channels.
        if (raster.getNumBands() < 3) {

            // Bits per sample minus 8. Example: a 16 bit PGM gives 8, so sample 65535 becomes 255.
            int shift = raster.getSampleModel().getSampleSize(0) - 8;
            int[] samples = new int[width];

            for (int y = 0; y < height; y++) {

                raster.getSamples(0, y, width, 1, 0, samples);

                for (int x = 0; x < width; x++) {

                    // Wider samples are shifted down, narrower ones scaled to 0..255. Example:
                    // with 4 bit samples the top is 15, so sample 7 becomes 7 * 255 / 15 = 119.
                    int grey = (shift > 0) ? (samples[x] >> shift) : (shift < 0) ? ((samples[x] * 255) / ((1 << (shift + 8)) - 1)) : samples[x];
                    row[x] = (grey << 16) | (grey << 8) | grey;
                }

                image.setRGB(0, y, width, 1, row, 0, width);
            }
        }
        else {

            // Colour images go through getRGB, which converts via the decoded image's own colour
            // model.
            for (int y = 0; y < height; y++) {

                decoded.getRGB(0, y, width, 1, row, 0, width);
                image.setRGB(0, y, width, 1, row, 0, width);
            }
        }

        return image;
    }

    /**
     * Writes a raw PPM. The alpha channel is dropped; callers flatten transparency first.
     */
    static void writePpm(BufferedImage image, File file) throws IOException {

        int width = image.getWidth();
        int height = image.getHeight();

        // TYPE_3BYTE_BGR has no alpha, so setRGB drops the alpha byte of each pixel.
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        int[] row = new int[width];

        for (int y = 0; y < height; y++) {

            image.getRGB(0, y, width, 1, row, 0, width);
            rgb.setRGB(0, y, width, 1, row, 0, width);
        }

        write(rgb, "ppm", file);
    }

    /**
     * Writes a raw PGM of each pixel's luminance (0.299 R + 0.587 G + 0.114 B, rounded), so a
     * grey pixel keeps its exact level. Callers make sure the image is grey before.
     */
    static void writePgm(BufferedImage image, File file) throws IOException {

        int width = image.getWidth();
        int height = image.getHeight();

        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = grey.getRaster();
        int[] row = new int[width];
        int[] samples = new int[width];

        for (int y = 0; y < height; y++) {

            image.getRGB(0, y, width, 1, row, 0, width);

            for (int x = 0; x < width; x++) {

                int rgb = row[x];
                // Adding 500 before dividing by 1000 rounds to nearest. A grey pixel (g, g, g)
                // gives (1000 g + 500) / 1000 = g; pure red (255, 0, 0) gives 76.
                samples[x] = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114 + 500) / 1000;
            }

            raster.setSamples(0, y, width, 1, 0, samples);
        }

        write(grey, "pgm", file);
    }

    private static void write(BufferedImage image, String format, File file) throws IOException {

        // ImageIO.write returns false when no writer takes the format; that is turned into an
        // exception here.
        if (!ImageIO.write(image, format, file)) {

            throw new IOException(Lang.instance.errorSavingImage + ": " + format);
        }
    }
}
