package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

/**
 * The program's settings, kept as text in one properties file. The file lives in the user's home
 * folder, or beside the program when the settings are saved there for portable use; a file beside
 * the program is the one read when both exist. A read returns its default when the key is missing
 * or its text does not parse, and the ranged reads clamp into their range. Writing null removes
 * the key.
 */
final class PFileManager {

    /** Recorded only when the user accepts the licence. */
    static final String licenceAcceptedKey = "licence_accepted";

    private static final String settingsFileName = "hlpt_settings.properties";

    private static final Properties settings = new Properties();

    /** The file the settings were read from, null when there was none. */
    private static File loadedFile;

    private PFileManager() {
    }

    /**
     * The folder of the running program (the folder holding its jar, or its class folder), or the
     * working directory when that cannot be found. It ends with a separator.
     */
    static String getAppDir() {

        String dir;
        try {
            // Any failure here (no code source, a location that is not a file URI) falls to the
            // working directory.
            File location = new File(PFileManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Run from a jar the location is the jar file, so its folder is taken; from a class
            // folder it is the folder itself.
            dir = (location.isFile() ? location.getParentFile() : location).getPath();
        }
        catch (Exception ex) {
            dir = System.getProperty("user.dir");
        }
        // The trailing separator lets getProgramFolderFile append the file name directly.
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    static String getSettingsFileName() {
        return settingsFileName;
    }

    private static File getHomeFile() {
        return new File(System.getProperty("user.home"), settingsFileName);
    }

    private static File getProgramFolderFile() {
        return new File(getAppDir() + settingsFileName);
    }

    /**
     * Replaces the settings with those of the file beside the program, or else of the file in the
     * home folder; with neither the settings are empty. A file that cannot be read is moved aside.
     */
    static void load() {

        // Cleared first so no key of an earlier load survives.
        settings.clear();
        File file = getProgramFolderFile();
        // The file beside the program wins; the home folder file is only tried when it is absent.
        if (!file.isFile()) {
            file = getHomeFile();
        }
        // Recorded before reading, so renamePropertiesFile can move this file aside when the read
        // fails.
        loadedFile = file.isFile() ? file : null;
        if (loadedFile != null) {
            try {
                InputStream in = new FileInputStream(loadedFile);
                try {
                    settings.load(in);
                }
                finally {
                    in.close();
                }
            }
            catch (Exception ex) {
                // A read that fails part way may have loaded some keys; renamePropertiesFile
                // clears them.
                renamePropertiesFile(ex);
            }
        }
    }

    /**
     * Writes the settings beside the program when inProgramFolder is set, else in the home folder.
     * Empty settings (after deleteSettings) write no file, so the next start begins with defaults.
     */
    static void save(boolean inProgramFolder) {

        // With nothing to write, an existing file is left as it is.
        if (settings.isEmpty()) {
            return;
        }
        File file = inProgramFolder ? getProgramFolderFile() : getHomeFile();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                settings.store(out, null);
            }
            finally {
                out.close();
            }
        }
        catch (Exception ex) {
            // Save failures are otherwise silent; the settings in memory stay.
            if (HFrm.debugLogging) {
                ErrorLogger.logWithCause("Error saving settings to " + file, ex);
            }
        }
    }

    /**
     * Forgets every setting and deletes the settings files in the home folder and beside the
     * program, so the next start begins with the defaults.
     */
    static void deleteSettings() {

        settings.clear();
        // The results of delete are ignored; a missing file is not an error.
        getHomeFile().delete();
        getProgramFolderFile().delete();
    }

    /** Deletes the settings file beside the program; the settings in memory stay. */
    static void deleteProgramFolderSettings() {
        getProgramFolderFile().delete();
    }

    /**
     * Moves the file the settings were read from aside to the same name with ".err" added, noting
     * the cause at its end, and forgets the settings, so the next start begins clean.
     */
    static void renamePropertiesFile(Throwable cause) {

        settings.clear();
        if (loadedFile != null) {
            File errFile = new File(loadedFile.getPath() + ".err");
            // An older .err file is removed first so it does not block the rename.
            errFile.delete();
            // The note is only appended when the move worked. It is written as a "#" line, which
            // Properties reads as a comment, so the .err file still loads.
            if (loadedFile.renameTo(errFile) && (cause != null)) {
                // A failure to append the note is ignored; the file has already been moved.
                try {
                    Writer w = new FileWriter(errFile, true);
                    try {
                        w.write(System.getProperty("line.separator") + "# " + cause + System.getProperty("line.separator"));
                    }
                    finally {
                        w.close();
                    }
                }
                catch (Exception ex) {
                }
            }
            // Forgotten even when the rename failed, so a second call does nothing to the file.
            loadedFile = null;
        }
    }

    static boolean hasKey(String key) {
        return settings.containsKey(key);
    }

    static String getString(String key, String def) {
        return settings.getProperty(key, def);
    }

    static void setString(String key, String value) {

        if (value == null) {
            settings.remove(key);
        }
        else {
            settings.setProperty(key, value);
        }
    }

    static boolean getBoolean(String key, boolean def) {

        // A missing key reads as "", which matches neither word and gives def. Case and
        // surrounding spaces are ignored.
        String value = settings.getProperty(key, "").trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        return value.equalsIgnoreCase("false") ? false : def;
    }

