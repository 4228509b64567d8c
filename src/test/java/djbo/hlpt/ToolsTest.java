package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** One short test a tool: used on the canvas as the program joins them, checking the pixels. */
public class ToolsTest {

    private static final int WHITE = 0xffffffff, RED = 0xffff0000;

    private static int changedPixels(ImCanv c, int colour) {
        BufferedImage im = c.getImage();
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

    @Test
    public void lineToolDrawsStraightLineAndUndoTakesItBack() throws Exception {
        final ImCanv c = redPaintOnWhite(LnTl.class);
        ProgramFixture.drag(c, 10, 20, 40, 25, 60, 20);
        ProgramFixture.onEdt(() -> {
            // The line runs from the press to the release, not through the drag point.
            assertEquals(RED, c.getImage().getRGB(35, 20));
            assertEquals(WHITE, c.getImage().getRGB(40, 25));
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
            assertEquals(RED, c.getImage().getRGB(30, 10));
            assertEquals(RED, c.getImage().getRGB(10, 25));
            assertEquals(WHITE, c.getImage().getRGB(30, 25));
            assertEquals(WHITE, c.getImage().getRGB(60, 25));
        });
    }

    @Test
    public void brushesPaintEraseAndHighlight() throws Exception {
        ImCanv c = redPaintOnWhite(PntBrshTl.class);
        ProgramFixture.drag(c, 20, 20, 40, 20);
        ProgramFixture.onEdt(() -> assertEquals(RED, c.getImage().getRGB(30, 20)));
        final ImCanv e = redPaintOnWhite(ErsTl.class);
        ProgramFixture.drag(e, 20, 20, 40, 20);
        // The eraser stamps where each mouse step lands.
        ProgramFixture.onEdt(() -> assertTrue((e.getImage().getRGB(40, 20) >>> 24) < 255));
        final ImCanv h = redPaintOnWhite(HighBrshTl.class);
        ProgramFixture.drag(h, 20, 20, 40, 20);
        ProgramFixture.onEdt(() -> assertNotEquals(WHITE, h.getImage().getRGB(30, 20)));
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
        ProgramFixture.onEdt(() -> c.frame.selectToolByClassName(CmpTl.class.getName()));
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
}
