/*
 * The constructor builds the form from the stored settings and shows it. Start runs start on the
 * event thread: it checks the choices, gathers the file list with collectImages and hands that
 * list to a daemon worker thread. The worker's resizeAll walks the list and calls resizeOne for
 * each file. resizeOne loads the image through the frame, scales it with resize and draw, and
 * writes it back through the frame. The worker never touches components; progress and the final
 * summary reach the event thread through invokeLater. The volatile stopRequested flag is cleared
 * in start and set in dispose, and the worker reads it before each file.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Batch resizer window (Tools menu): every readable image in a source folder, and in its
 * subfolders when asked, is resized by a percentage and written as a new file into a destination
 * folder, in its own format (PNG for formats that cannot be written), its name given an optional
 * prefix and suffix. Subfolders are recreated under the destination folder. The work runs in the
 * background; closing the window stops it after the current image. The choices are kept in the
 * settings.
 */
final class BtRsizer extends JDialog implements ActionListener {

    /**
     * Both the owner of the dialog and the object the worker thread uses to load and write each
     * image.
     */
    private final HFrm frame;

    private final JSpinner percentSpinner;
    private final JTextField sourceField;
    private final JTextField destinationField;
    private final JButton sourceButton;
    private final JButton destinationButton;
    private final JTextField prefixField;
    private final JTextField suffixField;
    private final JCheckBox subfoldersCheck;
    private final JButton startButton;
    private final JButton closeButton;
    private final JProgressBar progressBar;
    private final JLabel statusLabel;

    /**
     * Written on the event thread and read by the worker before each file. It is volatile so the
     * worker sees a change without other synchronisation.
     */
    private volatile boolean stopRequested;

    BtRsizer(HFrm frame) {

        // Not modal, so the rest of the program stays usable while a batch runs.
        super(frame, "Batch Resize", false);

        this.frame = frame;

        setIconImage(UIUtils.loadIcon("batch_resize.png").getImage());
        // Closing the window goes through the overridden dispose, so it also sets the stop flag.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        UIUtils.addEscapeKeyAction(this);

        // The stored value is read with the same bounds, 1 to 1000, as the model.
        // SpinnerNumberModel throws if its start value lies outside its bounds.
        percentSpinner = new JSpinner(new SpinnerNumberModel(PFileManager.getIntInRange("batch_resize_percent", 50, 1, 1000), 1, 1000, 1));
        sourceField = new JTextField(PFileManager.getString("batch_resize_source", ""), 30);
        destinationField = new JTextField(PFileManager.getString("batch_resize_destination", ""), 30);
        sourceButton = new JButton(Lang.instance.browseFileEllipsis);
        destinationButton = new JButton(Lang.instance.browseFileEllipsis);
        prefixField = new JTextField(PFileManager.getString("batch_resize_prefix", ""), 12);
        suffixField = new JTextField(PFileManager.getString("batch_resize_suffix", ""), 12);
        subfoldersCheck = new JCheckBox("Include subfolders", PFileManager.getBoolean("batch_resize_subfolders", false));
        startButton = new JButton("Start batch resize", UIUtils.loadIcon("green_tick.gif"));
        closeButton = new JButton(Lang.instance.close);
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // An empty string keeps the bar blank until a run sets its count text.
        progressBar.setString("");
        // A single space gives the label a text height in the layout before any status is shown.
        statusLabel = new JLabel(" ");

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        JPanel percentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        percentPanel.add(percentSpinner);
        percentPanel.add(new JLabel(" %"));

        addRow(form, 0, "1. Resize to:", percentPanel, null);
        addRow(form, 1, "2. Source folder:", sourceField, sourceButton);
        addRow(form, 2, "3. Destination folder:", destinationField, destinationButton);
        addRow(form, 3, "4. File name prefix:", prefixField, null);
        addRow(form, 4, "    File name suffix:", suffixField, null);
        addRow(form, 5, "5.", subfoldersCheck, null);

        JPanel progressPanel = new JPanel(new BorderLayout(0, 5));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        progressPanel.add(progressBar, BorderLayout.NORTH);
        progressPanel.add(statusLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        buttonPanel.add(startButton);
        buttonPanel.add(closeButton);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(progressPanel, BorderLayout.CENTER);
        southPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        sourceButton.addActionListener(this);
        destinationButton.addActionListener(this);
        startButton.addActionListener(this);
        closeButton.addActionListener(this);

        pack();
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    /**
     * Lays out one grid row. The label goes in column 0, the field in column 1 taking all spare
     * width, and an optional button in column 2 at its own size. The one constraints object is
     * reused, so fill and weight are reset before the button is added.
     */
    private static void addRow(JPanel form, int row, String label, java.awt.Component field, JButton button) {

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;

        c.gridx = 0;
        form.add(new JLabel(label), c);

        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);

        if (button != null) {

            c.gridx = 2;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            form.add(button, c);
        }
    }

    public final void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        // The events are told apart by their source component. Close goes through dispose, so it
        // also stops a running batch.
        if (source == sourceButton) {

            chooseFolder(sourceField);
        }
        else if (source == destinationButton) {

            chooseFolder(destinationField);
        }
        else if (source == startButton) {

            start();
        }
        else if (source == closeButton) {

            dispose();
        }
    }

