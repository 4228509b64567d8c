package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * TIFF writer for one image, through the TIFF plug-in for ImageIO, LZW compressed (lossless).
 * An image without transparency is written as 8 bit RGB, one with transparency as RGBA.
 */
final class TEn {

    private final BufferedImage image;

    TEn(BufferedImage image) {

        this.image = image;
    }

    final void write(File file) throws IOException {

        Iterator writers = ImageIO.getImageWritersByFormatName("tiff");
        // Without a registered TIFF writer, saving fails here, before any file is touched.
        if (!writers.hasNext()) {

            throw new IOException(Lang.instance.errorSavingImage + ": tiff");
        }

        ImageWriter writer = (ImageWriter)writers.next();

        // Target layout is 4 bytes per pixel with alpha, 3 without.
        int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage output = image;

        // Other image types are copied row by row through ARGB ints into the target type, reusing
        // one row buffer.
        if (image.getType() != type) {

            output = new BufferedImage(image.getWidth(), image.getHeight(), type);
            int width = image.getWidth();
            int[] row = new int[width];

            for (int y = 0; y < image.getHeight(); y++) {

                image.getRGB(0, y, width, 1, row, 0, width);
                output.setRGB(0, y, width, 1, row, 0, width);
            }
        }

        ImageWriteParam param = writer.getDefaultWriteParam();
        // LZW is asked for only when the writer offers it; otherwise the writer's default
        // compression is used.
        if (param.canWriteCompressed()) {

            String[] compressions = param.getCompressionTypes();
            if ((compressions != null) && Arrays.asList(compressions).contains("LZW")) {

                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("LZW");
            }
        }

        // An existing file is replaced, not written over in place, so no old bytes stay at its end.
        file.delete();

        ImageOutputStream stream = ImageIO.createImageOutputStream(file);
        // createImageOutputStream gives null when it cannot make a stream for the file.
        if (stream == null) {

            throw new IOException(Lang.instance.errorSavingImage + ": " + file.getAbsolutePath());
        }

        try {

            writer.setOutput(stream);
            writer.write(null, new IIOImage(output, null, null), param);
        }
        finally {

            // Runs whether or not writing succeeded.
            writer.dispose();
            stream.close();
        }
    }
}
