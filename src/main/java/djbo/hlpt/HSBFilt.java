/*
 * Hue, saturation and brightness filter for the active operable's working image.
 * createControlPanel builds three bars from -100 to 100 and a scaled checkbox. Its listeners store
 * their readings as a new four-element values array and then call applyAsync. apply reads that
 * snapshot and recolours each editable pixel from the tool's source pixels, either adding
 * value/100 to saturation and brightness or multiplying them by an exponential factor. It calls
 * finishEdit only if some pixel changed. createControlPanel must run first, since values is null
 * until it does.
 */
package djbo.hlpt;

import java.awt.Color;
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

final class HSBFilt extends Filt
  {
  /**
   * Settings snapshot in the order hue, saturation, brightness (Integer) and scaled (Boolean); it
   * is always replaced whole, never edited in place.
   */
  private Object[] values;
  HSBFilt(ColEffTl tl)
    {
    super(tl);
    }
  @Override
  final String getTitle()
    {
    return Lang.instance.filterHsbTitle;
    }
  @Override
  final String getDescription()
    {
    return Lang.instance.filterHsbTip;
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
    // Each inner array is one run of help text: a string or the icon image, optionally followed by
    // a style name such as regular_und.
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
        "Brightness",
            "regular_und"
        }, {
        "."
        }, {
        "\n              Also known as HSV (hue, saturation, value) or HSI (hue, saturation, intensity)."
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
    // Only the scaled flag is stored, as the text true or false that getBoolean reads back in
    // createControlPanel; slider positions are not kept.
    PFileManager.setString("col_eff_hsb_scaled", this.values[3]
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
    ColChannelBar brightnessBar;
    (brightnessBar = ColChannelBFactory.createBrightnessBar(200, 18, true, -100.0d, 100.0d,
        0.0d, (byte) 1, 1.0d, null)).setFocusTarget(this.owner);
    final JLabel bLabel = new JLabel(Lang.instance.brightness + ": ");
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
    // Unchecked when no choice has been stored yet.
    final JCheckBox scaleCheck;
    (scaleCheck = new JCheckBox(Lang.instance.filterChangeScaled))
        .setSelected(PFileManager
        .getBoolean("col_eff_hsb_scaled", false));
    scaleCheck
        .setToolTipText(
      Lang.instance.filterScaleSaturationBrightnessTip);
    this.owner.bindKeyActions(scaleCheck, null);
    final JPanel buttonPanel;
    (buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)))
        .add(p);
    buttonPanel.add(UIUtils.createSpacerPanel(2, 1));
    buttonPanel.add(scaleCheck);
    buttonPanel.add(UIUtils.createSpacerPanel(2, 1));
    // Initial snapshot, so apply and saveSettings work before any control is touched.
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
      // Events from a bar that is still dragging are ignored, so no recompute is queued mid-drag;
      // events from any other source, such as the checkbox below, always pass.
      if (!((source = e.getSource()) instanceof ColChannelBar)
          || !((ColChannelBar) source).isDragging())
        {
        // A fresh array rather than an edit, so an apply already holding the old array keeps a
        // consistent set.
        HSBFilt.this.values = new Object[]
          {
          hueBar.getRoundedValue(),
          saturationBar.getRoundedValue(),
          brightnessBar.getRoundedValue(),
          scaleCheck.isSelected()
          };
        HSBFilt.this.applyAsync();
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
        // With all bars at 0, neither mode adjusts anything (factor exp(0) = 1, offset 0), so the
        // checkbox only updates the snapshot and starts no apply.
        if (hueBar.getRoundedValue() == 0
            && saturationBar.getRoundedValue() == 0
            && brightnessBar.getRoundedValue() == 0)
          {
          HSBFilt.this.values = new Object[]
            {
            hueBar.getRoundedValue(),
            saturationBar.getRoundedValue(),
            brightnessBar.getRoundedValue(),
            scaleCheck.isSelected()
            };
          return;
          }
        // The forwarded event's source is the checkbox, not a ColChannelBar, so the drag test
        // passes and a recompute is queued.
        changeListener.stateChanged(new ChangeEvent(e.getSource()));
        }
      });
    this.setResetListener(new ResetFilterControlsListener()
      {
      public final void resetControls()
        {
        // Only bars away from 0 are set, so bars already at rest are not touched.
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
    // Read once into a local, so every setting below comes from the same snapshot even if a
    // listener swaps the field meanwhile.
    values = this.values;
    sel = this.canvas.getActiveOperable();
    image = sel.getWorkingImage();
    w = image.getWidth();
    h = image.getHeight();
    // Colours are read from srcPixels, indexed x + y * w with the working image's width; image
    // itself only receives results and serves the change test.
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
      /* exponential scale factors for saturation and brightness */
      final float divisor = 62.13349f;
      // Factor = exp(value / 62.13349): 0 gives 1, 100 about 5.0 and -100 about 0.2, so opposite
      // slider positions give reciprocal factors.
      for (int i = 0; i < 2; i++)
        {
        vals[i] /= divisor;
        vals[i] = (float) Math.exp(vals[i]);
        }
      scaleSaturation = vals[0];
      scaleBrightness = vals[1];
      /* adjusted to between 0 and 1 using hsb colour range. */
      scale = ((float) hueValue / 200.0f);
      /* declare and reuse kept references */
      hsbF = new float[3];
      // Hue shift hueValue / 200 maps -100..100 to -0.5..0.5 of the hue circle; for example, 50
      // gives 0.25. Pixels where isPixelEditable is false keep their current value in image.
      for (int y = 0; y < h; y++)
        {
        final int adjY = y * w;
        for (int x = 0; x < w; x++)
          {
          if (sel.isPixelEditable(x, y))
            {
            int argb;
            final int alpha;
            // The source alpha goes to hsvToRgb together with the adjusted colour.
            alpha = (((argb = srcPixels[(x + adjY)]) >> 24) & 255);
            // RGBtoHSB fills the reused hsbF array with hue, saturation and brightness in 0 to 1,
            // so no array is allocated per pixel.
            Color.RGBtoHSB((((argb) >> 16) & 255),
                (((argb) >> 8) & 255), ((argb) & 255), hsbF);
            /* adjust the hue and clamp */
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            hsbF[0] += scale;
            // Wrapping before and after the shift keeps hue in [0, 1): 0.9 shifted by 0.25 is
            // 1.15, and subtracting floor gives 0.15.
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            // Scaling can pass 1; for example, 0.5 times 5.0 is 2.5, which the loop below clamps
            // to 1.
            hsbF[1] *= scaleSaturation;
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
            int rgb = ImUtils.hsvToRgb(hsbF, alpha);
            // Compares with image's current pixel only until the first difference; after that
            // unmod stays false.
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
      /* adjusted to between 0 and 1 using hsb colour range. */
      hVal = (hueValue / 200.0f);
      /* adjusted to between 0 and 1 using 100 for max */
      sVal = (satValue * 1.0f / 100.0f);
      // Both offsets are value / 100: 30 adds 0.3, and -100 subtracts 1, which brings any
      // saturation or brightness to 0 after clamping.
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
            Color.RGBtoHSB((((argb) >> 16) & 255),
                (((argb) >> 8) & 255), ((argb) & 255), hsbF);
            /* adjust the hue and clamp */
            hsbF[0] -= (float) Math.floor(hsbF[0]);
            hsbF[0] += hVal;
            hsbF[0] -= (float) Math.floor(hsbF[0]);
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
            int rgb = ImUtils.hsvToRgb(hsbF, alpha);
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
    // A run whose output matches image everywhere skips finishEdit.
    if (!unmod)
      {
      /* Repaint. */
      this.tool.finishEdit(true, true);
      }
    }
  }
