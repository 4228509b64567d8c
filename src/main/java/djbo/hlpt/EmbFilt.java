/*
 * One-shot emboss whose light direction is chosen from four toggle buttons with the commands NW,
 * NE, SW and SE. The selected button's command becomes lightDirection, which saveSettings stores
 * and apply passes to the emboss routine. apply embosses the working image in place and, when
 * nothing is pending, restores the fully transparent pixels. It then copies the result into the
 * tool's buffer.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

final class EmbFilt extends Filt {
	
	/**
	 * One of the four button commands, or a saved value read back unchanged.
	 */
	private String lightDirection;
	
	EmbFilt(ColEffTl t) {
		super(t);
	}
	
	@Override
	final String getTitle() {
		return Lang.instance.filterEmbossTitle;
	}

	@Override
	final String getDescription() {
		return getTitle();
	}

	@Override
	final boolean isRealtime() {
		return false;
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
				{" - Embosses the image so it's outline appears raised or depressed."},
				{"\n              The light can be made to appear from Northwest, Northeast, Southwest or Southeast."},
				{"\n              Works best on simple drawings rather than pictures / photos."}
		});
	}

	@Override
	final String getIconName() {
		return "emboss.gif";
	}
	
	@Override
	final void saveSettings() {
		PFileManager.setString("col_eff_emboss_dir", lightDirection);
	}
	
	@Override
	final JPanel createControlPanel() {
		// Defaults to "NW" when nothing is saved.
		String l = PFileManager.getString("col_eff_emboss_dir", "NW");
		lightDirection = l;
		
		final BufferedImage nw_b;
		final BufferedImage ne_b;
		final BufferedImage sw_b;
		
		ActionListener alist = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lightDirection = e.getActionCommand();
			}
		};
		// setup the buttons with images to show angle of light source
		final JToggleButton nw = UIUtils.createToggleButton(
			nw_b = UIUtils.loadImage("emboss_nw.gif"), 5, 4, Lang.instance.embossLightFromNorthwest
		);
		// Only the northwest icon is loaded; each of the others is made by flipping the previous
		// image.
		final JToggleButton ne = UIUtils.createToggleButton(
			ne_b = ImUtils.flip(nw_b, true, false), 5, 4, Lang.instance.embossLightFromNortheast
		);
		final JToggleButton sw = UIUtils.createToggleButton(
			sw_b = ImUtils.flip(ne_b, true, true), 5, 4, Lang.instance.embossLightFromSouthwest
		);
		final JToggleButton se = UIUtils.createToggleButton(
			ImUtils.flip(sw_b, true, false), 5, 4, Lang.instance.embossLightFromSoutheast
		);
		
		nw.setActionCommand("NW");
		ne.setActionCommand("NE");
		sw.setActionCommand("SW");
		se.setActionCommand("SE");
		
		ButtonGroup g = new ButtonGroup();
		JToggleButton[] tbs = new JToggleButton[] {nw, ne, sw, se};
		JPanel compass = new JPanel(new GridLayout(1, tbs.length));
		
		for (int i = 0; i < tbs.length; i++) {
			JToggleButton tbtn = tbs[i];
			// Only the button whose command equals the saved value starts selected; an unmatched
			// value leaves none selected while lightDirection still holds it.
			tbtn.setSelected(tbtn.getActionCommand().equals(l));
			tbtn.addActionListener(alist);
			owner.bindKeyActions(tbtn, null);
			g.add(tbtn);
			compass.add(tbtn);
		}
		
		JPanel directionPanel = new JPanel(new BorderLayout());
		JLabel fromLabel = new JLabel(Lang.instance.embossLightFrom + ": ");
		directionPanel.add(fromLabel, BorderLayout.WEST);
		directionPanel.add(compass, BorderLayout.CENTER);
		
		return directionPanel;
	}
	
	@Override
	final void apply() {
		PntOperable mod = canvas.getActiveOperable();
		BufferedImage im = mod.getWorkingImage();
		final int w = im.getWidth();
		final int h = im.getHeight();
		// Captured before embossing, since it decides whether the original zero-alpha mask is
		// reapplied.
		final boolean blend = mod.hasPendingChanges();
		ImFs.embossEdges(im, lightDirection);
		// mask out any pixels with zero alpha
		if (!blend) ImUtils.clearZeroPixels(im, tool.getPixels(false));
		// Copies the embossed pixels into the buffer from getPixels(true) before the edit is
		// finished.
		im.getRGB(0, 0, w, h, tool.getPixels(true), 0, w);
		tool.finishEdit(false, true);
	}
}
