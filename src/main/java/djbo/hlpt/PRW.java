package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * ZSoft PCX image files. Reading goes through the PCX plug-in for ImageIO. Writing is done here:
 * version 5, run length encoded, as one 8 bit plane with a 256 colour palette when the image has
 * at most 256 colours, otherwise as three 8 bit planes (red, green, blue). PCX has no alpha;
 * callers flatten transparency first.
 */
final class PRW {

    /**
     * The PCX header is always 128 bytes.
     */
    private static final int HEADER_SIZE = 128;
    /**
     * A count byte has its two top bits set, leaving 6 bits: 0xC0 | 63 = 0xFF.
     */
    private static final int MAX_RUN = 63;

    final BufferedImage read(File file) throws IOException {

        BufferedImage image = ImageIO.read(file);

        if (image == null) {

            throw new IOException(Lang.instance.errorNoImageReadFromFile + ": " + file.getAbsolutePath());
        }

        return image;
    }

    final void write(BufferedImage image, File file) throws IOException {

        int width = image.getWidth();
        int height = image.getHeight();

        // The header holds sizes in 16 bit fields; larger images are refused before the file is
        // opened.
        if ((width > 0xffff) || (height > 0xffff)) {

            throw new IOException(Lang.format(Lang.instance.errorImageTooBig, 0xffff, 0xffff));
        }

        // The whole image is held as one int per pixel.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        int[] palette = findPalette(pixels);

        // One plane of palette indices, or three colour planes.
        int planes = (palette != null) ? 1 : 3;
        // Each plane line holds an even number of bytes.
        int bytesPerLine = (width + 1) & ~1;

        OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);

        try {

            out.write(createHeader(width, height, planes, bytesPerLine));

            // Allocated once; only the first width bytes are ever written, so the pad byte of an
            // odd width stays 0.
            byte[] line = new byte[bytesPerLine];
            Map indexOf = null;

            if (palette != null) {

                // Maps each colour to its position in the palette, which is the index written.
                indexOf = new HashMap();
                for (int i = 0; i < palette.length; i++) {

                    indexOf.put(Integer.valueOf(palette[i]), Integer.valueOf(i));
                }
            }

            for (int y = 0; y < height; y++) {

                int offset = y * width;

                for (int plane = 0; plane < planes; plane++) {

                    // Plane 0 takes red (shift 16), plane 1 green, plane 2 blue; with a palette
                    // only plane 0 runs.
                    int shift = 16 - (plane * 8);

                    for (int x = 0; x < width; x++) {

                        int rgb = pixels[offset + x] & 0xffffff;
                        // The lookup always finds the colour: the palette was built from these
                        // same pixels with alpha masked the same way.
                        line[x] = (palette != null) ? (byte)((Integer)indexOf.get(Integer.valueOf(rgb))).intValue() : (byte)(rgb >> shift);
                    }

                    // Each plane of each line is encoded on its own, so runs never cross a line or
                    // plane.
                    encodeLine(line, out);
                }
            }

            if (palette != null) {

                // The 256 colour palette follows the image data, after a marker byte of 12.
                out.write(12);
                // The palette is always 256 entries; unused ones are written as black.
                for (int i = 0; i < 256; i++) {

                    int rgb = (i < palette.length) ? palette[i] : 0;
                    out.write((rgb >> 16) & 0xff);
                    out.write((rgb >> 8) & 0xff);
                    out.write(rgb & 0xff);
                }
            }
        }
        finally {

            // Closing also flushes the buffered bytes.
            out.close();
        }
    }

    /**
     * The image's colours (alpha ignored) in order of first appearance, or null when there are more
     * than 256.
     */
    private static int[] findPalette(int[] pixels) {

        Map seen = new HashMap();
        int[] colours = new int[256];

        for (int i = 0; i < pixels.length; i++) {

            Integer rgb = Integer.valueOf(pixels[i] & 0xffffff);
            if (!seen.containsKey(rgb)) {

                // A 257th colour ends the scan at once.
                if (seen.size() == 256) {

                    return null;
                }

                // The count before put is the next free slot, which gives order of first
                // appearance.
                colours[seen.size()] = rgb.intValue();
                seen.put(rgb, rgb);
            }
        }

        // Trimmed to the colours found; an image with no pixels gives an empty palette.
        int[] palette = new int[seen.size()];
        System.arraycopy(colours, 0, palette, 0, palette.length);

        return palette;
    }

    private static byte[] createHeader(int width, int height, int planes, int bytesPerLine) {

        byte[] header = new byte[HEADER_SIZE];

        header[0] = 10;  // manufacturer: ZSoft
        header[1] = 5;   // version 3.0 and later, may have a 256 colour palette
        header[2] = 1;   // run length encoding
        header[3] = 8;   // bits per pixel in each plane
        putShort(header, 4, 0);           // x min
        putShort(header, 6, 0);           // y min
        putShort(header, 8, width - 1);   // x max
        putShort(header, 10, height - 1); // y max
        putShort(header, 12, 72);         // horizontal dots per inch
        putShort(header, 14, 72);         // vertical dots per inch
        // Bytes 16 to 63 hold the 16 colour palette, unused here; byte 64 is reserved.
        header[65] = (byte)planes;
        putShort(header, 66, bytesPerLine);
        putShort(header, 68, 1);          // palette holds colours, not greys
        // Bytes 70 to 127 (screen size and filler) stay 0.

        return header;
    }

    private static void putShort(byte[] buffer, int offset, int value) {

        // Little endian. Example: 639 (0x027F) is written as 0x7F, 0x02.
        buffer[offset] = (byte)value;
        buffer[offset + 1] = (byte)(value >> 8);
    }

    /**
     * Runs of up to 63 equal bytes become a count byte (0xC0 + count) and the value. A single
     * byte below 0xC0 is written as it is; one at or above 0xC0 needs a count of 1 before it.
     */
    private static void encodeLine(byte[] line, OutputStream out) throws IOException {

        int i = 0;
        // The whole line is encoded, pad byte included.
        while (i < line.length) {

            byte value = line[i];
            int run = 1;

            while ((i + run < line.length) && (line[i + run] == value) && (run < MAX_RUN)) {

                run++;
            }

            // A byte with both top bits set would be read as a count, so it gets a count of 1.
            // Examples: a lone 0xC5 becomes 0xC1 0xC5; three zeros become 0xC3 0x00.
            if ((run > 1) || ((value & 0xc0) == 0xc0)) {

                out.write(0xc0 | run);
            }

            out.write(value & 0xff);
            i += run;
        }
    }
}
