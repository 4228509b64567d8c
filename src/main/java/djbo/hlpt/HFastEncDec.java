package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The program's own image file, made to be written and read back fast and without loss: temporary
 * images, the clipboard side file and unsaved textures.<br>
 * <br>
 * Layout: int magic "HFED", byte version, byte flags, int width, int height, then the pixels row
 * by row from the top. Each pixel is 4 bytes A, R, G, B, or 3 bytes R, G, B when the image has no
 * transparency (flag 2). With flag 1 the pixel bytes are deflated in bands of rows, each band
 * written as int length and the deflated bytes, so a reader never takes more from the stream than
 * the image holds and other data may follow it. Reading always gives a TYPE_INT_ARGB image.
 */
final class HFastEncDec {

    private static final int MAGIC = 0x48464544;
    private static final byte VERSION = 1;
    private static final byte DEFLATED = 1;
    private static final byte OPAQUE = 2;
    /**
     * Images with fewer pixels than this are stored raw; deflating them gains nothing.
     */
    private static final int MIN_DEFLATE_PIXELS = 4096;
    private static final int BAND_ROWS = 64;

    private HFastEncDec() {
    }

    static void write(BufferedImage image, File file) throws IOException {

        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 65536));

        try {

            write(image, stream);
        }
        finally {

            stream.close();
        }
    }

    /**
     * Writes the image at the stream's current position; the stream is flushed but not closed.
     */
    static void write(BufferedImage image, DataOutputStream stream) throws IOException {

        int width = image.getWidth();
        int height = image.getHeight();

        boolean opaque = !image.getColorModel().hasAlpha();
        boolean deflate = ((long)width * height) >= MIN_DEFLATE_PIXELS;
        int bytesPerPixel = opaque ? 3 : 4;

        stream.writeInt(MAGIC);
        stream.writeByte(VERSION);
        stream.writeByte((deflate ? DEFLATED : 0) | (opaque ? OPAQUE : 0));
        stream.writeInt(width);
        stream.writeInt(height);

        int[] row = new int[width];
        int bandRows = deflate ? BAND_ROWS : 1;
        byte[] band = new byte[width * bytesPerPixel * Math.min(bandRows, Math.max(height, 1))];
        byte[] packed = deflate ? new byte[band.length + (band.length >> 3) + 64] : null;
        Deflater deflater = deflate ? new Deflater(Deflater.BEST_SPEED) : null;

        try {

            for (int y0 = 0; y0 < height; y0 += bandRows) {

                int rows = Math.min(bandRows, height - y0);
                int n = 0;

                for (int y = y0; y < y0 + rows; y++) {

                    image.getRGB(0, y, width, 1, row, 0, width);

                    for (int x = 0; x < width; x++) {

                        int argb = row[x];
                        if (!opaque) {

                            band[n++] = (byte)(argb >>> 24);
                        }
                        band[n++] = (byte)(argb >> 16);
                        band[n++] = (byte)(argb >> 8);
                        band[n++] = (byte)argb;
                    }
                }

                if (deflate) {

                    deflater.reset();
                    deflater.setInput(band, 0, n);
                    deflater.finish();

                    int length = 0;
                    while (!deflater.finished()) {

                        if (length == packed.length) {

                            byte[] larger = new byte[packed.length * 2];
                            System.arraycopy(packed, 0, larger, 0, length);
                            packed = larger;
                        }

                        length += deflater.deflate(packed, length, packed.length - length);
                    }

                    stream.writeInt(length);
                    stream.write(packed, 0, length);
                }
                else {

                    stream.write(band, 0, n);
                }
            }
        }
        finally {

            if (deflater != null) {

                deflater.end();
            }
        }

        stream.flush();
    }

    static BufferedImage read(File file) throws IOException {

        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));

        try {

            return read(stream);
        }
        finally {

            stream.close();
        }
    }

    /**
     * Reads one image from the stream's current position and leaves the stream just after it.
     */
    static BufferedImage read(DataInputStream stream) throws IOException {

        if (stream.readInt() != MAGIC) {

            throw new IOException("Not a fast image file");
        }

        int version = stream.readByte();
        if (version != VERSION) {

            throw new IOException("Unknown fast image file version " + version);
        }

        int flags = stream.readByte();
        int width = stream.readInt();
        int height = stream.readInt();

        if ((width <= 0) || (height <= 0)) {

            throw new IOException("Bad fast image size " + width + " x " + height);
        }

        boolean deflate = (flags & DEFLATED) != 0;
        boolean opaque = (flags & OPAQUE) != 0;
        int bytesPerPixel = opaque ? 3 : 4;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        int[] row = new int[width];
        int bandRows = deflate ? BAND_ROWS : 1;
        byte[] band = new byte[width * bytesPerPixel * Math.min(bandRows, height)];
        byte[] packed = null;
        Inflater inflater = deflate ? new Inflater() : null;

        try {

            for (int y0 = 0; y0 < height; y0 += bandRows) {

                int rows = Math.min(bandRows, height - y0);
                int n = width * bytesPerPixel * rows;

                if (deflate) {

                    int length = stream.readInt();
                    if ((packed == null) || (packed.length < length)) {

                        packed = new byte[length];
                    }

                    stream.readFully(packed, 0, length);

                    inflater.reset();
                    inflater.setInput(packed, 0, length);

                    int got = 0;
                    try {

                        while (got < n) {

                            int count = inflater.inflate(band, got, n - got);
                            if ((count == 0) && (inflater.finished() || inflater.needsInput())) {

                                break;
                            }

                            got += count;
                        }
                    }
                    catch (DataFormatException ex) {

                        throw new IOException("Damaged fast image file: " + ex.getMessage());
                    }

                    if (got != n) {

                        throw new IOException("Damaged fast image file");
                    }
                }
                else {

                    stream.readFully(band, 0, n);
                }

                int i = 0;
                for (int y = y0; y < y0 + rows; y++) {

                    for (int x = 0; x < width; x++) {

                        int alpha = opaque ? 0xff : (band[i++] & 0xff);
                        row[x] = (alpha << 24) | ((band[i] & 0xff) << 16) | ((band[i + 1] & 0xff) << 8) | (band[i + 2] & 0xff);
                        i += 3;
                    }

                    image.setRGB(0, y, width, 1, row, 0, width);
                }
            }
        }
        finally {

            if (inflater != null) {

                inflater.end();
            }
        }

        return image;
    }
}
