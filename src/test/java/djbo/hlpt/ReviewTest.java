package djbo.hlpt;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.ActionEvent;

import org.junit.Test;

public class ReviewTest {

    @Test
    public void pastedSelectionKeepsItsTransparency() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ScsTl.class, Color.white);
        final HFrm f = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> {
            for (int y = 10; y <= 20; y++) {
                for (int x = 10; x <= 20; x++) {
                    c.getImage().setRGB(x, y, 0x800000ff);
                }
            }
        });
        ProgramFixture.drag(c, 10, 10, 15, 15, 20, 20);
        ProgramFixture.onEdt(() -> f.actionPerformed(new ActionEvent(f, 0, Lang.instance.copy)));
        ProgramFixture.onEdt(() -> f.actionPerformed(new ActionEvent(f, 0, Lang.instance.paste)));
        ProgramFixture.onEdt(() -> {
            assertEquals(0x800000ff, c.selection.getWorkingImage().getRGB(0, 0));
            c.finishSelection(false);
        });
    }
}
