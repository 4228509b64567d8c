/*
 * Recolours the editable pixels of the active operable's working image in hue, saturation and
 * luminance terms. createControlPanel builds three bars from -100 to 100 and a scaled checkbox;
 * their listeners store the readings as a new four-element values array and call applyAsync. apply
 * converts each source pixel with ImUtils.rgbToHsl and shifts the hue. It then either adds
 * value/100 to the other two components or multiplies them by an exponential factor, clamps, and
 * converts back with hslToRgb. finishEdit is called only when some pixel changed. values is null
 * until createControlPanel has run.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class HSLFilt extends Filt
  {
  /**
   * Snapshot of hue, saturation, luminance (Integer) and scaled (Boolean), swapped for a new array
   * on each update rather than edited.
   */
  private Object[] values;
  HSLFilt(ColEffTl tl)
    {
    super(tl);
    }
  @Override
  final String getTitle()
    {
    return Lang.instance.filterHslTitle;
    }
  @Override
  final String getDescription()
    {
    return Lang.instance.filterHslTip;
    }
  @Override
  final boolean isRealtime()
    {
    return true;
    }
  @Override
  final boolean isOneShot()
    {
    return false;
    }
  @Override
  final void writeHelp(StyledDocument doc)
    {
    // Help text built from runs: each inner array holds a string or the icon, plus an optional
    // style name.
    DocumentUtils.appendRuns(doc, new Object[][]
      {
        {
        "\n              "
        }, {
        getIconImage()
        }, {
        "  "
        }, {
        getTitle(),
            "regular_und"
        }, {
        " - Changes the colour "
        }, {
        "Hue",
            "regular_und"
        }, {
        ", colour "
        }, {
        "Saturation",
            "regular_und"
        }, {
        " and image "
        }, {
        "Luminance",
            "regular_und"
        }, {
        "."
        }, {
        "\n              Also known as HLS (hue, luminance, saturation).  This filter's results are slightly different to the HSB filter."
        }
      });

    }
  @Override
  final String getIconName()
    {
    return "hsb_filter.gif";
    }
  @Override
  final void saveSettings()
    {
    // Persists only the scaled flag as true or false under its own HSL key; the bars start at 0
    // each time the panel is built.
    PFileManager.setString("col_eff_hsl_scaled", this.values[3]
        .toString());
    }
  @Override
  final JPanel createControlPanel()
    {
    ColChannelBar hueBar;
    (hueBar = ColChannelBFactory.createHueBar(200, 18, true, -100.0d, 100.0d, 0.0d,
        (byte) 1, 1.0d, null)).setFocusTarget(this.owner);
    final JLabel hLabel = new JLabel(Lang.instance.hue + ": ");
    ColChannelBar saturationBar;
    (saturationBar = ColChannelBFactory.createSaturationBar(200, 18, true, -100.0d, 100.0d,
        0.0d, (byte) 1, 1.0d, null)).setFocusTarget(this.owner);
    final JLabel sLabel = new JLabel(Lang.instance.saturation + ": ");
    // The third bar comes from the brightness factory but is labelled and used as luminance.
    ColChannelBar brightnessBar;
    (brightnessBar = ColChannelBFactory.createBrightnessBar(200, 18, true, -100.0d, 100.0d,
        0.0d, (byte) 1, 1.0d, null)).setFocusTarget(this.owner);
    final JLabel bLabel = new JLabel(Lang.instance.luminance + ": ");
    final JPanel p = new JPanel(new GridBagLayout());
    final GridBagConstraints c;
    (c = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(1, 1, 1, 1);
    // each row: label in the first column, slider in the second
    c.gridx = 0;
    c.gridy = 0;
    p.add(hLabel, c);
    c.gridx = 1;
    p.add(hueBar.getPanel(), c);
    c.gridx = 0;
    c.gridy = 1;
    p.add(sLabel, c);
    c.gridx = 1;
    p.add(saturationBar.getPanel(), c);
    c.gridx = 0;
    c.gridy = 2;
    p.add(bLabel, c);
    c.gridx = 1;
    p.add(brightnessBar.getPanel(), c);
    // Restored from the HSL key, unchecked by default.
    final JCheckBox scaleCheck;
    (scaleCheck = new JCheckBox(Lang.instance.filterChangeScaled))
        .setSelected(PFileManager
        .getBoolean("col_eff_hsl_scaled", false));
    scaleCheck
        .setToolTipText(
      Lang.instance.filterScaleSaturationLuminanceTip);
    this.owner.bindKeyActions(scaleCheck, null);
    final JPanel buttonPanel;
    (buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)))
        .add(p);
    buttonPanel.add(UIUtils.createSpacerPanel(2, 1));
    buttonPanel.add(scaleCheck);
    buttonPanel.add(UIUtils.createSpacerPanel(2, 1));
    // Gives apply a snapshot before any control event arrives.
    this.values = new Object[]
      {
      hueBar.getRoundedValue(),
      saturationBar.getRoundedValue(),
      brightnessBar.getRoundedValue(),
      scaleCheck.isSelected()
      };
    final ChangeListener changeListener =
      new ChangeListener()
    {
    public void stateChanged(ChangeEvent e)
      {
      final Object source;
      // Non-dragging bar events and all non-bar events rebuild the snapshot and queue apply; a bar
      // mid-drag queues nothing.
      if (!((source = e.getSource()) instanceof ColChannelBar)
          || !((ColChannelBar) source).isDragging())
        {
        HSLFilt.this.values = new Object[]
          {
          hueBar.getRoundedValue(),
          saturationBar.getRoundedValue(),
          brightnessBar.getRoundedValue(),
          scaleCheck.isSelected()
          };
        HSLFilt.this.applyAsync();
        }
      }
    };
    hueBar.setChangeListener(changeListener, true);
    saturationBar.setChangeListener(changeListener, true);
    brightnessBar.setChangeListener(changeListener, true);
    scaleCheck.addItemListener(new ItemListener()
      {
      public void itemStateChanged(ItemEvent e)
        {
        // All bars at 0 means neither mode adjusts hue, saturation or luminance (scale factor 1,
        // offset 0), so toggling just records the new flag.
        if (hueBar.getRoundedValue() == 0
            && saturationBar.getRoundedValue() == 0
            && brightnessBar.getRoundedValue() == 0)
          {
          HSLFilt.this.values = new Object[]
            {
            hueBar.getRoundedValue(),
            saturationBar.getRoundedValue(),
            brightnessBar.getRoundedValue(),
            scaleCheck.isSelected()
            };
          return;
          }
        // Passed on with the checkbox as source, which is not a ColChannelBar, so the listener
        // always acts on it.
        changeListener.stateChanged(new ChangeEvent(e.getSource()));
        }
      });
    this.setResetListener(new ResetFilterControlsListener()
      {
      public final void resetControls()
        {
        // Skips bars already at 0, touching only those that moved.
        if (hueBar.getValue() != 0.0d)
          {
          hueBar.setValue(0.0d);
          }
        if (saturationBar.getValue() != 0.0d)
          {
          saturationBar.setValue(0.0d);
          }
        if (brightnessBar.getValue() != 0.0d)
          {
          brightnessBar.setValue(0.0d);
          }
        }
      });
    return buttonPanel;
    }
  @Override
  final void apply()
    {
    /* Changes to the image, filtering. */
    final Object[] values;
    final PntOperable sel;
    final BufferedImage image;
    final int w;
    final int h;
    final int[] srcPixels;
    final int hueValue;
    final int satValue;
    final int briValue;
    final boolean scaleEffect;
    boolean unmod = true;
    float[] vals;
    float scale;
    float scaleSaturation;
    float scaleBrightness;
    float hVal;
    float sVal;
    float bVal;
    float[] hsbF;
    // Local copy, so one apply never mixes settings from two snapshots.
    values = this.values;
    sel = this.canvas.getActiveOperable();
    image = sel.getWorkingImage();
    w = image.getWidth();
    h = image.getHeight();
    // Source pixels are read with index x + y * w; image is written and used for the change test
    // but not read for colours.
    srcPixels = this.tool.getPixels(false);
  
    hueValue = ((Integer) values[0]).intValue();
    satValue = ((Integer) values[1]).intValue();
    briValue = ((Integer) values[2]).intValue();
    if (scaleEffect = ((Boolean) values[3]).booleanValue())
      {
      vals = new float[]
        {
        satValue,
        briValue
        };
      /* exponential scale factors for saturation and luminance */
      final float divisor = 62.13349f;
      // exp(value / 62.13349) turns 0 into 1, 50 into about 2.24 and -50 into about 0.45.
      for (int i = 0; i < 2; i++)
        {
        vals[i] /= divisor;
        vals[i] = (float) Math.exp(vals[i]);
        }
      scaleSaturation = vals[0];
      scaleBrightness = vals[1];
      /* adjusted to between 0 and 1 using hsl colour range. */
      scale = ((float) hueValue / 200.0f);
      /* declare and reuse kept references */
      hsbF = new float[3];
      for (int y = 0; y < h; y++)
        {
        final int adjY = y * w;
        for (int x = 0; x < w; x++)
          {
          // Non-editable pixels are skipped and keep their current value in image.
          if (sel.isPixelEditable(x, y))
            {
            int argb;
            final int alpha;
            alpha = (((argb = srcPixels[(x + adjY)]) >> 24) & 255);
            // rgbToHsl takes the packed pixel directly and fills hsbF, which is allocated once per
            // apply and reused for every pixel.
            ImUtils.rgbToHsl(argb, hsbF);
            /* adjust the hue and clamp */
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            // hueValue / 200 maps the bar to a shift of -0.5 to 0.5; with hue 0.8 and value 60 the
            // shift is 0.3, giving 1.1, which the next floor step wraps to 0.1.
            hsbF[0] += scale;
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            hsbF[1] *= scaleSaturation;
            // The second and third slots take the saturation and luminance factors; results above
            // 1, such as 0.6 times 2.24, are clamped by the loop below.
            hsbF[2] *= scaleBrightness;
            for (int i = 0; i < 3; i++)
              {
              if (hsbF[i] < 0f)
                {
                hsbF[i] = 0f;
                }
              else if (hsbF[i] > 1f)
                {
                hsbF[i] = 1f;
                }
              }
            // Alpha from the source pixel is passed along with the HSL values.
            int rgb = ImUtils.hslToRgb(hsbF, alpha);
            // unmod is cleared by the first pixel whose result differs from image; later pixels
            // skip the comparison.
            if (unmod)
              {
              if ((rgb != image.getRGB(x, y)))
                {
                unmod = false;
                }
              }
            image.setRGB(x, y, rgb);
            }
          }
        }
      }
    else
      {
      /* adjusted to between 0 and 1 using hsl colour range. */
      hVal = (hueValue / 200.0f);
      /* adjusted to between 0 and 1 using 100 for max */
      sVal = (satValue * 1.0f / 100.0f);
      // Luminance offset is value / 100, so -25 subtracts 0.25; a luminance of 0.2 would go to
      // -0.05 and clamp to 0.
      bVal = (briValue * 1.0f / 100.0f);
      /* declare and reuse kept references */
      hsbF = new float[3];
      for (int y = 0; y < h; y++)
        {
        final int adjY = y * w;
        for (int x = 0; x < w; x++)
          {
          if (sel.isPixelEditable(x, y))
            {
            int argb;
            final int alpha;
            alpha = (((argb = srcPixels[(x + adjY)]) >> 24) & 255);
            ImUtils.rgbToHsl(argb, hsbF);
            /* adjust the hue and clamp */
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            hsbF[0] += hVal;
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            // In additive mode, saturation and luminance move by a fixed amount regardless of
            // their current level.
            hsbF[1] += sVal;
            hsbF[2] += bVal;
            for (int i = 0; i < 3; i++)
              {
              if (hsbF[i] < 0f)
                {
                hsbF[i] = 0f;
                }
              else if (hsbF[i] > 1f)
                {
                hsbF[i] = 1f;
                }
              }
            int rgb = ImUtils.hslToRgb(hsbF, alpha);
            if (unmod)
              {
              if ((rgb != image.getRGB(x, y)))
                {
                unmod = false;
                }
              }
            image.setRGB(x, y, rgb);
            }
          }
        }
      }
    // If every written pixel already matched image, finishEdit is skipped.
    if (!unmod)
      {
      /* Repaint. */
      this.tool.finishEdit(true, true);
      }
    }
  }
