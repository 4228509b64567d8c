package djbo.hlpt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by file name extension. Folders always pass so the user can move through
 * them. Extensions are compared without case and kept in the order they were added; the first one
 * is the extension a save dialog adds to a typed name.
 */
final class FileFilterImpl extends FileFilter {

    private final List extensions = new ArrayList();
    private String description;

    /**
     * Adds an extension without its dot, e.g. "png". A leading dot is dropped.
     */
    final void addExtension(String extension) {

        if (extension.startsWith(".")) {

            extension = extension.substring(1);
        }

        // Stored lower case so accept can match a lower-cased file extension with contains.
        extensions.add(extension.toLowerCase());
    }

    final String getExtension(int index) {

        // Index 0 is the first extension added; with none added the list throws.
        return (String)extensions.get(index);
    }

    final void setDescription(String description) {

        this.description = description;
    }

    /**
     * The description as set, followed by the extension list, e.g. "JPEG format (*.jpg)". The
     * same text comes back each time, so callers may store it and compare it later.
     */
    @Override
    public final String getDescription() {

        StringBuilder text = new StringBuilder();

        // Without a description the text is the list alone, e.g. "(*.png)".
        if (description != null) {

            text.append(description).append(' ');
        }

        text.append('(');

        for (int i = 0; i < extensions.size(); i++) {

            if (i > 0) {

                text.append(", ");
            }

            text.append("*.").append(extensions.get(i));
        }

        text.append(')');

        return text.toString();
    }

    @Override
    public final boolean accept(File file) {

        if (file.isDirectory()) {

            return true;
        }

        String name = file.getName();
        // The last dot counts: for "photo.tar.png" only "png" is checked.
        int dot = name.lastIndexOf('.');

        // A name without a dot, or ending in one, has no extension and does not pass.
        if ((dot < 0) || (dot == name.length() - 1)) {

            return false;
        }

        return extensions.contains(name.substring(dot + 1).toLowerCase());
    }
}
