/*
 * Adjusts the contrast of the editable pixels of the active image in one of two modes chosen by
 * radio buttons, using a slider from 0 to 127 whose neutral point is 63. The control panel's
 * listeners replace the settings array and call applyAsync. apply reads that array and builds a
 * 256-entry gamma lookup table from the slider value. It then either maps each RGB channel through
 * the table (colour contrast) or maps HSL lightness through it and converts back (brightness
 * contrast), using an average lightness that stays cached until the controls are reset. Source
 * values come from tool.getPixels(false), results go into the working image, and finishEdit runs
 * only when some written pixel differs from what the image held.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Image filter that allows the user to change the brightness and colour
 * contrast of the image.
 *
 */
final class ContrastFilt extends Filt {

    // current contrast value and whether brightness contrast is selected
    private Object[] settings;
    // Used to speed up contrast change by storing the source pixel channel
    // value to output pixel channel value mapping, with the source value as
    // the index.
    private int[] lookup = new int[256];
    // average lightness of the editable pixels, reused between applications
    private Integer cachedAvgLightness;

    ContrastFilt(ColEffTl tool) {
        super(tool);
    }

    @Override
    final String getTitle() {
        return Lang.instance.filterContrastTitle;
    }

    @Override
    final String getDescription() {
        return Lang.instance.filterContrastTip;
    }

    @Override
    final boolean isRealtime() {
        return true;
    }

    @Override
    final boolean isOneShot() {
        return false;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        DocumentUtils.appendRuns(doc,
                new Object[][] { { "\n              " }, { getIconImage() }, { "  " }, { getTitle(), "regular_und" },
                        { " - Changes " }, { "Brightness Contrast", "regular_und" }, { " or " },
                        { "Colour Contrast", "regular_und" }, { " in the image." } });
    }

    @Override
    final String getIconName() {
        return "contrast.gif";
    }

    @Override
    final void saveSettings() {
        // Stores the Boolean's text, which createControlPanel reads back with getBoolean under the
        // same key; settings is set only by createControlPanel, so that must have run first.
        PFileManager.setString("col_effect_contrast_bri", settings[1].toString());
    }

