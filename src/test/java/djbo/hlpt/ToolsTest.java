package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.junit.Test;

/** One short test a tool: used on the canvas as the program joins them, checking the pixels. */
public class ToolsTest {

    private static final int WHITE = 0xffffffff, RED = 0xffff0000, BLUE = 0xff0000ff;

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
        ProgramFixture.onEdt(() -> { c.selection.reset(); c.setPrimaryColour(Color.red, false); });
        return c;
    }

    /**
     * White with blue rectangles {x0, y0, x1, y1} and red paint; the tool is chosen afresh after
     * the setting (null for none) is stored, so it reads that setting and the image.
     */
    private static ImCanv blueOnWhite(Class<? extends Tl> tool, String key, boolean on, int[]... blue) throws Exception {
        final ImCanv c = redPaintOnWhite(PipTl.class);
        ProgramFixture.onEdt(() -> {
            for (int[] r : blue)
                for (int y = r[1]; y < r[3]; y++)
                    for (int x = r[0]; x < r[2]; x++)
                        c.getWorkingImage().setRGB(x, y, BLUE);
            c.setImage(c.getWorkingImage(), true, false, false, 'n');
            if (key != null)
                PFileManager.setBoolean(key, on);
            c.frame.selectToolByClassName(tool.getName());
        });
        return c;
    }

    /** A control the tool built for its options panel. */
    private static Object control(Object tool, String name) throws Exception {
        Field f = tool.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tool);
    }

    @Test
    public void lineToolDrawsStraightLineAndUndoTakesItBack() throws Exception {
        final ImCanv c = redPaintOnWhite(LnTl.class);
        ProgramFixture.drag(c, 10, 20, 40, 25, 60, 20);
        ProgramFixture.onEdt(() -> {
            // The line runs from the press to the release, not through the drag point.
            assertEquals(RED, c.getWorkingImage().getRGB(35, 20));
            assertEquals(WHITE, c.getWorkingImage().getRGB(40, 25));
            // Enter goes to the tool without an error.
            c.frame.actionPerformed(new ActionEvent(c.frame, 0, "Enter"));
            c.undo();
            assertEquals(0, changedPixels(c, WHITE));
        });
    }

    @Test
    public void shapeToolPaintsRectangleOutline() throws Exception {
        PFileManager.setInt("shape_tool_kind", Shps.RECTANGLE);
        PFileManager.setBoolean("shape_tool_filled", false);
        final ImCanv c = redPaintOnWhite(ShpTl.class);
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
        ProgramFixture.drag(c, 20, 20, 40, 20);
        ProgramFixture.onEdt(() -> assertEquals(RED, c.getWorkingImage().getRGB(30, 20)));
        final ImCanv e = redPaintOnWhite(ErsTl.class);
        ProgramFixture.drag(e, 20, 20, 40, 20);
        // The eraser stamps where each mouse step lands.
        ProgramFixture.onEdt(() -> assertTrue((e.getWorkingImage().getRGB(40, 20) >>> 24) < 255));
        final ImCanv h = redPaintOnWhite(HighBrshTl.class);
        ProgramFixture.drag(h, 20, 20, 40, 20);
        ProgramFixture.onEdt(() -> assertNotEquals(WHITE, h.getWorkingImage().getRGB(30, 20)));
    }

    @Test
    public void paintCanFillsTheArea() throws Exception {
        final ImCanv c = redPaintOnWhite(PntCnTl.class);
        ProgramFixture.drag(c, 5, 5);
        Thread.sleep(300);
        ProgramFixture.onEdt(() -> assertEquals(0, changedPixels(c, RED)));
    }

    @Test
    public void scissorsSelectTheDraggedRectangle() throws Exception {
        PFileManager.setInt("scissors_outline_shape", ScsTlShpHelper.RECTANGLE);
        final ImCanv c = redPaintOnWhite(ScsTl.class);
        ProgramFixture.drag(c, 10, 10, 30, 20, 40, 30);
        Thread.sleep(300);
        ProgramFixture.onEdt(() -> {
            assertTrue(c.selection.hasOverlay());
            assertEquals(new Rectangle(10, 10, 31, 21), c.selection.getOverlay().getBounds());
        });
    }

    @Test
    public void compareAndGrabSelectsWhatTheLastStrokeChanged() throws Exception {
        final ImCanv c = redPaintOnWhite(PlTl.class);
        ProgramFixture.drag(c, 20, 30, 50, 30);
        ProgramFixture.onEdt(() -> {
            assertEquals(RED, c.getWorkingImage().getRGB(35, 30));
            c.frame.selectToolByClassName(CmpTl.class.getName());
        });
        ProgramFixture.drag(c, 5, 5);
        Thread.sleep(300);
        ProgramFixture.onEdt(() -> {
            assertTrue(c.selection.hasOverlay());
            Rectangle b = c.selection.getOverlay().getBounds();
            assertTrue(b.contains(20, 30) && b.contains(50, 30) && !b.contains(5, 5));
        });
    }

    @Test
    public void textToolTypesText() throws Exception {
        final ImCanv c = redPaintOnWhite(TxtTl.class);
        ProgramFixture.drag(c, 10, 30);
        ProgramFixture.onEdt(() -> {
            for (char ch : "Hi".toCharArray())
                c.frame.currentTool.onKey(new KeyEvent(c, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, ch));
            c.frame.currentTool.applyPending(true);
            assertTrue(changedPixels(c, WHITE) > 10);
        });
    }

    @Test
    public void pipettePicksThePixelColour() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(PipTl.class, Color.green);
        ProgramFixture.onEdt(() -> c.setPrimaryColour(Color.red, false));
        ProgramFixture.drag(c, 10, 10);
        ProgramFixture.onEdt(() -> assertEquals(Color.green, c.primaryPaint.paint));
    }

    @Test
    public void lineToolCtrlKeepsTheLineLevel() throws Exception {
        final ImCanv c = redPaintOnWhite(LnTl.class);
        ProgramFixture.onEdt(() -> c.ctrlDown = true);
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
        ProgramFixture.drag(c, 60, 40);
        ProgramFixture.onEdt(() -> {
            assertTrue(changedPixels(c, WHITE) > 0);
            c.undo();
            assertEquals(0, changedPixels(c, WHITE));
        });
    }

    @Test
    public void wandGrabsTheReachableAreaOrEverySimilarPixel() throws Exception {
        for (boolean local : new boolean[] {true, false}) {
            final ImCanv c = blueOnWhite(WndTl.class, "scissors_wand_sel_local", local,
                    new int[] {10, 10, 20, 20}, new int[] {60, 10, 70, 20});
            ProgramFixture.drag(c, 15, 15);
            ProgramFixture.onEdt(() -> assertEquals(new Rectangle(10, 10, local ? 10 : 60, 10),
                    c.selection.getOverlay().getBounds()));
        }
    }

    @Test
    public void lassoTightensOntoTheEnclosedShape() throws Exception {
        final ImCanv c = blueOnWhite(LasTl.class, null, false, new int[] {40, 30, 60, 50});
        ProgramFixture.drag(c, 30, 20, 70, 20, 70, 60, 30, 60, 30, 21);
        ProgramFixture.onEdt(() -> assertEquals(new Rectangle(40, 30, 20, 20), c.selection.getOverlay().getBounds()));
    }

    @Test
    public void paintCanCrossesDiagonalGapsOnlyWithEightNeighbours() throws Exception {
        for (boolean eight : new boolean[] {false, true}) {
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
            final JComboBox combo = (JComboBox) control(tool, "filterCombo");
            for (int i = 0; i < combo.getItemCount(); i++)
                if (combo.getItemAt(i) instanceof InvFilt)
                    combo.setSelectedIndex(i);
            ((JButton) control(tool, "applyButton")).doClick();
        });
        Thread.sleep(1000);
        ProgramFixture.onEdt(() -> {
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
        PFileManager.setInt("chan_grad_to_rgb_rel0", -255);
        final ImCanv c = blueOnWhite(GradTl.class, null, false);
        ProgramFixture.onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof TrDialog && w.isShowing())
                    clickApply(w);
            assertEquals(WHITE, c.getWorkingImage().getRGB(0, 40));
            assertEquals(0xff00ffff, c.getWorkingImage().getRGB(119, 40));
            c.undo();
            assertEquals(WHITE, c.getWorkingImage().getRGB(119, 40));
        });
    }

    private static void clickApply(java.awt.Container parent) {
        for (java.awt.Component k : parent.getComponents())
            if (k instanceof JButton && ((JButton) k).getText().equals(Lang.instance.applyLabel.replace(":", "")))
                ((JButton) k).doClick();
            else if (k instanceof java.awt.Container)
                clickApply((java.awt.Container) k);
    }

    @Test
    public void transformResizesFlipsAndRotatesAndUndoTakesEachBack() throws Exception {
        final ImCanv c = blueOnWhite(TrnsTl.class, null, false, new int[] {0, 0, 30, 80});
        final Tl tool = c.frame.currentTool;
        ProgramFixture.onEdt(() -> ((JTabbedPane) tool.overlay).setSelectedIndex(0));
        // The bottom-right handle dragged to (60, 40), then Enter applies the size.
        ProgramFixture.drag(c, 120, 80, 90, 60, 60, 40);
        ProgramFixture.onEdt(() -> {
            c.frame.actionPerformed(new ActionEvent(c.frame, 0, "Enter"));
            assertEquals(60, c.getWorkingImage().getWidth());
            assertEquals(40, c.getWorkingImage().getHeight());
            c.undo();
            ((HIconSingleClickBtn) control(tool, "flipHorizBtn")).click();
            assertEquals(BLUE, c.getWorkingImage().getRGB(119, 0));
            assertEquals(WHITE, c.getWorkingImage().getRGB(0, 0));
            c.undo();
            ((JTabbedPane) tool.overlay).setSelectedIndex(2);
            ((TrnsTl) tool).actionPerformed(new ActionEvent(control(tool, "rotateCtrl"), 0, ""));
            assertEquals(80, c.getWorkingImage().getWidth());
            c.undo();
            assertEquals(120, c.getWorkingImage().getWidth());
            assertEquals(BLUE, c.getWorkingImage().getRGB(0, 0));
        });
    }

    @Test
    public void transformPerspectiveMovesACorner() throws Exception {
        final ImCanv c = blueOnWhite(TrnsTl.class, null, false, new int[] {0, 0, 120, 80});
        ProgramFixture.onEdt(() -> ((JTabbedPane) c.frame.currentTool.overlay).setSelectedIndex(4));
        ProgramFixture.drag(c, 120, 0, 100, 20);
        ProgramFixture.onEdt(() -> {
            c.frame.actionPerformed(new ActionEvent(c.frame, 0, "Enter"));
            assertNotEquals(BLUE, c.getWorkingImage().getRGB(c.getWorkingImage().getWidth() - 3, 3));
            assertEquals(BLUE, c.getWorkingImage().getRGB(5, 40));
        });
    }
}
