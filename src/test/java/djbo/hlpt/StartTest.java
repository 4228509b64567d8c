/*
 * Four start-up checks. The shared fixture frame is showing with the licence accepted and the
 * image it loaded. A run given a twelve-gigabyte heap still exits with status 0. HpLauncher is
 * started with a PATH holding only a shell script named java, which records the argument list the
 * launcher hands it. A run that declines the licence ends with status 255 and leaves the licence
 * key unstored.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {

    @Test
    public void startClassOpensTheImageNamedByTheArgumentAfterTheLicenceIsAccepted() throws Exception {
        final HFrm frame = ProgramFixture.frame();
        // The settings, the frame and the image captured at start are read on the Swing event
        // thread.
        ProgramFixture.onEdt(() -> {
            assertTrue(PFileManager.getBoolean(PFileManager.licenceAcceptedKey, false));
            assertTrue(frame.isShowing());
            assertEquals(ProgramFixture.START_WIDTH, ProgramFixture.imageAtStart.getWidth());
            assertEquals(ProgramFixture.START_HEIGHT, ProgramFixture.imageAtStart.getHeight());
            // Two pixels from separate regions are sampled, so the content of the loaded image is
            // checked as well as its size.
            assertEquals(0xff2040c0, ProgramFixture.imageAtStart.getRGB(5, 5));
            assertEquals(0xffe0e0e0, ProgramFixture.imageAtStart.getRGB(100, 5));
        });
    }

    @Test
    public void heapAboveNineGigabytesStillAllowsImages() throws Exception {
        // the size limit from the heap once came out negative there, refusing even the first blank image
        final StringBuilder printed = new StringBuilder();
        // Status 0 with the extra "-Xmx12g" argument means the run reached its exit step instead
        // of failing when the first image was made.
        assertEquals(printed.toString(), 0, ProgramFixture.run(ProgramFixture.folder("bigheap"), "exit", printed, "-Xmx12g"));
    }

    @Test
    public void launcherPassesAPathWithSpacesWholeToTheProgramsJvm() throws Exception {
        final File dir = ProgramFixture.folder("launch with spaces");
        // a "java" first on the path that writes down the arguments it was given
        final File java = new File(dir, "java");
        Files.write(java.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"${0%/*}/args\"\n".getBytes());
        assertTrue(java.setExecutable(true));
        final File image = new File(dir, "my image.png");
        final ProcessBuilder launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx64m", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "HpLauncher", image.getPath());
        // PATH holds only this folder, so a plain "java" lookup by the launcher can only find the
        // script.
        launcher.environment().put("PATH", dir.getPath());
        final Process p = launcher.start();
        // The wait is capped at 60 seconds; a launcher still running then is killed and the args
        // comparison below decides the result.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // The expected list is a fixed heap flag, class path and main class, then the image path
        // as one element despite its space.
        assertEquals(Arrays.asList("-Xmx1280M", "-cp", "HeliosPaint.jar", "HeliosPaint", image.getPath()), Files.readAllLines(new File(dir, "args").toPath()));
    }

    @Test
    public void declinedLicenceEndsTheProgramWithNothingRecorded() throws Exception {
        final File home = ProgramFixture.folder("decline");
        final StringBuilder printed = new StringBuilder();
        final int status = ProgramFixture.run(home, "decline", printed);
        // Declining must end the run with status 255, not the 0 of a normal exit.
        assertEquals(printed.toString(), 255, status);
        final File settings = new File(home, PFileManager.getSettingsFileName());
        // Passes if the settings file is absent or its raw text lacks the licence key anywhere.
        assertFalse(settings.exists() && new String(Files.readAllBytes(settings.toPath())).contains(PFileManager.licenceAcceptedKey));
    }
}
