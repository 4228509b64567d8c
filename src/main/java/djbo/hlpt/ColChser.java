package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The colour and paints chooser panel. It offers a normal colour (NPntColChser) and either a
 * texture paint (TPntColChser) or, for a paper fill, no colour at all. One transparency control
 * (alpha slider with a preview of the paint over black bars) serves both kinds of paint: it is
 * shown as the last tab of whichever chooser is in use.<br>
 * <br>
 * Settings are kept under keys ending in prefKey: the normal colour and the texture by their own
 * choosers, the no colour choice under "col_chooser_nocol_col_" plus prefKey.
 */
final class ColChser extends JPanel implements ChangeListener, ActionListener {

    /**
     * Modes double as indexes into cardNames.
     */
    static final int normalMode = 0;
    static final int textureMode = 1;
    static final int noColourMode = 2;

    private static final String[] cardNames = {"normal", "texture", "none"};

    private final String prefKey;
    /**
     * True for a paper fill: the choice is a normal colour or none, and there are no textures.
     */
    private final boolean fillEnabled;
    private final boolean onTop;
    private final HFrm frame;

    private final NPntColChser normalChooser;
    private final TPntColChser textureChooser;
    private final JRadioButton normalRadio;
    private final JRadioButton otherRadio;
    private final JPanel cards;
    private final JPanel transparencyPanel;
    private final JSlider alphaSlider;
    private final JSpinner alphaSpinner;
    private final PntTransBarPanel preview;

    private int mode;
    private boolean alphaEnabled = true;
    /**
     * Set while reset works, so the changes it makes are not passed on.
     */
    private boolean quiet;
    private Window listenedWindow;
    private List listeners = new ArrayList(2);

    ColChser(PrecalcedPnt start, String prefKey, boolean fillEnabled, boolean onTop, HFrm frame) {

        super(new BorderLayout());

        this.prefKey = prefKey;
        this.fillEnabled = fillEnabled;
        this.onTop = onTop;
        this.frame = frame;

        Paint startPaint = start.paint;

        // No colour is possible only for a paper fill. A paper fill whose paint is not a colour
        // falls back to the normal colour, since it has no textures.
        if (fillEnabled && start.isNoColour()) {

            mode = noColourMode;
        }
        else if ((startPaint instanceof Color) || fillEnabled) {

            mode = normalMode;
        }
        else {

            mode = textureMode;
        }

        // The alpha of a colour paint, otherwise that of the stored normal colour.
        int alpha;
        if ((startPaint instanceof Color) && (mode == normalMode)) {

            alpha = ((Color)startPaint).getAlpha();
        }
        else {

            // Black is opaque, so an unstored colour starts at alpha 255.
            alpha = PFileManager.getColour("col_chooser_norm_col_" + prefKey, Color.black).getAlpha();
        }

        // The transparency control comes first: the choosers read the alpha from it.
        alphaSlider = new JSlider(0, 255, alpha);
        alphaSlider.setMajorTickSpacing(51);
        alphaSlider.setPaintTicks(true);
        alphaSpinner = new JSpinner(new SpinnerNumberModel(alpha, 0, 255, 1));
        preview = new PntTransBarPanel(300, 60, 5, 1);

        JPanel sliderPanel = new JPanel(new BorderLayout(5, 0));
        sliderPanel.add(new JLabel(Lang.instance.transparencyLabel), BorderLayout.WEST);
        sliderPanel.add(alphaSlider, BorderLayout.CENTER);
        sliderPanel.add(alphaSpinner, BorderLayout.EAST);
        JPanel previewPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        previewPanel.add(preview);
        transparencyPanel = new JPanel(new BorderLayout(0, 10));
        transparencyPanel.add(sliderPanel, BorderLayout.NORTH);
        transparencyPanel.add(previewPanel, BorderLayout.CENTER);

        // Any paint other than a colour gives the normal chooser a null start colour.
        Color startColour = ((startPaint instanceof Color) && (mode == normalMode)) ? (Color)startPaint : null;
        normalChooser = new NPntColChser(startColour, this, prefKey);
        // textureChooser is null exactly when fillEnabled is set, and later code tests for null on
        // that basis.
        textureChooser = fillEnabled ? null : new TPntColChser(this, prefKey, frame);

        normalRadio = new JRadioButton(Lang.instance.normalColour);
        otherRadio = new JRadioButton(fillEnabled ? Lang.instance.backgroundColourNone : Lang.instance.texturePaint);
        ButtonGroup group = new ButtonGroup();
        group.add(normalRadio);
        group.add(otherRadio);
        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
        modePanel.add(normalRadio);
        modePanel.add(otherRadio);

        cards = new JPanel(new CardLayout());
        cards.add(normalChooser, cardNames[normalMode]);
        if (textureChooser != null) {

            cards.add(textureChooser, cardNames[textureMode]);
        }
        else {

            // The no colour card is added only when there are no textures, so every mode that can
            // be reached has a card.
            cards.add(new JLabel(Lang.instance.backgroundColourNone, SwingConstants.CENTER), cardNames[noColourMode]);
        }

        add(modePanel, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);

        // This runs before any listener is added, so building the panel tells no one.
        showMode(mode);

        normalRadio.addActionListener(this);
        otherRadio.addActionListener(this);
        alphaSlider.addChangeListener(this);
        alphaSpinner.addChangeListener(this);
        normalChooser.addListener(this);
        if (textureChooser != null) {

            textureChooser.addChangeListener(this);
        }
    }