    private void chooseFolder(JTextField field) {

        // The chooser opens at the folder already typed in the field, or else at the last
        // save/load folder from the settings. A null start makes JFileChooser use its default
        // directory.
        JFileChooser chooser = new JFileChooser(field.getText().trim().length() > 0 ? field.getText().trim() : PFileManager.getString("save_load_dir", null));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

            field.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Checks the choices, stores them and starts the work. New files never take the place of the
     * images they are made from: the same folder needs a prefix or suffix.
     */
    private void start() {

        // Every choice is read into final locals here on the event thread, so the worker thread
        // never reads a component.
        final int percent = ((Integer)percentSpinner.getValue()).intValue();
        final File sourceFolder = new File(sourceField.getText().trim());
        final File destinationFolder = new File(destinationField.getText().trim());
        final String prefix = prefixField.getText();
        final String suffix = suffixField.getText();
        final boolean subfolders = subfoldersCheck.isSelected();

        // The choices are stored before they are checked, so even rejected entries come back the
        // next time the window opens.
        PFileManager.setInt("batch_resize_percent", percent);
        PFileManager.setString("batch_resize_source", sourceField.getText().trim());
        PFileManager.setString("batch_resize_destination", destinationField.getText().trim());
        PFileManager.setString("batch_resize_prefix", prefix);
        PFileManager.setString("batch_resize_suffix", suffix);
        PFileManager.setBoolean("batch_resize_subfolders", subfolders);

        // The source must be an existing folder, and an empty field is rejected outright.
        if ((sourceField.getText().trim().length() == 0) || !sourceFolder.isDirectory()) {

            showError(Lang.instance.errorFileNotFound + ": " + sourceFolder.getAbsolutePath());
            return;
        }

        // The destination only has to be named here, because it is created further down if it is
        // missing.
        if (destinationField.getText().trim().length() == 0) {

            showError(Lang.instance.errorFileNotFound + ": " + destinationFolder.getAbsolutePath());
            return;
        }

        try {

            // Canonical files compare the real folders, so a relative path or '..' that names the
            // source still counts as the same folder. With a prefix or suffix the new names differ
            // from the source names, so the same folder is allowed.
            if (sourceFolder.getCanonicalFile().equals(destinationFolder.getCanonicalFile()) && (prefix.length() == 0) && (suffix.length() == 0)) {

                showError("The destination folder is the source folder: enter a file name prefix or suffix so the source images are not replaced.");
                return;
            }
        }
        catch (IOException ex) {

            // Resolving a canonical path can fail with an I/O error. Its message is shown and no
            // run starts.
            showError(ex.getMessage());
            return;
        }

        // mkdirs also creates missing parent folders. False here means the folder is still absent,
        // so nothing could be written.
        if (!destinationFolder.isDirectory() && !destinationFolder.mkdirs()) {

            showError(Lang.instance.errorSavingImage + ": " + destinationFolder.getAbsolutePath());
            return;
        }

        final List files = new ArrayList();
        // The whole list is built before any work begins. Files written during the run therefore
        // never join it.
        collectImages(sourceFolder, subfolders, destinationFolder, files);

        // Cleared so that a stop set by an earlier close does not end this run at once.
        stopRequested = false;
        // Start and the inputs are disabled while the worker runs, so a second run cannot begin on
        // top of it.
        setControlsEnabled(false);
        progressBar.setMinimum(0);
        // The bar's range is the file count. With no files the worker finishes at once and reports
        // 0 written.
        progressBar.setMaximum(files.size());
        progressBar.setValue(0);
        progressBar.setString("0 / " + files.size());

        Thread worker = new Thread("Batch resize") {

            @Override
            public void run() {

                resizeAll(files, sourceFolder, destinationFolder, percent, prefix, suffix);
            }
        };
        // As a daemon, the worker does not keep the program alive if the program exits mid-run.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Adds the folder's readable images in name order, then, when asked, those of its subfolders;
     * the destination folder is left out, so images already written are not taken again.
     */
    private static void collectImages(File folder, boolean subfolders, File destinationFolder, List files) {

        // listFiles returns null when the folder cannot be listed, and such a folder is skipped.
        File[] entries = folder.listFiles();
        if (entries == null) {

            return;
        }

        // Files sort by path name, so entries are taken in name order. Whether case matters
        // depends on the platform's File ordering.
        java.util.Arrays.sort(entries);

        for (int i = 0; i < entries.length; i++) {

            File entry = entries[i];

            if (entry.isDirectory()) {

                // The recursive call always passes true, because only runs that asked for
                // subfolders get here. The destination folder is skipped wherever it sits in the
                // tree.
                if (subfolders && !isSameFile(entry, destinationFolder)) {

                    collectImages(entry, true, destinationFolder, files);
                }
            }
            else if (HFrm.readableFormats.contains(HFrm.getFileExtension(entry.getName()).toLowerCase())) {

                // A file is chosen by its lower-cased extension alone, checked against the frame's
                // readable formats. Its content is not looked at here.
                files.add(entry);
            }
        }
    }

    private static boolean isSameFile(File a, File b) {

        // Compares canonical files first. If resolving either path fails, it falls back to
        // comparing absolute paths.
        try {

            return a.getCanonicalFile().equals(b.getCanonicalFile());
        }
        catch (IOException ex) {

            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    private void resizeAll(List files, File sourceFolder, File destinationFolder, int percent, String prefix, String suffix) {

        int done = 0;
        int failed = 0;

        // The stop flag is checked only before each file, so a close ends the loop between images,
        // never during one.
        for (int i = 0; (i < files.size()) && !stopRequested; i++) {

            final File file = (File)files.get(i);

            // The index is posted before the work on that file, so the bar counts finished files.
            // For example, it shows '3 / 10' while the fourth file is being resized.
            showProgress(i, files.size(), file.getName());

            try {

                if (resizeOne(file, sourceFolder, destinationFolder, percent, prefix, suffix)) {

                    done++;
                }
                else {

                    failed++;
                }
            }
            catch (Exception ex) {

                // Exceptions count as failures. They are logged only when debug logging is on, and
                // the loop goes on to the next file.
                if (HFrm.debugLogging) {

                    ErrorLogger.logWithCause("Batch resize of " + file.getAbsolutePath(), ex);
                }

                failed++;
            }
            catch (OutOfMemoryError err) {

                // Running out of memory on one large image is always logged and counted as a
                // failure, and the run goes on to the next file.
                ErrorLogger.logException(err);
                failed++;
            }
        }

        // For example, a run stopped after 8 successes and 2 failures reports 'Stopped. 8 resized
        // image(s) written, 2 could not be resized.'.
        final String summary = (stopRequested ? "Stopped. " : "Finished. ") + done + " resized image(s) written" + ((failed > 0) ? (", " + failed + " could not be resized.") : ".");

        // The bar is filled to the total even after a stop. The null name leaves the last file
        // name showing until the summary replaces it.
        showProgress(files.size(), files.size(), null);

        // invokeLater runs tasks in the order they were queued, so the summary and re-enabling
        // follow every earlier progress update.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                statusLabel.setText(summary);
                setControlsEnabled(true);
            }
        });
    }

    /**
     * Returns false when the image could not be read or written.
     */
    private boolean resizeOne(File file, File sourceFolder, File destinationFolder, int percent, String prefix, String suffix) throws IOException {

        Image loaded = frame.loadImage(file, false, false);
        if (loaded == null) {

            // A null from the frame means the file could not be read, and it counts as a failure
            // rather than an exception.
            return false;
        }

        BufferedImage image = ImUtils.toArgb(loaded, frame);
        // The ARGB copy is made first, then the loaded image's resources are released, since only
        // the copy is used from here on.
        loaded.flush();

        // The size is rounded and never drops below 1 pixel. At 50%, 333 x 50 becomes 167 x 25,
        // since 166.5 rounds up. At 1%, 40 x 40 gives 0.4, which rounds to 0 and is raised to 1.
        int width = Math.max(1, (int)Math.round(image.getWidth() * percent / 100.0));
        int height = Math.max(1, (int)Math.round(image.getHeight() * percent / 100.0));

        BufferedImage resized = resize(image, width, height);

        // The file's place below the source folder is kept below the destination folder.
        String sourcePath = sourceFolder.getCanonicalPath();
        // Both paths are canonical, so the source path is an exact leading part of the parent
        // path, and the +1 drops the separator after it. For example, source /in and a file in
        // /in/a/b give destination/a/b. A file directly in /in stays in the destination folder
        // itself.
        String parentPath = file.getParentFile().getCanonicalPath();
        File targetFolder = destinationFolder;
        if (parentPath.length() > sourcePath.length()) {

            targetFolder = new File(destinationFolder, parentPath.substring(sourcePath.length() + 1));
        }

        // Missing subfolders are created here. If that fails, the file counts as failed.
        if (!targetFolder.isDirectory() && !targetFolder.mkdirs()) {

            return false;
        }

        String name = file.getName();
        String extension = HFrm.getFileExtension(name);
        // Takes the extension and the character before it off the name. For example, extension
        // 'jpeg' turns 'photo.jpeg' into 'photo'.
        String baseName = name.substring(0, name.length() - extension.length() - 1);

        // Formats the frame can read but not write are saved as PNG. Otherwise the source
        // extension is kept as written, with its case.
        if (!HFrm.savableFormats.contains(extension.toLowerCase())) {

            extension = "png";
        }

        // For example, prefix 'small_', suffix '_50' and 'cat.gif' give 'small_cat_50.gif' when
        // GIF is writable.
        File target = new File(targetFolder, prefix + baseName + suffix + "." + extension);

        // The frame's write result is passed back as this file's success or failure.
        return frame.writeImageFile(target, resized, false, true, false);
    }

    /**
     * Scales with bicubic interpolation. Large reductions go down in halves first, so every source
     * pixel still counts in the result.
     */
    static BufferedImage resize(BufferedImage image, int width, int height) {

        BufferedImage current = image;

        // Halves while both sides can still halve without dropping below the target. For 1000 x
        // 800 to 200 x 150: 500 x 400, then 250 x 200, and a further halving to 125 x 100 is too
        // small. An enlargement skips this loop.
        while ((current.getWidth() / 2 >= width) && (current.getHeight() / 2 >= height)) {

            current = draw(current, current.getWidth() / 2, current.getHeight() / 2);
        }

        // The last step goes straight to the exact size: 250 x 200 becomes 200 x 150. At 100%
        // nothing is drawn and the input image itself is returned.
        if ((current.getWidth() != width) || (current.getHeight() != height)) {

            current = draw(current, width, height);
        }

        return current;
    }

    private static BufferedImage draw(BufferedImage image, int width, int height) {

        // Every step draws into ARGB, so transparency survives each halving.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        return scaled;
    }

    private void showProgress(final int count, final int total, final String fileName) {

        // The values arrive as finals and are applied on the event thread, because Swing
        // components must only be changed there.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                progressBar.setValue(count);
                progressBar.setString(count + " / " + total);

                if (fileName != null) {

                    statusLabel.setText(fileName);
                }
            }
        });
    }

    private void setControlsEnabled(boolean enabled) {

        // Close is left out of this list, so it stays usable as the way to stop a run.
        percentSpinner.setEnabled(enabled);
        sourceField.setEnabled(enabled);
        destinationField.setEnabled(enabled);
        sourceButton.setEnabled(enabled);
        destinationButton.setEnabled(enabled);
        prefixField.setEnabled(enabled);
        suffixField.setEnabled(enabled);
        subfoldersCheck.setEnabled(enabled);
        startButton.setEnabled(enabled);
    }

    private void showError(String message) {

        JOptionPane.showMessageDialog(this, message, "Batch Resize", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Closing stops the work after the image in hand.
     */
    @Override
    public final void dispose() {

        // The flag is set before the window goes away, so the worker finishes only the image in
        // hand and then leaves its loop.
        stopRequested = true;
        super.dispose();
    }
}
