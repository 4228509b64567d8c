/*
 * Drives the painting tools on a canvas from ProgramFixture: a tool is chosen through the frame,
 * fed mouse drags, typed keys, commands or button clicks, and then pixels of the working image or
 * bounds of the selection overlay are checked. The helpers build a white canvas with red primary
 * paint, optionally with blue rectangles, and store a PFileManager setting before the tool is
 * chosen so the tool reads it. Settings are program-wide, so tests that depend on one store it
 * before choosing the tool. Many tests end with undo to check that the tool's change was recorded
 * as one step. Swing state is touched only inside onEdt.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** One short test a tool: used on the canvas as the program joins them, checking the pixels. */
public class ToolsTest {

    /**
     * Opaque ARGB values in the form getRGB returns them; the top byte 0xff is full alpha.
     */
    private static final int WHITE = 0xffffffff, RED = 0xffff0000, BLUE = 0xff0000ff;

    /**
     * Compares every pixel of the working image with colour; 0 means the whole image is that
     * colour, as after a full fill or after undo brings back the white background.
     */
    private static int changedPixels(ImCanv c, int colour) {
        BufferedImage im = c.getWorkingImage();
        int n = 0;
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < im.getWidth(); x++)
                if (im.getRGB(x, y) != colour)
                    n++;
        return n;
    }

    private static ImCanv redPaintOnWhite(Class<? extends Tl> tool) throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(tool, Color.white);
        // Clears any selection left on the canvas and makes red the primary paint.
        ProgramFixture.onEdt(() -> { c.selection.reset(); c.setPrimaryColour(Color.red, false); });
        return c;
    }

    /**
     * White with blue rectangles {x0, y0, x1, y1} and red paint; the tool is chosen afresh after
     * the setting (null for none) is stored, so it reads that setting and the image.
     */
    private static ImCanv blueOnWhite(Class<? extends Tl> tool, String key, boolean on, int[]... blue) throws Exception {
        // The canvas is set up with PipTl; the requested tool is chosen only at the end, after the
        // image and setting are in place.
        final ImCanv c = redPaintOnWhite(PipTl.class);
        ProgramFixture.onEdt(() -> {
            // Rectangles are half-open: {0, 0, 30, 80} colours x 0 to 29 and y 0 to 79.
            for (int[] r : blue)
                for (int y = r[1]; y < r[3]; y++)
                    for (int x = r[0]; x < r[2]; x++)
                        c.getWorkingImage().setRGB(x, y, BLUE);
            // The edited image is handed back to the canvas through setImage before any tool reads
            // it.
            c.setImage(c.getWorkingImage(), true, false, false, 'n');
            if (key != null)
                PFileManager.setBoolean(key, on);
            c.frame.selectToolByClassName(tool.getName());
        });
        return c;
    }

    @Test
    public void lineToolDrawsStraightLineAndUndoTakesItBack() throws Exception {
        final ImCanv c = redPaintOnWhite(LnTl.class);
        ProgramFixture.drag(c, 10, 20, 40, 25, 60, 20);
        ProgramFixture.onEdt(() -> {
            // The line runs from the press to the release, not through the drag point.
            assertEquals(RED, c.getWorkingImage().getRGB(35, 20));
            assertEquals(WHITE, c.getWorkingImage().getRGB(40, 25));
            c.undo();
            // No pixel differs from white after one undo, so the whole line was a single undoable
            // step.
            assertEquals(0, changedPixels(c, WHITE));
        });
    }

    @Test
    public void shapeToolPaintsRectangleOutline() throws Exception {
        // Kind and fill are stored before redPaintOnWhite chooses ShpTl, so the tool reads them.
        PFileManager.setInt("shape_tool_kind", Shps.RECTANGLE);
        PFileManager.setBoolean("shape_tool_filled", false);
        final ImCanv c = redPaintOnWhite(ShpTl.class);
        // Press at (10, 10), release at (50, 40): (30, 10) lies on the top edge, (10, 25) on the
        // left edge, (30, 25) inside stays white for an outline, and (60, 25) is past the right
        // edge at x 50.
        ProgramFixture.drag(c, 10, 10, 30, 30, 50, 40);
        ProgramFixture.onEdt(() -> {
            assertEquals(RED, c.getWorkingImage().getRGB(30, 10));
            assertEquals(RED, c.getWorkingImage().getRGB(10, 25));
            assertEquals(WHITE, c.getWorkingImage().getRGB(30, 25));
            assertEquals(WHITE, c.getWorkingImage().getRGB(60, 25));
        });
    }

    @Test
    public void brushesPaintEraseAndHighlight() throws Exception {
        ImCanv c = redPaintOnWhite(PntBrshTl.class);
        // Drag from (20, 20) to (40, 20); the midpoint (30, 20) must be painted.
        ProgramFixture.drag(c, 20, 20, 40, 20);
        ProgramFixture.onEdt(() -> assertEquals(RED, c.getWorkingImage().getRGB(30, 20)));
        final ImCanv e = redPaintOnWhite(ErsTl.class);
        ProgramFixture.drag(e, 20, 20, 40, 20);
        // The eraser's drag is one joined stroke: it erases between the mouse steps too.
        ProgramFixture.onEdt(() -> assertTrue((e.getWorkingImage().getRGB(30, 20) >>> 24) < 255));
        final ImCanv h = redPaintOnWhite(HighBrshTl.class);
        ProgramFixture.drag(h, 20, 20, 40, 20);
        // The highlight only needs to change the pixel, not to match red.
        ProgramFixture.onEdt(() -> assertNotEquals(WHITE, h.getWorkingImage().getRGB(30, 20)));
    }

    @Test
    public void paintCanFillsTheArea() throws Exception {
        final ImCanv c = redPaintOnWhite(PntCnTl.class);
        // A single point is a click at (5, 5); on plain white the fill must turn every pixel red,
        // so none differs from RED.
        ProgramFixture.drag(c, 5, 5);
        ProgramFixture.onEdt(() -> assertEquals(0, changedPixels(c, RED)));
    }

    @Test
    public void scissorsSelectTheDraggedRectangle() throws Exception {
        PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.RECTANGLE);
        final ImCanv c = redPaintOnWhite(ScsTl.class);
        ProgramFixture.drag(c, 10, 10, 30, 20, 40, 30);
        ProgramFixture.onEdt(() -> {
            assertTrue(c.selection.hasOverlay());
            // Press at (10, 10), release at (40, 30): the bounds include both end pixels, 40 - 10
            // + 1 = 31 wide and 30 - 10 + 1 = 21 high.
            assertEquals(new Rectangle(10, 10, 31, 21), c.selection.getOverlay().getBounds());
        });
    }

    @Test
    public void pipettePicksThePixelColour() throws Exception {
        // The canvas is green; picking at (10, 10) must replace the red primary paint with green.
        final ImCanv c = ProgramFixture.freshCanvas(PipTl.class, Color.green);
        ProgramFixture.onEdt(() -> c.setPrimaryColour(Color.red, false));
        ProgramFixture.drag(c, 10, 10);
        ProgramFixture.onEdt(() -> assertEquals(Color.green, c.primaryPaint.paint));
    }

    @Test
    public void lineToolCtrlKeepsTheLineLevel() throws Exception {
        final ImCanv c = redPaintOnWhite(LnTl.class);
        // ctrlDown is set on the canvas directly and cleared before the assertions, so it doesn't
        // stay on.
        ProgramFixture.onEdt(() -> c.ctrlDown = true);
        // Release at (60, 24) with ctrl held keeps the line on y 20, so (58, 20) is red and (58,
        // 24) stays white.
        ProgramFixture.drag(c, 10, 20, 60, 24);
        ProgramFixture.onEdt(() -> {
            c.ctrlDown = false;
            assertEquals(RED, c.getWorkingImage().getRGB(58, 20));
            assertEquals(WHITE, c.getWorkingImage().getRGB(58, 24));
        });
    }

    @Test
    public void copyBrushCopiesFromTheMarkedPoint() throws Exception {
        final ImCanv c = blueOnWhite(CpyBrshTl.class, null, false, new int[] {0, 0, 30, 80});
        // The first click at (10, 10) marks the source inside the blue block; the stroke from (80,
        // 40) to (90, 40) then copies blue onto white until undo.
        ProgramFixture.drag(c, 10, 10);
        ProgramFixture.drag(c, 80, 40, 90, 40);
        ProgramFixture.onEdt(() -> {
            assertEquals(BLUE, c.getWorkingImage().getRGB(85, 40));
            c.undo();
            assertEquals(WHITE, c.getWorkingImage().getRGB(85, 40));
        });
    }

    @Test
    public void sprayCanSpraysOnAShortClick() throws Exception {
        final ImCanv c = redPaintOnWhite(SpCnTl.class);
        // Press and release at one point with no drag step in between.
        ProgramFixture.drag(c, 60, 40);
        ProgramFixture.onEdt(() -> {
            assertTrue(changedPixels(c, WHITE) > 0);
            c.undo();
            assertEquals(0, changedPixels(c, WHITE));
        });
    }

    @Test
    public void wandGrabsTheReachableAreaOrEverySimilarPixel() throws Exception {
        // Local true must take only the clicked 10 by 10 block; false must take both same-coloured
        // blocks, so the bounds run from x 10 to 70, 60 wide.
        for (boolean local : new boolean[] {true, false}) {
            final ImCanv c = blueOnWhite(WndTl.class, "scissors_wand_sel_local", local,
                    new int[] {10, 10, 20, 20}, new int[] {60, 10, 70, 20});
            ProgramFixture.drag(c, 15, 15);
            ProgramFixture.onEdt(() -> assertEquals(new Rectangle(10, 10, local ? 10 : 60, 10),
                    c.selection.getOverlay().getBounds()));
        }
        // In the Saturation channel every grey is alike (saturation 0), the darker block too.
        final ImCanv g = blueOnWhite(PipTl.class, null, false);
        ProgramFixture.onEdt(() -> {
            for (int y = 0; y < 80; y++)
                for (int x = 0; x < 120; x++)
                    g.getWorkingImage().setRGB(x, y, x < 20 ? 0xff404040 : 0xff808080);
            g.setImage(g.getWorkingImage(), true, false, false, 'n');
            PFileManager.setBoolean("scissors_wand_sel_local", false);
            g.frame.selectToolByClassName(WndTl.class.getName());
            ((BaseAraSlMvTl) g.frame.currentTool).channelHelper.channelSelector.setSelectedIndex(3);
        });
        // A click on the lighter grey at (60, 40) must take the whole 120 by 80 image, darker
        // block included.
        ProgramFixture.drag(g, 60, 40);
        ProgramFixture.onEdt(() -> {
            // The bounds are read and the selector put back to index 0 before asserting, so a
            // failure doesn't leave the channel changed; null when nothing was selected.
            final Rectangle taken = g.selection.hasOverlay() ? g.selection.getOverlay().getBounds() : null;
            ((BaseAraSlMvTl) g.frame.currentTool).channelHelper.channelSelector.setSelectedIndex(0);
            assertEquals(new Rectangle(0, 0, 120, 80), taken);
        });
    }

    @Test
    public void lassoTightensOntoTheEnclosedShape() throws Exception {
        final ImCanv c = blueOnWhite(LasTl.class, null, false, new int[] {40, 30, 60, 50});
        // The drag loops around the blue square at x 40 to 59, y 30 to 49, from (30, 20) through
        // four corners back to (30, 40); the selection must shrink to the square's 20 by 20
        // bounds.
        ProgramFixture.drag(c, 30, 20, 70, 20, 70, 60, 30, 60, 30, 40);
        ProgramFixture.onEdt(() -> assertEquals(new Rectangle(40, 30, 20, 20), c.selection.getOverlay().getBounds()));
    }

    @Test
    public void paintCanCrossesDiagonalGapsOnlyWithEightNeighbours() throws Exception {
        for (boolean eight : new boolean[] {false, true}) {
            // The canvas is plain white with PntCnTl already chosen; the diagonal is drawn
            // afterwards.
            final ImCanv c = blueOnWhite(PntCnTl.class, "paint_can_neigh_8", eight);
            ProgramFixture.onEdt(() -> {
                for (int i = 0; i < 80; i++)
                    c.getWorkingImage().setRGB(i, i, BLUE);
            });
            ProgramFixture.drag(c, 50, 5);
            ProgramFixture.onEdt(() -> assertEquals(eight ? RED : WHITE, c.getWorkingImage().getRGB(2, 60)));
        }
    }

    @Test
    public void colourEffectsApplyAnEffectAndUndoTakesItBack() throws Exception {
        final ImCanv c = blueOnWhite(ColEffTl.class, null, false, new int[] {0, 0, 30, 80});
        ProgramFixture.onEdt(() -> {
            final Tl tool = c.frame.currentTool;
            // ProgramFixture.field reads the tool's fields by name; if several items are InvFilt,
            // the last one stays selected.
            final JComboBox combo = (JComboBox) ProgramFixture.field(tool, "filterCombo");
            for (int i = 0; i < combo.getItemCount(); i++)
                if (combo.getItemAt(i) instanceof InvFilt)
                    combo.setSelectedIndex(i);
            ((JButton) ProgramFixture.field(tool, "applyButton")).doClick();
        });
        ProgramFixture.onEdt(() -> {
            // Blue 0xff0000ff must become 0xffffff00, each colour byte flipped with alpha kept.
            assertEquals(0xffffff00, c.getWorkingImage().getRGB(0, 0));
            c.undo();
            assertEquals(BLUE, c.getWorkingImage().getRGB(0, 0));
        });
    }

    @Test
    public void gradientWindowFadesTheRedAcrossTheImage() throws Exception {
        ProgramFixture.frame();
        PFileManager.setInt("chan_grad_model", 0);
        PFileManager.setBoolean("chan_grad_absolute", false);
        PFileManager.setInt("chan_grad_shape", 0);
        PFileManager.setInt("chan_grad_from_rgb_rel0", 0);
        // The stored settings give the fade a start of 0 and an end of -255 before GradTl is
        // chosen.
        PFileManager.setInt("chan_grad_to_rgb_rel0", -255);
        final ImCanv c = blueOnWhite(GradTl.class, null, false);
        // Choosing GradTl opens a TrDialog; its button labelled Lang.instance.applyLabel applies
        // the fade.
        final Window gradient = ProgramFixture.waitForWindow(w -> w instanceof TrDialog);
        ProgramFixture.onEdt(() -> {
            ProgramFixture.find(gradient, JButton.class, b -> Lang.instance.applyLabel.equals(b.getText())).doClick();
            assertEquals(WHITE, c.getWorkingImage().getRGB(0, 40));
            // The left edge stays white while x 119 becomes 0xff00ffff, white with its red byte
            // brought to 0.
            assertEquals(0xff00ffff, c.getWorkingImage().getRGB(119, 40));
            c.undo();
            assertEquals(WHITE, c.getWorkingImage().getRGB(119, 40));
        });
    }

    @Test
    public void transformResizesFlipsAndRotatesAndUndoTakesEachBack() throws Exception {
        final ImCanv c = blueOnWhite(TrnsTl.class, null, false, new int[] {0, 0, 30, 80});
        final Tl tool = c.frame.currentTool;
        // Tab 0 is selected before the handle drag below.
        ProgramFixture.onEdt(() -> ((JTabbedPane) tool.overlay).setSelectedIndex(0));
        // The bottom-right handle dragged to (60, 40), then Enter applies the size.
        ProgramFixture.drag(c, 120, 80, 90, 60, 60, 40);
        ProgramFixture.onEdt(() -> {
            // The Enter command applies the size: 120 by 80 becomes 60 by 40.
            ProgramFixture.command(c.frame, "Enter");
            assertEquals(60, c.getWorkingImage().getWidth());
            assertEquals(40, c.getWorkingImage().getHeight());
            c.undo();
            ((HIconSingleClickBtn) ProgramFixture.field(tool, "flipHorizBtn")).click();
            // After undo and a horizontal flip the blue block at x 0 to 29 moves to x 90 to 119,
            // so (119, 0) is blue and (0, 0) white.
            assertEquals(BLUE, c.getWorkingImage().getRGB(119, 0));
            assertEquals(WHITE, c.getWorkingImage().getRGB(0, 0));
            c.undo();
            ((JTabbedPane) tool.overlay).setSelectedIndex(2);
            ((TrnsTl) tool).actionPerformed(new ActionEvent(ProgramFixture.field(tool, "rotateCtrl"), 0, ""));
            // The rotation, triggered with rotateCtrl as the event source, makes the width the old
            // height, 80; undo gives back 120 and blue at (0, 0).
            assertEquals(80, c.getWorkingImage().getWidth());
            c.undo();
            assertEquals(120, c.getWorkingImage().getWidth());
            assertEquals(BLUE, c.getWorkingImage().getRGB(0, 0));
        });
    }

    @Test
    public void transformPerspectiveMovesACorner() throws Exception {
        final ImCanv c = blueOnWhite(TrnsTl.class, null, false, new int[] {0, 0, 120, 80});
        // Tab 4, then the top-right corner at (120, 0) is dragged to (100, 20).
        ProgramFixture.onEdt(() -> ((JTabbedPane) c.frame.currentTool.overlay).setSelectedIndex(4));
        ProgramFixture.drag(c, 120, 0, 100, 20);
        ProgramFixture.onEdt(() -> {
            ProgramFixture.command(c.frame, "Enter");
            // Near the moved corner the pixel is no longer blue, while the left side at (5, 40)
            // keeps it.
            assertNotEquals(BLUE, c.getWorkingImage().getRGB(c.getWorkingImage().getWidth() - 3, 3));
            assertEquals(BLUE, c.getWorkingImage().getRGB(5, 40));
            // The corners left in place keep the last column and row.
            assertEquals(120, c.getWorkingImage().getWidth());
            assertEquals(80, c.getWorkingImage().getHeight());
        });
    }

    /**
     * KEY_TYPED events must carry VK_UNDEFINED as key code; each character goes straight to the
     * current tool's onKey.
     */
    private static void type(ImCanv c, String text) {
        for (char ch : text.toCharArray())
            c.frame.currentTool.onKey(new KeyEvent(c, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, ch));
    }

    @Test
    public void textToolClickOutsideTheTextPaintsItAndStartsNewText() throws Exception {
        final ImCanv c = redPaintOnWhite(TxtTl.class);
        // The click at (10, 30) starts text, "Hi" is typed, and the click at (80, 10) outside it
        // must paint it (more than 10 non-white pixels) and start new text there.
        ProgramFixture.drag(c, 10, 30);
        ProgramFixture.onEdt(() -> type(c, "Hi"));
        ProgramFixture.drag(c, 80, 10);
        ProgramFixture.onEdt(() -> {
            assertTrue(changedPixels(c, WHITE) > 10);
            type(c, "Hi");
            // applyPending(true) commits the second text so the pixels right of x 75 can be
            // counted.
            c.frame.currentTool.applyPending(true);
            int right = 0;
            for (int x = 75; x < 120; x++)
                for (int y = 0; y < 80; y++)
                    if (c.getWorkingImage().getRGB(x, y) != WHITE)
                        right++;
            assertTrue(right > 10);
        });
    }

    @Test
    public void textToolEscapeDropsTheText() throws Exception {
        final ImCanv c = redPaintOnWhite(TxtTl.class);
        ProgramFixture.drag(c, 10, 30);
        ProgramFixture.onEdt(() -> {
            type(c, "Hi");
            // After the Escape command, applying leaves the image all white, so the typed text was
            // dropped.
            ProgramFixture.command(c.frame, "Escape");
            c.frame.currentTool.applyPending(true);
            assertEquals(0, changedPixels(c, WHITE));
        });
    }

    @Test
    public void paintCanBleedsByTheChosenBrightnessOrSaturation() throws Exception {
        for (int chan : new int[] {2, 3}) {
            final ImCanv c = blueOnWhite(PipTl.class, null, false, new int[] {0, 0, 30, 80});
            ProgramFixture.onEdt(() -> {
                PFileManager.setInt("paint_can_bleed_col_chan", chan);
                c.frame.selectToolByClassName(PntCnTl.class.getName());
            });
            // The click at (60, 40) is on white; the fill may spread into the blue block at x 0 to
            // 29.
            ProgramFixture.drag(c, 60, 40);
            // Blue is as bright as white (brightness 2) but fully saturated (saturation 3).
            ProgramFixture.onEdt(() -> assertEquals(chan == 2 ? RED : BLUE, c.getWorkingImage().getRGB(10, 40)));
        }
    }

    @Test
    public void wandSelectionMovesWhenDragged() throws Exception {
        final ImCanv c = blueOnWhite(WndTl.class, "scissors_wand_sel_local", true, new int[] {10, 10, 20, 20});
        ProgramFixture.drag(c, 15, 15);
        // The first click selects the block at x 10 to 19, y 10 to 19; dragging from (15, 15) to
        // (35, 25) moves it by (20, 10), so its bounds start at (30, 20).
        ProgramFixture.drag(c, 15, 15, 25, 20, 35, 25);
        ProgramFixture.onEdt(() -> assertEquals(new Rectangle(30, 20, 10, 10), c.selection.getOverlay().getBounds()));
    }

    @Test
    public void scissorsCutATriangleWithThePolygonShapeOfThreeSides() throws Exception {
        final ImCanv c = redPaintOnWhite(PipTl.class);
        ProgramFixture.onEdt(() -> {
            PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.POLYGON);
            PFileManager.setInt("scissors_outline_shape_sides", 3);
            c.frame.selectToolByClassName(ScsTl.class.getName());
        });
        // Drag from (10, 10) to (50, 50) with the three-sided polygon shape.
        ProgramFixture.drag(c, 10, 10, 30, 30, 50, 50);
        ProgramFixture.onEdt(() -> {
            // The top middle and bottom middle of the box are inside, its top corners and a
            // left-middle point are not.
            assertTrue(c.selection.containsPoint(30, 12) && c.selection.containsPoint(30, 48));
            assertTrue(!c.selection.containsPoint(12, 12) && !c.selection.containsPoint(48, 12) && !c.selection.containsPoint(14, 30));
        });
    }

    @Test
    public void transformSkewAsksAboutTheSizeItMakes() throws Exception {
        final ImCanv c = blueOnWhite(TrnsTl.class, null, false, new int[] {0, 0, 120, 80});
        final Tl tool = c.frame.currentTool;
        // A one-element array lets the lambda hand the button out of the event thread.
        final HIconSingleClickBtn[] skew = new HIconSingleClickBtn[1];
        ProgramFixture.onEdt(() -> {
            ((JTabbedPane) tool.overlay).setSelectedIndex(3);
            ((JTextField) ProgramFixture.field(tool, "hSkewField")).setText("20");
            ((JTextField) ProgramFixture.field(tool, "vSkewField")).setText("0");
            skew[0] = (HIconSingleClickBtn) ProgramFixture.field(tool, "skewBtn");
        });
        // invokeLater, not onEdt, because the click opens a modal question that blocks until
        // answered; this thread then finds and answers it.
        SwingUtilities.invokeLater(() -> skew[0].click());
        // Waits for a JDialog whose first content component is a JOptionPane.
        final JOptionPane q = (JOptionPane) ((JDialog) ProgramFixture.waitForWindow(w -> w instanceof JDialog
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)).getContentPane().getComponent(0);
        final String[] message = new String[1];
        ProgramFixture.onEdt(() -> {
            message[0] = (String) q.getMessage();
            // Setting the pane's value to Lang.instance.enlargeCanvas answers the question.
            q.setValue(Lang.instance.enlargeCanvas);
        });
        // Polls up to 100 times at 20 ms, about two seconds, for the width to leave 120.
        for (int i = 0; i < 100 && c.getImageWidth() == 120; i++)
            Thread.sleep(20);
        ProgramFixture.onEdt(() -> {
            assertNotEquals(120, c.getImageWidth());
            // The question must have named the size the canvas ended with, as "width x height".
            assertTrue(message[0], message[0].contains(c.getImageWidth() + " x " + c.getImageHeight()));
        });
    }

    @Test
    public void compareAndGrabLeavesTheUnchangedInsideOfAnOutline() throws Exception {
        PFileManager.setInt("shape_tool_kind", Shps.ELLIPSE);
        PFileManager.setBoolean("shape_tool_filled", false);
        final ImCanv c = redPaintOnWhite(ShpTl.class);
        // An ellipse outline is dragged from (20, 10) to (80, 70), then CmpTl is chosen and
        // clicked at (5, 5).
        ProgramFixture.drag(c, 20, 10, 50, 40, 80, 70);
        ProgramFixture.onEdt(() -> c.frame.selectToolByClassName(CmpTl.class.getName()));
        ProgramFixture.drag(c, 5, 5);
        ProgramFixture.onEdt(() -> {
            int x = 0;
            // Scans row 40 from x 0 to the first non-white pixel, the outline's left edge.
            while (c.getWorkingImage().getRGB(x, 40) == WHITE)
                x++;
            // The outline's left edge is grabbed, the unchanged middle is not.
            assertTrue(x < 30 && c.selection.containsPoint(x, 40));
            assertTrue(!c.selection.containsPoint(50, 40));
        });
    }

    @Test
    public void brushToolOptionsAllShowInTheWindow() throws Exception {
        final HFrm f = ProgramFixture.frame();
        // For each tool, its density or strength bar's panel must be showing and lie wholly inside
        // the frame's content pane.
        for (final Class<? extends Tl> tool : Arrays.asList(SpCnTl.class, ErsTl.class, CpyBrshTl.class)) {
            ProgramFixture.onEdt(() -> {
                f.selectToolByClassName(tool.getName());
                // validate lays out the newly shown options before their bounds are read.
                f.validate();
                final Object bar = ProgramFixture.field(f.currentTool, tool == SpCnTl.class ? "densityBar" : "strengthBar");
                final JPanel p = bar instanceof ColChannelBar ? ((ColChannelBar) bar).getPanel() : ((ColChannelValueRangeBar) bar).getPanel();
                // The panel's bounds are converted to content-pane coordinates before the
                // containment check.
                final Rectangle r = SwingUtilities.convertRectangle(p.getParent(), p.getBounds(), f.getContentPane());
                assertTrue(tool.getName() + " " + r, p.isShowing() && new Rectangle(f.getContentPane().getSize()).contains(r));
            });
        }
    }

    @Test
    public void copyBrushGuideRunsFromTheMouseToTheMarkedSource() throws Exception {
        final ImCanv c = blueOnWhite(CpyBrshTl.class, null, false);
        // The click at (50, 40) marks the source; moving to (80, 60) then places the guide.
        ProgramFixture.drag(c, 50, 40);
        ProgramFixture.onEdt(() -> {
            ProgramFixture.mouse(c, MouseEvent.MOUSE_MOVED, 80, 60);
            final Line2D guide = (Line2D) ProgramFixture.field(ProgramFixture.field(c.frame.currentTool, "guideOverlay"), "shape");
            // Both guide ends sit at pixel centres, offset by 0.5.
            assertEquals(new Point2D.Double(80.5, 60.5), guide.getP1());
            assertEquals(new Point2D.Double(50.5, 40.5), guide.getP2());
        });
    }

    @Test
    public void paintCanRefillsANarrowerFillWhenThePaintFillIsLowered() throws Exception {
        final ImCanv c = redPaintOnWhite(PipTl.class);
        ProgramFixture.onEdt(() -> {
            for (int y = 0; y < 80; y++)
                for (int x = 0; x < 120; x++)
                    c.getWorkingImage().setRGB(x, y, 0xff000000 | x * 2 * 0x010101);
            c.setImage(c.getWorkingImage(), true, false, false, 'n');
            PFileManager.setBoolean("paint_can_repaint_bleed", true);
            PFileManager.setInt("paint_can_colour_bleed", 40);
            PFileManager.setInt("paint_can_bleed_col_chan", 0);
            c.frame.selectToolByClassName(PntCnTl.class.getName());
        });
        ProgramFixture.drag(c, 60, 40);
        // Lowering toleranceSlider to 20 after the fill at 40 must redo the fill with the narrower
        // range.
        ProgramFixture.onEdt(() -> ((javax.swing.JSlider) ProgramFixture.field(c.frame.currentTool, "toleranceSlider")).setValue(20));
        // Grey 90 is within 40 of the grey 120 clicked on, not within 20: the refill gives it back.
        ProgramFixture.onEdt(() -> assertEquals(0xff5a5a5a, c.getWorkingImage().getRGB(45, 40)));
    }

    @Test
    public void lassoAtFullToleranceKeepsTheFallbackSelection() throws Exception {
        final ImCanv c = blueOnWhite(PipTl.class, null, false, new int[] {40, 30, 60, 50});
        ProgramFixture.onEdt(() -> {
            PFileManager.setInt("scissors_lasso", 255);
            c.frame.selectToolByClassName(LasTl.class.getName());
        });
        // Everything is within 255 of the white seed; the retry at the lowest tolerance selects.
        ProgramFixture.drag(c, 30, 20, 70, 20, 70, 60, 30, 60, 30, 40);
        // The selection must be the blue square's 20 by 20 bounds, the same as at the default
        // tolerance.
        ProgramFixture.onEdt(() -> assertEquals(new Rectangle(40, 30, 20, 20), c.selection.getOverlay().getBounds()));
    }

    @Test
    public void transformResizesAfterTheZoomChanged() throws Exception {
        final ImCanv c = blueOnWhite(TrnsTl.class, null, false, new int[] {0, 0, 30, 80});
        ProgramFixture.onEdt(() -> {
            ((JTabbedPane) c.frame.currentTool.overlay).setSelectedIndex(0);
            // Zooming in and back to 1 before the handle drag; the resize must still reach width
            // 60.
            c.setZoom(2f);
            c.setZoom(1f);
        });
        ProgramFixture.drag(c, 120, 80, 90, 60, 60, 40);
        ProgramFixture.onEdt(() -> {
            ProgramFixture.command(c.frame, "Enter");
            assertEquals(60, c.getWorkingImage().getWidth());
        });
    }
}
