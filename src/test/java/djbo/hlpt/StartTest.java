package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startClassOpensTheImageNamedByTheArgument() throws Exception {
        final HFrm frame = ProgramFixture.frame();
        ProgramFixture.onEdt(() -> {
            assertTrue(frame.isShowing());
            assertEquals(ProgramFixture.START_WIDTH, ProgramFixture.imageAtStart.getWidth());
            assertEquals(ProgramFixture.START_HEIGHT, ProgramFixture.imageAtStart.getHeight());
            assertEquals(0xff2040c0, ProgramFixture.imageAtStart.getRGB(5, 5));
            assertEquals(0xffe0e0e0, ProgramFixture.imageAtStart.getRGB(100, 5));
        });
    }
}
