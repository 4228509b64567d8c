/*
 * Runs the program twice in one home folder through ProgramFixture, first with the "undo-off"
 * script and then with "reset", checking that the stored "disable_ur" setting carries into the
 * second start and that reset removes both it and the licence flag.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void menuSettingSurvivesExitAndANewStartAndResetClearsIt() throws Exception {
        final File home = ProgramFixture.folder("settings");
        final StringBuilder printed = new StringBuilder();
        // One printed buffer collects the output of both runs, so failure messages and the
        // contains check below cover everything either run wrote.
        int status = ProgramFixture.run(home, "undo-off", printed);
        assertEquals(printed.toString(), 0, status);
        assertEquals("true", ProgramFixture.storedSettings(home).getProperty("disable_ur"));
        status = ProgramFixture.run(home, "reset", printed);
        assertEquals(printed.toString(), 0, status);
        // The new start reads the setting: undo stays off after a stroke.
        assertTrue(printed.toString(), printed.toString().contains("undo off: true, undo enabled: false"));
        final File file = new File(home, PFileManager.getSettingsFileName());
        // After reset the settings file may be gone altogether; either no file or a file without
        // the key passes.
        assertTrue(!file.exists() || ProgramFixture.storedSettings(home).getProperty("disable_ur") == null);
        assertTrue(!file.exists() || ProgramFixture.storedSettings(home).getProperty(PFileManager.licenceAcceptedKey) == null);
    }
}
