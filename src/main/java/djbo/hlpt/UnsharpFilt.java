/*
 * Unsharp-mask sharpening filter for the colour-effect tool. createControlPanel builds threshold,
 * amount and radius bars, keeps their values in the shared settings array, and calls applyAsync
 * whenever a bar settles. apply reads one snapshot of that array, renders the active operable's
 * pixels, sharpens them into the operable's working image and then restores semi-transparency for
 * operables other than the canvas itself. settings is only filled by createControlPanel, so that
 * method must run before apply, which would otherwise fail on a null array.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

//Detects and adds more contrast to the edges in the image, which sharpens the image
final class UnsharpFilt extends Filt
{
    /**
     * Holds, in order, the Integer threshold, the Float amount as a fraction and the Float radius.
     * It is replaced by a new array rather than changed in place, so a reader that takes the
     * reference once sees three values from the same moment.
     */
    private Object[] settings;

    UnsharpFilt(ColEffTl tl) {
        super(tl);
    }

    @Override
    final String getTitle() {return Lang.instance.filterUnsharpMaskTitle;}
    @Override
    final String getDescription() {return Lang.instance.filterUnsharpMaskTip;}
    @Override
    final boolean isRealtime() {return true;}
    @Override
    final boolean isOneShot() {return false;}

    @Override
    final void writeHelp(StyledDocument doc) {
        DocumentUtils.appendRuns
                (
                        doc,
                        new Object[][]
                                {
                                        {"\n              "},
                                        {getIconImage()},
                                        {"  "},
                                        {getTitle(), "regular_und"},
                                        {" - Detects and adds contrast to the edges in the image, which sharpens the image."},
                                        {"\n              This is a good tool for sharpening photos."},
                                        {"\n\n", "small"},
                                        {"              "},
                                        {"Threshold", "regular_und"},
                                        {" is used to find the edges to sharpen. High values should only find and sharpen strong edges."},
                                        {"\n              Low values should also find and sharpen weak edges."},
                                        {"\n\n", "small"},
                                        {"              "},
                                        {"Amount", "regular_und"},
                                        {" is used to set the amount of contrast to add to the edges detected."},
                                        {"\n\n", "small"},
                                        {"              "},
                                        {"Radius", "regular_und"},
                                        {" is used to control how large the sharpened edges become.\n              "},
                                        {"For fine detail sharpening use a smaller radius."}
                                }
                );
    }

    @Override
    final String getIconName() {
        return "unsharp.gif";
    }

    // Builds the threshold, amount and radius bars
    // Reset sets threshold to 0, amount to 0 and radius to 2
    @Override
    final JPanel createControlPanel() {

        // Threshold bar
        final ColChannelBar thresholdBar =
                ColChannelBFactory.createShadedBar
                        (
                                270, 18, true,
                                new Color[] {Color.gray, Color.gray},
                                new Color[] {Color.lightGray, Color.darkGray},
                                0, 255, 0, (byte) 1, 1, null
                        );
        // The threshold bar covers 0 to 255 and starts at 0. Its rounded value is stored as an
        // Integer, and apply casts it back to Integer.
        thresholdBar.setTooltip(Lang.toHtml(Lang.instance.unsharpEdgeDetectThresholdTip));
        thresholdBar.setFocusTarget(owner);
        JLabel threshold_label = new JLabel(Lang.instance.filterThreshold + ": ");

        final ColChannelBar amountBar =
                ColChannelBFactory.createShadedBar
                        (
                                270, 18, true,
                                new Color[] {Color.gray, Color.gray},
                                new Color[] {Color.lightGray, Color.darkGray},
                                0, 500, 0, (byte) 1, 0.1, null
                        );
        // The amount bar runs from 0 to 500, and its tooltip is given the bar's own bounds so the
        // text always matches the range.
        amountBar.setTooltip(Lang.format
                (
                        Lang.instance.unsharpAmountTip,
                        amountBar.getMinBound(), amountBar.getMaxBound()
                ));
        amountBar.setFocusTarget(owner);
        JLabel amount_label = new JLabel(Lang.instance.amount + ": ");

        // Radius bar
        final ColChannelBar radiusBar =
                ColChannelBFactory.createGradientBar
                        (
                                270, 18, true,
                                Color.lightGray, Color.darkGray,
                                1, 30, 1, (byte) 1, Color.black, Color.white, 0.01, null
                        );
        radiusBar.setTooltip(Lang.toHtml(Lang.instance.unsharpRadiusTip));
        radiusBar.setFocusTarget(owner);
        JLabel radius_label = new JLabel(Lang.instance.radiusLabel + ": ");

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1,1,1,1);

        c.gridx = 0;
        c.gridy = 0;
        panel.add(threshold_label, c);
        c.gridx = 1;
        panel.add(thresholdBar.getPanel(), c);
        c.gridx = 0;
        c.gridy = 1;
        panel.add(amount_label, c);
        c.gridx = 1;
        panel.add(amountBar.getPanel(), c);
        c.gridx = 0;
        c.gridy = 2;
        panel.add(radius_label, c);
        c.gridx = 1;
        panel.add(radiusBar.getPanel(), c);

        // Seeds settings from the bars' starting values so apply has values before any bar
        // changes. Amount is scaled down by 100, so a bar at 150 gives 1.5f.
        settings = new Object[] { thresholdBar.getRoundedValue(), (float) (amountBar.getValue() / 100.0),
                (float) radiusBar.getValue() };

        ChangeListener listener =
                new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        Object o = e.getSource();
                        // Ignore changes while a bar is being dragged
                        if (!(o instanceof ColChannelBar) || !((ColChannelBar) o).isDragging())
                        {
                            settings = new Object[] { thresholdBar.getRoundedValue(),
                                    (float) (amountBar.getValue() / 100.0), (float) radiusBar.getValue() };
                            applyAsync();
                        }
                    }
                };
        thresholdBar.setChangeListener(listener, true);
        amountBar.setChangeListener(listener, true);
        radiusBar.setChangeListener(listener, true);

        setResetListener
                (
                        new ResetFilterControlsListener()
                        {
                            public final void resetControls()
                            {
                                // Each bar is set only if it differs from its reset value
                                // (threshold 0, amount 0, radius 2), so a bar already at that
                                // value is left alone.
                                if (thresholdBar.getValue() != 0)
                                    thresholdBar.setValue(0);
                                if (amountBar.getValue() != 0)
                                    amountBar.setValue(0);
                                if (radiusBar.getValue() != 2)
                                    radiusBar.setValue(2);
                            }
                        }
                );

        return panel;
    }

    // Sharpens the current pixels of the drawable into its working image
    @Override
    final void apply()
    {
        PntOperable drawable = canvas.getActiveOperable();
        BufferedImage drawableImage = drawable.getWorkingImage();
        int drawable_w = drawable.getImageWidth();
        int drawable_h = drawable.getImageHeight();

        // Reads the field once into a local, so all three values come from one array even if the
        // listener replaces settings during the run.
        Object[] current = settings;
        int edge_detect_threshold = (Integer)current[0];
        float amount = (Float)current[1];
        float radius = (Float)current[2];

        int[] pixels = tool.getPixels(false);

        // The pixel array is copied into a new ARGB image of the drawable's size. This needs the
        // array to hold at least width times height values, laid out row by row with the width as
        // its stride.
        BufferedImage image = ImUtils.createArgb(drawable_w, drawable_h);
        image.setRGB(0, 0, drawable_w, drawable_h, pixels, 0, drawable_w);

        BufferedImage renderImage = ImUtils.renderOperable(drawable, image, canvas);

        // The alpha merge is needed only for an operable other than the canvas whose pixels
        // include semi-transparent values. This is tested on the unsharpened copy before
        // sharpening runs.
        boolean hasAlpha = drawable != canvas && ImUtils.hasSemiTransparent(image);

        // The rendered image is the source and the drawable's working image is the destination, so
        // the result replaces the working image's pixels.
        ImFs.sharpen(renderImage, drawableImage, edge_detect_threshold, amount, radius);

        // Copies the original alpha from the unsharpened image back into the sharpened working
        // image.
        if (hasAlpha)
            ImUtils.mergeAlpha(drawableImage, image);

        tool.finishEdit(true, true);
    }
}
