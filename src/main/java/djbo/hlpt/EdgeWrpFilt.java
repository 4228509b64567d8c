/*
 * Wraps the active image by pixel offsets typed into two numeric fields. Key releases join the
 * fields into an "x:y" string. apply parses it and adds the amounts to running offsets, which
 * onFocus and the reset listener set to zero. It then shifts either a selection, redrawn from its
 * stored pixels, or the full canvas in place.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.StyledDocument;

final class EdgeWrpFilt extends Filt {
	
	/**
	 * Latest "x:y" text from both fields; parsed by apply.
	 */
	private String offsetText;
	/**
	 * Running totals for a selection, where each apply redraws from the stored pixels with the
	 * whole accumulated shift.
	 */
	private int offsetX, offsetY;
	
	EdgeWrpFilt(ColEffTl t) {
		super(t);
	}
	
	@Override
	final String getTitle() {
		return Lang.instance.filterEdgeWrapTitle;
	}

	@Override
	final String getDescription() {
		return getTitle();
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
	final void writeHelp(StyledDocument help) {
		DocumentUtils.appendRuns(help, 
			new Object[][] {
				{"\n              "},
				{getIconImage()},
				{"  "},
				{getTitle(), "regular_und"},
				{" - Moves an image and wraps it over the edges."},
				{"\n              Number of pixels to wrap right and down are entered (-9999 to 9999)."}
		});
	}

	@Override
	final String getIconName() {
		return "edge_wrap.png";
	}
	
	@Override
	final void onFocus() {
		super.onFocus();
		// Zeroing on focus starts a new accumulation each time the filter gains focus.
		offsetX = 0;
		offsetY = 0;
	}
	
	@Override
	final JPanel createControlPanel() {
		offsetText = "0:0";
		final JTextField xText = UIUtils.createNumericField("", 5, true, new Double(-9999), new Double(9999), null);
		final JTextField yText = UIUtils.createNumericField("", 5, true, new Double(-9999), new Double(9999), null);
		xText.setToolTipText(Lang.format(Lang.instance.fromTo, "-9999", "9999"));
		yText.setToolTipText(xText.getToolTipText());
		owner.addKeyBindingListener("EditableJComboBoxOrTextField", xText);
		owner.addKeyBindingListener("EditableJComboBoxOrTextField", yText);
		
		// horiz panel
		JPanel hPanel = new JPanel();
		JLabel hLabel = new JLabel(UIUtils.loadIcon("resize_horiz.png"));
		hPanel.add(hLabel);
		hPanel.add(xText);
		hPanel.add(new JLabel(Lang.instance.pixels));
		
		// vert panel
		JPanel vPanel = new JPanel();
		JLabel vLabel = new JLabel(UIUtils.loadIcon("resize_vert.png"));
		vPanel.add(vLabel);
		vPanel.add(yText);
		vPanel.add(new JLabel(Lang.instance.pixels));
		
		// dual panel
		JPanel dPanel = new JPanel(new BorderLayout());
		dPanel.add(hPanel, BorderLayout.NORTH);
		dPanel.add(vPanel, BorderLayout.SOUTH);
		
		// setup listener
		KeyAdapter l = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// The separator is always present, though either side may be empty or non-numeric.
				offsetText = xText.getText() + ":" + yText.getText();
			}
		};
		xText.addKeyListener(l);
		yText.addKeyListener(l);
		
		setResetListener(new ResetFilterControlsListener() {
			public final void resetControls() {
				// Only the running totals are reset; offsetText keeps the last typed values.
				offsetX = offsetY = 0;
			}
		});
		
		return dPanel;	
	}
	
	@Override
	final void apply() {
		// Text ":" splits to an empty array and "5:" to one element, so the index lookups below
		// throw and are caught.
		String[] o = offsetText.split(":");
		int xOffset = 0, yOffset = 0;
		try {
			xOffset = Integer.parseInt(o[0]);
		}
		catch (Exception exc) {}
		try {
			yOffset = Integer.parseInt(o[1]);
		}
		catch (Exception exc) {}
		
		// With both amounts zero nothing changes and finishEdit is not called.
		if (xOffset != 0 || yOffset != 0) {
			offsetX += xOffset;
			offsetY += yOffset;
			PntOperable operable = canvas.getActiveOperable();
			BufferedImage im = operable.getWorkingImage();
			final int width = im.getWidth();
			final int height = im.getHeight();
			final int[] pixels = tool.getPixels(false);
			
			// A selection redraws from the stored pixels using the totals, e.g. applying "10:-5"
			// twice gives 20 and -10. The canvas instead moves its current image by just the new
			// amounts.
			if (operable instanceof SelAra) {
				// must use a backup image for applying offset to
				// selected area in order to preserve surrounding pixels
				BufferedImage backup = ImUtils.createArgb(width, height);
				
				// load the original pixels into work image
				backup.setRGB(0, 0, width, height, pixels, 0, width);
				
				// draw from auxiliary to working with the new offset
				ImFs.applyOffset(offsetX, offsetY, backup, im);
				
				// clear pixels that have been moved
				ImUtils.clearZeroPixels(im, pixels);
			}
			else {
				// full canvas can be offset using working image
				ImFs.applyOffset(xOffset, yOffset, im, im);
			}
			tool.finishEdit(true, true);
		}
	}
}
