/*
 * Box-blurs the active image with a strength from 0 to 50 chosen on a shaded slider. The slider's
 * change listener stores the rounded value in radius and calls applyAsync, skipping events sent
 * while the slider is being dragged. apply starts from the tool's undo pixels, so each strength is
 * applied to the same pixels rather than compounding. A radius of 0 writes those pixels back and
 * disables undo. The reset listener moves the slider back to 0.
 */
package djbo.hlpt;

import com.jhlabs.image.BoxBlurFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BlurFilt extends Filt {

    /**
     * Blur radius in pixels, 0 to 50; 0 means no blur, and the value is set to 0 whenever the
     * panel is built.
     */
    private int radius;// stores blur setting.

BlurFilt(final ColEffTl e){
    super(e);
}
    @Override
    final String getTitle(){
        return Lang.instance.blur;
    }
    @Override
    final String getDescription(){
        return Lang.instance.blur;
    }
    @Override
    final boolean isRealtime(){
        return true;
    }
    @Override
    final boolean isOneShot(){
        return false;
    }
    @Override
    final void writeHelp(final StyledDocument doc){
        DocumentUtils.appendRuns(doc, new Object[][] {
            {"\n              "},
            {getIconImage()},
            {"  "},
            {getTitle(), "regular_und"},
            {" - Blurs the image, with a choice of strength from 0 (none) to 50 (highest)."}
        });
    }
    @Override
    final String getIconName(){
        return "blur.gif";
    }
    @Override
    final JPanel createControlPanel(){
        // slider.
        final ColChannelBar slider = ColChannelBFactory.createShadedBar(200, 18, true, new Color[] {Color.darkGray, Color.lightGray, Color.darkGray},
            new Color[] {Color.gray, Color.gray, Color.gray}
        , 0.0d, 50.0d, 0.0d, (byte) 1, 1.0d, null);
        slider.bindKeys(owner);
        final JLabel l1 = new JLabel("Strength: ");
        final JPanel c = new JPanel();
        c.add(l1);
        c.add(slider.getPanel());
        radius = 0;
        slider.setChangeListener(new ChangeListener(){
            @Override
            public void stateChanged(final ChangeEvent e){
                final Object o = e.getSource();
                // Skips events during a drag, so the blur runs once at the released position and
                // not for every point the bar passes through.
                if((o instanceof ColChannelBar) && ((ColChannelBar)o).isDragging()) return;
                radius = slider.getRoundedValue();
                applyAsync();
            }
        }, true);
        setResetListener(new ResetFilterControlsListener(){
            @Override
            public final void resetControls(){
                // setValue is only called when the slider is off 0, so resetting an untouched
                // control does nothing.
                if(slider.getValue() != 0.0d){
                    slider.setValue(0.0d);
                }
            }
        });
        return c;
    }
    @Override
    final void apply(){
        final PntOperable pnt = canvas.getActiveOperable();
        final BufferedImage colIm = pnt.getWorkingImage();
        final int w = pnt.getImageWidth();
        final int h = pnt.getImageHeight();
        // The same radius is used on both axes. A box-blur radius r averages over 2r+1 pixels, so
        // a radius of 3 gives a 7 by 7 box, applied in one iteration.
        final int radiusH = radius;
        final int radiusV = radiusH;
        final int[] undoData = tool.getPixels(false);
        // A radius of 0 restores the undo pixels exactly and disables undo, since nothing has
        // changed.
        if(radiusH == 0){// won't blur, restore the original.
            colIm.setRGB(0, 0, w, h, undoData, 0, w);
            tool.finishEdit(true, true);
            tool.setUndoEnabled(false);
            return;
        }
        // copy of the original pixels.
        final BufferedImage source = ImUtils.createArgb(w, h);
        source.setRGB(0, 0, w, h, undoData, 0, w);
        // the image the filter operates on, with masks added if any.
        final BufferedImage masked = ImUtils.renderOperable(pnt, source, canvas);
        // get if colour masks, which would need removing before result.
        final boolean hasMsks = pnt != canvas && ImUtils.hasSemiTransparent(source);
        final BoxBlurFilter f = new com.jhlabs.image.BoxBlurFilter(radiusH, radiusV, 1);
        f.filter(masked, colIm);
        if(hasMsks) ImUtils.mergeAlpha(colIm, source);// remove.
        tool.finishEdit(true, true);
    }
}
