/*
 * Realtime dissolve filter with a 0..200 strength bar and a choice between dissolving to the
 * background or to the primary paint. The listeners keep strength and toBackground current, and
 * saveSettings persists only the target choice. apply turns strength into a keep fraction,
 * dissolves the original pixels into the working image, then fills the hidden pixels. Zero
 * strength restores the original pixels and disables undo.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

public class DissFilt extends Filt {

	/**
	 * True dissolves toward the background colour; false toward the primary paint.
	 */
	private boolean toBackground;
	/**
	 * Bar value in 0..200, starting at the bar's initial 0.
	 */
	private double strength;
	
	DissFilt(ColEffTl t) {
		super(t);
	}
	
	@Override
	final String getTitle() {
		return Lang.instance.filterDissolveTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterDissolveTip;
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
				{" - Dissolves image pixels into the background or using the selected paint."},
		});
	}

	@Override
	final String getIconName() {
		return "dissolve.gif";
	}

	@Override
	final void saveSettings() {
		// Only the target choice is stored; strength always starts at the bar's initial 0.
		PFileManager.setBoolean("col_eff_diss_to_bg", toBackground);
	}

	@Override
	final JPanel createControlPanel() {
		final ColChannelBar bar = ColChannelBFactory.createGradientBar(
			200, // width
			18, // height
			true,
			Color.lightGray,
			Color.darkGray,
			0.0, // minimum
			200.0, // maximum
			0.0, // initial value
			(byte) 1,
			Color.black,
			Color.white,
			1.0,
			null
		);
		bar.bindKeys(owner);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(" " + Lang.instance.strength + ":  "), BorderLayout.WEST);
		panel.add(bar.getPanel(), BorderLayout.EAST);
		
		bar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes made while dragging are skipped, so the filter only reruns on a settled
				// value.
				if (!((ColChannelBar) e.getSource()).isDragging()) {
					strength = bar.getValue();
					applyAsync();
				}
			} 
		}, true);
		
		setResetListener(new ResetFilterControlsListener() {
			public final void resetControls() {
				bar.setValue(0.0);
				strength = 0;
				applyAsync();
			}
		});
		
		// action -> fill background or paint
		
		boolean toBg = PFileManager.getBoolean("col_eff_diss_to_bg", true);
		
		final JRadioButton bg = new JRadioButton(Lang.instance.dissolveToBackground + "    ", toBg);
		bg.setToolTipText(Lang.instance.dissolveToBackgroundTip);
		owner.bindKeyActions(bg, null);
		
		final JRadioButton paint = new JRadioButton(Lang.instance.dissolveWithPaint, !toBg);
		paint.setToolTipText(Lang.instance.dissolveWithPaintTip);
		owner.bindKeyActions(paint, null);
		
		Font f = bg.getFont().deriveFont(Font.ITALIC);
		bg.setFont(f);
		paint.setFont(f);
		
		ButtonGroup g = new ButtonGroup();
		g.add(bg);
		g.add(paint);
		
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both buttons share this listener; because they are grouped, reading bg alone
				// gives the current target.
				toBackground = bg.isSelected();
			}
		};
		bg.addActionListener(l);
		paint.addActionListener(l);
		
		JPanel radio = new JPanel();
		radio.add(bg);
		radio.add(paint);
		
		// layout components vertically
		
		JPanel control = new JPanel(new BorderLayout());
		control.add(panel, BorderLayout.NORTH);
		control.add(radio, BorderLayout.SOUTH);
		
		// Seeding both fields here means an apply before any user action uses the bar's 0 and the
		// restored radio choice.
		strength = bar.getValue();
		toBackground = bg.isSelected();
		
		return control;
	}

	@Override
	final void apply() {
		final PntOperable mod = canvas.getActiveOperable();
		final BufferedImage im = mod.getWorkingImage();
		final int w = mod.getImageWidth();
		final int h = mod.getImageHeight();
		// Scales 0..200 to 0..1, e.g. strength 50 gives 0.25.
		final float distance = (float) (strength / 200);
		
		int[] orgPixels = tool.getPixels(false);
		
		// on zero strength just restore the original pixels
		if (distance == 0) {
			im.setRGB(0, 0, w, h, orgPixels, 0, w);
			tool.finishEdit(true, true);
			// Undo is disabled because the image is back to its original pixels.
			tool.setUndoEnabled(false);
			return;
		}
		
		final BufferedImage original = ImUtils.createArgb(w, h);
		original.setRGB(0, 0, w, h, tool.getPixels(false), 0, w);
		
		// if modifying a selected area, check whether the original pixels
		// must be blended back into the result afterwards
		boolean blendBorder = mod != canvas && ImUtils.hasSemiTransparent(original);
		
		// The first argument is the share to keep, so 0.25 passes 0.75 and full strength 200
		// passes 0.
		ImFs.dissolve(1f - distance, original, im);
		// fill in hidden pixels
		if (mod == canvas || !toBackground) {
			if (toBackground) {
				ImUtils.fillBehind(im, owner.backgroundColour.paint);
			}			
			else {
				ImUtils.fillBehind(im, canvas.primaryPaint.paint);
			}
		}
		// Merges the original alpha back into the selection, using the check made before
		// dissolving changed the pixels.
		if (blendBorder) ImUtils.mergeAlpha(im, original);		
		tool.finishEdit(true, true);
	}
}
