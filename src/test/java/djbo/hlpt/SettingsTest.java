package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Point;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void savedSettingIsReadBackByAFreshLoad() throws Exception {
        // The fixture's start points the home folder, where the file goes, at a new folder.
        ProgramFixture.frame();
        PFileManager.setColour("test_colour", new Color(10, 20, 30, 40));
        PFileManager.setPoint("test_point", new Point(-3, 7));
        PFileManager.save(false);
        PFileManager.setString("test_unsaved", "x");
        PFileManager.load();
        assertEquals(new Color(10, 20, 30, 40), PFileManager.getColour("test_colour", null));
        assertEquals(new Point(-3, 7), PFileManager.getPoint("test_point", null));
        assertNull(PFileManager.getString("test_unsaved", null));
    }

    @Test
    public void rangedReadsClampOrFallBack() {
        PFileManager.setInt("test_int", 500);
        assertEquals(255, PFileManager.getIntInRange("test_int", 3, 0, 255));
        PFileManager.setString("test_int", "not a number");
        assertEquals(3, PFileManager.getIntInRange("test_int", 3, 0, 255));
        PFileManager.setFloat("test_float", -2f);
        assertEquals(0.5f, PFileManager.getFloatInRange("test_float", 1f, 0.5f, 4f), 0f);
    }
}
