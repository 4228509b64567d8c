/*
 * Provides a panel for choosing a texture as a fill paint. It has a texture tab with a preview and
 * buttons, and a transparency tab whose content the caller supplies. The constructor takes the
 * texture from stored preferences, then from a temporary file kept in a static map shared by all
 * instances, and falls back to a default. Selecting, rotating, flipping, opening and the two load
 * methods all pass through setTexture, which resets the alpha cache, refreshes the label and
 * preview, and notifies the registered change listeners. getFillPaint combines the texture with
 * the colour chooser's alpha. saveState writes the tab, paint, path and any unsaved image back, so
 * a later instance with the same key can restore them.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TPntColChser extends JPanel implements ChangeListener, ActionListener {

    /**
     * texture holds the image at full opacity. cachedPaint is a copy of it at the alpha recorded
     * in cachedAlpha; getFillPaint rebuilds it lazily, and setTexture clears it whenever the image
     * changes.
     */
    private TexturePaint texture, cachedPaint;
    private int cachedAlpha = -1;
    /**
     * Absolute path of the file the texture matches, or null when it has none; it is shown in the
     * info label and stored with the paint.
     */
    private String texturePath;
    private JPanel previewPanel;
    private JLabel infoLabel;
    private JButton openButton, saveButton, saveAsButton, pasteButton;
    private JButton selectionButton, rotateLeftButton, rotateRightButton, flipHorizButton, flipVertButton;
    private ColChser colorChooser;
    private JPanel contentPanel;
    private JTabbedPane tabbedPane;
    private HFrm frame;
    private final String prefKey;
    /**
     * Raw list of ChangeListener objects, notified in insertion order by stateChanged.
     */
    private List listeners = new ArrayList(1);
    /**
     * Maps a preference key to the temporary file holding that key's unsaved texture. It is
     * static, so the entries saveState adds outlive this panel and are read back by the next
     * constructor using the same key.
     */
    private static Map tempFiles = new TreeMap();

    TPntColChser(ColChser chser, String key, HFrm frame) {
        this.frame = frame;
        this.colorChooser = chser;
        prefKey = key;
        openButton = new JButton(Lang.instance.menuOpenEllipsis, UIUtils.loadIcon("file_open.png"));
        openButton.setToolTipText(Lang.instance.openTextureTip);
        saveButton = new JButton(Lang.instance.menuSave, UIUtils.loadIcon("save.gif"));
        saveButton.setToolTipText(Lang.instance.saveTextureTip);
        saveButton.setEnabled(false);
        saveAsButton = new JButton(Lang.instance.menuSaveAsEllipsis, UIUtils.loadIcon("save.gif"));
        saveAsButton.setEnabled(false);
        pasteButton = new JButton(Lang.instance.paste, UIUtils.loadIcon("paste.png"));
        pasteButton.setToolTipText(Lang.instance.texturePaste);
        selectionButton = new JButton(Lang.instance.useSelection, UIUtils.loadTintedIcon("selected_area.gif"));
        selectionButton.setToolTipText(Lang.instance.useSelectionAsTextureTip);
        // The selection button starts enabled only if the canvas selection has an overlay;
        // setSelectionEnabled changes it later.
        selectionButton.setEnabled(frame.canvas.selection.hasOverlay());
        // One icon image serves both rotate buttons: it is flipped vertically for the left button,
        // and that result is flipped horizontally for the right one.
        BufferedImage image = UIUtils.loadImage("rotate.png");
        image = ImUtils.flip(image, false, true);
        rotateLeftButton = new JButton(new ImageIcon(image));
        rotateLeftButton.setToolTipText(Lang.instance.rotateLeft);
        image = ImUtils.flip(image, true, false);
        rotateRightButton = new JButton(new ImageIcon(image));
        rotateRightButton.setToolTipText(Lang.instance.rotateRight);
        flipHorizButton = new JButton(UIUtils.loadIcon("flip_horiz.png"));
        flipHorizButton.setToolTipText(Lang.instance.flipHorizontally);
        flipVertButton = new JButton(UIUtils.loadIcon("flip_vert.png"));
        flipVertButton.setToolTipText(Lang.instance.flipVertically);
        infoLabel = new JLabel();

        previewPanel = new TPntPnl() {

            {
                // The frame is the drop listener, so files dropped on the preview are handled by
                // the frame rather than by this panel.
                new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, TPntColChser.this.frame);
            }

            @Override
            protected final void paintComponent(Graphics g) {
                int w = this.getWidth();
                int h = this.getHeight();
                Graphics2D g2d = (Graphics2D) g;
                // A one-pixel black border is drawn, then a checkerboard, then the texture over
                // it, so transparent texels let the checkerboard show through.
                TexturePaint check = PFactory.createCheckerPaint();
                g2d.setColor(Color.black);
                g2d.drawRect(0, 0, w - 1, h - 1);
                g2d.setPaint(check);
                g2d.fillRect(1, 1, w - 2, h - 2);
                g2d.setPaint(TPntColChser.this.texture);
                g2d.fillRect(1, 1, w - 2, h - 2);
            }
        };

        PrecalcedTxtrePnt pntObj;
        // Restores the texture and path stored under this key; a stored paint that comes back null
        // leaves both unset for the fallbacks below.
        if (PFileManager.hasKey("col_chooser_text_col_" + key)) {
            pntObj = (PrecalcedTxtrePnt) PFileManager.getPaint("col_chooser_text_col_" + key, null, false, 255, frame);
            if (pntObj != null) {
                texture = pntObj.getTexture();
                texturePath = pntObj.texturePath;
            }
        }

        // With no stored path, the image saveState wrote to a temp file is tried. Read errors are
        // only logged, and the texture then falls through to the default.
        if (texturePath == null) {
            File file = (File) tempFiles.get(key);
            if (file != null) {
                BufferedImage img = null;
                try {
                    img = HFrm.readFastImage(file);
                }
                catch (Exception ex) {
                    if (HFrm.debugLogging) {
                        ErrorLogger.logWithCause("Error loading temp texture", ex);
                    }
                }
                if (img != null) {
                    // infoLabel and previewPanel must already exist here because setTexture
                    // updates both. Listeners are not notified, and save stays enabled because the
                    // image has no file of its own.
                    setTexture(img, null, true, false);
                }

            }
        } else {
            // A stored path means the texture matches a file, so only "save as" is enabled and
            // plain save stays off.
            saveAsButton.setEnabled(true);
        }

        if (texture == null) {
            texture = PFactory.createDefaultTexture(255);

        }

        JPanel previewSubpanel = new JPanel(new BorderLayout());
        JPanel infoSubpanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        infoSubpanel.add(infoLabel);
        previewSubpanel.add(infoSubpanel, BorderLayout.NORTH);
        previewSubpanel.add(previewPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new GridLayout(4, 1, 1, 1));
        buttonPanel.add(openButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(saveAsButton);
        buttonPanel.add(pasteButton);
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p1.add(rotateLeftButton);
        p1.add(rotateRightButton);
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p2.add(flipHorizButton);
        p2.add(flipVertButton);
        JPanel buttonSubpanel = new JPanel(new GridLayout(3, 1, 1, 5));
        buttonSubpanel.add(selectionButton);
        buttonSubpanel.add(p1);
        buttonSubpanel.add(p2);
        JPanel textureSubpanel = new JPanel(new BorderLayout());
        textureSubpanel.add(buttonPanel, BorderLayout.NORTH);
        textureSubpanel.add(UIUtils.createSpacerPanel(1, 8), BorderLayout.CENTER);
        textureSubpanel.add(buttonSubpanel, BorderLayout.SOUTH);
        JPanel spacerPanel = new JPanel();
        spacerPanel.add(textureSubpanel);
        JPanel topRightPanel = new JPanel(new BorderLayout());
        topRightPanel.add(UIUtils.createSpacerPanel(1, 20), BorderLayout.NORTH);
        topRightPanel.add(spacerPanel, BorderLayout.CENTER);
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(UIUtils.createSpacerPanel(1, 5), BorderLayout.NORTH);
        topPanel.add(previewSubpanel, BorderLayout.CENTER);
        topPanel.add(topRightPanel, BorderLayout.EAST);
        tabbedPane = new JTabbedPane(SwingConstants.TOP);
        tabbedPane.addTab(Lang.instance.texture, topPanel);
        contentPanel = new JPanel(new BorderLayout());
        tabbedPane.addTab(Lang.instance.transparency, contentPanel);
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_P);
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_T);
        openButton.addActionListener(this);
        selectionButton.addActionListener(this);
        saveButton.addActionListener(this);
        saveAsButton.addActionListener(this);
        pasteButton.addActionListener(this);
        rotateLeftButton.addActionListener(this);
        rotateRightButton.addActionListener(this);
        flipHorizButton.addActionListener(this);
        flipVertButton.addActionListener(this);
        this.frame.bindKeyActions(openButton, null);
        this.frame.bindKeyActions(selectionButton, null);
        this.frame.bindKeyActions(saveButton, null);
        this.frame.bindKeyActions(saveAsButton, null);
        this.frame.bindKeyActions(pasteButton, null);
        this.frame.bindKeyActions(rotateLeftButton, null);
        this.frame.bindKeyActions(rotateRightButton, null);
        this.frame.bindKeyActions(flipHorizButton, null);
        this.frame.bindKeyActions(flipVertButton, null);
        // The last selected tab is restored, clamped to 0 through tabCount - 1 and defaulting to
        // 0.
        tabbedPane.setSelectedIndex(PFileManager.getIntInRange("col_chooser_text_tab_" + key, 0, 0, tabbedPane.getTabCount() - 1));
        this.setLayout(new BorderLayout());
        this.add(tabbedPane, BorderLayout.CENTER);
        updateInfoLabel();
    }

    /**
     * Single point where the texture image changes. "Save as" becomes available for any texture,
     * while the caller decides whether plain save is, by whether the image differs from the file
     * at path.
     */
    private void setTexture(BufferedImage img, String path, boolean saveEnabled, boolean notifyListeners) {
        saveButton.setEnabled(saveEnabled);
        saveAsButton.setEnabled(true);
        texturePath = path;
        texture = new TexturePaint(img, new Rectangle2D.Float(0, 0, img.getWidth(), img.getHeight()));
        cachedPaint = null;
        updateInfoLabel();
        previewPanel.repaint();
        if (notifyListeners) {
            stateChanged(new ChangeEvent(this));
        }

    }

    /**
     * Turns the first image into the canvas's prepared form and disposes its Graphics. It clears
     * the caller's array slot, optionally swaps in the scene-cached image, shows the texture tab,
     * then installs the image with notification.
     */
    private void applyImages(Image[] images, boolean useSceneCache, String path, boolean saveEnabled) {
        ImageInfoPair pair = frame.canvas.prepareImage(images[0], true, true, 'n');
        BufferedImage img = pair.image;
        pair.graphics.dispose();
        images[0] = null;
        if (useSceneCache) {
            img = ImSel.loadCachedImage(img, frame);
        }

        if (tabbedPane.getSelectedIndex() != 0) {
            tabbedPane.setSelectedIndex(0);
        }

        setTexture(img, path, saveEnabled, true);
    }

    /**
     * Example: a path ending in brick.png with a 64 x 32 image gives textureAlias + " 'brick.png'
     * " + " (64 x 32)"; with no path the quoted name is left out.
     */
    private void updateInfoLabel() {

        String infoStr;
        if (texturePath != null) {
            infoStr = " '" + new File(texturePath).getName() + "' ";
        } else {
            infoStr = "";
        }
        infoLabel.setText(Lang.instance.textureAlias + infoStr + " (" + texture.getImage().getWidth()
                + " x " + texture.getImage().getHeight() + ")");
    }

    /**
     * Returns the texture faded to the chooser's alpha, rebuilding only when the alpha changed or
     * the texture was replaced. At alpha 255 the texture itself is returned. Otherwise it is drawn
     * at opacity alpha / 255, for example 128 / 255 ≈ 0.502, into a new image of the same size.
     */
    final Paint getFillPaint() {
        int alpha = colorChooser.getAlpha();
        if (cachedPaint == null || cachedAlpha != alpha) {
            if (alpha == 255) {
                cachedPaint = texture;
            } else {
                BufferedImage src = texture.getImage();
                int w = src.getWidth();
                int h = src.getHeight();
                BufferedImage dst = ImUtils.drawLayer(w, h, src, 0, 0, null, true, (float) alpha / 255f, null, null);
                cachedPaint = new TexturePaint(dst, new Rectangle2D.Float(0, 0, w, h));
            }

            cachedAlpha = alpha;
        }

        return cachedPaint;
    }

    final String getTexturePath() {
        return texturePath;
    }

    final Paint getTexturePaint() {
        return texture;
    }

    final void addContentPanel(JPanel panel) {
        contentPanel.add(panel, BorderLayout.CENTER);
    }

    final void removeContentPanel(JPanel panel) {
        contentPanel.remove(panel);
    }

    /**
     * Listeners are kept in a plain list, so adding the same listener twice makes it notified
     * twice.
     */
    public final void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    /**
     * Called both as a listener and directly by this class, to forward a change event to every
     * registered listener.
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChangeListener) listeners.get(i)).stateChanged(e);
        }

    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each button is told apart by identity against the fields.
        Object src = e.getSource();
        if (src == selectionButton) {
            BufferedImage selImage = ImUtils.copyOf(frame.canvas.selection.getWorkingImage());
            setTexture(selImage, null, true, true);
        } else if (src == rotateLeftButton) {
            BufferedImage img = texture.getImage();
            BufferedImage newImg = ImUtils.rotate(img, 270);
            // Rotating and flipping keep the path but enable plain save, since the image no longer
            // matches that file.
            setTexture(newImg, texturePath, true, true);
        } else if (src == rotateRightButton) {
            BufferedImage img = texture.getImage();
            BufferedImage newImg = ImUtils.rotate(img, 90);
            setTexture(newImg, texturePath, true, true);
        } else if (src == flipHorizButton) {
            BufferedImage img = texture.getImage();
            BufferedImage newImg = ImUtils.flip(img, true, false);
            setTexture(newImg, texturePath, true, true);
        } else if (src == flipVertButton) {
            BufferedImage img = texture.getImage();
            BufferedImage newImg = ImUtils.flip(img, false, true);
            setTexture(newImg, texturePath, true, true);
        } else if (src == pasteButton) {
            // Pasting is left to the frame.
            frame.pasteFromClipboard(true);
        } else {
            if (src == saveButton || src == saveAsButton) {

                // Plain save reuses the known path; "save as" or an unsaved texture asks for a new file
                File textureFile = src != saveAsButton && texturePath != null ? new File(texturePath) : null;
                File newFile = frame.saveImageWithDialog(Lang.instance.saveTextureDialogHeading, texture.getImage(), textureFile, true, false);
                // Only a non-null file counts as saved: the path is updated, plain save is
                // disabled because image and file now match, and listeners are told the path
                // changed.
                if (newFile != null) {
                    texturePath = newFile.getAbsolutePath();
                    this.saveButton.setEnabled(false);
                    stateChanged(new ChangeEvent(this));
                }

            } else if (src == openButton) {
                // One-element array the dialog fills with the chosen file, read below for the
                // texture's path.
                File[] fileArr = new File[1];
                Image image = frame.openImageDialog(fileArr, Lang.instance.menuOpenEllipsis);
                if (image != null) {
                    BufferedImage img;
                    if (image instanceof BufferedImage) {
                        img = (BufferedImage) image;
                    } else {
                        // Images that are not already BufferedImage are converted to ARGB before
                        // use.
                        img = ImUtils.toArgb(image, frame);
                    }

                    String path = fileArr[0].getAbsolutePath();
                    // Save stays disabled because the texture matches the opened file.
                    applyImages(new Image[]{img}, false, path, false);
                }

            }
            return;
        }

    }

    /**
     * The texture preview. Image files dropped on it go, through its chooser, into the texture.
     */
    class TPntPnl extends JPanel {

        /**
         * Gives the preview access to the colour chooser of the enclosing panel.
         */
        final ColChser chooser = colorChooser;
    }

    final void setSelectionEnabled(boolean on) {
        selectionButton.setEnabled(on);
    }

    /**
     * Installs an image with no path and save enabled; cached selects the scene-cache step in
     * applyImages.
     */
    final void loadImages(Image[] images, boolean cached) {
        applyImages(images, cached, null, true);
    }

    /**
     * Installs a ready image with the given path, enabling save and notifying listeners, without
     * the prepare step of applyImages.
     */
    final void loadTexture(BufferedImage img, String textPath) {
        setTexture(img, textPath, true, true);
    }

    final void saveState() {
        // Component 0 is the tabbed pane, the only child added by the constructor.
        JTabbedPane tabbedPane = (JTabbedPane) this.getComponent(0);
        PFileManager.setInt("col_chooser_text_tab_" + prefKey, tabbedPane.getSelectedIndex());
        // The stored paint is the alpha-adjusted fill paint, paired with the current path.
        PrecalcedPnt pnt = PrecalcedPnt.create(this.getFillPaint(), texturePath);
        PFileManager.putPaint("col_chooser_text_col_" + prefKey, pnt);
        // An unsaved texture without a file is kept in a temporary file
        if (texturePath == null && saveButton.isEnabled()) {
            try {
                // The first save for a key writes a new temp file through the frame and remembers
                // it; later saves overwrite that same file. Failures are only logged.
                File file = (File) tempFiles.get(prefKey);
                if (file != null) {
                    HFastEncDec.write(texture.getImage(), file);
                } else {
                    file = frame.writeFastImage(texture.getImage());
                    tempFiles.put(prefKey, file);
                }
            } catch (Exception ex) {
                if (HFrm.debugLogging) {
                    ErrorLogger.logWithCause("Error saving temp texture", ex);
                }
            }
        }
    }
}
