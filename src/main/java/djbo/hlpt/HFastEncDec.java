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

/**
 * The program's own image file, written and read back by the program alone without loss: temporary
 * images, the clipboard side file and unsaved textures.<br>
 * <br>
 * Layout: int width, int height, then the pixels row by row from the top, each an int ARGB.
 * Reading always gives a TYPE_INT_ARGB image.
 */
final class HFastEncDec {

    private HFastEncDec() {
    }

    static void write(BufferedImage image, File file) throws IOException {
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            write(image, stream);
        }
        finally {
            // Closed in finally, so a failed write does not leave the file open.
            stream.close();
        }
    }

    /**
     * Writes the image at the stream's current position; the stream is flushed but not closed.
     */
    static void write(BufferedImage image, DataOutputStream stream) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        // Width and height first, four bytes each in DataOutputStream's big-endian order; read
        // takes them back in the same order.
        stream.writeInt(width);
        stream.writeInt(height);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // One row at a time, so only a row's ints are held; getRGB gives default ARGB whatever
            // the image type is.
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++) {
                stream.writeInt(row[x]);
            }
        }
        // Flushed so the bytes go out even when the caller keeps the stream open.
        stream.flush();
    }

    static BufferedImage read(File file) throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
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
        int width = stream.readInt();
        int height = stream.readInt();
        // A width or height below 1 from a bad file makes this constructor throw; a file cut short
        // throws EOFException from readInt.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                row[x] = stream.readInt();
            }
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        return image;
    }
}