    /**
     * Selects the mode's radio button and card and moves the transparency control into its
     * chooser. Listeners are not told.
     */
    private void showMode(int newMode) {

        mode = newMode;

        normalRadio.setSelected(mode == normalMode);
        otherRadio.setSelected(mode != normalMode);

        ((CardLayout)cards.getLayout()).show(cards, cardNames[mode]);

        // In no colour mode the panel stays where it was, inside the hidden card.
        if (mode == normalMode) {

            if (textureChooser != null) {

                // There is one transparency panel and a component has only one parent, so it is
                // taken from one chooser before it is put in the other.
                textureChooser.removeContentPanel(transparencyPanel);
            }

            normalChooser.addCustomTab(transparencyPanel);
        }
        else if (mode == textureMode) {

            normalChooser.removeCustomTab(transparencyPanel);
            textureChooser.addContentPanel(transparencyPanel);
        }

        preview.setPaint(getPaint());
        revalidate();
        repaint();
    }

    public final void actionPerformed(ActionEvent e) {

        // The second radio button means no colour for a paper fill and a texture otherwise.
        int newMode = (e.getSource() == normalRadio) ? normalMode : (fillEnabled ? noColourMode : textureMode);

        // Clicking the radio button that is already selected changes nothing and tells no one.
        if (newMode != mode) {

            showMode(newMode);
            fireChange();
        }
    }

    /**
     * A change in either chooser or in the transparency updates the preview and tells the
     * listeners. Slider and spinner keep each other in step.
     */
    public final void stateChanged(ChangeEvent e) {

        Object source = e.getSource();

        if (source == alphaSlider) {

            // Set only when the values differ, so slider and spinner do not keep setting each
            // other.
            if (((Integer)alphaSpinner.getValue()).intValue() != alphaSlider.getValue()) {

                alphaSpinner.setValue(Integer.valueOf(alphaSlider.getValue()));
            }
        }
        else if (source == alphaSpinner) {

            int value = ((Integer)alphaSpinner.getValue()).intValue();
            if (value != alphaSlider.getValue()) {

                // The slider's own event tells the listeners.
                alphaSlider.setValue(value);
                // Without this return, one spinner change would tell the listeners twice.
                return;
            }
        }

        preview.setPaint(getPaint());
        fireChange();
    }

    private void fireChange() {

        if (quiet) {

            return;
        }

        ChangeEvent event = new ChangeEvent(this);

        // A copy, so a listener may add or remove listeners.
        Object[] current = listeners.toArray();
        for (int i = 0; i < current.length; i++) {

            ((ChangeListener)current[i]).stateChanged(event);
        }
    }

    final void addChangeListener(ChangeListener listener) {

        listeners.add(listener);
    }

    /**
     * The alpha of the paint, 0 (invisible) to 255 (opaque); 255 while transparency is switched off.
     */
    final int getAlpha() {

        // The slider keeps its value while it is off, so switching the control back on restores
        // the old transparency.
        return alphaEnabled ? alphaSlider.getValue() : 255;
    }

    final int getMode() {

        return mode;
    }

    /**
     * The chosen paint with its transparency: a colour, a texture, or transparent white for no
     * colour.
     */
    final Paint getPaint() {

        switch (mode) {

            case textureMode:
                return textureChooser.getFillPaint();

            case noColourMode:
                return HFrm.transparentWhite;

            default:
                return normalChooser.getChosenColor();
        }
    }

    /**
     * What the paint needs beside itself: the texture's file path in texture mode (null when the
     * texture has no file), Boolean.TRUE for no colour, null for a colour.
     */
    final Object getCurrentSelection() {

        switch (mode) {

            case textureMode:
                return textureChooser.getTexturePath();

            case noColourMode:
                return Boolean.TRUE;

            default:
                return null;
        }
    }

