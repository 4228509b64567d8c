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

/**
 * Realtime channel mixer: each of red, green and blue takes in an amount (0 none to 255 all) of a
 * mix of the two other channels, the mix set by a balance bar (e.g. for red, 0 all blue to 255 all
 * green). Alpha is kept.
 */
final class ChMixFilt extends Filt {

	/**
	 * The bar values as Integers: into red, blue/green balance, into green, red/blue balance, into
	 * blue, green/red balance. Replaced as a whole, so apply reads one consistent snapshot.
	 */
	private Object[] settings;

	ChMixFilt(ColEffTl tl) {
		super(tl);
	}

	@Override
	final String getTitle() {
		return Lang.instance.filterChannelMixTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterChannelMixTip;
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
	final void writeHelp(StyledDocument doc) {
		DocumentUtils.appendRuns(doc, new Object[][] { { "\n              " }, { getIconImage() }, { "  " }, { getTitle(), "regular_und" },
				{ " - Mixes the other two colour channels into each of " }, { "Red", "regular_und" }, { ", " }, { "Green", "regular_und" },
				{ " and " }, { "Blue", "regular_und" }, { ", in a chosen amount and balance." } });
	}

	@Override
	final String getIconName() {
		return "channel_mix.gif";
	}

	@Override
	final JPanel createControlPanel() {
		// Even entries are amounts (0 to 255, starting at 0); odd entries are balances, starting
		// at 128, the midpoint.
		final ColChannelBar[] bars = {
			ColChannelBFactory.createGradientBar(200, 18, true, Color.RED, new Color(0, 128, 128), 0.0, 255.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null),
			ColChannelBFactory.createGradientBar(200, 18, true, Color.BLUE, Color.GREEN, 0.0, 255.0, 128.0, (byte) 1, Color.black, Color.white, 1.0, null),
			ColChannelBFactory.createGradientBar(200, 18, true, Color.GREEN, new Color(128, 0, 128), 0.0, 255.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null),
			ColChannelBFactory.createGradientBar(200, 18, true, Color.RED, Color.BLUE, 0.0, 255.0, 128.0, (byte) 1, Color.black, Color.white, 1.0, null),
			ColChannelBFactory.createGradientBar(200, 18, true, Color.BLUE, new Color(128, 128, 0), 0.0, 255.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null),
			ColChannelBFactory.createGradientBar(200, 18, true, Color.GREEN, Color.RED, 0.0, 255.0, 128.0, (byte) 1, Color.black, Color.white, 1.0, null)
		};
		// Must match the start values of the bars above; reset brings each bar back to these.
		final int[] startValues = { 0, 128, 0, 128, 0, 128 };
		String[] channels = { Lang.instance.red, Lang.instance.green, Lang.instance.blue };
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(1, 1, 1, 1);
		// One row a channel: its name, the amount mixed in, then the balance of the mix.
		for (int i = 0; i < 3; i++) {
			bars[i * 2].setFocusTarget(owner);
			bars[i * 2 + 1].setFocusTarget(owner);
			constraints.gridy = i;
			constraints.gridx = 0;
			panel.add(new JLabel(channels[i] + ": "), constraints);
			constraints.gridx = 1;
			panel.add(bars[i * 2].getPanel(), constraints);
			constraints.gridx = 2;
			panel.add(bars[i * 2 + 1].getPanel(), constraints);
		}
		// Read once here, so apply has values before any bar moves.
		settings = readBars(bars);
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// skip intermediate events while a bar is being dragged
				if (!(e.getSource() instanceof ColChannelBar) || !((ColChannelBar) e.getSource()).isDragging()) {
					settings = readBars(bars);
					applyAsync();
				}
			}
		};
		for (ColChannelBar bar : bars)
			bar.setChangeListener(changeListener, true);
		setResetListener(new ResetFilterControlsListener() {
			public final void resetControls() {
				for (int i = 0; i < bars.length; i++) {
					if (bars[i].getRoundedValue() != startValues[i])
						bars[i].setValue(startValues[i]);
				}
				// Read afresh after the loop, so settings hold the start values whether or not
				// setValue told the listener.
				settings = readBars(bars);
			}
		});
		return panel;
	}

	private static Object[] readBars(ColChannelBar[] bars) {
		Object[] values = new Object[bars.length];
		for (int i = 0; i < bars.length; i++)
			values[i] = Integer.valueOf(bars[i].getRoundedValue());
		return values;
	}

	@Override
	final void apply() {
		// Read once into a local: the listener may replace settings meanwhile, and all six values
		// must come from one array.
		Object[] values = settings;
		PntOperable operable = canvas.getActiveOperable();
		BufferedImage image = operable.getWorkingImage();
		// setRGB below reads pixels as rows of w values, so the array must hold at least w * h of
		// them.
		int w = operable.getImageWidth();
		int h = operable.getImageHeight();
		int[] pixels = tool.getPixels(false);
		int intoR = ((Integer) values[0]).intValue();
		int blueGreen = ((Integer) values[1]).intValue();
		int intoG = ((Integer) values[2]).intValue();
		int redBlue = ((Integer) values[3]).intValue();
		int intoB = ((Integer) values[4]).intValue();
		int greenRed = ((Integer) values[5]).intValue();
		// Nothing mixed into any channel: the original pixels come back and there is nothing to undo.
		if (intoR == 0 && intoG == 0 && intoB == 0) {
			// Writes the original pixels straight back, removing any earlier mix; the balances do
			// not matter here.
			image.setRGB(0, 0, w, h, pixels, 0, w);
			tool.finishEdit(true, true);
			tool.setUndoEnabled(false);
			return;
		}
		// Mixing always starts from the original pixels, so each change replaces the last result.
		BufferedImage source = ImUtils.createArgb(w, h);
		source.setRGB(0, 0, w, h, pixels, 0, w);
		// Arguments go balance before amount for each channel, red then green then blue, the
		// reverse of the pairs in settings.
		ImFs.channelMix(blueGreen, intoR, redBlue, intoG, greenRed, intoB, source, image);
		tool.finishEdit(true, true);
	}
}
