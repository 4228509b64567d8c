/*
 * Implements a realtime colour filter that shifts temperature and tint, controlled by two spectrum
 * bars whose rounded values are stored in settings and trigger applyAsync. For each editable
 * pixel, apply finds the pixel's chromaticity and maps it through two bundled images and a lookup
 * table read lazily from lc.dat. It moves the pixel along the table rows by the temperature and
 * along a per-row vector by the tint, then rescales brightness against the source pixel. The
 * images and table are cached in fields on first use and dropped by onBlur.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class TTFilt extends Filt {

    /**
     * Holds {temperature, tint} as Integer values. The array is replaced as a whole, never
     * modified in place, and apply copies the reference first, so it always reads a matching pair.
     */
    private Object[] settings;
    /**
     * Lazily loaded caches used only by apply; onBlur clears them so they are reloaded on the next
     * use.
     */
    private BufferedImage warmCoolTexMap, rgbMaxTextureMap;
    private float[][] rgbVectorLookupTable;

    TTFilt(ColEffTl parent) {
        super(parent);
    }

    @Override
    final String getTitle() {
        return Lang.instance.filterTempTintTitle;
    }

    @Override
    final String getDescription() {
        return Lang.instance.filterTempTintTip;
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
        // Each chunk is a text run with an optional style name, or the icon image.
        Object[][] chunks = new Object[][]{{"\n              "}, {getIconImage()}, {"  "}, {getTitle(), "regular_und"}, {" - Changes the colour "},
            {"Temperature", "regular_und"}, {" and "}, {"Tint", "regular_und"}, {"."},
            {"\n\n", "small"}, {"              "}, {"Temperature", "regular_und"}, {" is used to make the image look colder or hotter."},
            {"\n              You can 'warm-up' or 'cool-down' the image colours by changing the temperature."},
            {"\n              Small temperature increases (e.g. 0 to 50) can help make a photo look more sunny."},
            {"\n              Small temperature decreases (e.g. -0 to -50) can help make a photo look less sunny."},
            {"\n\n", "small"}, {"              "}, {"Tint", "regular_und"}, {" is used to add or remove green or purple colour tints in the image."}};
        DocumentUtils.appendRuns(doc, chunks);
    }

    @Override
    final String getIconName() {
        return "cbal.gif";

    }

    @Override
    final JPanel createControlPanel() {
        Color monoColor = Color.white;
        ColChannelBar warmCoolBar = ColChannelBFactory.createSpectrumBar(270, 18, true, new Color[]{new Color(114, 165, 255), new Color(175, 205, 255),
            monoColor, new Color(255, 138, 6), new Color(237, 0, 0)}, -1000.0, 1000.0, 0.0, (byte) 1, 1.0, null);
        warmCoolBar.bindKeys(owner);
        JLabel warmCoolLabel = new JLabel(Lang.instance.temperatureLabel + ": ");
        ColChannelBar tintBar = ColChannelBFactory.createSpectrumBar(270, 18, true, new Color[]{new Color(0, 255, 0), monoColor,
            new Color(255, 0, 255)}, -1000.0, 1000.0, 0.0, (byte) 1, 1.0, null);
        tintBar.bindKeys(owner);
        JLabel tintLabel = new JLabel("       " + Lang.instance.tintLabel + ": ");
        JPanel controlPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.gridx = 0;
        gbc.gridy = 0;
        controlPanel.add(warmCoolLabel, gbc);
        gbc.gridx = 1;
        controlPanel.add(warmCoolBar.getPanel(), gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        controlPanel.add(tintLabel, gbc);
        gbc.gridx = 1;
        controlPanel.add(tintBar.getPanel(), gbc);
        // Initial values, so apply has settings before any bar is moved.
        settings = new Object[]{warmCoolBar.getRoundedValue(), tintBar.getRoundedValue()};
        ChangeListener cls = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Object src = e.getSource();
                // Changes from a bar still being dragged are skipped, and the filter runs once the
                // drag ends. Events from any other source always apply.
                if (!(src instanceof ColChannelBar) || !((ColChannelBar) src).isDragging()) {
                    settings = new Object[]{warmCoolBar.getRoundedValue(), tintBar.getRoundedValue()};
                    applyAsync();
                }

            }
        };
        warmCoolBar.setChangeListener(cls, true);
        tintBar.setChangeListener(cls, true);
        this.setResetListener(new ResetFilterControlsListener() {
            @Override
            public final void resetControls() {
                // Only bars not already at 0 are set, so reset fires no change for a bar already
                // at rest.
                if (warmCoolBar.getValue() != 0) {
                    warmCoolBar.setValue(0);
                }

                if (tintBar.getValue() != 0) {
                    tintBar.setValue(0);
                }

            }
        });
        return controlPanel;
    }

    @Override
    final void onBlur() {
        warmCoolTexMap = null;
        rgbMaxTextureMap = null;
        rgbVectorLookupTable = null;
    }

    /**
     * Shifts the temperature and tint of every editable pixel using the
     * chromaticity maps and the colour lookup table.
     */
    @Override
    final void apply() {
        boolean unchanged = true;
        Object[] colorOffsets = this.settings;
        PntOperable pntObj = canvas.getActiveOperable();
        BufferedImage workingImg = pntObj.getWorkingImage();
        int width = workingImg.getWidth();
        int height = workingImg.getHeight();
        // Every output pixel is computed from this array and written to workingImg, so the result
        // depends only on these pixels and the current settings.
        int[] workingPixels = tool.getPixels(false);
        int warmth = (Integer) colorOffsets[0];
        int tintValue = (Integer) colorOffsets[1];
        // At zero offsets the source pixels are written back unchanged, so the per-pixel work is
        // skipped entirely.
        if (warmth == 0 && tintValue == 0) {
            // At zero offsets the untouched pixels are copied back, and the edit is finished as
            // for any other change.
            workingImg.setRGB(0, 0, width, height, workingPixels, 0, width);
            unchanged = false;
        } else {
            float[][] lookup = rgbVectorLookupTable;
            if (lookup == null) {
                lookup = loadColorTable();
                rgbVectorLookupTable = lookup;
            }

            BufferedImage warmCoolTex = warmCoolTexMap;
            if (warmCoolTex == null) {
                warmCoolTex = UIUtils.loadImage("tm.png");
                warmCoolTexMap = warmCoolTex;
            }

            BufferedImage rgbMaxTex = rgbMaxTextureMap;
            if (rgbMaxTex == null) {
                rgbMaxTex = UIUtils.loadImage("rgbmaxb.png");
                rgbMaxTextureMap = rgbMaxTex;
            }

            // The tint is negated and scaled, so a positive tint shortens the tint vector.
            // Example: tint 100 gives about -0.0309.
            float tintScale = -tintValue * 0.00030929895F;
            int y = 0;
            float[] hsbResult = new float[3];
            float[] xyResult = new float[3];
            while (y < height) {
                int rowOffset = y * width;
                int x = 0;
                while (x < width) {
                    if (pntObj.isPixelEditable(x, y)) {
                        int sourceRgb = workingPixels[x + rowOffset];
                        ImUtils.rgbToChromaticity(sourceRgb, xyResult);
                        float xVal = xyResult[0];
                        float yVal = xyResult[1];
                        // Chromaticity is scaled into pixel coordinates of both maps. Adding 0.5
                        // before truncation rounds the nearest-pixel lookup, while the rgbMax map
                        // is sampled bilinearly at the unrounded point.
                        float scaledX = xVal * 1801f;
                        float scaledY = yVal * 1801f;
                        // The map's green and blue bytes encode the lookup table row of this chromaticity
                        int lutRgb = warmCoolTex.getRGB((int) (scaledX + 0.5f), (int) (scaledY + 0.5f));
                        // The row is blue * 256 + green. Example: green 10 and blue 3 give 778, so
                        // lutDx is 265 and the row read below is 513 + 265 = 778.
                        int lutDx = (lutRgb >> 8) & 255;
                        int lutDy = (lutRgb & 255) * 256 + lutDx;
                        lutDx = lutDy - 513;
                        int sampledRgbMax = ImUtils.sampleBilinear(scaledX, scaledY, rgbMaxTex);
                        float lutAnchorX = lookup[513 + lutDx][0];
                        float lutAnchorY = lookup[513 + lutDx][1];
                        // Distance from the pixel's chromaticity to the anchor of its row; the
                        // check below makes it negative unless x lies below the anchor and, for
                        // rows past 513, y is not below it.
                        float vectorLen = (float) Math.sqrt((lutAnchorX - xVal) * (lutAnchorX - xVal) + (lutAnchorY - yVal) * (lutAnchorY - yVal));
                        if (!(xVal < lutAnchorX) || lutDx > 0 && yVal < lutAnchorY) {
                            vectorLen = -vectorLen;
                        }

                        // The shifted row is held to 0 through 1000, but a pixel already outside
                        // that range is never pushed further out. Example: lutDx 1200 with warmth
                        // 100 gives 1300, which stays at 1200.
                        int targetIndex = lutDx + warmth;
                        if (targetIndex < 0 && targetIndex < lutDx) {
                            if (lutDx < 0) {
                                targetIndex = lutDx;
                            } else {
                                targetIndex = 0;
                            }
                        } else if (targetIndex > 1000 && targetIndex > lutDx) {
                            if (lutDx > 1000) {
                                targetIndex = lutDx;
                            } else {
                                targetIndex = 1000;
                            }
                        }

                        // Columns 2, 3 and 4 of the target row give the vector angle and the upper
                        // and lower bounds for its length; the tint-adjusted length is clamped
                        // between them.
                        float vectorAngle = lookup[targetIndex + 513][2];
                        float maxVectorLen = lookup[targetIndex + 513][3];
                        float minVectorLen = lookup[targetIndex + 513][4];
                        if ((vectorLen += tintScale) > maxVectorLen) {
                            vectorLen = maxVectorLen;
                        } else if (vectorLen < minVectorLen) {
                            vectorLen = minVectorLen;
                        }

                        float tintVecX;
                        float tintVecY;
                        // The new chromaticity is the target row's anchor (columns 0 and 1) plus
                        // the tint vector rebuilt from angle and length.
                        tintVecX = -((float) Math.cos(vectorAngle) * vectorLen);
                        tintVecY = (float) Math.sin(vectorAngle) * vectorLen;
                        float outAxisX = lookup[targetIndex + 513][0] + tintVecX;
                        float outAxisY = lookup[targetIndex + 513][1] + tintVecY;
                        int resultRgb = ImUtils.sampleBilinear(outAxisX * 1801f, outAxisY * 1801f, rgbMaxTex);
                        float sourceBrightness = ImUtils.brightness(sourceRgb);
                        float maxRgbBrightness = ImUtils.brightness(sampledRgbMax);
                        Color.RGBtoHSB(resultRgb >> 16 & 255, resultRgb >> 8 & 255, resultRgb & 255, hsbResult);
                        float hsbBrightness = hsbResult[2];
                        // Brightness keeps the source's ratio to the map colour at its old
                        // chromaticity, capped at the new colour's own brightness. Example: source
                        // 0.5, old map 0.8, new 0.8 gives 0.5.
                        float outputBrightness = sourceBrightness * (hsbBrightness / maxRgbBrightness);

                        if (outputBrightness > hsbBrightness) {
                            outputBrightness = hsbBrightness;
                        }

                        hsbResult[2] = outputBrightness;
                        // The source pixel's alpha byte is carried over to the result.
                        resultRgb = ImUtils.hsvToRgb(hsbResult, sourceRgb >> 24 & 255);
                        // unchanged turns false at the first pixel that differs from what
                        // workingImg already holds, and finishEdit runs only then.
                        if (unchanged && resultRgb != workingImg.getRGB(x, y)) {
                            unchanged = false;
                        }

                        workingImg.setRGB(x, y, resultRgb);
                    }

                    ++x;
                }

                ++y;
            }
        }

        if (!unchanged) {
            tool.finishEdit(true, true);
        }

    }

    /**
     * Reads one row per line into a 1614 x 5 table, parsing the first five comma-separated fields
     * of each line. On any error it logs, shows the error details, and returns the table with
     * unread rows left at 0.
     */
    private float[][] loadColorTable() {
        float[][] lookup = new float[1614][5];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(HFrm.class.getResourceAsStream("lc.dat")));
            String line;
            String[] chunks;
            int row = 0;
            while ((line = reader.readLine()) != null) {
                chunks = line.split(",");
                int i = 0;

                while (i < 5) {
                    lookup[row][i] = Float.valueOf(chunks[i]);
                    ++i;
                }
                ++row;
            }
        } catch (Exception ex) {
            String title = "Err reading TempTint data";
            if (HFrm.debugLogging) {
                ErrorLogger.logMessage(title + " lc.dat: " + ex);
            }
            owner.showErrorDetails(title, ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    if (HFrm.debugLogging) {
                        ErrorLogger.logException(ex);
                    }
                }
            }

        }

        return lookup;
    }
}
