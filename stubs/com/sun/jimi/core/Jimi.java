// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses. It reads and writes Sun raster (RAS) files itself,
// XPM files through Apache Commons Imaging, and hands the other formats the program gives it (BMP,
// ICO, PICT, PSD, TGA and TIFF) on to ImageIO and the TwelveMonkeys plug-ins on the class path.
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;

/**
 * Reads and writes image files, choosing the format by the file name's extension.
 */
public final class Jimi {

    // Sun raster: the magic number, the types standard, byte-encoded (run-length) and RGB (old
    // files, type 0, read as standard ones), and the escape byte of the run-length encoding
    private static final int rasMagic = 0x59a66a95;
    private static final int rasStandard = 1;
    private static final int rasByteEncoded = 2;
    private static final int rasRgb = 3;
    private static final int rasEscape = 0x80;

    private Jimi() {
    }

    /**
     * Reads the image file at the path.
     *
     * @throws JimiException if the file can not be read or decoded
     */
    public static Image getImage(String path) throws JimiException {
        String format = formatOf(path);
        BufferedImage image;
        try {
            if (format.equals("ras")) {
                image = readRaster(new File(path));
            } else if (format.equals("xpm")) {
                // The parser takes no "const" in the declaration, which some programs write there
                String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
                text = withSixDigitColours(text.replaceFirst("static\\s+const\\s+char", "static char"));
                byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
                image = Imaging.getBufferedImage(new ByteArrayInputStream(bytes), path);
            } else {
                image = ImageIO.read(new File(path));
            }
        } catch (IOException ex) {
            throw new JimiException("Error reading " + format + " image " + path + ": " + ex.getMessage(), ex);
        }
        if (image == null) {
            throw new JimiException("Can not decode " + format + " image " + path);
        }
        return image;
    }

    /**
     * The XPM text with the colours of its colour table written as #rrggbb, the one hex form the
     * parser reads right: #rgb, #rrrgggbbb and #rrrrggggbbbb, which other programs write, keep the
     * high byte of each channel (a one-digit channel f becomes ff).
     */
    private static String withSixDigitColours(String text) {
        Matcher strings = Pattern.compile("\"([^\"]*)\"").matcher(text);
        StringBuffer out = new StringBuffer();
        int colours = -1, charsPerPixel = 0;
        while (strings.find()) {
            String line = strings.group(1);
            if (colours < 0) {
                String[] values = line.trim().split("\\s+");
                colours = Integer.parseInt(values[2]);
                charsPerPixel = Integer.parseInt(values[3]);
            } else if (colours > 0) {
                colours--;
                // The pixel's characters come first and are left as they are.
                Matcher hex = Pattern.compile("#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{9}|[0-9A-Fa-f]{12})(?![0-9A-Fa-f])").matcher(line);
                StringBuffer colourLine = new StringBuffer();
                hex.region(charsPerPixel, line.length());
                while (hex.find()) {
                    String digits = hex.group(1);
                    int n = digits.length() / 3;
                    StringBuilder six = new StringBuilder("#");
                    for (int c = 0; c < 3; c++) {
                        six.append(digits.charAt(c * n)).append(digits.charAt(n == 1 ? c : c * n + 1));
                    }
                    hex.appendReplacement(colourLine, six.toString());
                }
                hex.appendTail(colourLine);
                line = colourLine.toString();
            }
            strings.appendReplacement(out, Matcher.quoteReplacement("\"" + line + "\""));
        }
        strings.appendTail(out);
        return out.toString();
    }

    /**
     * Writes the image to the path in the format its extension names.
     *
     * @throws JimiException if no plug-in writes the image in the format or writing fails
     */
    public static void putImage(BufferedImage image, String path) throws JimiException {
        String format = formatOf(path);
        File file = new File(path);
        try {
            if (format.equals("ras")) {
                writeRaster(image, file);
            } else if (format.equals("xpm")) {
                Imaging.writeImage(image, file, ImageFormats.XPM);
            } else {
                ImageWriter writer = findWriter(format, image);
                if (writer == null) {
                    throw new JimiException("Writing the image format \"" + format + "\" is not supported");
                }
                file.delete();
                ImageOutputStream output = ImageIO.createImageOutputStream(file);
                try {
                    writer.setOutput(output);
                    writer.write(image);
                } finally {
                    writer.dispose();
                    output.close();
                }
            }
        } catch (IOException ex) {
            throw new JimiException("Error writing " + format + " image " + path + ": " + ex.getMessage(), ex);
        }
    }

