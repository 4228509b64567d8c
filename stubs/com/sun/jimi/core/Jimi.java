// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses, and hands the work on to ImageIO and the plug-ins
// on the class path (the JDK's own readers and writers plus the TwelveMonkeys ones for TGA, PSD,
// PICT, BMP/ICO, TIFF, PNM and PCX). Formats that none of them handles (for example RAS and XPM)
// are refused with a JimiException.
package com.sun.jimi.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes image files, choosing the format by the file name's extension.
 */
public final class Jimi {

    private Jimi() {
    }

    /**
     * Reads the image file at the path.
     *
     * @throws JimiException if no plug-in reads the format or the file can not be decoded
     */
    public static Image getImage(String path) throws JimiException {
        String format = formatOf(path);
        if (!ImageIO.getImageReadersBySuffix(format).hasNext()) {
            throw new JimiException("Reading the image format \"" + format + "\" is not supported");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new File(path));
        } catch (IOException ex) {
            throw new JimiException("Error reading " + format + " image " + path + ": " + ex.getMessage(), ex);
        }
        if (image == null) {
            throw new JimiException("Can not decode " + format + " image " + path);
        }
        return image;
    }

    /**
     * Writes the image to the path in the format its extension names. Formats without an alpha
     * channel get an opaque copy of the image.
     *
     * @throws JimiException if no plug-in writes the format or writing fails
     */
    public static void putImage(BufferedImage image, String path) throws JimiException {
        String format = formatOf(path);
        ImageWriter writer = findWriter(format, image);
        BufferedImage toWrite = image;
        if (writer == null && image.getColorModel().hasAlpha()) {
            toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = toWrite.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            writer = findWriter(format, toWrite);
        }
        if (writer == null) {
            throw new JimiException("Writing the image format \"" + format + "\" is not supported");
        }
        File file = new File(path);
        try {
            file.delete();
            ImageOutputStream output = ImageIO.createImageOutputStream(file);
            try {
                writer.setOutput(output);
                writer.write(toWrite);
            } finally {
                writer.dispose();
                output.close();
            }
        } catch (IOException ex) {
            throw new JimiException("Error writing " + format + " image " + path + ": " + ex.getMessage(), ex);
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
