/*
 * Sepia tone filter whose control panel holds a single strength slider. Its settled value is
 * stored in level, and apply passes it to ImFs.applyDuotone over the active operable's image.
 * Every accepted slider change, and Enter on an untouched default, stores the level and calls
 * applyAsync. The reset listener returns the slider and level to 30.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class SepiaFilt extends Filt {
    /**
     * Written by the slider listener, the Enter handler and reset, and read by apply; it stays 0
     * until createControlPanel sets it to 30.
     */
    private int level;

    SepiaFilt(ColEffTl tool) {
        super(tool);
    }

    @Override
    final String getTitle() {
        return Lang.instance.filterSepiaToneTitle;
    }

    @Override
    final String getDescription() {
        return Lang.instance.filterSepiaToneTip;
    }

    @Override
    final boolean isRealtime() {
        return true;
    }

    @Override
    final boolean isOneShot() {
        return true;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        DocumentUtils.appendRuns(doc, new Object[][] {
            {"\n              ", }, {getIconImage(), }, {"  ", }, {getTitle(), "regular_und",
            }, {" - Turns a colour or gray image into a 'time old' sepia toned image.", }, });
    }

    @Override
    final String getIconName() {
        return "sepia_filter.gif";
    }

    @Override
    final JPanel createControlPanel() {
        ColChannelBar slider = ColChannelBFactory.createGradientBar(270, 18,
                true, Color.white, Color.yellow, 0.0,
                255.0, 30.0, (byte) 1, Color.black,
                Color.white, 1.0, null);
        slider.setFocusTarget(owner);
        // Set to 30 to match the value resetControls restores.
        level = 30;
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(" " + Lang.instance.strength + ":"), BorderLayout.NORTH);
        p.add(slider.getPanel(), BorderLayout.SOUTH);
        // Records whether a level has been applied since the panel was built or last reset; a
        // one-element array is used so the anonymous listeners can change it.
        final boolean[] userChanged = new boolean[] {false};
        slider.setChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object source = e.getSource();
                // Events that arrive while the bar is being dragged are skipped, so the filter
                // runs once the value settles rather than at every step.
                if (source instanceof ColChannelBar && ((ColChannelBar) source).isDragging()) {
                    return;
                }
                level = slider.getRoundedValue();
                applyAsync();
                userChanged[0] = true;
            }
        }, true);
        slider.getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                // Enter applies the level only while nothing has been applied yet and the field
                // still reads exactly "30", so the default strength can be applied once without
                // moving the slider.
                if (userChanged[0]) {
                    return;
                }

                KeyStroke ks = KeyStroke.getKeyStroke( evt.getKeyCode(), evt.getModifiers() );
                if (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(ks)) {
                    if ((slider.getTextField() != null) && ("30".equals(slider.getTextField().getText()))) {
                        level = 30;
                        applyAsync();
                        userChanged[0] = true;
                    }
                }
            }
        });

        setResetListener(new ResetFilterControlsListener() {
            public final void resetControls() {
                // Reset also runs when the slider already shows 30 but a level was applied, so
                // that userChanged and level are cleared as well.
                if (slider.getValue() != 30.0 || userChanged[0]) {
                    slider.setValue(30.0);
                    userChanged[0] = false;
                    level = 30;
                }
            }
        });
        return p;
    }

    @Override
    final void apply() {
        PntOperable operable = canvas.getActiveOperable();
        // applyDuotone reports whether any pixel changed, and finishEdit is called only in that
        // case.
        boolean changed = ImFs.applyDuotone(operable.getWorkingImage(), tool.getPixels(false), level);
        if (changed) {
            tool.finishEdit(true, true);
        }
    }
}
