/*
 * Tints the working image with the canvas's primary paint in one of two modes chosen by a pair of
 * radio buttons. createControlPanel loads the saved mode (default "G") into colorMode, a button
 * click replaces it with that button's action command, and saveSettings stores it. apply runs once
 * per apply click. When the tint call returns true, it copies the result into the tool's pixel
 * cache and ends the edit.
 */
package djbo.hlpt;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

/**
 * Colour filter: tints the image with the current paint, multiplying in grey mode and screening
 * in blue mode.
 */
final class ColFilt extends Filt {
	
	/**
	 * Null until createControlPanel runs, then the saved string or the last clicked button's
	 * command.
	 */
	private String colorMode;
	
	
	ColFilt(ColEffTl tl) {
		super(tl);
	}

	@Override
	final String getTitle() {
		return Lang.instance.filterName;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterTooltip;
	}

	@Override
	final boolean isRealtime() {
		// Not realtime but one-shot, so ColEffTl shows only the apply button for this filter.
		return false;
	}

	@Override
	final boolean isOneShot() {
		return true;
	}

	@Override
	final void writeHelp(StyledDocument document) {
		DocumentUtils.appendRuns(document, new Object[][] {
			{"\n              "}, {getIconImage()}, {"  "}, 
			{getTitle(), "regular_und"},
			{" - Image light filtering using the currently selected colour / paint."}
		});
	}

	@Override
	final String getIconName() {
		return "colour_filter.gif";
	}

	@Override
	final void saveSettings() {
		PFileManager.setString("col_eff_colf", colorMode);
	}

	@Override
	final JPanel createControlPanel() {
		String colf = PFileManager.getString("col_eff_colf", "G");
		colorMode = colf;
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				colorMode = event.getActionCommand();
			}
		};
		JRadioButton greyButton = new JRadioButton(Lang.instance.multiplyLabel);
		greyButton.setActionCommand("G");
		JRadioButton blueButton = new JRadioButton(Lang.instance.screenLabel);
		blueButton.setActionCommand("B");
		greyButton.setToolTipText(Lang.toHtml(Lang.instance.multiplyTooltip));
		blueButton.setToolTipText(Lang.toHtml(Lang.instance.screenTooltip));
		ButtonGroup buttonGroup = new ButtonGroup();
		// Only an exact "B" selects the screen button. Any other saved value, including the
		// default "G", selects the multiply button.
		boolean blueMode = "B".equals(colf);
		JPanel filtPanel = new JPanel(new GridLayout(2, 1, 0, 0));
		blueButton.setSelected(blueMode);
		greyButton.setSelected(!blueMode);
		buttonGroup.add(greyButton);
		buttonGroup.add(blueButton);
		owner.bindKeyActions(greyButton, null);
		owner.bindKeyActions(blueButton, null);
		greyButton.addActionListener(buttonListener);
		blueButton.addActionListener(buttonListener);
		filtPanel.add(greyButton);
		filtPanel.add(blueButton);
		return filtPanel;
	}

	@Override
	final void apply() {
		PntOperable op = canvas.getActiveOperable();
		BufferedImage image = op.getWorkingImage();
		// Only "G" multiplies (tintImage); every other mode screens (screenTintImage).
		boolean grey = "G".equals(colorMode);
		boolean keepAfterFill = grey ? ImFs.tintImage(image, op.getOffsetX(), op.getOffsetY(), canvas.primaryPaint) : ImFs.screenTintImage(image, op.getOffsetX(), op.getOffsetY(), canvas.primaryPaint);
		// The cache is refreshed only when the tint call returns true. Otherwise the edit is not
		// finished here.
		if(keepAfterFill) {
			int imageWidth = image.getWidth();
			// Copies the tinted pixels row by row, with scansize equal to the width, into the
			// shared cache. getPixels(true) allocates it only if it is empty.
			image.getRGB(0, 0, imageWidth, image.getHeight(), tool.getPixels(true), 0, imageWidth);
			// Resets the filters, repaints and applies the change, then leaves undo disabled.
			tool.finishEdit(false, true);
		}
	}

}
