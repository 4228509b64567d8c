/*
 * Tests that drive the painting program's frame and canvas the way a user would, then check the
 * result in image files, the clipboard, dialogs or the canvas pixels. Work that touches Swing is
 * run through ProgramFixture.onEdt, while any command that opens a modal dialog is queued with
 * SwingUtilities.invokeLater, so the test thread stays free to wait for that window and fill it
 * in. Results computed on the event thread are carried out through one-element arrays, because a
 * lambda cannot assign a captured local. Most tests build their input from the blocks image, so
 * each six-column block can be checked by sampling its centre.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/** The File, Edit, Tools and Help menu jobs, through the program as it joins them. */
public class FilesTest {

    /** Blocks of black, white, grey, red, green and blue, 6 columns of 8 pixels, 12 rows. */
    private static BufferedImage blocks() {
        // Fully opaque ARGB values, one for each 8-pixel column block.
        final int[] colours = {0xff000000, 0xffffffff, 0xff808080, 0xffff0000, 0xff00ff00, 0xff0000ff};
        final BufferedImage image = new BufferedImage(48, 12, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 48; x++) {
                // x / 8 picks the block, so x = 44 gives index 5 (blue) and x = 12 gives index 1
                // (white).
                image.setRGB(x, y, colours[x / 8]);
            }
        }
        return image;
    }

    /**
     * Returns the largest per-channel difference between two colours over blue, green and red,
     * ignoring alpha. For 0xffff0000 against 0xffe80010 it returns max(16, 0, 23) = 23.
     */
    private static int maxDifference(final int a, final int b) {
        int max = 0;
        // Shifts 0, 8 and 16 reach blue, green and red. The loop stops before 24, so alpha never
        // counts.
        for (int shift = 0; shift < 24; shift += 8) {
            max = Math.max(max, Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)));
        }
        return max;
    }

    @Test
    public void everyFormatIsSavedAndReadBack() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File dir = ProgramFixture.folder("formats");
        final BufferedImage image = blocks();
        // Both spellings of the jpeg, pict and tiff extensions are listed, so the code that picks
        // a writer from the extension is checked for each name.
        for (final String format : Arrays.asList("bmp", "gif", "jpg", "jpeg", "pct", "pict", "pcx", "pgm", "png", "ppm", "psd", "tga", "tif", "tiff", "wbmp")) {
            final File file = new File(dir, "blocks." + format);
            final BufferedImage[] back = new BufferedImage[1];
            ProgramFixture.onEdt(() -> {
                // pgm (grey) and wbmp (black and white) convert the colour image without asking
                assertTrue(format, f.writeImageFile(file, image, false, true, false));
                // Reading back through the frame's own loader, then converting to ARGB, lets one
                // getRGB comparison serve every format.
                back[0] = ImUtils.toArgb(f.loadImage(file, false, false), f);
            });
            assertEquals(format, 48, back[0].getWidth());
            assertEquals(format, 12, back[0].getHeight());
            // Samples x = 4, 12, …, 44 on row 6, which is the centre of each block, away from any
            // edge blur a lossy format may add.
            for (int x = 4; x < 48; x += 8) {
                final int was = image.getRGB(x, 6);
                final int read = back[0].getRGB(x, 6);
                // Covers both jpg and jpeg. Those formats are lossy, so each channel may drift by
                // up to 23.
                if (format.startsWith("jp")) {
                    assertTrue(format + " at " + x, maxDifference(was, read) < 24);
                } else if (format.equals("pgm")) {
                    // A grey result has equal blue, green and red bytes.
                    assertEquals(format, read & 0xff, (read >> 8) & 0xff);
                    assertEquals(format, read & 0xff, (read >> 16) & 0xff);
                    // Only black, white and grey (x < 24) survive a grey conversion unchanged.
                    // Red, green and blue become some grey.
                    if (x < 24) {
                        assertEquals(format + " at " + x, was, read);
                    }
                } else if (format.equals("wbmp")) {
                    assertTrue(format, read == 0xff000000 || read == 0xffffffff);
                    // Only the black and white blocks (x < 16) must come back exact. The colour
                    // blocks may turn either way.
                    if (x < 16) {
                        assertEquals(format + " at " + x, was, read);
                    }
                } else {
                    // Hex strings make a failure message show the two colours readably instead of
                    // as negative ints.
                    assertEquals(format + " at " + x, Integer.toHexString(was), Integer.toHexString(read));
                }
            }
        }
    }

    @Test
    public void gifOfMoreThan256ColoursIsSavedReduced() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File file = new File(ProgramFixture.folder("gif"), "many.gif");
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Red steps by 4 across x and green by 4 down y, up to 252. That gives 64 × 64 =
                // 4096 distinct colours, far more than a GIF palette can hold.
                image.setRGB(x, y, 0xff000000 | (x * 4) << 16 | (y * 4) << 8 | 0x40);
            }
        }
        ProgramFixture.onEdt(() -> assertTrue(f.writeImageFile(file, image, false, true, false)));
        // The file is read with ImageIO rather than the frame's loader, so the check covers the
        // file as written.
        final BufferedImage back = ImageIO.read(file);
        final java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                colours.add(back.getRGB(x, y));
                // Each pixel may move by up to 47 per channel, enough for a reduced palette to
                // choose the nearest colour.
                assertTrue(maxDifference(image.getRGB(x, y), back.getRGB(x, y)) < 48);
            }
        }
        // At most 256 distinct colours proves the palette was reduced rather than the write
        // failing or being truncated.
        assertTrue(colours.size() <= 256);
    }

    @Test
    public void selectionIsCutCopiedAndPastedThroughTheClipboard() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> {
            for (int y = 10; y <= 30; y++) {
                for (int x = 10; x <= 40; x++) {
                    // The left part (x < 25) is opaque red and the right part is half-transparent
                    // blue, so the paste can be checked for keeping both colour and alpha.
                    c.getWorkingImage().setRGB(x, y, x < 25 ? 0xffff0000 : 0x800000ff);
                }
            }
        });
        // Drags from (10,10) through (25,20) to (40,30). With both corners inclusive, the
        // selection is 31 × 21 pixels.
        ProgramFixture.drag(c, 10, 10, 25, 20, 40, 30);
        ProgramFixture.onEdt(() -> ProgramFixture.command(f, Lang.instance.copy));
        // Reads the copy straight from the system clipboard, so the check covers what another
        // program would receive.
        final BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(31, copied.getWidth());
        assertEquals(21, copied.getHeight());
        ProgramFixture.onEdt(() -> ProgramFixture.command(f, Lang.instance.cut));
        ProgramFixture.onEdt(() -> {
            // After the cut, the red area no longer holds its old colour.
            assertTrue(c.getWorkingImage().getRGB(12, 12) != 0xffff0000);
            ProgramFixture.command(f, Lang.instance.paste);
        });
        ProgramFixture.onEdt(() -> {
            final BufferedImage pasted = c.selection.getWorkingImage();
            assertEquals(31, pasted.getWidth());
            // Pasted pixel (0,0) is canvas (10,10), which is red. Pixel (30,20) is canvas (40,30),
            // which must keep the alpha of 0x80.
            assertEquals(0xffff0000, pasted.getRGB(0, 0));
            assertEquals(0x800000ff, pasted.getRGB(30, 20));
            // Finishing the selection should leave no floating overlay. The next task checks this
            // after the finish has run.
            c.finishSelection(true);
        });
        ProgramFixture.onEdt(() -> assertTrue(!c.selection.hasOverlay()));
    }

    @Test
    public void pdfExportHoldsTheImage() throws Exception {
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.freshCanvas(PlTl.class, Color.orange);
        final File pdf = new File(ProgramFixture.folder("pdf"), "out.pdf");
        // invokeLater is used because the export dialog is modal and would block a synchronous
        // call.
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuExportPdfEllipsis));
        final Window dialog = ProgramFixture.waitForWindow(w -> w instanceof Dialog && Lang.instance.pdfExportWindowTitle.equals(((Dialog) w).getTitle()));
        ProgramFixture.onEdt(() -> {
            ProgramFixture.find(dialog, JTextField.class, t -> Lang.instance.pdfExportExportFileTip.equals(t.getToolTipText())).setText(pdf.getPath());
            // The Export click is queued too, since it opens a further modal window that the test
            // waits for below.
            SwingUtilities.invokeLater(() -> ProgramFixture.find(dialog, JButton.class, b -> Lang.instance.export.equals(b.getText())).doClick());
        });
        // The second dialog owned by another window is the one that reports the export.
        final Window done = ProgramFixture.waitForWindow(w -> w != dialog && w instanceof Dialog && w.getOwner() != null);
        ProgramFixture.onEdt(() -> {
            done.dispose();
            dialog.dispose();
        });
        // ISO-8859-1 maps each byte to one char, so binary stream data cannot break the string
        // search.
        final String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/Subtype /Image") || text.contains("/Subtype/Image"));
        // Spaces are removed so that "/Width 640" and "/Width640" both match the canvas size.
        assertTrue(text.replace(" ", "").contains("/Width" + ProgramFixture.START_WIDTH));
        assertTrue(text.replace(" ", "").contains("/Height" + ProgramFixture.START_HEIGHT));
    }

    @Test
    public void userGuideHoldsEveryToolsHelp() throws Exception {
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> ProgramFixture.menuItem(f, Lang.instance.menuUserGuide + "...").doClick());
        final DocumentUtils guide = (DocumentUtils) ProgramFixture.waitForWindow(w -> w instanceof DocumentUtils);
        ProgramFixture.onEdt(() -> {
            // The guide's first text pane holds the whole guide. The predicate accepts any pane.
            final StyledDocument doc = ProgramFixture.find(guide, javax.swing.JTextPane.class, p -> true).getStyledDocument();
            final String text = doc.getText(0, doc.getLength());
            // Every tool button's help must appear in the guide, and the count pins how many tools
            // there are.
            assertEquals(18, f.toolButtons.size());
            for (Object tool : f.toolButtons.values()) {
                final StyledDocument help = new DefaultStyledDocument();
                ((Tl) tool).writeHelp(help);
                // Each tool's help, written into an empty document, must be over 100 characters
                // and appear verbatim in the guide. The tool name labels any failure.
                assertTrue(((Tl) tool).getToolName(), help.getLength() > 100 && text.contains(help.getText(0, help.getLength())));
            }
            guide.dispose();
        });
    }

    @Test
    public void colourChosenIsThePencilsPaint() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> {
            // Showing the chooser before setting its colour, then hiding it, runs the same path a
            // user would take.
            f.colourChooserMenuItem.setSelected(true);
            ProgramFixture.find(f.colourChooser, NPntColChser.class, n -> true).setColor(new Color(0x12, 0x9a, 0x34));
            f.colourChooserMenuItem.setSelected(false);
        });
        ProgramFixture.drag(c, 10, 40, 30, 40);
        // (20,40) lies on the line drawn from (10,40) to (30,40) and must carry exactly the chosen
        // colour, fully opaque.
        ProgramFixture.onEdt(() -> assertEquals(0xff129a34, c.getWorkingImage().getRGB(20, 40)));
    }

    @Test
    public void batchResizeWritesResizedCopies() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File source = ProgramFixture.folder("batch");
        final File destination = new File(source, "small");
        ImageIO.write(blocks(), "png", new File(source, "a.png"));
        // The BMP copy is drawn onto an RGB image because the ImageIO BMP writer does not write
        // images with alpha.
        final BufferedImage opaque = new BufferedImage(48, 12, BufferedImage.TYPE_INT_RGB);
        opaque.getGraphics().drawImage(blocks(), 0, 0, null);
        ImageIO.write(opaque, "bmp", new File(source, "b.bmp"));
        // The settings are stored before the window opens, so the window starts with this source,
        // destination and percentage.
        PFileManager.setString("batch_resize_source", source.getPath());
        PFileManager.setString("batch_resize_destination", destination.getPath());
        PFileManager.setInt("batch_resize_percent", 50);
        ProgramFixture.onEdt(() -> ProgramFixture.command(f, "Batch Resize"));
        final Window resizer = ProgramFixture.waitForWindow(w -> w instanceof BtRsizer);
        final JButton start = ProgramFixture.find(resizer, JButton.class, b -> "Start batch resize".equals(b.getText()));
        ProgramFixture.onEdt(() -> start.doClick());
        // the button is enabled again when the work is done
        for (int i = 0; i < 100 && !start.isEnabled(); i++) {
            Thread.sleep(100);
        }
        ProgramFixture.onEdt(() -> resizer.dispose());
        for (File file : new File[] {new File(destination, "a.png"), new File(destination, "b.bmp")}) {
            final BufferedImage image = ImageIO.read(file);
            // 50 percent of 48 × 12 is 24 × 6.
            assertEquals(file.getName(), 24, image.getWidth());
            assertEquals(file.getName(), 6, image.getHeight());
            // (22,3) scales back to about (44,6), which is in the blue block.
            assertEquals(0xff0000ff, image.getRGB(22, 3));
        }
    }

    /** The blocks image as a PNG file in a new folder. */
    private static File blocksFile(final String folder) throws Exception {
        final File file = new File(ProgramFixture.folder(folder), "blocks.png");
        ImageIO.write(blocks(), "png", file);
        return file;
    }

    /** File > Open with the file chosen in its dialog; unsaved changes are first marked as not wanted. */
    private static void open(final HFrm f, final File file) throws Exception {
        // With the image marked unmodified, Open does not first ask about saving changes.
        ProgramFixture.onEdt(() -> f.saveInfo.modified = false);
        // Open shows a modal file chooser, so it is queued and the file is then chosen from the
        // test thread.
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuOpenEllipsis));
        ProgramFixture.choose(file);
        // The empty task runs after the work already queued, giving the open time to finish before
        // the caller checks the canvas.
        ProgramFixture.onEdt(() -> { });
    }

    @Test
    public void newImageHasTheSizeAndPaperColourAndARefusedSizeChangesNothing() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.blue);
        ProgramFixture.onEdt(() -> f.saveInfo.modified = false);
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuNewEllipsis));
        final Window dialog = ProgramFixture.waitForWindow(w -> w instanceof Dialog && Lang.instance.createNewImageWindowTitle.equals(((Dialog) w).getTitle()));
        // Width 0 is tried first and must be refused. Width 50 must then be accepted by the same
        // dialog.
        for (final int width : new int[] {0, 50}) {
            ProgramFixture.onEdt(() -> {
                // The text fields are taken in component order, with width first and height
                // second.
                final Object[] fields = ProgramFixture.components((Container) dialog).stream().filter(k -> k instanceof JTextField).toArray();
                ((JTextField) fields[0]).setText("" + width);
                ((JTextField) fields[1]).setText("30");
                ProgramFixture.find((Container) dialog, JButton.class, b -> Lang.instance.ok.equals(b.getText())).doClick();
                // A refused size leaves the dialog open and the image as it was.
                assertEquals(width == 0, dialog.isShowing());
                // While the dialog is refused, the canvas keeps its starting width. Once accepted,
                // it becomes 50.
                assertEquals(width == 0 ? ProgramFixture.START_WIDTH : 50, c.getImageWidth());
            });
        }
        ProgramFixture.onEdt(() -> {
            assertEquals(30, c.getImageHeight());
            // (25,15) is the middle of the new 50 × 30 image and must be filled with the frame's
            // background paint.
            assertEquals(((Color) f.backgroundColour.paint).getRGB(), c.getWorkingImage().getRGB(25, 15));
        });
    }

    @Test
    public void openThroughTheDialogShowsTheFile() throws Exception {
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.freshCanvas(PlTl.class, Color.white);
        final File file = blocksFile("open");
        open(f, file);
        ProgramFixture.onEdt(() -> {
            assertEquals(48, f.canvas.getImageWidth());
            // (44,6) is in the blue block, which proves the file's pixels reached the canvas.
            assertEquals(0xff0000ff, f.canvas.getWorkingImage().getRGB(44, 6));
        });
    }

    /** Drops the transfer on the canvas at (20, 30) as a drag and drop does; returns what dropComplete was told. */
    private static boolean drop(final ImCanv c, final Transferable transfer) throws Exception {
        final boolean[] completed = new boolean[1];
        // An anonymous event overrides the three calls the frame makes on a real drop. This feeds
        // in the transfer, ignores acceptDrop and records dropComplete.
        ProgramFixture.onEdt(() -> c.frame.drop(new DropTargetDropEvent(c.getDropTarget().getDropTargetContext(), new Point(20, 30), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return transfer;
            }

            public void acceptDrop(final int action) {
            }

            public void dropComplete(final boolean success) {
                completed[0] = success;
            }
        }));
        // The result is read after onEdt returns, so dropComplete has already been called during
        // the drop.
        return completed[0];
    }

    @Test
    public void fileDroppedOnTheCanvasIsImportedWhereItFell() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        final File file = blocksFile("drop");
        // a file list, with the path as text too, as file managers offer it
        final Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
            }

            public boolean isDataFlavorSupported(final DataFlavor flavor) {
                return Arrays.asList(getTransferDataFlavors()).contains(flavor);
            }

            public Object getTransferData(final DataFlavor flavor) {
                // Any flavour other than text gets the one-file list.
                return flavor.equals(DataFlavor.stringFlavor) ? file.getPath() : Arrays.asList(file);
            }
        };
        assertTrue(drop(c, files));
        ProgramFixture.onEdt(() -> {
            // The 48 × 12 image becomes a selection whose top-left is the drop point (20,30).
            assertEquals(new Rectangle(20, 30, 48, 12), c.selection.getOverlayBounds());
            assertEquals(0xff0000ff, c.selection.getWorkingImage().getRGB(44, 6));
            // the path is not typed as text as well
            assertTrue(!(c.frame.currentTool instanceof TxtTl));
            // Resetting the selection keeps the overlay from carrying into later tests.
            c.selection.reset();
        });
    }

    @Test
    public void textDroppedOnTheCanvasIsTypedOnce() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        // offered as several text flavours
        assertTrue(drop(c, new StringSelection("Hi")));
        ProgramFixture.onEdt(() -> {
            // The field is read by name, so "HiHi" or an empty overlay would fail the check.
            assertEquals("Hi", ((TxtGraphOvrl) ProgramFixture.field(c.frame.currentTool, "textOverlay")).getText());
            // Escape ends the text entry so the tool is left idle.
            ProgramFixture.command(c.frame, "Escape");
        });
    }

    @Test
    public void saveWritesWhatTheScreenShowsOverTheOpenFile() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File file = blocksFile("save");
        open(f, file);
        ProgramFixture.onEdt(() -> {
            f.selectToolByClassName(PlTl.class.getName());
            // The second argument is passed as false, which is its meaning as shown here.
            f.canvas.setPrimaryColour(Color.red, false);
        });
        // The line from (2,2) to (40,2) turns row 2 red across most of the image.
        ProgramFixture.drag(f.canvas, 2, 2, 40, 2);
        ProgramFixture.onEdt(() -> ProgramFixture.command(f, Lang.instance.menuSave));
        final BufferedImage saved = ImageIO.read(file);
        // (30,2) lies on the drawn line.
        assertEquals(0xffff0000, saved.getRGB(30, 2));
        for (int x = 0; x < 48; x++) {
            // Row 2 must match the screen exactly, and row 8 must still be the untouched blocks.
            // Together they show the whole screen image was written over the opened file.
            assertEquals(f.canvas.getWorkingImage().getRGB(x, 2), saved.getRGB(x, 2));
            assertEquals(blocks().getRGB(x, 8), saved.getRGB(x, 8));
        }
    }

    @Test
    public void exitAsksAboutUnsavedChangesAndWritesTheSettings() throws Exception {
        final File home = ProgramFixture.folder("exit");
        final StringBuilder printed = new StringBuilder();
        // Runs the program with the "exit" argument in the given home folder, collecting what it
        // printed and its exit status.
        final int status = ProgramFixture.run(home, "exit", printed);
        // The printed output is the failure message, so a bad status shows what happened.
        assertEquals(printed.toString(), 0, status);
        // The unsaved-changes question must have been asked before the exit.
        assertTrue(printed.toString(), printed.toString().contains("asked: " + Lang.instance.saveChangesToImage));
        final Properties settings = ProgramFixture.storedSettings(home);
        // Stored settings must record the accepted licence and the version.
        assertEquals("true", settings.getProperty(PFileManager.licenceAcceptedKey));
        assertEquals("1.6", settings.getProperty("app_version"));
    }

    @Test
    public void aboutShowsTheVersionAndTheComputer() throws Exception {
        final HFrm f = ProgramFixture.frame();
        // The menu text is built the same way the frame builds it, with the name filled in and
        // "..." appended.
        SwingUtilities.invokeLater(() -> ProgramFixture.menuItem(f, Lang.format(Lang.instance.menuAbout, "HeliosPaint") + "...").doClick());
        // Clicks OK on the message that appears and returns the text it showed.
        final String shown = ProgramFixture.answer(Lang.instance.ok);
        assertTrue(shown, shown.contains("HeliosPaint 1.6") && shown.contains(System.getProperty("java.version")));
    }

    @Test
    public void canvasSizeOfTooManyPixelsIsRefused() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuSetCanvasSizeEllipsis));
        final Window sizeDialog = ProgramFixture.waitForWindow(w -> w instanceof Dialog && Lang.instance.setCanvasSizeWindowTitle.equals(((Dialog) w).getTitle()));
        ProgramFixture.onEdt(() -> {
            // The fields are found by their current values, which are the starting width and
            // height.
            ProgramFixture.find(sizeDialog, JTextField.class, t -> t.getText().equals("" + ProgramFixture.START_WIDTH)).setText("65536");
            ProgramFixture.find(sizeDialog, JTextField.class, t -> t.getText().equals("" + ProgramFixture.START_HEIGHT)).setText("65536");
            // OK is queued because it opens a modal warning that the test waits for next.
            SwingUtilities.invokeLater(() -> ProgramFixture.find(sizeDialog, JButton.class, b -> Lang.instance.ok.equals(b.getText())).doClick());
        });
        // 65536 x 65536 overflows int to 0 pixels; the "too big" warning must come
        final Window warning = ProgramFixture.waitForWindow(w -> w instanceof Dialog
                && ProgramFixture.components((Container) w).stream().anyMatch(k -> k instanceof JOptionPane));
        final Object message = ProgramFixture.find((Container) warning, JOptionPane.class, p -> true).getMessage();
        ProgramFixture.onEdt(() -> warning.dispose());
        // Only the text before the first "{" placeholder is compared, because the shown message
        // has its values filled in.
        assertTrue(message.toString(), message.toString().startsWith(Lang.instance.errorImageTooBig.split("\\{")[0]));
        ProgramFixture.onEdt(() -> {
            assertTrue(sizeDialog.isShowing());
            sizeDialog.dispose();
            assertEquals(ProgramFixture.START_WIDTH, c.getImageWidth());
            // The refused size must not have been saved as the stored canvas size.
            assertTrue(PFileManager.getDimension("canv_im_size", HFrm.defaultSize).width != 65536);
        });
    }

    @Test
    public void saveAsFileTypeChangesTheNamesExtension() throws Exception {
        final HFrm f = ProgramFixture.frame();
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuSaveAsEllipsis));
        final Window dialog = ProgramFixture.waitForWindow(w -> w instanceof Dialog && Lang.instance.menuSaveAsEllipsis.equals(((Dialog) w).getTitle()));
        final JFileChooser chooser = ProgramFixture.find(dialog, JFileChooser.class, x -> true);
        final BasicFileChooserUI ui = (BasicFileChooserUI) chooser.getUI();
        ProgramFixture.onEdt(() -> {
            // The name typed into the chooser ends in .png, so changing the filter should change
            // the extension.
            ui.setFileName("a.png");
            for (FileFilter filter : chooser.getChoosableFileFilters()) {
                // A filter whose first extension is bmp is selected.
                if ("bmp".equals(((FileFilterImpl) filter).getExtension(0))) {
                    chooser.setFileFilter(filter);
                }
            }
        });
        final String[] name = new String[1];
        // The chooser may update the name later, so the test polls every 50 ms for at most 2
        // seconds.
        for (int i = 0; i < 40 && !"a.bmp".equals(name[0]); i++) {
            Thread.sleep(50);
            ProgramFixture.onEdt(() -> name[0] = ui.getFileName());
        }
        // Cancelling closes the modal Save As dialog so the queued command can return.
        ProgramFixture.onEdt(() -> chooser.cancelSelection());
        assertEquals("a.bmp", name[0]);
    }

    @Test
    public void convertingSaveAsLeavesTheImageSaved() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.red);
        final File file = new File(ProgramFixture.folder("grey"), "red.pgm");
        ProgramFixture.onEdt(() -> {
            // a Save As without questions: the colour image is saved grey and the canvas shows it grey
            assertTrue(f.writeImageFile(file, c.getWorkingImage(), true, true, false));
            // After the write, Save is disabled, showing the frame counts the image as saved.
            assertTrue(!ProgramFixture.menuItem(f, Lang.instance.menuSave).isEnabled());
        });
    }

    @Test
    public void undoWorksAgainWhenTurnedBackOn() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        SwingUtilities.invokeLater(() -> f.disableUndoRedoMenuItem.doClick());
        // Turning undo off asks for confirmation, which is answered with the look-and-feel's OK
        // text.
        ProgramFixture.answer(UIManager.getString("OptionPane.okButtonText"));
        ProgramFixture.onEdt(() -> {
            assertTrue(f.disableUndoRedoMenuItem.isSelected());
            // A second click turns undo back on.
            f.disableUndoRedoMenuItem.doClick();
        });
        ProgramFixture.drag(c, 10, 40, 30, 40);
        ProgramFixture.onEdt(() -> {
            // The line drawn at y = 40 has changed (20,40) from white, so undo has something to
            // revert.
            assertTrue(c.getWorkingImage().getRGB(20, 40) != 0xffffffff);
            ProgramFixture.command(f, Lang.instance.undo);
            // The undo must return (20,40) to the paper's white.
            assertEquals(0xffffffff, c.getWorkingImage().getRGB(20, 40));
        });
    }

    @Test
    public void rasAndXpmMadeElsewhereAreOpenedAndSavedBack() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File dir = ProgramFixture.folder("rasxpm");
        // 3x2, rows red green blue and blue blue blue: a run-length encoded 8-bit Sun raster with a
        // colour map (rows padded to 4 bytes; 0x80 2 2 is three 2s), and an XPM as ImageMagick writes it
        final File ras = new File(dir, "made.ras");
        final java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(ras));
        // These ints form the header, written big-endian by DataOutputStream.
        for (int value : new int[] {0x59a66a95, 3, 2, 8, 8, 2, 1, 9}) {
            out.writeInt(value);
        }
        out.write(new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 1, 2, 0, (byte) 0x80, 2, 2, 0});
        out.close();
        final File xpm = new File(dir, "made.xpm");
        // The colour g is given as 16-bit hex per channel, so FFFF is full green, while r and b
        // use colour names.
        Files.write(xpm.toPath(), ("/* XPM */\nstatic const char *made[] = {\n\"3 2 3 1 \",\n\"r c red\",\n"
            + "\"g c #0000FFFF0000\",\n\"b c blue\",\n\"rgb\",\n\"bbb\"\n};\n").getBytes(StandardCharsets.ISO_8859_1));
        // Expected pixels in row order, matching the rows "rgb" and "bbb".
        final int[] made = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff0000ff, 0xff0000ff, 0xff0000ff};
        for (final File file : new File[] {ras, xpm}) {
            // substring(4) keeps the extension, so "made.ras" becomes "saved.ras".
            final File saved = new File(dir, "saved" + file.getName().substring(4));
            final BufferedImage[] back = new BufferedImage[2];
            ProgramFixture.onEdt(() -> {
                back[0] = ImUtils.toArgb(f.loadImage(file, false, false), f);
                // The blocks image is written in the same format, checking that the writer for
                // each format works as well as the reader.
                assertTrue(f.writeImageFile(saved, blocks(), false, true, false));
                back[1] = ImUtils.toArgb(f.loadImage(saved, false, false), f);
            });
            for (int i = 0; i < 6; i++) {
                // Index i maps to (i % 3, i / 3), so i = 4 is (1,1), which is blue.
                assertEquals(file.getName(), Integer.toHexString(made[i]), Integer.toHexString(back[0].getRGB(i % 3, i / 3)));
            }
            for (int x = 4; x < 48; x += 8) {
                // Each block centre must come back exactly, as these formats are compared without
                // loss.
                assertEquals(saved.getName(), Integer.toHexString(blocks().getRGB(x, 6)), Integer.toHexString(back[1].getRGB(x, 6)));
            }
        }
    }
}
