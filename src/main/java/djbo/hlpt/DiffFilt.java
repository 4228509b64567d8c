/*
 * Realtime diffuse filter. A gradient bar sets a strength from 0 to 300. Each settled change
 * stores it and calls applyAsync, which leads to apply turning it into a diffusion distance. apply
 * reads the unedited pixels from the tool and diffuses them into the active operable's working
 * image. For a selection with partly transparent pixels, it then merges the original alpha back
 * in.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

public class DiffFilt extends Filt {

	/**
	 * Bar value in the 0..300 range; written by the change and reset listeners, read by apply.
	 */
	private double strength;
	
	DiffFilt(ColEffTl t) {
		super(t);
	}
	
	@Override
	final String getTitle() {
		return Lang.instance.filterDiffuseTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterDiffuseTip;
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
	final void writeHelp(StyledDocument help) {
		DocumentUtils.appendRuns(help, 
		new Object[][] {
			{"\n              "},
			{getIconImage()},
			{"  "},
			{getTitle(), "regular_und"},
			{" - Diffuses image pixels so they bleed randomly into each other."},
		});
	}

	@Override
	final String getIconName() {
		return "diffuse.gif";
	}
	
	@Override
	final JPanel createControlPanel() {
		final ColChannelBar bar = ColChannelBFactory.createGradientBar(
			290, // width
			18, // height
			true,
			Color.lightGray,
			Color.darkGray,
			0.0, // minimum
			300.0, // maximum
			300.0, // initial value
			(byte) 1,
			Color.black,
			Color.white,
			1.0,
			null
		);
		bar.bindKeys(owner);
		// Seeds strength from the bar's initial value of 300, so an apply before any change uses
		// full strength.
		strength = bar.getValue();
		
		final JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.add(new JLabel(" " + Lang.instance.amount + ":  "), BorderLayout.WEST);
		controlPanel.add(bar.getPanel(), BorderLayout.EAST);
		
		bar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes reported while the bar is dragging are skipped; only a settled value
				// updates strength and reapplies.
				if (!((ColChannelBar) e.getSource()).isDragging()) {
					strength = bar.getValue();
					applyAsync();
				}
			} 
		}, true);
		
		setResetListener(new ResetFilterControlsListener() {
			public final void resetControls() {
				// Reset goes to 0 rather than the bar's initial 300, which makes apply take its
				// restore-only path.
				bar.setValue(0.0);
				strength = 0;
				applyAsync();
			}
		});
		
		return controlPanel;
	}

	@Override
	final void apply() {
		final PntOperable mod = canvas.getActiveOperable();
		final BufferedImage im = mod.getWorkingImage();
		final int w = mod.getImageWidth();
		final int h = mod.getImageHeight();
		// Maps 0..300 onto 0..50, e.g. strength 150 gives 150 / 300 * 50 = 25.
		final float distance = (float) (strength / 300 * 50d);
		
		int[] orgPixels = tool.getPixels(false);
		
		// on zero strength just restore the original pixels
		if (distance == 0) {
			im.setRGB(0, 0, w, h, orgPixels, 0, w);
			tool.finishEdit(true, true);
			// Restoring the originals leaves nothing to undo, so undo is switched off once the
			// edit is finished.
			tool.setUndoEnabled(false);
			return;
		}
		
		final BufferedImage original = ImUtils.createArgb(w, h);
		// Diffuse reads from this separate copy while writing into the working image, so sampled
		// pixels are not ones already moved.
		original.setRGB(0, 0, w, h, tool.getPixels(false), 0, w);
		
		// if modifying a selected area, check whether the original pixels
		// must be blended back into the result afterwards
		boolean blendBorder = mod != canvas && ImUtils.hasSemiTransparent(original);
		
		ImFs.diffuse(distance, original, mod.getWorkingImage());
		if (blendBorder) ImUtils.mergeAlpha(im, original);		
		tool.finishEdit(true, true);
	}
}
