/*
 * Block-blurs (pixelates) the active image with the jhlabs BlockFilter, using a block size typed
 * into a numeric field. createControlPanel builds the field, and each key release copies its text
 * into blockSize. apply reads that text, takes the tool's undo pixels as the starting image,
 * filters them into the working image and finishes the edit. Each run therefore starts from the
 * same pixels, not from the last result. Text that won't parse makes apply do nothing, and sizes
 * below 2 restore the undo pixels instead of filtering.
 */
package djbo.hlpt;

import com.jhlabs.image.BlockFilter;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.StyledDocument;

final class BlckBlurFilt extends Filt {

    /**
     * Kept as raw text so that parsing, and its failure, happen only in apply; set to "5" each
     * time the control panel is built.
     */
    private String blockSize;// stores blur setting.

BlckBlurFilt(final ColEffTl e){
    super(e);
}
    @Override
    final String getTitle(){
        return Lang.instance.blockBlur;
    }
    @Override
    final String getDescription(){
        return Lang.instance.blockBlur;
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
            {" - Block blur the image, with a choice of pixel square width."}
        });
    }
    @Override
    final String getIconName(){
        return "block_blur.gif";
    }
    @Override
    final JPanel createControlPanel(){
        // Set before the field is created so the field's initial text and the value apply reads
        // start out the same.
        blockSize = "5";
        final JTextField input = UIUtils.createNumericField(blockSize, 5, true, new Double(0f), new Double(999f), null);
        input.setToolTipText(Lang.format(Lang.instance.rangeTip ,"2", "999"));
        owner.addKeyBindingListener("EditableJComboBoxOrTextField", input);
        final JPanel c = new JPanel();
        c.add(input);
        c.add(new JLabel(Lang.instance.pixelsUnit));
        // keyReleased rather than keyPressed, so getText already includes the character just
        // typed.
        input.addKeyListener(new KeyAdapter(){
            @Override
            public void keyReleased(final KeyEvent e) {
                blockSize = input.getText();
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
        // Stays null when the text is empty, not numeric or too large for an int, and then apply
        // skips all work.
        Integer size = null;
        try{
            size = Integer.parseInt(blockSize);
        }
        catch(final Exception e){ }
        if(size != null){
            final int[] undoData = tool.getPixels(false);
            // For example 1, 0 or any negative size: the undo pixels are written back unchanged,
            // and undo is disabled because the image ends as it began.
            if(size < 2){// won't blur, restore the original.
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
            final BlockFilter f = new BlockFilter();
            f.setBlockSize(size);
            // Reads from the masked copy and writes into the working image, so the undo data
            // itself is never filtered.
            f.filter(masked, colIm);
            if(hasMsks) ImUtils.mergeAlpha(colIm, source);// remove.
            tool.finishEdit(true, true);
        }
    }
}
