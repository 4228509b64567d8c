/*
 * Sharpen filter built on a 3x3 convolution. The slider's settled, rounded value is kept in
 * strength, and apply turns it into a kernel for applyConvolution, with applyAsync run after each
 * accepted change. The reset listener returns the slider to 0, and the tooltip shows the slider's
 * bounds.
 */
package djbo.hlpt;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Sharpen Filter.
 * This Filter will sharpen the Image by a little.
 * A ChannelBar controller is used.
 */
final class SharpFilt extends KernelBasedFilt {
    /**
     * Set from the slider when the panel is built and on each settled change; apply reads it as a
     * percentage.
     */
    private int strength;

    /**
     * Creates a new instance.
     */
    SharpFilt(ColEffTl tool) {
        super(tool);
    }

    @Override
    final String getTitle() {
        return Lang.instance.filterSharpenTitle;
    }

    @Override
    final String getDescription() {
        return Lang.instance.filterSharpenTip;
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
        DocumentUtils.appendRuns(doc, new Object[][] {
            {"\n              ", }, {getIconImage(), }, {"  ", }, {getTitle(), "regular_und",
            }, {" - Sharpens the edges in the image a little,", },
           {"\n              with a choice of strength from 0 (none) to 200 (highest).", }, });
    }

    @Override
    final String getIconName() {
        return "sharpen.gif";
    }

    @Override
    final JPanel createControlPanel() {
        ColChannelBar slider = ColChannelBFactory.createShadedBar(270, 18,
                true, new Color[]{Color.gray, Color.gray},
                new Color[]{Color.lightGray, Color.darkGray}, 0.0, 200.0, 0.0,
                (byte) 1, 1.0, null);
        slider.setFocusTarget(owner);
        JLabel sliderLabel = new JLabel(Lang.instance.strength + ": ");
        // The tooltip takes its numbers from the slider's own minimum and maximum bounds, so it
        // stays correct if the range passed above changes.
        slider.setTooltip(Lang.format(Lang.instance.sharpenStrength,
                                 Integer.valueOf(slider.getMinBound()), Integer.valueOf(slider.getMaxBound())));
        JPanel p = new JPanel();
        p.add(sliderLabel);
        p.add(slider.getPanel());
        // Read here so that apply has the slider's starting value before any change event.
        strength = slider.getRoundedValue();
        slider.setChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object source = e.getSource();
                // Events during a drag are ignored, so the convolution runs once the value
                // settles.
                if (source instanceof ColChannelBar && ((ColChannelBar) source).isDragging()) {
                    return;
                }
                strength = slider.getRoundedValue();
                applyAsync();
            }
        }, true);

        setResetListener(new ResetFilterControlsListener() {
            public final void resetControls() {
                // setValue is skipped when the slider is already at 0.
                if (slider.getValue() != 0.0) {
                    slider.setValue(0.0);
                }
            }
        });

        return p;
    }

    @Override
    final void apply() {
        // Each of the eight neighbours gets -strength/100 and the centre gets 1 + 8*strength/100,
        // so the kernel sums to 1 and flat areas keep their brightness. For example, strength 50
        // gives neighbours of -0.5 and a centre of 5, while strength 0 gives the identity kernel.
        float neighbour = -((float) strength) / 100f;
        float[] kernel = new float[]{
            neighbour, neighbour, neighbour,
            neighbour, (-8f * neighbour + 1f), neighbour,
            neighbour, neighbour, neighbour
        };
        applyConvolution(kernel, "sharpen");
    }
}
