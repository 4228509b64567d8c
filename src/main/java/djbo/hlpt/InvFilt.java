/*
 * Inverts chosen colour channels and/or alpha of the active layer's working image as a one-shot
 * colour effect. The channel choice is a mode string of the letters r, g, b and a, loaded from the
 * "col_eff_inv" preference when the control panel is built, rebuilt by the check-boxes and saved
 * back by saveSettings. apply turns the string into a bit mask, inverts with it, then copies the
 * result into the tool's pixel buffer and finishes the edit.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class InvFilt extends Filt
{
	/**
	 * Set only in createControlPanel and its check-box listener, so saveSettings and apply rely on
	 * the panel having been built first.
	 */
	private String mode;
	
	InvFilt(ColEffTl tool)
	{
		super(tool);
	}

	@Override
	final String getTitle()
	{
		return "Invert colours";
	}

	@Override
	final String getDescription()
	{
		return "Invert image colours (negative of image if red, green and blue chosen)";
	}

	@Override
	final boolean isRealtime()
	{
		return false;
	}

	@Override
	final boolean isOneShot()
	{
		return true;
	}

	@Override
	final void writeHelp(StyledDocument doc)
	{
		DocumentUtils.appendRuns(doc, new Object[][] {
			{"\n              "}, {getIconImage()}, {"  "}, {getTitle(), "regular_und"},
			{" - Inverts red, green and / or blue colours in the image.  If all three colours are selected,"},
			{"\n              then inverting gives the photographic \"negative\" of the image."},
			{"\n              It is also possible to invert the transparency of all pixels using this filter."},
		});
	}

	@Override
	final String getIconName()
	{
		return "invert.gif";
	}

	@Override
	final void saveSettings()
	{
		// save mode
		PFileManager.setString("col_eff_inv", mode);
	}

	@Override
	final JPanel createControlPanel()
	{
		// Defaults to "rgb", so the red, green and blue boxes start ticked and transparency does
		// not.
		String mode = PFileManager.getString("col_eff_inv", "rgb");
		this.mode = mode;

		JCheckBox cbR = new JCheckBox(Lang.instance.red);
		JCheckBox cbG = new JCheckBox(Lang.instance.green);
		JCheckBox cbB = new JCheckBox(Lang.instance.blue);
		JCheckBox cbA = new JCheckBox(Lang.instance.transparency);

		cbR.setForeground(Color.red);
		cbG.setForeground(Color.green.darker().darker());
		cbB.setForeground(Color.blue);

		cbR.setSelected(mode.indexOf('r') != -1);
		cbG.setSelected(mode.indexOf('g') != -1);
		cbB.setSelected(mode.indexOf('b') != -1);
		cbA.setSelected(mode.indexOf('a') != -1);

		cbR.setToolTipText(Lang.instance.invertRed);
		cbG.setToolTipText(Lang.instance.invertGreen);
		cbB.setToolTipText(Lang.instance.invertBlue);
		cbA.setToolTipText(Lang.instance.invertTransparency);

		ActionListener l = new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// build mode
				String mode = "" + (cbR.isSelected() ? "r" : "") + (cbG.isSelected() ? "g" : "") + (cbB.isSelected() ? "b" : "") +
					(cbA.isSelected() ? "a" : "");
				
				InvFilt.this.mode = mode;
			}
		};

		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));

		JCheckBox[] cbxs = {cbR, cbG, cbB, cbA};

		JCheckBox cbx;
		for (int i=0; i<cbxs.length; i++)
		{
			cbx = cbxs[i];
			cbx.addActionListener(l);
			owner.bindKeyActions(cbx, null);
			pnl.add(cbx);
		}

		return pnl;
	}

	@Override
	final void apply()
	{
		// get operable
		PntOperable oper = canvas.getActiveOperable();
		
		// get dimensions and realtime image
		BufferedImage img = oper.getWorkingImage();
		int w = img.getWidth();
		int h = img.getHeight();
		
		// read mode
		String mode = this.mode;

		// set flags
		int flags = 0;
		// Each letter adds that channel's bits to the mask; for example "rb" gives 0xff00ff, and
		// "a" alone gives 0xff000000.
		if (mode.indexOf('r') != -1) flags |= 0xff0000;
		if (mode.indexOf('g') != -1) flags |= 0x00ff00;
		if (mode.indexOf('b') != -1) flags |= 0x0000ff;
		if (mode.indexOf('a') != -1) flags |= 0xff000000;

		// An empty mode, with every box unticked, leaves the mask at 0 and only shows a message,
		// so the image is not touched.
		if (flags == 0)
		{
			// no channel selected
			JOptionPane.showMessageDialog(owner, Lang.instance.filterInvertNoOptionsSelected, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			// invert the selected channels
			ImFs.invert(img, null, flags, oper);
			
			// now get pixels and finish edit
			img.getRGB(0, 0, w, h, tool.getPixels(true), 0, w);
			tool.finishEdit(false, true);
		}
	}
	
	
}
