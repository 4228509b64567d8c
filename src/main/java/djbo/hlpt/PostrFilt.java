/*
 * Posterise filter with a single level slider. When the slider is released, the level is stored
 * and the filter reruns asynchronously. apply copies the tool's source pixels into a fresh ARGB
 * buffer and posterises from that buffer into the working image of the active operable, passing
 * 257 minus the level. It then finishes the edit through the tool.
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

public class PostrFilt extends Filt {
	
	/**
	 * Holds the bar's rounded value (0 to 255). The bar listener and the reset listener write it,
	 * and apply reads it.
	 */
	private int level;
	
	PostrFilt(ColEffTl tl) {
		super(tl);
	}

	@Override
	final String getTitle() {
		return Lang.instance.posteriseTitle;
	}
	
	@Override
	final String getDescription() {
		return Lang.instance.posteriseDescription;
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
			new Object[] { "\n              " },
			new Object[] { this.getIconImage() },
			new Object[] { "  " },
			new Object[] { this.getTitle(), "regular_und" },
			new Object[] { " - Posterises a photo, "
				+ "creating a banding effect." }
		});
	}

	@Override
	final String getIconName() {
		return "posterise.gif";
	}
	
	@Override
	final JPanel createControlPanel() {
		//create level bar:
		final ColChannelBar levelBar = ColChannelBFactory.createGradientBar(256, 18, true,
			Color.lightGray, Color.darkGray, 0d, 255d, 255d, (byte) 1, Color.black, Color.white, 1d,
			null);
		// level starts at the bar's start value, so the first filter run matches the bar.
		this.level = levelBar.getRoundedValue();
		
		final JPanel levelPanel = new JPanel(new BorderLayout());
		levelPanel.add(new JLabel(" " + Lang.instance.levelLabel
			+ ":  "), BorderLayout.WEST);
		levelPanel.add(levelBar.getPanel(), BorderLayout.EAST);
		
		//add listeners:
		levelBar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes made while dragging are ignored, so the filter runs once on release and
				// not on every movement.
				if (!((ColChannelBar) e.getSource()).isDragging()) {
					PostrFilt.this.level = levelBar.getRoundedValue();
					PostrFilt.this.applyAsync();
				}
			}
		}, true);
		
		// Reset puts the bar and level at 0 and reruns the filter, which passes 257 to posterize.
		this.setResetListener(new ResetFilterControlsListener() {
			public final void resetControls() {
				levelBar.setValue(0d);
				PostrFilt.this.level = 0;
				PostrFilt.this.applyAsync();
			}
		});
		
		return levelPanel;
	}

	@Override
	final void apply() {
		//create buffered working image:
		final PntOperable operable = this.canvas.getActiveOperable();
		final int width = operable.getImageWidth();
		final int height = operable.getImageHeight();
		final BufferedImage filterBufImg = ImUtils.createArgb(width, height);
		// The buffer holds a copy of the source pixels, so posterize reads unchanged input while
		// it writes the working image; the array must hold width * height values in rows of width.
		filterBufImg.setRGB(0, 0, width, height, this.tool.getPixels(false), 0,
			width);
		
		// The level is inverted: level 255 passes 2, level 0 passes 257, so raising the bar lowers
		// the argument.
		ImFs.posterize(257 - this.level, filterBufImg,
			operable.getWorkingImage());
		
		this.tool.finishEdit(true, true);
	}
	
}
