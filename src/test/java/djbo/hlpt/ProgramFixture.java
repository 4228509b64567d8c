package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Starts the program once per test run, as its users start it: through the start class with an
 * image path, accepting the licence in the dialog of the first start; and the helpers that find
 * its windows and controls. Needs a display (xvfb-run).
 */
final class ProgramFixture {

    /**
     * The start image and every fresh canvas are START_WIDTH by START_HEIGHT.
     */
    static final int START_WIDTH = 120;
    static final int START_HEIGHT = 80;
    static File startImage;
    /** A copy of the canvas image as the program showed it right after the start. */
    static BufferedImage imageAtStart;
    /**
     * One program instance per JVM, shared by all tests and set up lazily in frame().
     */
    private static HFrm frame;

    private ProgramFixture() {
    }

    static synchronized HFrm frame() throws Exception {
        if (frame == null) {
            // A new temporary home, so the program finds no earlier settings and shows the licence
            // dialog of a first start.
            final File home = Files.createTempDirectory("hlpt-home").toFile();
            // Must be set before the program starts, since the settings file is kept in this home.
            System.setProperty("user.home", home.getPath());
            startImage = new File(home, "start.png");
            final BufferedImage image = new BufferedImage(START_WIDTH, START_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < START_HEIGHT; y++) {
                for (int x = 0; x < START_WIDTH; x++) {
                    image.setRGB(x, y, x < START_WIDTH / 2 ? 0xff2040c0 : 0xffe0e0e0);
                }
            }
            ImageIO.write(image, "png", startImage);
            frame = start("Accept", startImage.getPath());
            onEdt(() -> {
                final BufferedImage shown = frame.canvas.getWorkingImage();
                imageAtStart = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_ARGB);
                // Drawn into a new image, so later changes to the canvas leave imageAtStart as it
                // was.
                imageAtStart.getGraphics().drawImage(shown, 0, 0, null);
            });
        }
        return frame;
    }

    /**
     * Starts the program through its start class, as its users do, answering the licence dialog
     * that a first start shows with the button named (null: no dialog is expected).
     */
    private static HFrm start(final String licenceAnswer, final String... args) throws Exception {
        if (licenceAnswer != null) {
            // Started before main is invoked, so the dialog can be answered while main is still
            // starting.
            new Thread(() -> {
                try {
                    final Window licence = waitForWindow(w -> w instanceof Dialog && ((Dialog) w).getTitle().startsWith(Lang.instance.disclaimer));
                    onEdt(() -> find(licence, JButton.class, b -> licenceAnswer.equals(b.getText())).doClick());
                } catch (Exception e) {
                    // Only printed: a failure on this thread cannot fail the test itself.
                    e.printStackTrace();
                }
            }).start();
        }
        // Reflection, because HeliosPaint is in the unnamed package and cannot be imported from a
        // named one.
        Class.forName("HeliosPaint").getMethod("main", String[].class).invoke(null, (Object) args);
        return (HFrm) waitForWindow(w -> w instanceof HFrm);
    }

    /** Runs the code on the event thread and waits, passing on its failures. */
    static void onEdt(final ThrowingRunnable code) throws Exception {
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Caught here so the original throwable is rethrown, not the
                // InvocationTargetException that invokeAndWait would wrap it in. Must not be
                // called on the event thread, where invokeAndWait throws an Error.
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] instanceof Exception) {
            // Rethrown as it is, so assertion errors fail the test with their own message.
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
            // The tool is chosen before the image is set.
            f.selectToolByClassName(tool.getName());
            f.canvas.setImage(image, true, false, false, 'n');
            // At zoom 1, mouse coordinates equal image pixels.
            f.canvas.setZoom(1f);
        });
        return f.canvas;
    }

    /** A left-button press at the first point, drags through the others, and a release at the last. */
    static void drag(final ImCanv canvas, final int... xy) throws Exception {
        onEdt(() -> {
            mouse(canvas, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
            // xy holds x, y pairs and needs an even length of at least 2. With one pair, the press
            // and the release fall on the same point.
            for (int i = 2; i < xy.length; i += 2) {
                mouse(canvas, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
            }
            mouse(canvas, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
        });
    }

    static void mouse(final ImCanv canvas, final int id, final int x, final int y) {
        // A release carries no button-down mask, as a real one would.
        final int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Runs one menu command as the menus and buttons do. */
    static void command(final HFrm f, final String command) {
        f.actionPerformed(new ActionEvent(f, 0, command));
    }

    /** A field of an object, whatever its access. */
    static Object field(final Object o, final String name) throws Exception {
        // getDeclaredField looks only in the object's own class; a field declared in a superclass
        // throws NoSuchFieldException.
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Every component below the root. */
    static List<Component> components(final Container root) {
        // Pre-order, parent before children. It also descends into Swing's inner parts, such as
        // spinner editors.
        final List<Component> all = new ArrayList<>();
        for (int i = 0; i < root.getComponentCount(); i++) {
            all.add(root.getComponent(i));
            if (root.getComponent(i) instanceof Container) {
                all.addAll(components((Container) root.getComponent(i)));
            }
        }
        return all;
    }

    static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> match) {
        for (Component c : components(root)) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
        }
        // Returns the first match in components' order.
        throw new AssertionError("no " + type.getSimpleName());
    }

    static JMenuItem menuItem(final HFrm f, final String text) {
        for (int m = 0; m < f.getJMenuBar().getMenuCount(); m++) {
            final JMenu menu = f.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                // getItem gives null for separators. Only top-level items are searched, not
                // submenus.
                if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
                    return menu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Waits (off the event thread) for a showing window the test matches. */
    static Window waitForWindow(final Predicate<Window> match) throws InterruptedException {
        // Polls about 10 s (100 times, 100 ms each). Sleeping here would stall the event thread.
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

    /** Waits for a modal dialog of the program, then presses its button with the given text. */
    static String answer(final String button) throws Exception {
        final Window dialog = waitForWindow(w -> w instanceof Dialog && ((Dialog) w).isModal());
        final String[] text = new String[1];
        onEdt(() -> {
            // Joins every label's text without separators, read before the button closes the
            // dialog.
            text[0] = components((Container) dialog).stream().filter(c -> c instanceof JLabel)
                    .map(c -> ((JLabel) c).getText()).filter(t -> t != null).reduce("", (a, b) -> a + b);
            find((Container) dialog, JButton.class, b -> button.equals(b.getText())).doClick();
        });
        return text[0];
    }

    /** Waits for the program's file dialog, and chooses the file in it. */
    static void choose(final File file) throws Exception {
        final Window dialog = waitForWindow(w -> w instanceof Dialog && components((Container) w).stream().anyMatch(c -> c instanceof JFileChooser));
        onEdt(() -> {
            final JFileChooser chooser = find((Container) dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** A new folder beside the program's start image (in the test run's home folder). */
    static File folder(final String prefix) throws Exception {
        // frame() sets startImage.
        frame();
        return Files.createTempDirectory(startImage.getParentFile().toPath(), prefix).toFile();
    }

    /** The settings file that a program run with the home folder given wrote. */
    static Properties storedSettings(final File home) throws Exception {
        final Properties settings = new Properties();
        final FileInputStream in = new FileInputStream(new File(home, PFileManager.getSettingsFileName()));
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return settings;
    }

    /**
     * Runs the program in a JVM of its own, with the home folder given and any further JVM
     * options, through the script of {@link #main}; returns its exit status, with what it printed.
     */
    static int run(final File home, final String script, final StringBuilder printed, final String... options) throws Exception {
        final File out = new File(home, script + ".out");
        // Not headless: the child needs a display. It gets its own user.home.
        final List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false", "-Duser.home=" + home));
        command.addAll(Arrays.asList(options));
        // Takes the surefire class path when surefire runs the tests, otherwise this JVM's class
        // path.
        command.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), ProgramFixture.class.getName(), script));
        final Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // After 60 s the child is killed and awaited, so exitValue cannot throw.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        // Decoded with the platform's default charset.
        printed.append(new String(Files.readAllBytes(out.toPath())));
        return p.exitValue();
    }

    /**
     * The scripts that end the program, so they run in a JVM of their own: "decline" declines the
     * licence at a first start; "exit" accepts it, draws and leaves by File > Exit without saving;
     * "undo-off" ticks Settings > Disable undo redo, chooses the colour effects tool and exits;
     * "reset" starts again (no licence dialog), prints whether undo is still off, ticks Reset
     * settings and exits.
     */
    public static void main(final String[] args) throws Exception {
        try {
            if (args[0].equals("decline")) {
                start("Decline");
            }
            // "reset" expects a home whose licence was already accepted, so no dialog is waited
            // for.
            final HFrm f = start(args[0].equals("reset") ? null : "Accept");
            if (args[0].equals("undo-off")) {
                // invokeLater rather than onEdt: the click is expected to open a modal dialog that
                // holds the event call until it closes, and answer must press OK meanwhile from
                // this thread.
                SwingUtilities.invokeLater(() -> f.disableUndoRedoMenuItem.doClick());
                // The look and feel's own OK text, so the match holds in any locale.
                answer(UIManager.getString("OptionPane.okButtonText"));
                onEdt(() -> f.selectToolByClassName(ColEffTl.class.getName()));
            } else {
                onEdt(() -> f.selectToolByClassName(PlTl.class.getName()));
                // Draws a line, so there is unsaved work when the program exits.
                drag(f.canvas, 10, 10, 40, 10);
                onEdt(() -> System.out.println("undo off: " + f.disableUndoRedoMenuItem.isSelected() + ", undo enabled: " + ((JMenuItem) field(f, "undoMenuItem")).isEnabled()));
                onEdt(() -> f.clearSettingsMenuItem.setSelected(args[0].equals("reset")));
            }
            // invokeLater for the same reason: Exit may ask about saving in a modal dialog.
            SwingUtilities.invokeLater(() -> menuItem(f, Lang.instance.menuExit).doClick());
            if (!args[0].equals("undo-off")) {
                System.out.println("asked: " + answer(UIManager.getString("OptionPane.noButtonText")));
            }
            // Gives the program time to end the JVM itself. Status 2 is reached only if it does
            // not.
            Thread.sleep(10000);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(2);
    }

    /**
     * Lets lambdas passed to onEdt throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
