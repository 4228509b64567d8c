package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/** The File, Edit, Tools and Help menu jobs, through the program as it joins them. */
public class FilesTest {

    /** Blocks of black, white, grey, red, green and blue, 6 columns of 8 pixels, 12 rows. */
    private static BufferedImage blocks() {
        final int[] colours = {0xff000000, 0xffffffff, 0xff808080, 0xffff0000, 0xff00ff00, 0xff0000ff};
        final BufferedImage image = new BufferedImage(48, 12, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, colours[x / 8]);
            }
        }
        return image;
    }

    private static int maxDifference(final int a, final int b) {
        int max = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            max = Math.max(max, Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)));
        }
        return max;
    }

    @Test
    public void everyFormatIsSavedAndReadBack() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File dir = folder("formats");
        final BufferedImage image = blocks();
        for (final String format : Arrays.asList("bmp", "gif", "jpg", "jpeg", "pct", "pict", "pcx", "pgm", "png", "ppm", "psd", "tga", "tif", "tiff", "wbmp")) {
            final File file = new File(dir, "blocks." + format);
            final BufferedImage[] back = new BufferedImage[1];
            ProgramFixture.onEdt(() -> {
                // pgm (grey) and wbmp (black and white) convert the colour image without asking
                assertTrue(format, f.writeImageFile(file, image, false, true, false));
                back[0] = ImUtils.toArgb(f.loadImage(file, false, false), f);
            });
            assertEquals(format, 48, back[0].getWidth());
            assertEquals(format, 12, back[0].getHeight());
            for (int x = 4; x < 48; x += 8) {
                final int was = image.getRGB(x, 6);
                final int read = back[0].getRGB(x, 6);
                if (format.startsWith("jp")) {
                    assertTrue(format + " at " + x, maxDifference(was, read) < 24);
                } else if (format.equals("pgm")) {
                    assertEquals(format, read & 0xff, (read >> 8) & 0xff);
                    assertEquals(format, read & 0xff, (read >> 16) & 0xff);
                    if (x < 24) {
                        assertEquals(format + " at " + x, was, read);
                    }
                } else if (format.equals("wbmp")) {
                    assertTrue(format, read == 0xff000000 || read == 0xffffffff);
                    if (x < 16) {
                        assertEquals(format + " at " + x, was, read);
                    }
                } else {
                    assertEquals(format + " at " + x, Integer.toHexString(was), Integer.toHexString(read));
                }
            }
        }
    }

    @Test
    public void gifOfMoreThan256ColoursIsSavedReduced() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File file = new File(folder("gif"), "many.gif");
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0xff000000 | (x * 4) << 16 | (y * 4) << 8 | 0x40);
            }
        }
        ProgramFixture.onEdt(() -> assertTrue(f.writeImageFile(file, image, false, true, false)));
        final BufferedImage back = ImageIO.read(file);
        final java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                colours.add(back.getRGB(x, y));
                assertTrue(maxDifference(image.getRGB(x, y), back.getRGB(x, y)) < 48);
            }
        }
        assertTrue(colours.size() <= 256);
    }

    @Test
    public void selectionIsCutCopiedAndPastedThroughTheClipboard() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> {
            for (int y = 10; y <= 30; y++) {
                for (int x = 10; x <= 40; x++) {
                    c.getWorkingImage().setRGB(x, y, x < 25 ? 0xffff0000 : 0x800000ff);
                }
            }
        });
        ProgramFixture.drag(c, 10, 10, 25, 20, 40, 30);
        ProgramFixture.onEdt(() -> f.actionPerformed(new ActionEvent(f, 0, Lang.instance.copy)));
        final BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(31, copied.getWidth());
        assertEquals(21, copied.getHeight());
        ProgramFixture.onEdt(() -> f.actionPerformed(new ActionEvent(f, 0, Lang.instance.cut)));
        ProgramFixture.onEdt(() -> {
            assertTrue(c.getWorkingImage().getRGB(12, 12) != 0xffff0000);
            f.actionPerformed(new ActionEvent(f, 0, Lang.instance.paste));
        });
        ProgramFixture.onEdt(() -> {
            final BufferedImage pasted = c.selection.getWorkingImage();
            assertEquals(31, pasted.getWidth());
            assertEquals(0xffff0000, pasted.getRGB(0, 0));
            assertEquals(0x800000ff, pasted.getRGB(30, 20));
            c.finishSelection(true);
        });
        ProgramFixture.onEdt(() -> assertTrue(!c.selection.hasOverlay()));
    }

    @Test
    public void pdfExportHoldsTheImage() throws Exception {
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.freshCanvas(PlTl.class, Color.orange);
        final File pdf = new File(folder("pdf"), "out.pdf");
        SwingUtilities.invokeLater(() -> f.actionPerformed(new ActionEvent(f, 0, Lang.instance.menuExportPdfEllipsis)));
        final Window dialog = waitForWindow(w -> w instanceof Dialog && Lang.instance.pdfExportWindowTitle.equals(((Dialog) w).getTitle()));
        ProgramFixture.onEdt(() -> {
            find(dialog, JTextField.class, t -> Lang.instance.pdfExportExportFileTip.equals(t.getToolTipText())).setText(pdf.getPath());
            SwingUtilities.invokeLater(() -> find(dialog, JButton.class, b -> Lang.instance.export.equals(b.getText())).doClick());
        });
        final Window done = waitForWindow(w -> w != dialog && w instanceof Dialog && w.getOwner() != null);
        ProgramFixture.onEdt(() -> {
            done.dispose();
            dialog.dispose();
        });
        final String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/Subtype /Image") || text.contains("/Subtype/Image"));
        assertTrue(text.replace(" ", "").contains("/Width" + ProgramFixture.START_WIDTH));
        assertTrue(text.replace(" ", "").contains("/Height" + ProgramFixture.START_HEIGHT));
    }

    @Test
    public void printPreferencesOpen() throws Exception {
        final HFrm f = ProgramFixture.frame();
        SwingUtilities.invokeLater(() -> f.actionPerformed(new ActionEvent(f, 0, Lang.instance.menuPrintPreferencesEllipsis)));
        final Window shown = waitForWindow(w -> w instanceof Dialog && ((Dialog) w).isModal());
        ProgramFixture.onEdt(() -> shown.dispose());
    }

    @Test
    public void userGuideHoldsEveryToolsHelp() throws Exception {
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> menuItem(f, Lang.instance.menuUserGuide + "...").doClick());
        final DocumentUtils guide = (DocumentUtils) waitForWindow(w -> w instanceof DocumentUtils);
        ProgramFixture.onEdt(() -> {
            final StyledDocument doc = find(guide, javax.swing.JTextPane.class, p -> true).getStyledDocument();
            final String text = doc.getText(0, doc.getLength());
            assertEquals(18, f.toolButtons.size());
            for (Object tool : f.toolButtons.values()) {
                final StyledDocument help = new DefaultStyledDocument();
                ((Tl) tool).writeHelp(help);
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
            f.colourChooserMenuItem.setSelected(true);
            find(f.colourChooser, NPntColChser.class, n -> true).setColor(new Color(0x12, 0x9a, 0x34));
            f.colourChooserMenuItem.setSelected(false);
        });
        ProgramFixture.drag(c, 10, 40, 30, 40);
        ProgramFixture.onEdt(() -> assertEquals(0xff129a34, c.getWorkingImage().getRGB(20, 40)));
    }

    @Test
    public void batchResizeWritesResizedCopies() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File source = folder("batch");
        final File destination = new File(source, "small");
        ImageIO.write(blocks(), "png", new File(source, "a.png"));
        final BufferedImage opaque = new BufferedImage(48, 12, BufferedImage.TYPE_INT_RGB);
        opaque.getGraphics().drawImage(blocks(), 0, 0, null);
        ImageIO.write(opaque, "bmp", new File(source, "b.bmp"));
        PFileManager.setString("batch_resize_source", source.getPath());
        PFileManager.setString("batch_resize_destination", destination.getPath());
        PFileManager.setInt("batch_resize_percent", 50);
        ProgramFixture.onEdt(() -> f.actionPerformed(new ActionEvent(f, 0, "Batch Resize")));
        final Window resizer = waitForWindow(w -> w instanceof BtRsizer);
        final JButton start = find(resizer, JButton.class, b -> "Start batch resize".equals(b.getText()));
        ProgramFixture.onEdt(() -> start.doClick());
        // the button is enabled again when the work is done
        for (int i = 0; i < 100 && !start.isEnabled(); i++) {
            Thread.sleep(100);
        }
        ProgramFixture.onEdt(() -> resizer.dispose());
        for (File file : new File[] {new File(destination, "a.png"), new File(destination, "b.bmp")}) {
            final BufferedImage image = ImageIO.read(file);
            assertEquals(file.getName(), 24, image.getWidth());
            assertEquals(file.getName(), 6, image.getHeight());
            assertEquals(0xff0000ff, image.getRGB(22, 3));
        }
    }

    /** A new folder beside the program's start image (in the test run's home folder). */
    private static File folder(final String prefix) throws Exception {
        ProgramFixture.frame();
        return Files.createTempDirectory(ProgramFixture.startImage.getParentFile().toPath(), prefix).toFile();
    }

    private static JMenuItem menuItem(final HFrm f, final String text) {
        for (int m = 0; m < f.getJMenuBar().getMenuCount(); m++) {
            final JMenu menu = f.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
                    return menu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Waits (off the event thread) for a showing window the test matches. */
    private static Window waitForWindow(final Predicate<Window> match) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    private static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> match) {
        final List<Component> todo = new ArrayList<>(Arrays.asList(root.getComponents()));
        while (!todo.isEmpty()) {
            final Component c = todo.remove(0);
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                todo.addAll(Arrays.asList(((Container) c).getComponents()));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void rasAndXpmMadeElsewhereAreOpenedAndSavedBack() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final File dir = folder("rasxpm");
        // 3x2, rows red green blue and blue blue blue: a run-length encoded 8-bit Sun raster with a
        // colour map (rows padded to 4 bytes; 0x80 2 2 is three 2s), and an XPM as ImageMagick writes it
        final File ras = new File(dir, "made.ras");
        final java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(ras));
        for (int value : new int[] {0x59a66a95, 3, 2, 8, 8, 2, 1, 9}) {
            out.writeInt(value);
        }
        out.write(new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 1, 2, 0, (byte) 0x80, 2, 2, 0});
        out.close();
        final File xpm = new File(dir, "made.xpm");
        Files.write(xpm.toPath(), ("/* XPM */\nstatic const char *made[] = {\n\"3 2 3 1 \",\n\"r c red\",\n"
            + "\"g c #00FF00\",\n\"b c blue\",\n\"rgb\",\n\"bbb\"\n};\n").getBytes(StandardCharsets.ISO_8859_1));
        final int[] made = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff0000ff, 0xff0000ff, 0xff0000ff};
        for (final File file : new File[] {ras, xpm}) {
            final File saved = new File(dir, "saved" + file.getName().substring(4));
            final BufferedImage[] back = new BufferedImage[2];
            ProgramFixture.onEdt(() -> {
                back[0] = ImUtils.toArgb(f.loadImage(file, false, false), f);
                assertTrue(f.writeImageFile(saved, blocks(), false, true, false));
                back[1] = ImUtils.toArgb(f.loadImage(saved, false, false), f);
            });
            for (int i = 0; i < 6; i++) {
                assertEquals(file.getName(), Integer.toHexString(made[i]), Integer.toHexString(back[0].getRGB(i % 3, i / 3)));
            }
            for (int x = 4; x < 48; x += 8) {
                assertEquals(saved.getName(), Integer.toHexString(blocks().getRGB(x, 6)), Integer.toHexString(back[1].getRGB(x, 6)));
            }
        }
    }
}
