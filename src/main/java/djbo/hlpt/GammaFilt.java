/*
 * Realtime gamma filter with red, green and blue bars from -75 to 75 and a lock toggle. While the
 * lock is on, moving one bar sets the other two to its rounded value. Each change not made
 * mid-drag stores channelValues and calls applyAsync. apply turns each value into an exponential
 * coefficient and resets the working image to the tool's pixels. It runs a Jimi Gamma filter over
 * that image and draws the result back with SrcAtop. finishEdit is called only if no exception was
 * caught.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.Gamma;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class GammaFilt extends Filt {

    /**
     * Four entries: the red, green and blue rounded bar values, which apply casts to Integer, then
     * the lock toggle's Boolean state.
     */
    private Object[] channelValues;

    GammaFilt(final ColEffTl tool) {
        super(tool);
    }
    
    @Override
    final String getTitle() {
        return Lang.instance.filterGammaTitle;
    }
    
    @Override
    final String getDescription() {
        return Lang.instance.filterGammaTip;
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
            {" - Changes image "},
            {"Gamma", "regular_und"},
            {" level in red, green and/or blue."}
        });
    }

    @Override
    final String getIconName() {
        return "gamma.gif";
    }

    @Override
    final void saveSettings() {
        // Stores the string form of the lock state, entry 3, under the key that createControlPanel
        // reads back for the toggle.
        PFileManager.setString("col_eff_gamma_all", channelValues[3].toString());
    }

    @Override
    final JPanel createControlPanel() {
        // Each channel bar runs from -75.0 to 75.0 and starts at 0.0, which gives a coefficient of
        // 1.0.
        final ColChannelBar rBar =
                ColChannelBFactory.createGradientBar(200, 18, true, new Color(50, 0, 0), new Color(255, 80, 80),
                -75.0, 75.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null);

        rBar.bindKeys(owner);
        
        final JLabel rLabel = new JLabel(Lang.instance.red + ": ");

        final ColChannelBar gBar =
                ColChannelBFactory.createGradientBar(200, 18, true, new Color(0, 50, 0), new Color(80, 255, 80),
                -75.0, 75.0, 0.0, (byte)1, Color.black, Color.white, 1.0, null);

        gBar.bindKeys(owner);
        
        final JLabel gLabel = new JLabel(Lang.instance.green + ": ");

        final ColChannelBar bBar =
                ColChannelBFactory.createGradientBar(200, 18, true, new Color(0, 0, 50), new Color(80, 80, 255),
                -75.0, 75.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null);
        
        bBar.bindKeys(owner);
        
        final JLabel bLabel = new JLabel(Lang.instance.blue + ": ");

        final JPanel result = new JPanel(new GridBagLayout());
        
        final GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 1, 1, 1);

        c.gridx = 0;
        c.gridy = 0;
        result.add(rLabel, c);
        
        c.gridx = 1;
        result.add(rBar.getPanel(), c);

        c.gridx = 0;
        c.gridy = 1;
        result.add(gLabel, c);
        
        c.gridx = 1;
        result.add(gBar.getPanel(), c);

        c.gridx = 0;
        c.gridy = 2;
        result.add(bLabel, c);
        
        c.gridx = 1;
        result.add(bBar.getPanel(), c);

        final JToggleButton lockToggle =
                UIUtils.createLockToggle();

        JPanel rowPanel;
        boolean locked;

        // The lock is on when nothing has been stored.
        locked = PFileManager.getBoolean("col_eff_gamma_all", true);

        lockToggle.setSelected(locked);
        lockToggle.setToolTipText(Lang.instance.filterGammaRgbLock);

        owner.bindKeyActions(lockToggle, null);

        // A toggle change refreshes channelValues so the stored lock state is current; it does not
        // call applyAsync.
        lockToggle.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                channelValues =
                        new Object[]{rBar.getRoundedValue(), gBar.getRoundedValue(), bBar.getRoundedValue(),
                            lockToggle.isSelected()};
            }
        });

        // Row layout: the bar grid, with the lock toggle to its right.
        rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        rowPanel.add(result);

        rowPanel.add(lockToggle);

        // The starting values are stored at once, so apply and saveSettings have data before any
        // control changes.
        this.channelValues = new Object[]{rBar.getRoundedValue(), gBar.getRoundedValue(), bBar.getRoundedValue(),
                            lockToggle.isSelected()};

        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                Object src;

                if ((src = ce.getSource()) instanceof ColChannelBar) {
                    final ColChannelBar b = (ColChannelBar)src;
                    
                    // While locked, the other two bars follow the source's rounded value: moving
                    // red to 30 sets green and blue to 30.
                    if (lockToggle.isSelected()) {
                        if (src == rBar) {
                            gBar.setValue(b.getRoundedValue());
                            bBar.setValue(b.getRoundedValue());
                        } 
                        else if (src == gBar) {
                            rBar.setValue(b.getRoundedValue());
                            bBar.setValue(b.getRoundedValue());
                        } 
                        else if (src == bBar) {
                            rBar.setValue(b.getRoundedValue());
                            gBar.setValue(b.getRoundedValue());
                        }
                    }
                }
                
                // Bar syncing still runs mid-drag so the bars move together, but storing values
                // and applying wait until dragging ends.
                if (src instanceof ColChannelBar && ((ColChannelBar)src).isDragging()) {
                    return;
                }
                
                channelValues =
                        new Object[]{rBar.getRoundedValue(), gBar.getRoundedValue(), bBar.getRoundedValue(),
                            lockToggle.isSelected()};
            
                applyAsync();
            }
        };

        rBar.setChangeListener(listener, true);
        gBar.setChangeListener(listener, true);
        bBar.setChangeListener(listener, true);

        setResetListener(new ResetFilterControlsListener() {
            public final void resetControls() {
                // Only bars not already at 0 are set, so a reset of untouched controls makes no
                // setValue call.
                if (rBar.getValue() != 0.0) {
                    rBar.setValue(0.0);
                }

                if (gBar.getValue() != 0.0) {
                    gBar.setValue(0.0);
                }

                if (bBar.getValue() != 0.0) {
                    bBar.setValue(0.0);
                }
            }
        });

        return rowPanel;
    }

    /**
     * Applies the gamma filter to the working image.
     * 
     */
    @Override
    final void apply() {
        final Object[] param = this.channelValues;

        final PntOperable operable = canvas.getActiveOperable();

        final int[] pixels = tool.getPixels(false);

        // Entries 0 to 2 are unboxed from the snapshot taken when applyAsync was called.
        final int r = (Integer) param[0];
        final int g = (Integer) param[1];
        final int b = (Integer) param[2];

        double redC;
        double greenC;
        double blueC;

        boolean errFlag = false;

        try {
            // The coefficient is exp(v / 25): 0 gives 1.0, 75 gives about 20.09 and -75 gives
            // about 0.0498.
            redC = (Math.exp(r * 1.0 / 75.0 * 3.0));
            greenC = (Math.exp(g * 1.0 / 75.0 * 3.0));
            blueC = (Math.exp(b * 1.0 / 75.0 * 3.0));

            // The working image is first overwritten with the tool's pixels, so the filter reads
            // those pixels.
            operable.getWorkingImage().setRGB(0, 0, operable.getImageWidth(), operable.getImageHeight(), pixels, 0, operable.getImageWidth());

            final ImageProducer src = operable.getWorkingImage().getSource();
            final Gamma gamma = new Gamma(src, redC, greenC, blueC);

            // The Gamma filter is applied through a FilteredImageSource over the working image's
            // producer, and createImage builds the filtered Image from it.
            final FilteredImageSource filteredImgSrc =
                    new FilteredImageSource(src, gamma);

            final Image image = owner.createImage(filteredImgSrc);

            // SrcAtop keeps the destination alpha, so the filtered colours land only where pixels
            // are not transparent; the old composite is restored after drawing.
            final Composite comp = operable.getCurrentGraphics().getComposite();
            operable.getCurrentGraphics().setComposite(AlphaComposite.SrcAtop);

            operable.getCurrentGraphics().drawImage(image, 0, 0, null);
            
            operable.getCurrentGraphics().setComposite(comp);
        } 
        catch (Exception e) {
            // An exception shows an error message and sets errFlag, which stops finishEdit from
            // running.
            errFlag = true;
            owner.showErrorMessage("Error running gamma filter: " + e.getMessage());
        }

        if (!errFlag) {
            tool.finishEdit(true, true);
        }
    }    
}
