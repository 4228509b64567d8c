/*
 * Provides a chrome filter whose four slider bars feed a shared array of float parameters that
 * apply() reads to render the effect. createControlPanel builds the bars and fills values once
 * from their current settings. It also installs one change listener that rebuilds the array and
 * starts an asynchronous apply, and a reset listener that restores defaults and rebuilds the array
 * itself. apply copies the tool's pixels into a fresh ARGB image and passes it, with the
 * operable's working image, to ImFs.applyChrome. createControlPanel must run before apply, since
 * values is null until then.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ChromeFilt extends Filt
{
	// State.
	private Object[] values;
	// =================================================================

	ChromeFilt(ColEffTl tool)
	{
		super(tool);
	}
	@Override
	final String getTitle()
	{
		return Lang.instance.filterChromeTitle;
	}
	@Override
	final String getDescription()
	{
		return Lang.instance.filterChromeTip;
	}
	@Override
	final boolean isRealtime()
	{
		return true;
	}
	@Override
	final boolean isOneShot()
	{
		return true;
	}
	@Override
	final void writeHelp(StyledDocument doc)
	{
		DocumentUtils.appendRuns(doc, new Object[][]
			{
				{"\n              "}, {getIconImage()},
				{"  "}, {getTitle(), "regular_und"},
				{" - Raised metallic chrome image effect."},

				{"\n\n", "small"},
				{"              "}, {"Amount", "regular_und"},
				{" is used to set how dark the chrome metal appears."},
				{"\n\n", "small"},
				{"              "}, {"Exposure", "regular_und"},
				{" is used to set the light exposure."},
				{"\n\n", "small"},
				{"              "}, {"Height", "regular_und"},
				{" is used to set the raised height of the effect."},

				{"\n\n", "small"},
				{"              "}, {"Softness", "regular_und"},
				{" is used to soften the edges."},
			}
		);
	}
	@Override
	final String getIconName()
	{
		return "chrome.gif";
	}

	@Override
	final JPanel createControlPanel()
	{
		// Amount.
		final ColChannelBar darknessBar = ColChannelBFactory.createGradientBar
			(
				270, 18, true, Color.white.darker(),
				Color.black.brighter(), 0d, 100d, 50d, (byte)1, Color.black, Color.cyan, 1d, null
			);
		darknessBar.setTooltip("Darkness of the metal");
		darknessBar.setFocusTarget(owner);
		JLabel darknessLabel = new JLabel(Lang.instance.amount + ": ");

		// Exposure.
		final ColChannelBar exposureBar = ColChannelBFactory.createBar
			(270, 18, true, 0d, 1000d, 300d, (byte)1, 1d, null);
		exposureBar.setTooltip("Light exposure");
		exposureBar.setFocusTarget(owner);
		JLabel exposureLabel = new JLabel(Lang.instance.exposure + ": ");

		// Height.
		final ColChannelBar heightBar = ColChannelBFactory.createGradientBar
			(270, 18, true, Color.lightGray, Color.darkGray, 0d, 500d, 100d, (byte)1, Color.black, Color.white, 1d, null);
		heightBar.setTooltip("Raised height");
		heightBar.setFocusTarget(owner);
		JLabel heightLabel = new JLabel(Lang.instance.chromeFilterHeight + ": ");

		// Softness.
		final ColChannelBar softnessBar = ColChannelBFactory.createGradientBar
			(270, 18, true, Color.lightGray, Color.darkGray, 0d, 300d, 50d, (byte)1, Color.black, Color.white, 1d, null);
		softnessBar.setFocusTarget(owner);
		JLabel softnessLabel = new JLabel(Lang.instance.softness + ": ");

		// Build control panel.
		JPanel pnlControls = new JPanel(new GridBagLayout());
		GridBagConstraints gridc = new GridBagConstraints();
		// Labels go in column 0 and bars in column 1, one row per parameter in the order darkness,
		// exposure, height, softness.
		gridc.fill = GridBagConstraints.HORIZONTAL;
		gridc.anchor = GridBagConstraints.WEST;
		gridc.insets = new Insets(1, 1, 1, 1);
		gridc.gridx = 0;
		gridc.gridy = 0;
		pnlControls.add(darknessLabel, gridc);
		gridc.gridx = 1;
		pnlControls.add(darknessBar.getPanel(), gridc);
		gridc.gridx = 0;
		gridc.gridy = 1;
		pnlControls.add(exposureLabel, gridc);
		gridc.gridx = 1;
		pnlControls.add(exposureBar.getPanel(), gridc);
		gridc.gridx = 0;
		gridc.gridy = 2;
		pnlControls.add(heightLabel, gridc);
		gridc.gridx = 1;
		pnlControls.add(heightBar.getPanel(), gridc);
		gridc.gridx = 0;
		gridc.gridy = 3;
		pnlControls.add(softnessLabel, gridc);
		gridc.gridx = 1;
		pnlControls.add(softnessBar.getPanel(), gridc);

		// Seeds the parameters from the bars so apply works before any change. Darkness, height
		// and softness use rounded values while exposure keeps its fraction; for example darkness
		// 50, exposure 300, height 100 and softness 50 become 0.5f, 3.0f, 1.0f and 5.0f.
		values = new Object[]
			{
				(float)(darknessBar.getRoundedValue() / 100d),
				(float)(exposureBar.getValue() / 100d),
				(float)(heightBar.getRoundedValue() / 100d),
				(float)(softnessBar.getRoundedValue() / 10d),
			};

		ChangeListener l = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				Object source;
				// Ignores events while a bar is being dragged. The bar fires again on mouse
				// release after clearing its dragging flag, so the effect is recomputed once per
				// drag rather than on every mouse move.
				if((source = e.getSource()) instanceof ColChannelBar && ((ColChannelBar)source).isDragging())
				{
					return;
				}
				// A new array is built instead of writing into the old one, so apply never sees a
				// half-updated set.
				values = new Object[]
					{
						(float)(darknessBar.getRoundedValue() / 100d),
						(float)(exposureBar.getValue() / 100d),
						(float)(heightBar.getRoundedValue() / 100d),
						(float)(softnessBar.getRoundedValue() / 10d),
					};
				applyAsync();
			}
		};

		// The true flag makes each bar fire on mouse release even when its value did not change.
		darknessBar.setChangeListener(l, true);
		exposureBar.setChangeListener(l, true);
		heightBar.setChangeListener(l, true);
		softnessBar.setChangeListener(l, true);

		setResetListener(new ResetFilterControlsListener()
		{
			public final void resetControls()
			{
				// setValue does not call the bar's change listener, so the parameter array is
				// rebuilt explicitly below; the checks skip bars already at their defaults.
				if(darknessBar.getValue() != 50d)
				{
					darknessBar.setValue(50d);
				}
				if(exposureBar.getValue() != 300d)
				{
					exposureBar.setValue(300d);
				}
				if(heightBar.getValue() != 100d)
				{
					heightBar.setValue(100d);
				}
				if(softnessBar.getValue() != 50d)
				{
					softnessBar.setValue(50d);
				}
				values = new Object[]
					{
						(float)(darknessBar.getRoundedValue() / 100d),
						(float)(exposureBar.getValue() / 100d),
						(float)(heightBar.getRoundedValue() / 100d),
						(float)(softnessBar.getRoundedValue() / 10d),
					};
			}
		});

		return pnlControls;
	}
	@Override
	final void apply()
	{
		PntOperable operable = canvas.getActiveOperable();
		final int
			w = operable.getImageWidth(),
			h = operable.getImageHeight();
		// Reads the field once into a local, so all four parameters come from the same array even
		// if a listener swaps in a new one during rendering.
		Object[] v = values;
		float
			darkness = (Float)v[0],
			exposure = (Float)v[1],
			height = (Float)v[2],
			softness = (Float)v[3];
		BufferedImage target = ImUtils.createArgb(w, h);
		// The target starts as a copy of the tool's current pixels, using w as the scanline
		// stride.
		target.setRGB(0, 0, w, h, tool.getPixels(false), 0, w);
		ImFs.applyChrome(target, operable.getWorkingImage(), darkness, exposure, height, softness);
		tool.finishEdit(true, true);
	}
}
