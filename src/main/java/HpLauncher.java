/*
 * Starts the paint program after two checks. It refuses Java specification versions 1.0 to 1.4
 * with a console message and a dialog. If this JVM's maximum heap is below the first listed size,
 * it relaunches the program as a child JVM from its own jar with an explicit -Xmx. The child's
 * standard output is scanned for heap-reservation errors, and each failure retries with the next
 * smaller size. When a child runs, this process waits for it and then exits. When every size
 * fails, or no java command can be started, the program's main method runs in this JVM instead.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public final class HpLauncher {
    private HpLauncher() {
    }

    public static void main(String[] args) {
        // Heap sizes in MB, tried from largest down: 1280, 1024, 880, 688, 384 and 128; reaching
        // the last one is also where relaunching gives up.
        final int[] memorySizes = {1024 + 256, 1024, 512 + 256 + 64 + 32 + 16, 512 + 128 + 32 + 16, 256 + 128, 128};
        final String os = System.getProperty("os.name");
        final boolean onMac = os != null && os.toLowerCase().startsWith("mac os");
        final String jvmVersion = System.getProperty("java.specification.version");
        // Compares "1.4", "1.3" down to "1.0" with the specification version; a later value such
        // as "1.5" or "1.8", or null, matches none and passes.
        for (int v = 5 - 1; v >= 0; v--) {
            if (new StringBuffer().append("1.").append(v).toString().equals(jvmVersion)) {
                final String upgradeUrl;
                if (onMac) {
                    upgradeUrl = "http://www.apple.com/macosx/features/java";
                } else {
                    upgradeUrl = "http://java.com/download";
                }
                final String br = System.getProperty("line.separator");
                final String message = new StringBuffer().append("HeliosPaint is designed to run on Java version 1.5")
                        .append(br).append("(Java 2 Platform Standard Edition Runtime Environment Version 5.0) or greater. ")
                        .append(br).append(br).append("Java version ").append(jvmVersion).append(" is installed on this machine and is too old. ")
                        .append(br)
                        .append("To upgrade your Java please visit website ").append(upgradeUrl).append(br).append(br)
                        .append("For additional help with HeliosPaint please visit website http://www.imageeditor.example").toString();
                System.err.println();
                System.err.println("Error:");
                System.err.println(message);
                System.err.println();
                // The dialog blocks until it is dismissed, so the console text appears first and
                // the exit follows only after the user closes it.
                JOptionPane.showMessageDialog(null, message, "Installed Java version too old", JOptionPane.INFORMATION_MESSAGE);
                System.exit(-1);
            }
        }
        // currentIndex and foundMemoryInMB persist across both java commands, so a retry with the
        // second command resumes at the size the first had reached.
        int currentIndex = 0;
        int foundMemoryInMB = memorySizes[currentIndex];
        final int smallestMemorySize = memorySizes[memorySizes.length - 1];
        // Becomes true only once a child ran without reporting a heap error; it decides between
        // exiting and running in this JVM.
        boolean startNewProcess = false;
        // Holds the last IOException, printed only if the program then falls back to running in
        // this JVM.
        Throwable ex = null;
        // Restart in a separate JVM with a larger heap, stepping down through the sizes when the JVM refuses one
        if (Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0 < foundMemoryInMB - 10) {
            // For example, a 64 MB maximum gives 64 < 1280 - 10, so the relaunch starts at
            // -Xmx1280M, while a maximum of about 1270 MB or more skips it; starting true lets the
            // first command run.
            boolean tryNextCommand = true;
            BufferedReader reader = null;
            // Each argument stays one command element, so a path with spaces reaches the child whole
            final List params = new ArrayList();
            if (args != null) {
                params.addAll(Arrays.asList(args));
            }
            // Tried in order; the second, a java in the working directory, is used only after an
            // IOException with the first.
            final String[] javacmds = {"java", "./java"};
            // The child's classpath is only this file name, so it resolves against the current
            // working directory.
            final String jarName = getHeliosProgramJarFileName();
            for (int j = 0; tryNextCommand && j < javacmds.length; j++) {
                // Cleared before each attempt and set again only by an IOException, so the outer
                // loop moves on to the next command only after such a failure.
                tryNextCommand = false;
                try {
                    memoryLoop:
                    while (true) {
                        // Rebuilt on every pass so each retry carries the current size; after one
                        // failure the option reads "-Xmx1024M".
                        final List cmd = new ArrayList(Arrays.asList(new String[] {javacmds[j], "-Xmx" + foundMemoryInMB + "M"}));
                        if (onMac) {
                            cmd.add("-Dapple.awt.graphics.UseQuartz=false");
                        }
                        // Launcher options come before the class name and the user's arguments
                        // after it, so the child's main receives exactly args.
                        cmd.addAll(Arrays.asList(new String[] {"-cp", jarName, "HeliosPaint"}));
                        cmd.addAll(params);
                        final Process p = Runtime.getRuntime().exec((String[])cmd.toArray(new String[cmd.size()]));
                        reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        boolean continue_ = false;
                        String line = null;
                        // Reads until the child closes its output, so the launcher blocks here for
                        // as long as the child keeps that stream open, typically its whole run.
                        while ((line = reader.readLine()) != null) {
                            // Either text means the child JVM could not get the requested heap;
                            // any other output is just drained.
                            if (line.indexOf("Invalid maximum heap size") >= 0 || line.indexOf("Could not reserve enough space") >= 0) {
                                System.out.println(new StringBuffer().append("Failed to start HeliosPaint with ").append(foundMemoryInMB).append("MB memory").toString());
                                continue_ = true;
                                // After the smallest size the program runs in this JVM instead
                                if (foundMemoryInMB == smallestMemorySize) {
                                    break memoryLoop;
                                }
                                currentIndex++;
                                foundMemoryInMB = memorySizes[currentIndex];
                                System.out.println(new StringBuffer().append("Trying to start with ").append(foundMemoryInMB).append("MB memory").toString());
                                // The failed child's stream is closed and the process destroyed
                                // before the next size; nulling reader stops the close below from
                                // repeating.
                                reader.close();
                                reader = null;
                                p.destroy();
                                break;
                            }
                        }
                        if (reader != null) {
                            reader.close();
                        }
                        // A child that ended without a heap error counts as a successful run.
                        if (!continue_) {
                            startNewProcess = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    // An IOException from starting or reading a child sends the outer loop to the
                    // next command; after the last one the exception is reported below.
                    tryNextCommand = true;
                    ex = e;
                } finally {
                    // Covers the break out of memoryLoop and an exception thrown mid-read, both of
                    // which skip the close inside the loop.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Reached with startNewProcess false when no relaunch was needed, the smallest size
        // failed, or no command could be run.
        if (!startNewProcess) {
            if (ex != null) {
                System.err.println(ex.toString());
                ex.printStackTrace();
            }
            HeliosPaint.main(args);
        } else {
            // The child has already ended, so the launcher exits with status 0.
            System.exit(0);
        }
    }

    private static Class frameClass;

    /**
     * Returns the file name of the location that holds class djbo.hlpt.HFrm when that name ends in
     * ".jar", ignoring case; e.g. lib/Paint.jar gives "Paint.jar". A class directory or any
     * exception along the way yields the fixed default name.
     */
    private static String getHeliosProgramJarFileName() {
        String result = null;
        try {
            Class cls = frameClass;
            if (cls == null) {
                frameClass = cls = classForName("djbo.hlpt.HFrm");
            }
            // A null anywhere in this chain, such as a missing code source, throws and is caught
            // below, leaving result null.
            final String path = cls.getProtectionDomain().getCodeSource().getLocation().getFile();
            result = new File(path).getName();
        } catch (Exception e) {
        }
        if (result != null && !result.toLowerCase().endsWith(".jar")) {
            result = null;
        }
        if (result == null) {
            result = "HeliosPaint.jar";
        }
        return result;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError; being an Error, it
     * passes through the catch (Exception) in getHeliosProgramJarFileName.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