    /**
     *
     * Creates the filter control panel.
     *
     */
    @Override
    final JPanel createControlPanel() {
        final JRadioButton brightnessButton = new JRadioButton(Lang.instance.brightness, false);
        brightnessButton.setToolTipText(Lang.instance.filterContrastBrightnessContrast);
        owner.bindKeyActions(brightnessButton, null);
        final JRadioButton colourButton = new JRadioButton(Lang.instance.colour, true);
        colourButton.setToolTipText(Lang.instance.filterContrastColourContrast);
        owner.bindKeyActions(colourButton, null);
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(brightnessButton);
        buttonGroup.add(colourButton);
        final JPanel radioBtnPan = new JPanel(new FlowLayout(FlowLayout.CENTER));
        radioBtnPan.add(brightnessButton);
        radioBtnPan.add(colourButton);
        // Both buttons start with colour selected, so the saved preference only needs to switch to
        // brightness; the button group deselects colour.
        if (PFileManager.getBoolean("col_effect_contrast_bri", false)) {
            brightnessButton.setSelected(true);
        }

        // The bar runs from 0 to 127 and starts at 63, where buildLookupTable's amt is 0 and its
        // gamma is 1; these bounds must stay in step with valRange in apply and the 63 checks
        // below.
        final ColChannelBar chBar = ColChannelBFactory.createShadedBar(200, 18, true, new Color[] { Color.gray, Color.gray },
                new Color[] { Color.lightGray, Color.darkGray }, 0.0, 127.0, 63.0, (byte) 1,
                1.0, null);
        chBar.setFocusTarget(owner);
        final JLabel contrastLabel = new JLabel(Lang.instance.contrast + ": ");

        final JPanel contrastPan = new JPanel();
        contrastPan.add(contrastLabel);
        contrastPan.add(chBar.getPanel());

        final JPanel ctrlPan = new JPanel(new GridLayout(2, 1));
        ctrlPan.add(radioBtnPan);
        ctrlPan.add(contrastPan);
        final JPanel holderPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        holderPnl.add(ctrlPan);

        // Settings is filled here so apply and saveSettings find both entries; each later change
        // replaces the whole array rather than editing it, so a snapshot taken by apply never
        // mixes old and new values.
        settings = new Object[] { chBar.getRoundedValue(), brightnessButton.isSelected() };

        // ///// Add listeners ////////////////
        final ChangeListener sliderListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object src;
                // While the bar reports that it is dragging, its events are ignored; events from
                // any other source, such as the radio listener below, are applied.
                if (!((src = e.getSource()) instanceof ColChannelBar) || !((ColChannelBar) src).isDragging()) {
                    settings = new Object[] { chBar.getRoundedValue(), brightnessButton.isSelected() };
                    applyAsync();
                }
            }
        };
        chBar.setChangeListener(sliderListener, true);

        final ActionListener radioListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings = new Object[] { chBar.getRoundedValue(), brightnessButton.isSelected() };
                // At 63 gamma is 1, so a mode switch there is not applied; otherwise the slider
                // listener is reused with the button as source, which skips its isDragging test.
                if (chBar.getRoundedValue() != 63) {
                    sliderListener.stateChanged(new ChangeEvent(e.getSource()));
                }
            }
        };
        brightnessButton.addActionListener(radioListener);
        colourButton.addActionListener(radioListener);

        setResetListener(new ResetFilterControlsListener() {
            public final void resetControls() {
                if (chBar.getValue() != 63.0) {
                    chBar.setValue(63.0);
                }
                // Dropping the cached average makes the next brightness application measure the
                // editable pixels again.
                cachedAvgLightness = null;
            }
        });

        return holderPnl;
    }

    /**
     * @see djbo.hlpt.Filt#apply()
     */
    @Override
    final void apply() {
        // A single read of settings keeps value and mode consistent even if a listener replaces
        // the array meanwhile.
        final Object[] values = settings;
        PntOperable opable = canvas.getActiveOperable();

        int valRounded = (Integer) values[0];
        // valRange matches the bar's 0 to 127 range; buildLookupTable treats valRange / 2 = 63 as
        // the neutral point.
        int valRange = 127;
        boolean hasChanged;
        boolean useBrightnessContrast;
        if ((useBrightnessContrast = (Boolean) values[1])) {
            hasChanged = applyBrightnessContrast(opable, valRounded, valRange);
        } else {
            hasChanged = applyColourContrast(opable, valRounded, valRange);
        }

        if (hasChanged) {
            tool.finishEdit(true, true);
        }
    }

    /**
     * Gets the average lightness of the editable pixels, from 0 to 255.
     */
    private Integer getAvgLightness(PntOperable opable) {
        // Pixels are in row-major order, so index i lies at x = i % width, y = i / width.
        final int[] pixels = tool.getPixels(false);
        final int width = opable.getImageWidth();
        long total = 0;
        int numSelected = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (opable.isPixelEditable(i % width, i / width)) {
                final int sRgb = pixels[i];
                final int r = sRgb >> 16 & 0xFF;
                final int g = sRgb >> 8 & 0xFF;
                final int b = sRgb & 0xFF;

                int min = r;
                int max = g;
                if (min > max) {
                    max = min;
                    min = g;
                }
                if (b > max) {
                    max = b;
                }
                if (b < min) {
                    min = b;
                }
                // The compound assignment truncates each half-sum to a whole number: pure red
                // (255, 0, 0) adds 127, not 127.5.
                total += (min + max) * 0.5F;
                numSelected++;
            }
        }
        // Needs at least one editable pixel; with none, numSelected is 0 and the long division
        // throws ArithmeticException.
        return (int) (total / numSelected);
    }

    /**
     * Fills the lookup table for the given contrast value and returns the
     * contrast amount.
     */
    private int buildLookupTable(final int valRounded, final int valRange) {
        final int amt;
        // amt scales the slider's distance from 63 with integer division: 0 gives 125 * -63 / 63 =
        // -125, 63 gives 0, and 127 gives 8000 / 63 = 126. Negative amounts lower contrast; the
        // rest raise it.
        if ((amt = (125 * (valRounded - (valRange / 2))) / (valRange / 2)) < 0) {
            for (int i = 0; i < 256; i++) {
                int val;
                // Each entry comes from the distance to the nearer end (0 or 255), scaled to 0..1
                // and raised to gamma, then mirrored back for the upper half, so entries 127 and
                // 128 keep their values; a distance of 0 is replaced by 1.
                double v = (val = i <= 127 ? i : 255 - i) <= 0 ? 1 : val;
                v /= 127;
                // Here gamma = (127 + amt) / 127 lies between 2/127 and 1, pulling values toward
                // the middle: at amt -125, entry 0 becomes (int)(127 * (1/127)^(2/127)) = 117 and
                // entry 255 becomes 138.
                double gamma = 127 + amt;
                gamma /= 127;

                if ((val = (int) (127 * Math.pow(v, gamma))) < 0) {
                    val = 0;
                } else if (val > 255) {
                    val = 255;
                }
                lookup[i] = i <= 127 ? val : 255 - val;
            }
        } else {
            for (int i = 0; i < 256; i++) {
                double v = (i <= 127 ? i : 255 - i);
                v /= 127;
                // Here gamma = 127 / (127 - amt) is 1 or more, pushing values toward the ends: at
                // amt 63, gamma is about 1.98, so entry 64 becomes 32 and entry 191 becomes 223.
                double gamma = amt != 127 ? 127d / (127 - amt) : 127d;

                int val;
                if ((val = (int) (127 * Math.pow(v, gamma))) < 0) {
                    val = 0;
                } else if (val > 255) {
                    val = 255;
                }
                lookup[i] = i <= 127 ? val : 255 - val;
            }
        }
        return amt;
    }

    /**
     * Converts an rgb value to an hsl value.
     */
    private static float[] toHsl(final int sRgb) {
        // Hue, lightness and saturation are all on a 0..255 scale, returned in the order hue,
        // lightness, saturation, which applyBrightnessContrast reads as [0], [1], [2].
        int r;
        int g;
        int b;
        int min;
        int max;
        float h;
        float s;
        float l;
        r = sRgb >> 16 & 0xFF;
        g = sRgb >> 8 & 0xFF;
        b = sRgb & 0xFF;

        min = r;
        max = g;
        if (min > max) {
            max = min;
            min = g;
        }
        if (b > max) {
            max = b;
        }
        if (b < min) {
            min = b;
        }
        l = (min + max) * 0.5F;
        if (min == max) {
            s = h = 0;
        } else {
            int delta;
            delta = max - min;
            // max + min is above 0 here because max is greater than min.
            s = l >= 128.0f ? delta * 255f / (511 - max - min) : delta * 255f / (max + min);

            if (r == max) {
                h = (float) (g - b) / delta;
            } else if (g == max) {
                h = 2f + (float) (b - r) / delta;
            } else {
                h = 4f + (float) (r - g) / delta;
            }
            // Sector offsets 0, 2 and 4 times 42.5 (255 / 6) place red at 0, green at 85 and blue
            // at 170, and negative results wrap by adding 255; pure red gives h 0, l 127.5, s 255.
            h *= 42.5f;
            h = h < 0 ? h + 255 : h;
        }
        return new float[] { h, l, s };
    }

    /**
     * Computes one colour channel, from 0 to 255, of an hsl colour for the
     * given hue position.
     */
    private static int hueToChannel(float p, float q, float t) {
        // A single 255 step is enough for the h + 85 and h - 85 arguments when h is within 0..255.
        if (t < 0)
            t += 255f;
        else if (t > 255)
            t -= 255f;

        float color;
        // The bounds 42.5, 127.5 and 170 are 1/6, 1/2 and 2/3 of the 255 hue scale; p and q are on
        // a 0..1 scale, so the result is truncated after scaling by 255. With p 0, q 1 and t
        // 21.25, color is 0.5 and the channel is 127.
        if (t < 42.5f) {
            color = p + (q - p) * (t / 42.5f);
        } else if (t < 127.5f) {
            color = q;
        } else if (t >= 170f) {
            color = p;
        } else {
            color = p + (q - p) * ((170f - t) / 42.5f);
        }
        return (int) (color *= 255f);
    }

    private boolean applyBrightnessContrast(PntOperable opable, final int valRounded, final int valRange) {
        boolean hasChanged;

        // The average is measured once and reused by later applications until the reset listener
        // clears it.
        if (cachedAvgLightness == null) {
            cachedAvgLightness = getAvgLightness(opable);
        }

        int avgLightness = cachedAvgLightness;

        final int amt = buildLookupTable(valRounded, valRange);

        int[] t = lookup;

        BufferedImage image;
        final int width = (image = opable.getWorkingImage()).getWidth();
        final int height = image.getHeight();

        // blend factor towards the stretched lightness: 0 at amt 92, 1 at amt 128
        float blend = 1 - (128 - amt) / 36f;
        hasChanged = false;
        float[] hsl;
        final int[] pixels = tool.getPixels(false);
        float l;
        for (int y = 0; y < height; ++y) {
            final int offset = y * width;
            for (int x = 0; x < width; ++x) {
                if (opable.isPixelEditable(x, y)) {
                    // pixels must have the working image's width, since it is indexed as x + y *
                    // width.
                    final int srgb = pixels[x + offset];
                    final int alpha = srgb & 0xFF000000;

                    hsl = toHsl(srgb);

                    // The lookup index is the lightness rounded to the nearest whole number, at
                    // most 255.
                    float lum = t[(int) (hsl[1] + 0.5f)];
                    // Above amt 92, lightness is also stretched away from the average, with blend as
                    // both the stretch and the blend weight. For example, at amt 126 blend ≈ 0.94,
                    // so l 200 with average 120 becomes about 252 before blending.
                    if (amt > 92) {
                        float nl = (l = hsl[1]) >= avgLightness ? l + (255f - l) * blend : l * (1 - blend);
                        lum = nl * blend + lum * (1 - blend);
                    }
                    float h = hsl[0];
                    float s = hsl[2];
                    float p, q;
                    // q and p are the usual HSL-to-RGB terms rescaled from 0..255 inputs to a 0..1
                    // scale, with p = 2 * lum / 255 - q.
                    q = lum >= 128 ? (lum + s - (lum * s / 255)) / 255f : lum * (255 + s) / (255f * 255f);
                    p = lum / 127.5f - q;

                    // Red, green and blue read the hue a third of the circle apart (85 of 255),
                    // and the source alpha is kept.
                    final int rgb = alpha | hueToChannel(p, q, h + 85f) << 16
                            | hueToChannel(p, q, h) << 8 | hueToChannel(p, q, h - 85f);
                    // Comparing with the image's current pixel, alpha included, lets apply skip
                    // finishEdit when nothing differs; once a difference is found, the extra
                    // getRGB calls stop.
                    if (!hasChanged && rgb != image.getRGB(x, y)) {
                        hasChanged = true;
                    }
                    image.setRGB(x, y, rgb);
                }
            }
        }

        return hasChanged;
    }

    private boolean applyColourContrast(PntOperable opable, final int valRounded, final int valRange) {
        boolean hasChanged;

        // Only the table is needed here; the returned amount matters only in brightness mode.
        buildLookupTable(valRounded, valRange);
        final int[] t = lookup;
        final int[] pixels = tool.getPixels(false);

        BufferedImage image;
        final int width = (image = opable.getWorkingImage()).getWidth();
        final int height = image.getHeight();
        int r, g, b, srgb;
        hasChanged = false;
        for (int y = 0; y < height; ++y) {
            final int offset = y * width;
            for (int x = 0; x < width; ++x) {
                if (opable.isPixelEditable(x, y)) {
                    r = (srgb = pixels[x + offset]) >> 16 & 0xFF;
                    g = srgb >> 8 & 0xFF;
                    b = srgb & 0xFF;
                    // Each channel maps through the table independently and the source alpha is
                    // kept; r is reused to hold the finished pixel.
                    r = srgb & 0xFF000000 | t[r] << 16 | t[g] << 8 | t[b];
                    if (!hasChanged && r != image.getRGB(x, y)) {
                        hasChanged = true;
                    }
                    image.setRGB(x, y, r);
                }
            }
        }

        return hasChanged;
    }

}
