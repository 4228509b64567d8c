package djbo.hlpt;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test run, as its users start it: through the start class with an
 * image path, after the test's own call has accepted the licence. Needs a display (xvfb-run).
 */
final class ProgramFixture {

    static final int START_WIDTH = 120;
    static final int START_HEIGHT = 80;
    static File startImage;
    /** A copy of the canvas image as the program showed it right after the start. */
    static BufferedImage imageAtStart;
    private static HFrm frame;

    private ProgramFixture() {
    }

    static synchronized HFrm frame() throws Exception {
        if (frame == null) {
            final File home = Files.createTempDirectory("hlpt-home").toFile();
            System.setProperty("user.home", home.getPath());
            Class.forName("djbo.hlpt.HFrm");
            PFileManager.setString("app_version", "1.6");
            PFileManager.setBoolean(PFileManager.licenceAcceptedKey, true);
            startImage = new File(home, "start.png");
            final BufferedImage image = new BufferedImage(START_WIDTH, START_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < START_HEIGHT; y++) {
                for (int x = 0; x < START_WIDTH; x++) {
                    image.setRGB(x, y, x < START_WIDTH / 2 ? 0xff2040c0 : 0xffe0e0e0);
                }
            }
            ImageIO.write(image, "png", startImage);
            Class.forName("HeliosPaint").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {startImage.getPath()});
            for (int i = 0; i < 200 && frame == null; i++) {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof HFrm && f.isShowing()) {
                        frame = (HFrm) f;
                    }
                }
                Thread.sleep(50);
            }
            onEdt(() -> {
                final BufferedImage shown = frame.canvas.getWorkingImage();
                imageAtStart = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_ARGB);
                imageAtStart.getGraphics().drawImage(shown, 0, 0, null);
            });
        }
        return frame;
    }

    /** Runs the code on the event thread and waits, passing on its failures. */
    static void onEdt(final ThrowingRunnable code) throws Exception {
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /** A fresh opaque image of one colour on the canvas, zoom 1, no selection, the given tool chosen. */
    static ImCanv freshCanvas(final Class<? extends Tl> tool, final Color fill) throws Exception {
        final HFrm f = frame();
        onEdt(() -> {
            final BufferedImage image = new BufferedImage(START_WIDTH, START_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < START_HEIGHT; y++) {
                for (int x = 0; x < START_WIDTH; x++) {
                    image.setRGB(x, y, fill.getRGB());
                }
            }
            f.selectToolByClassName(tool.getName());
            f.canvas.setImage(image, true, false, false, 'n');
            f.canvas.setZoom(1f);
        });
        return f.canvas;
    }

    /** A left-button press at the first point, drags through the others, and a release at the last. */
    static void drag(final ImCanv canvas, final int... xy) throws Exception {
        onEdt(() -> {
            mouse(canvas, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
            for (int i = 2; i < xy.length; i += 2) {
                mouse(canvas, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
            }
            mouse(canvas, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
        });
    }

    static void mouse(final ImCanv canvas, final int id, final int x, final int y) {
        final int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
