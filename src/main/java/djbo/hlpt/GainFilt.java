/*
 * Realtime gain and bias filter with two bars running from -149 to 150. Each change not made
 * mid-drag stores both bar values in settings and calls applyAsync. apply maps each value to a
 * fraction between 0 and 1 and copies the tool's pixels into a new ARGB image. ImFs.applyGain then
 * reads that image and writes into the operable's working image, and finishEdit ends the edit. A
 * reset returns both bars to 0.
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

final class GainFilt extends Filt {
    
    /**
     * Holds {gain, bias} as raw bar values; a change puts in a new array, so apply's local copy of
     * the reference stays one consistent pair.
     */
    private double[] settings;
    
    GainFilt(final ColEffTl tool) {
        super(tool);
    }

    @Override
    final String getTitle() {
        return Lang.instance.filterGainBiasTitle;
    }
    
    @Override
    final String getDescription() {
        return Lang.instance.filterGainBiasTip;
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
    final void writeHelp(final StyledDocument doc) {
        DocumentUtils.appendRuns(doc, new Object[][] {
            {"\n              "},
            {getIconImage()},
            {"  "},
            {getTitle(), "regular_und"},
            {" - Adjusts the gain and bias of an image."},
            {"\n\n", "small"},
            {"              "},
            {"Gain", "regular_und"},
            {" is used change the contrast of an image."},
            {"\n\n", "small"},
            {"              "},
            {"Bias", "regular_und"},
            {" is used shift colours towards darker or lighter."},
        });
    }
    
    @Override
    final String getIconName() {
        return "contrast.gif";
    }
    
    @Override
    final JPanel createControlPanel() {
        // Both bars run from -149.0 to 150.0 and start at 0.0, the middle of the mapped range.
        final ColChannelBar gainBar =
                ColChannelBFactory.createShadedBar(290, 18, true, new Color[]{Color.lightGray, Color.darkGray},
                new Color[]{Color.gray, Color.gray},
                -149.0, 150.0, 0.0, (byte) 1, 1.0, null);
        
        gainBar.bindKeys(owner);
        
        final JLabel gainLabel = new JLabel(Lang.instance.gainBiasGain + ": ");
        
        final ColChannelBar biasBar =
                ColChannelBFactory.createBar(290, 18, true, -149.0, 150.0, 0.0, (byte)1, 1.0, null);
        
        biasBar.bindKeys(owner);
        
        final JLabel biasLabel = new JLabel(Lang.instance.gainBiasBias + ": ");
        
        final JPanel result = new JPanel(new GridBagLayout());
        
        // One constraints object is reused: labels go in column 0 and bars in column 1, with only
        // the grid fields changed between adds.
        final GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;
        result.add(gainLabel, c);
        
        c.gridx = 1;
        result.add(gainBar.getPanel(), c);

        c.gridx = 0;
        c.gridy = 1;
        result.add(biasLabel, c);
        
        c.gridx = 1;
        result.add(biasBar.getPanel(), c);
        
        // The starting values are stored at once, so apply has parameters before any bar moves.
        this.settings = new double[] { gainBar.getValue(), biasBar.getValue() };
        
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                Object src;
                
                // Changes from a bar being dragged are ignored; other changes store both values
                // and start the filter.
                if (!((src = e.getSource()) instanceof ColChannelBar) ||
                                        !((ColChannelBar)src).isDragging()) {
                
                    settings = new double[] { gainBar.getValue(), biasBar.getValue() };
                    applyAsync();
                }
            }
        };
        
        gainBar.setChangeListener(listener, true);
        biasBar.setChangeListener(listener, true);
        
        setResetListener(new ResetFilterControlsListener() {
            public final void resetControls() {
                // Only bars not already at 0 are set, so a reset of untouched controls makes no
                // setValue call.
                if (gainBar.getValue() != 0.0) {
                    gainBar.setValue(0.0);
                }
                
                if (biasBar.getValue() != 0.0) {
                    biasBar.setValue(0.0);
                }
            }
        });
        
        return result;
    }

	/** 
	 * Applies the gain/bias filter.
	 * 
	 */
    @Override
    final void apply() {
        final double[] param = this.settings;

        final PntOperable operable = canvas.getActiveOperable();

        final int w = operable.getImageWidth();
        final int h = operable.getImageHeight();

        // Maps -149..150 to 0..1: -149 gives about 0.0033, 0 gives 0.5 and 150 gives 1.0; bias
        // uses the same formula.
        final float gain = ((float) param[0] + 150.0f) / 300.0f;
        final float bias = ((float) param[1] + 150.0f) / 300.0f;

        // A new image of the operable's size holds the source pixels, so the filter reads from a
        // copy rather than from the image it writes into.
        BufferedImage image =
                ImUtils.createArgb(w, h);

        final int[] pixels = tool.getPixels(false);

        image.setRGB(0, 0, w, h, pixels, 0, w);

        ImFs.applyGain(gain, bias, image, operable.getWorkingImage());

        // The edit is finished only once applyGain has returned; an exception skips it and goes to
        // the handler in applyAsync.
        tool.finishEdit(true, true);
    }
    
}
