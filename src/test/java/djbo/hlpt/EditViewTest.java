/*
 * Runs Edit and View actions end to end, each test on a fresh canvas with a chosen tool and paper
 * colour. A test acts through frame commands, buttons, dialogs or synthetic mouse and key events,
 * then checks the working image, what the canvas paints (shown), the selection's bounds or the
 * zoom. The scissors outline shape is stored as a setting before the tests that drag a selection.
 * Several tests end by resetting the selection, so no overlay is left for the tests after them.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Edit menu's selection jobs, the canvas size and the zoom controls, as the frame runs them. */
public class EditViewTest {

    @Test
    public void selectAllThenInvertOfAPart() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            // Select All switches to the scissors tool and selects the whole starting image, so
            // the overlay bounds equal the fixture's start size.
            ProgramFixture.command(f, Lang.instance.selectAll);
            assertTrue(f.currentTool instanceof ScsTl);
            assertEquals(new Rectangle(0, 0, ProgramFixture.START_WIDTH, ProgramFixture.START_HEIGHT), c.selection.getOverlayBounds());
            c.selection.reset();
        });
        PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.RECTANGLE);
        ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        // With the rectangle outline shape stored, this drag from (10,10) to (40,30) selects that
        // rectangle, so (20,20) lies inside it.
        ProgramFixture.drag(c, 10, 10, 30, 20, 40, 30);
        ProgramFixture.onEdt(() -> {
            assertTrue(c.selection.containsPoint(20, 20));
            ProgramFixture.command(f, "Invert Selection no paint");
            // After inverting, the dragged rectangle is outside the selection, while points both
            // past it (60,50) and before it (5,5) are inside.
            assertFalse(c.selection.containsPoint(20, 20));
            assertTrue(c.selection.containsPoint(60, 50));
            assertTrue(c.selection.containsPoint(5, 5));
            // The title shows the inverted selection's size.
            assertTrue(f.getTitle(), f.getTitle().contains("(" + c.selection.getImageWidth() + " x " + c.selection.getImageHeight() + "."));
            c.selection.reset();
        });
    }

    /** A red 20 x 20 square at the top left, cut with the scissors and moved 50 pixels right. */
    private static void cutAndMoveRedSquare(final ImCanv c) throws Exception {
        ProgramFixture.onEdt(() -> {
            c.getCurrentGraphics().setColor(Color.red);
            c.getCurrentGraphics().fillRect(0, 0, 20, 20);
        });
        // The first drag encloses the square from (0,0) to (19,19); the second starts inside it at
        // (5,5) and ends at (55,5), so the cut moves 50 pixels right and the square spans x 50 to
        // 69.
        ProgramFixture.drag(c, 0, 0, 10, 10, 19, 19);
        ProgramFixture.drag(c, 5, 5, 30, 5, 55, 5);
    }

    @Test
    public void movedCutSelectionShowsAndIsFinishedIntoTheImage() throws Exception {
        final HFrm f = ProgramFixture.frame();
        PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.RECTANGLE);
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        cutAndMoveRedSquare(c);
        ProgramFixture.onEdt(() -> {
            // Until the selection is finished, the working image still holds the square at its old
            // place; only the painted canvas shows it moved, with its old place white.
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(5, 5));
            assertEquals(0xffff0000, shown(c).getRGB(60, 5));
            assertEquals(0xffffffff, shown(c).getRGB(5, 5));
            // Finishing puts the moved square into the image at (60,5) and fills its old place
            // with the background colour's paint.
            f.finishSelectionButton.doClick();
            assertFalse(c.selection.hasOverlay());
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(60, 5));
            assertEquals(((Color) f.backgroundColour.paint).getRGB(), c.getWorkingImage().getRGB(5, 5));
        });
    }

    /**
     * A width x height image pasted at (50, 20), the selection: red in a band 10 wide from x = left,
     * transparent elsewhere (10, 10, 0: a red square).
     */
    private static void pasteRed(final ImCanv c, final int width, final int height, final int left) {
        final BufferedImage red = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = red.createGraphics();
        g.setColor(Color.red);
        g.fillRect(left, 0, 10, height);
        g.dispose();
        c.importImages(new Image[] {red}, new Point(50, 20), false, true);
    }

    /** A 30 x 24 image, red in its middle third, pasted at (50, 20), and the transform tool chosen. */
    private static void pasteRedBetweenClearMargins(final ImCanv c) {
        pasteRed(c, 30, 24, 10);
        c.frame.selectToolByClassName(TrnsTl.class.getName());
    }

    @Test
    public void transformedPastedAreaStaysInPlaceWhenItsClearMarginsAreCut() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            pasteRedBetweenClearMargins(c);
            ((HIconSingleClickBtn) ProgramFixture.field(c.frame.currentTool, "flipHorizBtn")).click();
            assertEquals(new Rectangle(60, 20, 10, 24), c.selection.getOverlayBounds());
            pasteRedBetweenClearMargins(c);
            ((JTabbedPane) c.frame.currentTool.overlay).setSelectedIndex(0);
        });
        // The bottom-right handle dragged from (80, 44) to (110, 68) doubles the size.
        ProgramFixture.drag(c, 80, 44, 95, 56, 110, 68);
        ProgramFixture.onEdt(() -> {
            ProgramFixture.command(c.frame, "Enter");
            // Grown from 30 x 24 to 60 x 48 with its corner kept at (50,20), the band's columns 10
            // to 19 become x 70 to 89, so (72,40) and (88,40) are inside, while (60,40), in the
            // doubled left margin, is not.
            assertTrue(c.selection.containsPoint(72, 40) && c.selection.containsPoint(88, 40));
            assertFalse(c.selection.containsPoint(60, 40));
            c.selection.reset();
        });
    }

    @Test
    public void selectionOutlineDrawsItsFirstDarkDashDark() throws Exception {
        PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.RECTANGLE);
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            // Shown before the canvas paints it otherwise, so its dashes start with a dark one.
            ProgramFixture.mouse(c, MouseEvent.MOUSE_PRESSED, 10, 10);
            ProgramFixture.mouse(c, MouseEvent.MOUSE_DRAGGED, 40, 30);
            ProgramFixture.mouse(c, MouseEvent.MOUSE_RELEASED, 40, 30);
            final BufferedImage shot = shown(c);
            // Every pixel on the border of the dragged rectangle from (10,10) to (40,30) must
            // differ from the white paper.
            for (int y = 10; y <= 30; y++)
                for (int x = 10; x <= 40; x++)
                    if (x == 10 || x == 40 || y == 10 || y == 30)
                        assertNotEquals(x + ", " + y, 0xffffffff, shot.getRGB(x, y));
            c.selection.reset();
        });
    }

    @Test
    public void transformSizeFrameDashesFillTheirGapsAndItHasAHandleACorner() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(TrnsTl.class, Color.orange);
        ProgramFixture.onEdt(() -> {
            ((JTabbedPane) c.frame.currentTool.overlay).setSelectedIndex(0);
            final BufferedImage shot = shown(c);
            // Along the top edge, between the corner handles, one dash colour or the other.
            for (int x = 20; x < 100; x++)
                assertNotEquals(x + ", 0", Color.orange.getRGB(), shot.getRGB(x, 0));
            // The resize overlay, read by field name, must carry exactly four point markers.
            assertEquals(4, ((GhostDashLnShapeGraphOvrl) ProgramFixture.field(c.frame.currentTool, "resizeOverlay")).getPointMarkers().size());
        });
    }

    @Test
    public void stampDrawsTheSelectionAndKeepsIt() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            pasteRed(c, 10, 10, 0);
            // The paste at (50,20) covers (55,25) only in the overlay, so the working image stays
            // white there until the stamp; afterwards (55,25) is red, (45,25), left of the paste,
            // stays white, and the selection remains.
            assertEquals(0xffffffff, c.getWorkingImage().getRGB(55, 25));
            f.stampSelectionButton.doClick();
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(55, 25));
            assertEquals(0xffffffff, c.getWorkingImage().getRGB(45, 25));
            assertTrue(c.selection.hasOverlay());
            c.selection.reset();
        });
    }

    @Test
    public void canvasSizeDialogResizesAndFillsWithThePaper() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.blue);
        // The command is queued with invokeLater, and the test waits for the dialog as a JDialog
        // owned by the frame.
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuSetCanvasSizeEllipsis));
        final JDialog d = (JDialog) ProgramFixture.waitForWindow(w -> w instanceof JDialog && w.getOwner() == f);
        ProgramFixture.onEdt(() -> {
            final List<JTextField> fields = new ArrayList<>();
            JButton ok = null;
            // Text fields are gathered in component order, the first taking the width and the
            // second the height; ok ends up as the last JButton found.
            for (Component part : ProgramFixture.components(d.getContentPane())) {
                if (part instanceof JTextField) {
                    fields.add((JTextField) part);
                } else if (part instanceof JButton) {
                    ok = (JButton) part;
                }
            }
            fields.get(0).setText("150");
            fields.get(1).setText("40");
            ok.doClick();
        });
        ProgramFixture.onEdt(() -> {
            assertEquals(150, c.getImageWidth());
            assertEquals(40, c.getImageHeight());
            // Blue paper remains at (100,20), in the area kept from the old image, while (140,20),
            // in the added area, takes the background colour; undo brings back the starting width.
            assertEquals(0xff0000ff, c.getWorkingImage().getRGB(100, 20));
            assertEquals(((Color) f.backgroundColour.paint).getRGB(), c.getWorkingImage().getRGB(140, 20));
            c.undo();
            assertEquals(ProgramFixture.START_WIDTH, c.getImageWidth());
        });
    }

    @Test
    public void zoomComboFitAndActualSize() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            JComboBox combo = null;
            // The zoom combo is told apart from any other combo by its first preset, 2000%.
            for (Component part : ProgramFixture.components(f.getContentPane())) {
                if (part instanceof JComboBox && "2000%".equals(((JComboBox) part).getItemAt(0))) {
                    combo = (JComboBox) part;
                }
            }
            combo.setSelectedItem("300%");
            assertEquals(3f, c.getZoom(), 0f);
            f.zoomFitButton.getButton().doClick();
            final Rectangle view = f.scrollPane.getViewport().getViewRect();
            // Fit zoom is the smaller of the view-to-image ratios in width and height; a 600 x 300
            // view over a 200 x 200 image would give 1.5, which formatZoom shows as 150%.
            final float fit = Math.min(view.width / (float) ProgramFixture.START_WIDTH, view.height / (float) ProgramFixture.START_HEIGHT);
            assertEquals(fit, c.getZoom(), 0.01f);
            assertEquals(ZoomCombo.formatZoom(c.getZoom()), combo.getSelectedItem());
            f.zoomActualButton.getButton().doClick();
            assertEquals(1f, c.getZoom(), 0f);
        });
    }

    @Test
    public void gridShowsFromTwoHundredPercent() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            // At 4x, image pixel 1 starts at canvas x 4, so with the grid on (4,2) lies on a grid
            // line while (6,2), inside a cell, stays white; validate brings the layout up to the
            // new zoom before each painted check.
            c.setZoom(4f);
            f.scrollPane.validate();
            assertEquals(0xffffffff, shown(c).getRGB(4, 2));
            f.gridButton.doClick();
            assertTrue(f.gridOn);
            assertNotEquals(0xffffffff, shown(c).getRGB(4, 2));
            assertEquals(0xffffffff, shown(c).getRGB(6, 2));
            // At 1.5x, below the test's 200%, (3,2), where image pixel 2 begins, must stay white
            // even with the grid on.
            c.setZoom(1.5f);
            f.scrollPane.validate();
            assertEquals(0xffffffff, shown(c).getRGB(3, 2));
            // The second click turns the grid off again.
            f.gridButton.doClick();
        });
    }

    @Test
    public void pixelReadOutShowsThePositionAndColourUnderTheMouse() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            c.getWorkingImage().setRGB(30, 20, 0xff102030);
            ProgramFixture.mouse(c, MouseEvent.MOUSE_MOVED, 30, 20);
        });
        // The read-out's timer shows the latest position a few times a second.
        final String[] shown = {""};
        // Polls up to 100 times, 50 ms apart, until the joined label texts contain " a", the alpha
        // part of the colour read-out.
        for (int i = 0; i < 100 && !shown[0].contains(" a"); i++) {
            Thread.sleep(50);
            ProgramFixture.onEdt(() -> shown[0] = ProgramFixture.components(f.pixelPositionPanel).stream().filter(k -> k instanceof JLabel)
                    .map(k -> ((JLabel) k).getText()).reduce("", (a, b) -> a + "|" + b));
        }
        // 0xff102030 reads as red 16, green 32, blue 48 and alpha 255; reduce puts a "|" before
        // each label text.
        assertEquals("|30, 20|16,32,48 a255", shown[0]);
    }

    /** The canvas as it draws itself. */
    private static BufferedImage shown(final ImCanv c) {
        // The image is the canvas component's size and is painted by the canvas itself, so
        // coordinates are canvas pixels with the zoom and overlays applied.
        final BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = shot.createGraphics();
        c.paint(g);
        g.dispose();
        return shot;
    }

    @Test
    public void importedSelectionIsExportedAgain() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        final File folder = ProgramFixture.folder("selection");
        final BufferedImage red = new BufferedImage(10, 6, BufferedImage.TYPE_INT_ARGB);
        // Only the bottom-right pixel is opaque red and the rest stays transparent, so the
        // exported file can be checked for both.
        red.setRGB(9, 5, 0xffff0000);
        ImageIO.write(red, "png", new File(folder, "in.png"));
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuImportSelectionEllipsis));
        ProgramFixture.choose(new File(folder, "in.png"));
        // The imported image becomes a selection at the origin with its own 10 x 6 size.
        ProgramFixture.onEdt(() -> assertEquals(new Rectangle(0, 0, 10, 6), c.selection.getOverlayBounds()));
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuExportSelectionEllipsis));
        ProgramFixture.choose(new File(folder, "out.png"));
        ProgramFixture.onEdt(() -> c.selection.reset());
        final BufferedImage out = ImageIO.read(new File(folder, "out.png"));
        assertEquals(10, out.getWidth());
        assertEquals(0xffff0000, out.getRGB(9, 5));
        assertEquals(0, out.getRGB(0, 0));
    }

    @Test
    public void fullScreenShowsTheImageAndComesBack() throws Exception {
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.freshCanvas(PlTl.class, Color.orange);
        SwingUtilities.invokeLater(() -> ProgramFixture.command(f, Lang.instance.menuFullScreen));
        final Window full = ProgramFixture.waitForWindow(w -> w instanceof FullScreen);
        ProgramFixture.onEdt(() -> {
            final BufferedImage shot = new BufferedImage(full.getWidth(), full.getHeight(), BufferedImage.TYPE_INT_ARGB);
            full.paint(shot.getGraphics());
            // The full-screen window's centre shows the orange paper; Escape sent to it must close
            // it and leave the frame showing.
            assertEquals(Color.orange.getRGB(), shot.getRGB(full.getWidth() / 2, full.getHeight() / 2));
            full.dispatchEvent(new KeyEvent(full, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        ProgramFixture.onEdt(() -> assertTrue(!full.isShowing() && f.isShowing()));
    }

    @Test
    public void transparencySliderMakesAPastedAreaSeeThrough() throws Exception {
        final HFrm f = ProgramFixture.frame();
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            pasteRed(c, 10, 10, 0);
            final JPanel bar = ProgramFixture.find(f.channelBar.getPanel(), JPanel.class, p -> p instanceof MouseMotionListener);
            // A press and release at half the width of the channel bar's panel set its value
            // before the paste is finished, so (55,25) must no longer be opaque red; the bar is
            // set back to 0 only after finishing.
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, bar.getWidth() / 2, 1, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0L, 0, bar.getWidth() / 2, 1, 1, false, MouseEvent.BUTTON1));
            f.finishSelectionButton.doClick();
            f.channelBar.setValue(0);
            assertNotEquals(0xffff0000, c.getWorkingImage().getRGB(55, 25));
        });
    }

    @Test
    public void invertAndPaintOfAMovedCutSelectionLeavesItsHole() throws Exception {
        final HFrm f = ProgramFixture.frame();
        PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.RECTANGLE);
        // A fresh scissors tool: the tests before end their selections behind its back.
        ProgramFixture.freshCanvas(PlTl.class, Color.white);
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        cutAndMoveRedSquare(c);
        ProgramFixture.onEdt(() -> {
            // Invert-and-paint on the moved cut leaves the square red at (60,5), while its old
            // place (5,5) holds the background colour.
            f.invertPaintButton.doClick();
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(60, 5));
            assertEquals(((Color) f.backgroundColour.paint).getRGB(), c.getWorkingImage().getRGB(5, 5));
            c.selection.reset();
        });
    }
}
