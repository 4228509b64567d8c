package djbo.hlpt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DialogOwner;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.SwingUtilities;

/**
 * Printing of the canvas image through the Java print service: the page setup (print preferences)
 * and the print job. The image is printed on one page, centred in the printable area, at one
 * pixel a point (72 per inch) or smaller when it would not fit. The page format is kept in the
 * settings between runs.
 */
final class PrtHelper implements Printable {

    private static final String pageFormatKey = "print_page_format";

    private final ImCanv canvas;
    private PageFormat pageFormat;

    // Set for the print job only.
    private Image image;
    private Color background;

    PrtHelper(ImCanv canvas) {

        this.canvas = canvas;
    }

    /**
     * The page format from the settings, or the print service's default one when none is stored.
     * Stored as orientation, paper width and height, then the printable area's x, y, width and
     * height, in points, separated by commas.
     */
    private PageFormat getPageFormat(PrinterJob job) {

        // Read from the settings once. Later calls return the same format, including one chosen in
        // page setup.
        if (pageFormat == null) {

            pageFormat = job.defaultPage();

            String stored = PFileManager.getString(pageFormatKey, "");
            // An empty entry splits into one value, so nothing stored leaves the default page.
            String[] values = stored.split(",");

            // Seven values: the orientation, then the six paper numbers, in the order saveSettings
            // writes them.
            if (values.length == 7) {

                try {

                    double[] numbers = new double[6];
                    for (int i = 0; i < 6; i++) {

                        // values[0] is the orientation, parsed on its own as an integer.
                        numbers[i] = Double.parseDouble(values[i + 1]);
                    }

                    Paper paper = new Paper();
                    paper.setSize(numbers[0], numbers[1]);
                    paper.setImageableArea(numbers[2], numbers[3], numbers[4], numbers[5]);

                    // A bad number throws NumberFormatException, which is an
                    // IllegalArgumentException. An unknown orientation also throws one, so both
                    // reach the catch.
                    pageFormat.setOrientation(Integer.parseInt(values[0]));
                    pageFormat.setPaper(paper);
                }
                catch (IllegalArgumentException ex) {

                    // A damaged entry leaves the default page.
                    pageFormat = job.defaultPage();
                }
            }
        }

        return pageFormat;
    }

    /**
     * The page format as print request attributes (orientation, paper, printable area), so the
     * dialogs of the print service start from it.
     */
    private static PrintRequestAttributeSet toAttributes(PageFormat format) {

        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

        switch (format.getOrientation()) {

            case PageFormat.LANDSCAPE:
                attributes.add(OrientationRequested.LANDSCAPE);
                break;

            case PageFormat.REVERSE_LANDSCAPE:
                attributes.add(OrientationRequested.REVERSE_LANDSCAPE);
                break;

            default:
                attributes.add(OrientationRequested.PORTRAIT);
        }

        Paper paper = format.getPaper();

        // Paper sizes are in points, 72 to the inch; 612 x 792 points is 8.5 x 11 inches. When no
        // media is found, the paper is left out of the attributes.
        MediaSizeName media = MediaSize.findMedia((float)(paper.getWidth() / 72), (float)(paper.getHeight() / 72), MediaSize.INCH);
        if (media != null) {

            attributes.add(media);
        }

        // MediaPrintableArea rejects a zero or negative width or height, so an empty printable
        // area is left out.
        if ((paper.getImageableWidth() > 0) && (paper.getImageableHeight() > 0)) {

            attributes.add(new MediaPrintableArea((float)(paper.getImageableX() / 72), (float)(paper.getImageableY() / 72),
                (float)(paper.getImageableWidth() / 72), (float)(paper.getImageableHeight() / 72), MediaPrintableArea.INCH));
        }

        return attributes;
    }

    /**
     * Opens the print service's page setup dialog over the frame. Without a print service Java
     * tells the user so and the page format stays as it was.
     */
    final void showPageSetup(HFrm frame) {

        PrinterJob job = PrinterJob.getPrinterJob();

        PrintRequestAttributeSet attributes = toAttributes(getPageFormat(job));
        attributes.add(new DialogOwner(frame));

        // null means the dialog was cancelled; the page format stays as it was.
        PageFormat chosen = job.pageDialog(attributes);

        if (chosen != null) {

            pageFormat = chosen;
        }
    }

    /**
     * Asks the print service's print dialog and, when the user agrees, prints the image on the
     * background colour (null for none) as a job of the given name.
     */
    final void print(Image image, Color background, String jobName) throws PrinterException {

        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(jobName);

        PrintRequestAttributeSet attributes = toAttributes(getPageFormat(job));
        attributes.add(new JobName(jobName, null));

        Window owner = SwingUtilities.getWindowAncestor(canvas);
        if (owner != null) {

            attributes.add(new DialogOwner(owner));
        }

        job.setPrintable(this, getPageFormat(job));

        if (job.printDialog(attributes)) {

            // Set only once the user agrees and cleared in finally, so the page callback prints
            // nothing outside a job.
            this.image = image;
            this.background = background;

            try {

                job.print(attributes);
            }
            finally {

                this.image = null;
                this.background = null;
            }
        }
    }

    public final int print(Graphics graphics, PageFormat format, int pageIndex) {

        // The image always fits on one page. Any later page, or a callback with no image, ends the
        // job.
        if ((pageIndex > 0) || (image == null)) {

            return NO_SUCH_PAGE;
        }

        Graphics2D g = (Graphics2D)graphics;

        int width = image.getWidth(null);
        int height = image.getHeight(null);

        double areaX = format.getImageableX();
        double areaY = format.getImageableY();
        double areaWidth = format.getImageableWidth();
        double areaHeight = format.getImageableHeight();

        // The image is never scaled up. For example, a 1000 x 500 image in a 468 x 648 point area
        // gives scale min(1, 0.468, 1.296) = 0.468 and prints at 468 x 234 points.
        double scale = Math.min(1.0, Math.min(areaWidth / width, areaHeight / height));

        double printWidth = width * scale;
        double printHeight = height * scale;

        // Translating before scaling keeps the centring offset in points. In the example above the
        // top offset is (648 - 234) / 2 = 207.
        g.translate(areaX + (areaWidth - printWidth) / 2, areaY + (areaHeight - printHeight) / 2);
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // The fill is in image pixels after the scale, so it lies exactly under the image and
        // shows through its transparent pixels.
        if (background != null) {

            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }

        g.drawImage(image, 0, 0, null);

        return PAGE_EXISTS;
    }

    final void saveSettings() {

        if (pageFormat != null) {

            Paper paper = pageFormat.getPaper();

            // Written in the order getPageFormat reads it back. Double's text form always uses
            // '.', so parseDouble reads it in any locale.
            PFileManager.setString(pageFormatKey,
                pageFormat.getOrientation() + "," +
                paper.getWidth() + "," + paper.getHeight() + "," +
                paper.getImageableX() + "," + paper.getImageableY() + "," +
                paper.getImageableWidth() + "," + paper.getImageableHeight());
        }
    }
}
