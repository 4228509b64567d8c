/*
 * One-shot edge feathering that either erases an image's edges toward the background or blends
 * them with the primary paint. The settings array is shared with the curve-and-width panel and the
 * radio listener. saveSettings persists it, and apply parses it back through toString. apply picks
 * one of three routines from the target choice and from whether the whole canvas is active, then
 * pastes the result and copies it into the tool's buffer.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

final class EdgeFthFilt extends Filt {
	
	/**
	 * Holds curve, width and the to-background flag in that order; entries may be Integer, String
	 * or Boolean, so readers convert through toString.
	 */
	private Object[] settings;
	
	EdgeFthFilt(ColEffTl t) {
		super(t);
	}
	
	@Override
	final String getTitle() {
		return Lang.instance.filterEdgeFeatherTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterEdgeFeatherTip;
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
				{" - Erase edges of image to background or blends image with selected paint."},
				{"\n              By erasing to background, the image edges will appear to \"fade away\"."},
				{"\n              By blending with the selected paint, you can colour the image edges."},
				{"\n              Feathering width and transition curve can be chosen."}
		});
	}

	@Override
	final String getIconName() {
		return "feather.gif";
	}
	
	@Override
	final void saveSettings() {
		Object[] s = settings;
		// The curve and width keys include the simple class name; the target key does not.
		PFileManager.setString("col_eff_edge_curv_" + getClass().getSimpleName(), s[0].toString());
		PFileManager.setString("col_eff_edge_dist_" + getClass().getSimpleName(), s[1].toString());
		PFileManager.setString("col_eff_feath_to_bg", s[2].toString());
	}
	
	@Override
	final JPanel createControlPanel() {
		// The stored curve is kept within 0..3 and the width within 1..99999, defaulting to 0 and
		// 50.
		int curve = PFileManager.getIntInRange("col_eff_edge_curv_" + getClass().getSimpleName(), 0, 0, 3);
		int dist = PFileManager.getIntInRange("col_eff_edge_dist_" + getClass().getSimpleName(), 50, 1, 99999);
		boolean toBg = PFileManager.getBoolean("col_eff_feath_to_bg", true);

		// The flag starts as a String and the radio listener later replaces it with a Boolean;
		// apply parses both the same way.
		settings = new Object[] {curve, dist, "" + toBg};
		CrvAndWthSelPanel wp = new CrvAndWthSelPanel(1, 99999, settings, owner);
		
		// action -> fill background or paint
		final JRadioButton bg = new JRadioButton(Lang.instance.featherToBackground, toBg);
		bg.setToolTipText(Lang.instance.featherToBackgroundTip);
		owner.bindKeyActions(bg, null);
		
		final JRadioButton paint = new JRadioButton(Lang.instance.featherWithPaint, !toBg);
		paint.setToolTipText(Lang.instance.featherWithPaintTip);
		owner.bindKeyActions(paint, null);
		
		Font f = bg.getFont().deriveFont(Font.ITALIC);
		bg.setFont(f);
		paint.setFont(f);
		
		ButtonGroup g = new ButtonGroup();
		g.add(bg);
		g.add(paint);
		
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Storing into the shared array is enough for the next apply and saveSettings to
				// see the choice.
				settings[2] = bg.isSelected();
			}
		};
		bg.addActionListener(l);
		paint.addActionListener(l);
		
		JPanel radio = new JPanel(new BorderLayout());
		radio.add(bg, BorderLayout.NORTH);
		radio.add(paint, BorderLayout.CENTER);
		
		// layout components
		
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(wp);
		filterPanel.add(UIUtils.createSpacerPanel(15, 1));
		filterPanel.add(radio);
		
		return filterPanel;
	}
	
	@Override
	final void apply() {
		PntOperable mod = canvas.getActiveOperable();
		
		Object[] s = settings;
		int curve = Integer.parseInt(s[0].toString());
		int dist = Integer.parseInt(s[1].toString());
		BufferedImage effect;
		boolean toBg = Boolean.parseBoolean(s[2].toString());
		
		// Three cases. To background on the full canvas erases toward the background colour with
		// EraseToColorStrat. To background on any other operable fades its border. With paint, it
		// glows the edges using the primary paint and the owner's alpha strategy.
		if (toBg) {
			if (mod == canvas) {
				effect = ImFs.drawEdgeGlow(
					mod.getWorkingImage(),
					mod.getOffsetX(),
					mod.getOffsetY(),
					dist,
					curve,
					mod == canvas,
					owner.backgroundColour,
					new EraseToColorStrat()
				);
			}
			else {
				// The last flag is false only when the active operable is the canvas selection
				// itself.
				effect = ImFs.fadeBorder(mod.getWorkingImage(),
					dist,
					curve,
					mod != canvas.selection
				);
			}
		}
		else {
			effect = ImFs.drawEdgeGlow(
				mod.getWorkingImage(),
				mod.getOffsetX(),
				mod.getOffsetY(),
				dist,
				curve,
				mod == canvas,
				canvas.primaryPaint,
				owner.alphaStrategy
			);
		}
		// A null effect or a failed paste returns before finishEdit is called.
		if (effect != null && mod.pasteImage(effect)) {
			mod.getWorkingImage().getRGB(0, 0, mod.getImageWidth(), mod.getImageHeight(),
				tool.getPixels(true), 0, mod.getImageWidth());
		}
		else return;
		tool.finishEdit(false, false);
	}
}
