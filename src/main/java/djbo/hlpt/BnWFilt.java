/*
 * Turns the active image black and white about a threshold chosen on a slider from -383 to +383.
 * The slider listener stores the rounded value and calls applyAsync, ignoring events while the
 * slider is being dragged. apply shifts the value into 0..766 and passes it to
 * ImFs.whitenBrightPixels with the tool's undo pixels, finishing the edit only if that call
 * reports success. A one-element flag shared by the listeners records whether a threshold has been
 * applied since the last reset. This lets Enter on "0" apply the default once and lets reset act
 * even when the slider already reads 0.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BnWFilt extends Filt {

    /**
     * Slider offset in -383..383, with 0 as the neutral default; apply adds 383 before use.
     */
    private int threshold;// stores threshold setting.

BnWFilt(final ColEffTl e){
    super(e);
}
    @Override
    final String getTitle(){
        return Lang.instance.blackAndWhite;
    }
    @Override
    final String getDescription(){
        return Lang.instance.blackAndWhiteDescription;
    }
    @Override
    final boolean isRealtime(){
        return true;
    }
    @Override
    final boolean isOneShot(){
        return true;
    }
    @Override
    final void writeHelp(final StyledDocument doc){
        DocumentUtils.appendRuns(doc, new Object[][] {
            {"\n              "},
            {getIconImage()},
            {"  "},
            {getTitle(), "regular_und"},
            {" - Turns a colour image into a black and white image."}
        });
    }
    @Override
    final String getIconName(){
        return "bnw_filter.gif";
    }
    @Override
    final JPanel createControlPanel(){
        // slider.
        final ColChannelBar slider = ColChannelBFactory.createBar(270, 18, true,  -383d, 383d, 0d, (byte) 1, 1.0d, null);
        // Built from the bar's own bounds, so the tooltip text follows whatever range createBar is
        // given.
        slider.setTooltip("Black to white threshold:  (" + slider.getMinBound() + " all black, 0 normal, +" + slider.getMaxBound() + " all white)");
        slider.bindKeys(owner);
        threshold = 0;
        final JPanel c = new JPanel(new BorderLayout());
        c.add(new JLabel(" " + Lang.instance.thresholdLabel + ":"), BorderLayout.NORTH);
        c.add(slider.getPanel(), BorderLayout.SOUTH);
        // An array so the anonymous listeners can change the shared flag; true once any threshold
        // has been applied since the last reset.
        final boolean[] editedFlag = {false};
        slider.setChangeListener(new ChangeListener(){
            @Override
            public void stateChanged(final ChangeEvent e){
                final Object o = e.getSource();
                if((o instanceof ColChannelBar) && ((ColChannelBar)o).isDragging()) return;
                threshold = slider.getRoundedValue();
                applyAsync();
                editedFlag[0] = true;
            }
        }, true);
        slider.getTextField().addKeyListener(new KeyAdapter(){
            @Override
            public void keyPressed(final KeyEvent e){
                // Before any edit, pressing Enter while the field reads "0" applies threshold 0
                // explicitly and sets the flag, so a later reset clears it.
                if(!editedFlag[0]){
                    final KeyStroke ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers());
                    if(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(ks) && slider.getTextField() != null){
                        if("0".equals(slider.getTextField().getText())){
                            threshold = 0;
                            applyAsync();
                            editedFlag[0] = true;//conditions to reset will be met.
                        }
                    }
                }
            }
        });
        setResetListener(new ResetFilterControlsListener(){
            @Override
            public final void resetControls(){
                // Resets when the slider is off 0, or when a 0 threshold was applied and the
                // slider therefore still reads 0.
                if(slider.getValue() != 0d || editedFlag[0]){
                    slider.setValue(0.0d);
                    editedFlag[0] = false;
                    threshold = 0;
                }
            }
        });
        return c;
    }
    @Override
    final void apply(){
        final PntOperable pnt = canvas.getActiveOperable();
        // Maps the slider's range onto 0..766: -383 becomes 0, 0 becomes 383 and +383 becomes 766.
        final int bnW = threshold + 383;
        final boolean res = ImFs.whitenBrightPixels(pnt.getWorkingImage(), tool.getPixels(false), bnW);
        // The edit is only finished when whitenBrightPixels returns true.
        if(res) tool.finishEdit(true, true);
    }
}
