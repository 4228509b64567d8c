/*
 * Provides a realtime colour filter that shifts or scales the red, green and blue channels of the
 * active image. createControlPanel builds three bars and a checkbox and stores their current
 * values in the shared settings array. Each committed change replaces that array and calls
 * applyAsync. apply reads the array and rewrites every editable pixel of the working image from
 * the tool's pixel array. createControlPanel must run before saveSettings or apply, because
 * settings stays null until then.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class RGBFilt extends Filt {
	/**
	 * Snapshot of the controls: indexes 0 to 2 hold the red, green and blue bar values as Integer,
	 * and index 3 holds the Boolean scaled flag. The array is always replaced as a whole, never
	 * edited in place, so a reader that copies the reference once sees one consistent set.
	 */
	private Object[] settings;

	RGBFilt(ColEffTl tl) {
		super(tl);
	}

	@Override
	final String getTitle() {
		return Lang.instance.filterRgbTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterRgbTip;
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
		DocumentUtils.appendRuns(doc, new Object[][] { { "\n              " }, { this.getIconImage() }, { "  " }, { this.getTitle(), "regular_und" }, { " - Changes the amount of " }, { "Red", "regular_und" }, { ", " }, { "Green", "regular_und" }, { " and " },
				{ "Blue", "regular_und" }, { " in the image." } });
	}

	@Override
	final String getIconName() {
		return "rgb_filter.gif";
	}

	@Override
	final void saveSettings() {
		// Only the scaled flag is persisted here; the three bar values are not saved.
		PFileManager.setString("col_eff_rgb_scaled", settings[3].toString());
	}

	@Override
	final JPanel createControlPanel() {
		// The -100.0 and 100.0 arguments give the range of each channel value that apply works
		// with, and 0.0 is the neutral point.
		ColChannelBar redChannel = ColChannelBFactory.createGradientBar(200, 18, true, Color.BLACK, Color.RED, -100.0, 100.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null);
		redChannel.setFocusTarget(owner);
		JLabel redLabel = new JLabel(Lang.instance.red + ": ");
		ColChannelBar greenChannel = ColChannelBFactory.createGradientBar(200, 18, true, Color.BLACK, Color.GREEN, -100.0, 100.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null);
		greenChannel.setFocusTarget(owner);
		JLabel greenLabel = new JLabel(Lang.instance.green + ": ");
		ColChannelBar blueChannel = ColChannelBFactory.createGradientBar(200, 18, true, Color.BLACK, Color.BLUE, -100.0, 100.0, 0.0, (byte) 1, Color.black, Color.white, 1.0, null);
		blueChannel.setFocusTarget(owner);
		JLabel blueLabel = new JLabel(Lang.instance.blue + ": ");
		JPanel barsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints;
		(constraints = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(1, 1, 1, 1);
		constraints.gridx = 0;
		constraints.gridy = 0;
		barsPanel.add(redLabel, constraints);
		constraints.gridx = 1;
		barsPanel.add(redChannel.getPanel(), constraints);
		constraints.gridx = 0;
		constraints.gridy = 1;
		barsPanel.add(greenLabel, constraints);
		constraints.gridx = 1;
		barsPanel.add(greenChannel.getPanel(), constraints);
		constraints.gridx = 0;
		constraints.gridy = 2;
		barsPanel.add(blueLabel, constraints);
		constraints.gridx = 1;
		barsPanel.add(blueChannel.getPanel(), constraints);
		// The checkbox starts from the flag under the same key that saveSettings writes.
		JCheckBox scaledBox;
		(scaledBox = new JCheckBox(Lang.instance.filterChangeScaled)).setSelected(PFileManager.getBoolean("col_eff_rgb_scaled", false));
		scaledBox.setToolTipText("Use relative scaling?");
		owner.bindKeyActions(scaledBox, null);

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(barsPanel);
		panel.add(UIUtils.createSpacerPanel(2, 1));
		panel.add(scaledBox);
		panel.add(UIUtils.createSpacerPanel(2, 1));
		// Seed settings before any listener is attached, so apply has values even if it runs
		// before the first change.
		settings = new Object[] { Integer.valueOf(redChannel.getRoundedValue()), Integer.valueOf(greenChannel.getRoundedValue()), Integer.valueOf(blueChannel.getRoundedValue()), Boolean.valueOf(scaledBox.isSelected()) };
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Object source;
				// skip intermediate events while a bar is being dragged
				if (!((source = e.getSource()) instanceof ColChannelBar) || !((ColChannelBar) source).isDragging()) {
					settings = new Object[] { Integer.valueOf(redChannel.getRoundedValue()), Integer.valueOf(greenChannel.getRoundedValue()), Integer.valueOf(blueChannel.getRoundedValue()), Boolean.valueOf(scaledBox.isSelected()) };
					RGBFilt.this.applyAsync();
				}
			}
		};
		redChannel.setChangeListener(changeListener, true);
		greenChannel.setChangeListener(changeListener, true);
		blueChannel.setChangeListener(changeListener, true);
		scaledBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// With all three bars at 0, both modes leave every pixel as it is (factor exp(0) =
				// 1, offset 0), so toggling only records the flag and triggers no apply. Otherwise
				// it runs the change listener, which rebuilds settings and applies.
				if (redChannel.getRoundedValue() == 0 && greenChannel.getRoundedValue() == 0 && blueChannel.getRoundedValue() == 0) {
					settings = new Object[] { Integer.valueOf(redChannel.getRoundedValue()), Integer.valueOf(greenChannel.getRoundedValue()), Integer.valueOf(blueChannel.getRoundedValue()), Boolean.valueOf(scaledBox.isSelected()) };
				} else {
					changeListener.stateChanged(new ChangeEvent(e.getSource()));
				}

			}
		});
		// Reset only touches bars that are not already at 0.
		setResetListener(new ResetFilterControlsListener() {
			public final void resetControls() {
				if (redChannel.getValue() != 0.0) {
					redChannel.setValue(0.0);
				}

				if (greenChannel.getValue() != 0.0) {
					greenChannel.setValue(0.0);
				}

				if (blueChannel.getValue() != 0.0) {
					blueChannel.setValue(0.0);
				}

			}
		});
		return panel;
	}

	@Override
	final void apply() {
		boolean unchanged = true;
		// Read the settings reference once, so a replacement from the listeners during the loops
		// cannot mix old and new values.
		Object[] values = settings;
		PntOperable operable;
		BufferedImage image = (operable = canvas.getActiveOperable()).getWorkingImage();
		int width = image.getWidth();
		int height = image.getHeight();
		// Source pixels are read from the tool's array, indexed row by row as x + y * width, and
		// results are written to the working image with setRGB.
		int[] pixels = tool.getPixels(false);
		int red = ((Integer) values[0]).intValue();
		int green = ((Integer) values[1]).intValue();
		int blue = ((Integer) values[2]).intValue();
		if (((Boolean) values[3]).booleanValue()) {
			// relative scaling: the range -100..100 maps to a factor between 1/5 and 5
			float[] factors = new float[] { red, green, blue };
			// Example: red = 50 gives 50 / 62.13349 ≈ 0.805 and exp ≈ 2.236, so an old red of 100
			// becomes 224. Red = -100 gives a factor of 0.2, turning 200 into 40.
			float divisor = 62.13349F;

			for (int i = 0; i < 3; ++i) {
				factors[i] /= divisor;
				factors[i] = (float) Math.exp(factors[i]);
			}

			float redFactor = factors[0];
			float greenFactor = factors[1];
			float blueFactor = factors[2];

			for (int y = 0; y < height; ++y) {
				int rowOffset = y * width;

				for (int x = 0; x < width; ++x) {
					if (operable.isPixelEditable(x, y)) {
						int argb = pixels[x + rowOffset];
						// Alpha is taken from the top byte and written back unchanged; only the
						// three colour bytes are adjusted.
						int alpha = (argb & -16777216) >> 24 & 255;
						int oldRed = argb >> 16 & 255;
						int oldGreen = argb >> 8 & 255;
						int oldBlue = argb & 255;
						int newRed = Math.round(oldRed * redFactor);
						int newGreen = Math.round(oldGreen * greenFactor);
						int newBlue = Math.round(oldBlue * blueFactor);
						// A factor of up to five can push a channel past 255, so each one is
						// clamped to 0..255.
						if (newRed < 0) {
							newRed = 0;
						} else if (newRed > 255) {
							newRed = 255;
						}

						if (newGreen < 0) {
							newGreen = 0;
						} else if (newGreen > 255) {
							newGreen = 255;
						}

						if (newBlue < 0) {
							newBlue = 0;
						} else if (newBlue > 255) {
							newBlue = 255;
						}

						int result = alpha << 24 | newRed << 16 | newGreen << 8 | newBlue;
						// The comparison runs before setRGB overwrites the pixel and stops once
						// any difference is found, so finishEdit runs only when at least one pixel
						// changed.
						if (unchanged && result != image.getRGB(x, y)) {
							unchanged = false;
						}

						image.setRGB(x, y, result);
					}
				}
			}
		} else {
			// Offsets are a percentage of 255. Red = 50 gives round(127.5) = 128, so an old red of
			// 200 becomes 328 and is clamped to 255. Red = -100 gives -255, which drives the
			// channel to 0 for any input.
			int redOffset = Math.round(red * 1.0F / 100.0F * 255.0F);
			int greenOffset = Math.round(green * 1.0F / 100.0F * 255.0F);
			int blueOffset = Math.round(blue * 1.0F / 100.0F * 255.0F);

			for (int y = 0; y < height; ++y) {
				int rowOffset = y * width;

				for (int x = 0; x < width; ++x) {
					if (operable.isPixelEditable(x, y)) {
						int argb = pixels[x + rowOffset];
						int alpha = (argb & -16777216) >> 24 & 255;
						int oldRed = argb >> 16 & 255;
						int oldGreen = argb >> 8 & 255;
						int oldBlue = argb & 255;
						int newRed = oldRed + redOffset;
						int newGreen = oldGreen + greenOffset;
						int newBlue = oldBlue + blueOffset;
						// An offset in -255..255 can leave 0..255 in either direction, so both
						// bounds are checked.
						if (newRed < 0) {
							newRed = 0;
						} else if (newRed > 255) {
							newRed = 255;
						}

						if (newGreen < 0) {
							newGreen = 0;
						} else if (newGreen > 255) {
							newGreen = 255;
						}

						if (newBlue < 0) {
							newBlue = 0;
						} else if (newBlue > 255) {
							newBlue = 255;
						}

						int result = alpha << 24 | newRed << 16 | newGreen << 8 | newBlue;
						if (unchanged && result != image.getRGB(x, y)) {
							unchanged = false;
						}

						image.setRGB(x, y, result);
					}
				}
			}
		}

		// When no editable pixel changed, finishEdit is not called.
		if (!unchanged) {
			tool.finishEdit(true, true);
		}

	}
}