    static void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    static int getInt(String key, int def) {

        try {
            // A missing key parses "" and so gives def.
            return Integer.parseInt(settings.getProperty(key, "").trim());
        }
        catch (NumberFormatException ex) {
            return def;
        }
    }

    /** The stored int clamped to min..max. */
    static int getIntInRange(String key, int def, int min, int max) {
        // The default is clamped too. Example: stored 300 with range 0..255 gives 255.
        return Math.max(min, Math.min(max, getInt(key, def)));
    }

    /** Bytes are written with setInt. */
    static byte getByteInRange(String key, byte def, byte min, byte max) {
        // The clamped int lies within min..max, both bytes, so the cast back loses nothing.
        return (byte) getIntInRange(key, def, min, max);
    }

    /** Ints and bytes alike. */
    static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    /** The stored float clamped to min..max. */
    static float getFloatInRange(String key, float def, float min, float max) {

        // A missing or unparsable value keeps def, which is then clamped like a stored one.
        float value = def;
        try {
            value = Float.parseFloat(settings.getProperty(key, "").trim());
        }
        catch (NumberFormatException ex) {
        }
        return Math.max(min, Math.min(max, value));
    }

    static void setFloat(String key, float value) {
        setString(key, String.valueOf(value));
    }

    /** A colour is stored as its ARGB value. */
    static Color getColour(String key, Color def) {

        try {
            // The alpha byte is kept. getRGB values are signed, so opaque white is stored as "-1".
            return new Color(Integer.parseInt(settings.getProperty(key, "").trim()), true);
        }
        catch (NumberFormatException ex) {
            return def;
        }
    }

    static void setColour(String key, Color colour) {
        // A null colour removes the key.
        setString(key, (colour == null) ? null : String.valueOf(colour.getRGB()));
    }

    /** The two ints of a value stored as "a,b", or null. */
    private static int[] getIntPair(String key) {

        // A missing key splits "" into one part and gives null; so does any count other than two,
        // as in "1,2,3".
        String[] parts = settings.getProperty(key, "").split(",");
        try {
            return (parts.length == 2) ? new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())} : null;
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    /** A point is stored as "x,y". */
    static Point getPoint(String key, Point def) {

        int[] xy = getIntPair(key);
        return (xy == null) ? def : new Point(xy[0], xy[1]);
    }

    static void setPoint(String key, Point point) {
        setString(key, (point == null) ? null : point.x + "," + point.y);
    }

    /** A size is stored as "width,height". */
    static Dimension getDimension(String key, Dimension def) {

        int[] size = getIntPair(key);
        return (size == null) ? def : new Dimension(size[0], size[1]);
    }

    static void setDimension(String key, Dimension size) {
        setString(key, (size == null) ? null : size.width + "," + size.height);
    }

    /**
     * Reads a paint written by putPaint or setColour: a colour from its ARGB value, a texture by
     * loading the image at its stored path through the frame. With applyAlpha the paint gets the
     * given alpha (0..255) in place of its own. A missing key, or a texture that cannot be loaded,
     * gives the default colour, or null when that is null.
     */
    static PrecalcedPnt getPaint(String key, Color def, boolean applyAlpha, int alpha, HFrm frame) {

        Color colour = def;
        // Read without a default, so a missing key can be told from a stored value.
        String value = settings.getProperty(key);
        if (value != null) {
            try {
                // The value is tried as an ARGB int first; anything that does not parse is taken
                // as an image path.
                colour = new Color(Integer.parseInt(value.trim()), true);
            }
            catch (NumberFormatException ex) {
                Image image = frame.loadImage(new File(value), false, false);
                if (image != null) {
                    BufferedImage texture = ImUtils.toArgb(image, frame);
                    int w = texture.getWidth();
                    int h = texture.getHeight();
                    // With alpha 255 the texture is used as loaded.
                    if (applyAlpha && (alpha != 255)) {
                        texture = ImUtils.drawLayer(w, h, texture, 0, 0, null, true, alpha / 255f, null, null);
                    }
                    // The path is kept with the paint so putPaint can store it again.
                    return PrecalcedPnt.create(new TexturePaint(texture, new Rectangle2D.Float(0, 0, w, h)), value);
                }
            }
        }
        // Reached with a null colour when the key is missing or the texture failed to load and def
        // is null.
        if (colour == null) {
            return null;
        }
        if (applyAlpha) {
            // The given alpha replaces the colour's own. Example: 0x80FF0000 with alpha 255 gives
            // 0xFFFF0000.
            colour = new Color((colour.getRGB() & 0xFFFFFF) | (alpha << 24), true);
        }
        return PrecalcedPnt.create(colour, Boolean.FALSE);
    }

    /**
     * A texture paint is stored by its texture path (a texture with no path removes the key), a
     * colour by its ARGB value.
     */
    static void putPaint(String key, PrecalcedPnt paint) {

        // A null texture path reaches setString as null and removes the key.
        if (paint instanceof PrecalcedTxtrePnt) {
            setString(key, ((PrecalcedTxtrePnt) paint).texturePath);
        }
        else {
            // Any paint that is not a texture paint is taken to hold a Color.
            setColour(key, (Color) paint.paint);
        }
    }
}
