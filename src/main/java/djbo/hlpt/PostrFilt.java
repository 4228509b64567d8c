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
	
	private int level;
	
	PostrFilt(ColEffTl tl) {
		super(tl);
	}

	@Override
	final String getFilterName() {
		return Lang.instance.posteriseTitle;
	}
	
	@Override
	final String getDescription() {
		return Lang.instance.posteriseDescription;
	}

	@Override
	final boolean isPreviewable() {
		return true;
	}
	
	@Override
	final boolean hasOptions() {
		return true;
	}
	
	@Override
	final void appendHelpText(StyledDocument doc) {
		DocumentUtils.appendRuns(doc, new Object[][] {
			new Object[] { "\n              " },
			new Object[] { this.getHelpIcon() },
			new Object[] { "  " },
			new Object[] { this.getFilterName(), "regular_und" },
			new Object[] { " - Posterises a photo, "
				+ "creating a banding effect." }
		});
	}

	@Override
	final String getIconFile() {
		return "posterise.gif";
	}
	
	@Override
	final JPanel createControls() {
		//create level bar:
		final ColChannelBar levelBar = ColChannelBFactory.create(256, 18, true,
			Color.lightGray, Color.darkGray, 0d, 255d, 255d, (byte) 1, 1d,
			null);
		levelBar.applySettings(this.barSettings);
		// level starts at the bar's stored value, so the first filter run matches the restored
		// settings.
		this.level = levelBar.getValue();
		
		final JPanel levelPanel = new JPanel(new BorderLayout());
		levelPanel.add(new JLabel(" " + Lang.instance.levelLabel
			+ ":  "), BorderLayout.WEST);
		levelPanel.add(levelBar.getComponent(), BorderLayout.EAST);
		
		//add listeners:
		levelBar.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Runs the filter only when dragging ends, not on every intermediate value.
				if (!((ColChannelBar) e.getSource()).isAdjusting()) {
					PostrFilt.this.level = levelBar.getValue();
					PostrFilt.this.runFilter();
				}
			}
		}, true);
		
		this.setResetListener(new Filt$ResetFilterControlsListener() {
			public final void resetControls() {
				levelBar.setValue(0d);
				PostrFilt.this.level = 0;
				PostrFilt.this.runFilter();
			}
		});
		
		return levelPanel;
	}

	@Override
	final void applyFilter() {
		//create buffered working image:
		final PntOperable activeCanvas = this.tool.resetFilters();
		final int width = activeCanvas.getImageWidth();
		final int height = activeCanvas.getImageHeight();
		final BufferedImage filterBufImg = ImUtils.createArgb(width, height);
		filterBufImg.setRGB(0, 0, width, height, this.buffer.getPixels(false), 0,
			width);
		
		// Level 0 to 255 maps to 257 down to 2 posterise steps, so a higher level gives stronger
		// banding.
		ImFs.posterise(257 - this.level, filterBufImg,
			activeCanvas.getWorkingImage());
		
		// The working image must be fully written before the edit is finished.
		this.buffer.finishEdit(true, true);
	}
	
}
