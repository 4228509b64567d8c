/*
 * Drives a fresh canvas through ProgramFixture and checks it by its pixels and size: a red stroke
 * drawn with the PlTl tool is removed by undo and put back by redo, and one zoom step in makes the
 * preferred width the image width times the new zoom, rounded up.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;

import org.junit.Test;

public class CanvasTest {

    @Test
    public void strokeIsUndoneAndRedone() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        ProgramFixture.onEdt(() -> c.setPrimaryColour(Color.red, false));
        // The drag passes through (10,10), (20,10) and (30,10), so after redo both checked points
        // must be opaque red again.
        ProgramFixture.drag(c, 10, 10, 20, 10, 30, 10);
        ProgramFixture.onEdt(() -> {
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(20, 10));
            c.undo();
            assertEquals(0xffffffff, c.getWorkingImage().getRGB(20, 10));
            assertEquals(0xffffffff, c.getWorkingImage().getRGB(10, 10));
            c.redo();
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(20, 10));
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(30, 10));
        });
    }

    @Test
    public void zoomStepChangesShownSize() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(PlTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            final Dimension before = c.getPreferredSize();
            c.zoomStep(true, 1);
            final Dimension after = c.getPreferredSize();
            assertTrue(c.getZoom() > 1f);
            assertTrue(after.width > before.width && after.height > before.height);
            assertEquals((int) Math.ceil(c.getImageWidth() * c.getZoom()), after.width);
        });
    }
}