    /**
     * Whether images may be given to this chooser: it is showing its texture paint.
     */
    final boolean hasValidChoice() {

        return (textureChooser != null) && (mode == textureMode);
    }

    /**
     * Makes the images (only the first is used) the texture and shows the texture paint.
     * fromClipboard marks images pasted from the clipboard, whose transparency is then taken from
     * the program's own copy when it still matches. A chooser without textures ignores them.
     */
    final void setPreviewImages(Image[] images, boolean fromClipboard) {

        if (textureChooser != null) {

            if (mode != textureMode) {

                // The mode is switched first so the transparency panel sits in the texture chooser
                // before the images load.
                showMode(textureMode);
            }

            textureChooser.loadImages(images, fromClipboard);
        }
    }

    /**
     * Sets the normal colour, keeping the chosen transparency. intoMainColor also makes the normal
     * colour the chosen paint.
     */
    final void setSelectedColor(Color colour, boolean intoMainColor) {

        if (intoMainColor && (mode != normalMode)) {

            showMode(normalMode);
        }

        // Without intoMainColor the normal colour changes, but a texture or no colour mode keeps
        // its paint.
        normalChooser.applyColor(colour);
    }

    /**
     * Switches the transparency control on or off; off, every paint is opaque.
     */
    final void setOption(boolean enableAlphaChannel) {

        alphaEnabled = enableAlphaChannel;
        alphaSlider.setEnabled(enableAlphaChannel);
        alphaSpinner.setEnabled(enableAlphaChannel);

        preview.setPaint(getPaint());
        fireChange();
    }

    /**
     * Back to the stored choice: the no colour setting and the stored normal colour. Listeners
     * are not told; the caller sets its paint itself.
     */
    final void reset() {

        quiet = true;

        // quiet is cleared even when reading the stored settings throws.
        try {

            if (PFileManager.hasKey("col_chooser_norm_col_" + prefKey)) {

                Color stored = PFileManager.getColour("col_chooser_norm_col_" + prefKey, Color.black);

                // The slider goes first. Its change event updates the preview while quiet stops it
                // from reaching the listeners.
                alphaSlider.setValue(stored.getAlpha());
                normalChooser.setColor(stored);
            }

            // Without a paper fill the mode stays as it is and only the preview is updated. In the
            // paper fill branch showMode updates the preview itself.
            if (fillEnabled) {

                showMode(PFileManager.getBoolean("col_chooser_nocol_col_" + prefKey, false) ? noColourMode : normalMode);
            }
            else {

                preview.setPaint(getPaint());
            }
        }
        finally {

            quiet = false;
        }
    }

    final void saveState() {

        normalChooser.saveSettings();

        if (textureChooser != null) {

            textureChooser.saveState();
        }
        else {

            // The no colour flag exists only for a paper fill chooser, the one without textures.
            PFileManager.setBoolean("col_chooser_nocol_col_" + prefKey, mode == noColourMode);
        }
    }

    /**
     * Lets go of listeners and windows; the chooser is not used again.
     */
    final void release() {

        listeners.clear();

        if (listenedWindow != null) {

            listenedWindow.removeWindowFocusListener(windowFocusListener);
            listenedWindow = null;
        }
    }

    /**
     * When the chooser's window comes to the front, the texture chooser's selection button follows
     * whether the canvas has a selection now.
     */
    private final WindowAdapter windowFocusListener = new WindowAdapter() {

        @Override
        public void windowGainedFocus(WindowEvent e) {

            if (textureChooser != null) {

                // Read each time the window gains focus, so the button follows selections made on
                // the canvas while this window was in the back.
                textureChooser.setSelectionEnabled(frame.canvas.selection.hasOverlay());
            }
        }
    };

    /**
     * Once in a window, keeps it on top of other windows when asked, and follows its focus.
     */
    @Override
    public final void addNotify() {

        super.addNotify();

        Window window = SwingUtilities.getWindowAncestor(this);

        // addNotify runs again each time the panel is added to a hierarchy. The listener is moved
        // only when the window changes, so it is never added twice to one window.
        if ((window != null) && (window != listenedWindow)) {

            if (listenedWindow != null) {

                listenedWindow.removeWindowFocusListener(windowFocusListener);
            }

            window.setAlwaysOnTop(onTop);
            window.addWindowFocusListener(windowFocusListener);
            listenedWindow = window;
        }
    }
}