    // Reads a Sun raster of depth 1, 8, 24 or 32, with or without an RGB colour map, plain or
    // run-length encoded. Without a map, 1-bit pixels are black where set and 8-bit ones grey.
    private static BufferedImage readRaster(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != rasMagic) {
                throw new IOException("Not a Sun raster file");
            }
            int width = in.readInt();
            int height = in.readInt();
            int depth = in.readInt();
            in.readInt(); // the data length, 0 in old files
            int type = in.readInt();
            int mapType = in.readInt();
            int mapLength = in.readInt();
            if ((depth != 1 && depth != 8 && depth != 24 && depth != 32) || type > rasRgb) {
                throw new IOException("Sun raster of depth " + depth + " and type " + type + " is not supported");
            }
            // An RGB map (type 1) holds all reds, then all greens, then all blues; a raw map is skipped
            byte[] mapBytes = new byte[mapLength];
            in.readFully(mapBytes);
            int[] map = null;
            if (mapType == 1) {
                int colours = mapLength / 3;
                map = new int[colours];
                for (int i = 0; i < colours; i++) {
                    map[i] = (mapBytes[i] & 0xff) << 16 | (mapBytes[colours + i] & 0xff) << 8 | (mapBytes[2 * colours + i] & 0xff);
                }
            }
            // Rows are padded to a multiple of 16 bits
            int rowLength = (width * depth + 15) / 16 * 2;
            byte[] row = new byte[rowLength];
            int[] rgb = new int[width];
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // A run of the encoding may go on into the next row
            int run = 0;
            int runValue = 0;
            for (int y = 0; y < height; y++) {
                if (type == rasByteEncoded) {
                    // 0x80 0 is one 0x80, 0x80 n v is n + 1 times v, any other byte is itself
                    for (int i = 0; i < rowLength; i++) {
                        if (run == 0) {
                            runValue = in.readUnsignedByte();
                            run = 1;
                            if (runValue == rasEscape) {
                                int count = in.readUnsignedByte();
                                if (count != 0) {
                                    run = count + 1;
                                    runValue = in.readUnsignedByte();
                                }
                            }
                        }
                        row[i] = (byte) runValue;
                        run--;
                    }
                } else {
                    in.readFully(row);
                }
                for (int x = 0; x < width; x++) {
                    if (depth == 1) {
                        int bit = row[x >> 3] >> (7 - (x & 7)) & 1;
                        rgb[x] = map != null ? map[bit] : (bit == 1 ? 0 : 0xffffff);
                    } else if (depth == 8) {
                        int index = row[x] & 0xff;
                        rgb[x] = map != null ? map[index] : index * 0x010101;
                    } else {
                        // 24-bit pixels are B, G, R and 32-bit ones X, B, G, R; type 3 has R and B swapped
                        int at = depth == 32 ? 4 * x + 1 : 3 * x;
                        int first = row[at] & 0xff;
                        int last = row[at + 2] & 0xff;
                        rgb[x] = (type == rasRgb ? first << 16 | last : last << 16 | first) | (row[at + 1] & 0xff) << 8;
                    }
                }
                image.setRGB(0, y, width, 1, rgb, 0, width);
            }
            return image;
        } finally {
            in.close();
        }
    }

    // Writes the image as a standard 24-bit Sun raster without a colour map
    private static void writeRaster(BufferedImage image, File file) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int rowLength = (width * 24 + 15) / 16 * 2;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(rasMagic);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(24);
            out.writeInt(rowLength * height);
            out.writeInt(rasStandard);
            out.writeInt(0);
            out.writeInt(0);
            byte[] row = new byte[rowLength];
            int[] rgb = new int[width];
            for (int y = 0; y < height; y++) {
                image.getRGB(0, y, width, 1, rgb, 0, width);
                for (int x = 0; x < width; x++) {
                    row[3 * x] = (byte) rgb[x];
                    row[3 * x + 1] = (byte) (rgb[x] >> 8);
                    row[3 * x + 2] = (byte) (rgb[x] >> 16);
                }
                out.write(row);
            }
        } finally {
            out.close();
        }
    }

    // The first writer for the extension that can encode the image, or null
    private static ImageWriter findWriter(String format, BufferedImage image) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(format);
        while (writers.hasNext()) {
            ImageWriter writer = writers.next();
            // A writer that names no provider can not be asked, and is taken as able
            if (writer.getOriginatingProvider() == null || writer.getOriginatingProvider().canEncodeImage(image)) {
                return writer;
            }
        }
        return null;
    }

    // The lower case extension of the path, or "" when it has none
    private static String formatOf(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
