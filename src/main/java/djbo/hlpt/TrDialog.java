package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The gradient tool's window: changes the colour channels (red, green, blue or cyan, magenta,
 * yellow or hue, saturation, brightness) and the transparency of the main image or selected area
 * along a linear, round, rectangular or fit to selection shape gradient. Each channel has a value
 * at the start of the gradient and one at its end. Relative values are added to the existing ones;
 * absolute values replace the colour, laid over the image with the transparency row as opacity.
 * Changes are shown on the image as they are made; Apply keeps them, Cancel or closing the window
 * gives back the image as it was.
 */
final class TrDialog extends HPopupWin
{
	private static final String[] modelKeys = {"rgb", "cmy", "hsb"};
	/**
	 * Filled when the class is loaded, from the language strings in effect then.
	 */
	private static final String[][] channelNames = {
		{Lang.instance.red, Lang.instance.green, Lang.instance.blue},
		{Lang.instance.cyan, Lang.instance.magenta, Lang.instance.yellow},
		{Lang.instance.hue, Lang.instance.saturation, Lang.instance.brightness}
	};
	private static final Color[][] channelColours = {
		{Color.red, Color.green, Color.blue},
		{Color.cyan, Color.magenta, Color.yellow},
		{Color.orange, Color.pink, Color.white}
	};
	private static final String[] shapes = {Lang.instance.gradientLinear, Lang.instance.gradientRound, Lang.instance.gradientRectangular, Lang.instance.gradientFitToSelectionShape};

	private final PntOperable operable;
	private final int width, height;
	/**
	 * The operable's pixels when the window opened; every preview starts again from them.
	 */
	private final int[] original;
	/**
	 * Per colour model, relative [0] and absolute [1]: the 3 colour channels then transparency.
	 */
	private final ChannelRangeData[][][] ranges = new ChannelRangeData[3][2][];
	private final JComboBox modelCombo, shapeCombo;
	private final JRadioButton relativeRadio, absoluteRadio;
	private final JLabel[] channelLabels = new JLabel[4];
	private final ColChannelBar[] fromBars = new ColChannelBar[4], toBars = new ColChannelBar[4];
	private final JPanel barsPanel;
	/**
	 * True while the bars are being set from the range data, so their change events start no
	 * preview.
	 */
	private boolean updating;
	private boolean applied;
	private float[] distanceCache;

	TrDialog(PntOperable operable, HFrm frame)
	{
		super(frame, Lang.instance.gradientToolTitle);
		this.operable = operable;
		width = operable.getImageWidth();
		height = operable.getImageHeight();
		// Snapshot of all pixels, row by row with a stride of width.
		original = operable.getWorkingImage().getRGB(0, 0, width, height, null, 0, width);
		for(int m = 0; m < 3; m++)
		{
			String key = modelKeys[m];
			// Hue turns round the colour wheel in degrees; the others are in their own units.
			int colourMin = (m == 2) ? -100 : -255, colourMax = (m == 2) ? 100 : 255;
			int hueMin = (m == 2) ? -180 : colourMin, hueMax = (m == 2) ? 180 : colourMax;
			// Relative defaults are 0 at both ends, which leaves the image as it is.
			ranges[m][0] = new ChannelRangeData[] {
				new ChannelRangeData(key + "_rel", new int[] {0}, hueMin, hueMax, 0, 0),
				new ChannelRangeData(key + "_rel", new int[] {1}, colourMin, colourMax, 0, 0),
				new ChannelRangeData(key + "_rel", new int[] {2}, colourMin, colourMax, 0, 0),
				new ChannelRangeData(key + "_rel", new int[] {3}, -255, 255, 0, 0)
			};
			// Absolute defaults start at the channel's maximum (0 for CMY) and end at 0. The
			// transparency row starts at 255, full opacity, and ends at 0, no change.
			int absMax = (m == 2) ? 100 : 255, absHueMax = (m == 2) ? 360 : absMax;
			ranges[m][1] = new ChannelRangeData[] {
				new ChannelRangeData(key + "_abs", new int[] {0}, 0, absHueMax, (m == 1) ? 0 : absHueMax, 0),
				new ChannelRangeData(key + "_abs", new int[] {1}, 0, absMax, (m == 1) ? 0 : absMax, 0),
				new ChannelRangeData(key + "_abs", new int[] {2}, 0, absMax, (m == 1) ? 0 : absMax, 0),
				new ChannelRangeData(key + "_abs", new int[] {3}, 0, 255, 255, 0)
			};
		}

		modelCombo = new JComboBox(new String[] {
			Lang.instance.red + ", " + Lang.instance.green + ", " + Lang.instance.blue, Lang.instance.cyan + ", " + Lang.instance.magenta + ", " + Lang.instance.yellow,
			Lang.instance.hue + ", " + Lang.instance.saturation + ", " + Lang.instance.brightness
		});
		modelCombo.setSelectedIndex(PFileManager.getIntInRange("chan_grad_model", 0, 0, 2));
		frame.addKeyBindingListener("UneditableJComboBox", modelCombo);
		shapeCombo = new JComboBox(shapes);
		shapeCombo.setSelectedIndex(PFileManager.getIntInRange("chan_grad_shape", 0, 0, shapes.length - 1));
		frame.addKeyBindingListener("UneditableJComboBox", shapeCombo);
		relativeRadio = new JRadioButton(Lang.instance.gradientRelative, !PFileManager.getBoolean("chan_grad_absolute", false));
		absoluteRadio = new JRadioButton(Lang.instance.gradientAbsolute, !relativeRadio.isSelected());
		ButtonGroup group = new ButtonGroup();
		group.add(relativeRadio);
		group.add(absoluteRadio);
		frame.bindKeyActions(relativeRadio, null);
		frame.bindKeyActions(absoluteRadio, null);

		ChangeListener barListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Bars report while dragged; the preview waits for the drag to end.
				if(updating || (e.getSource() instanceof ColChannelBar && ((ColChannelBar)e.getSource()).isDragging()))
				{
					return;
				}
				// Bar values go into the range data first, since preview reads only the data.
				readBars();
				preview();
			}
		};
		barsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 2, 1, 2);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 1;
		barsPanel.add(new JLabel(Lang.instance.gradientStart), c);
		c.gridx = 2;
		barsPanel.add(new JLabel(Lang.instance.gradientEnd), c);
		for(int i = 0; i < 4; i++)
		{
			channelLabels[i] = new JLabel();
			// Any range given here is replaced by showRanges before the window shows.
			fromBars[i] = ColChannelBFactory.createBar(150, 18, true, 0, 1, 0, (byte)1, 1.0, null);
			toBars[i] = ColChannelBFactory.createBar(150, 18, true, 0, 1, 0, (byte)1, 1.0, null);
			fromBars[i].bindKeys(frame);
			toBars[i].bindKeys(frame);
			fromBars[i].setChangeListener(barListener, false);
			toBars[i].setChangeListener(barListener, false);
			c.gridy = i + 1;
			c.gridx = 0;
			barsPanel.add(channelLabels[i], c);
			c.gridx = 1;
			barsPanel.add(fromBars[i].getPanel(), c);
			c.gridx = 2;
			barsPanel.add(toBars[i].getPanel(), c);
		}

		ActionListener optionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A new colour model or mode shows that one's own values.
				if(e.getSource() != shapeCombo)
				{
					showRanges();
				}
				preview();
			}
		};
		modelCombo.addActionListener(optionListener);
		shapeCombo.addActionListener(optionListener);
		relativeRadio.addActionListener(optionListener);
		absoluteRadio.addActionListener(optionListener);

		JButton resetButton = new JButton(Lang.instance.reset);
		JButton cancelButton = new JButton(Lang.instance.cancel);
		JButton applyButton = new JButton(Lang.instance.applyLabel, UIUtils.loadIcon("green_tick.gif"));
		frame.bindKeyActions(resetButton, null);
		frame.bindKeyActions(cancelButton, null);
		frame.bindKeyActions(applyButton, null);
		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the shown colour model and mode go back to their defaults.
				for(ChannelRangeData data : currentRanges())
				{
					data.reset();
				}
				showRanges();
				preview();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		applyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Set before dispose, so the close handler keeps the change instead of restoring.
				applied = true;
				// Draws the final values into the image before it is kept.
				preview();
				finishEdit();
				dispose();
			}
		});
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				// Closing without Apply gives the image back as it was.
				if(!applied)
				{
					restoreOriginal();
				}
				// Settings are saved on every close, applied or not.
				saveSettings();
			}
		});

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		top.add(modelCombo);
		top.add(relativeRadio);
		top.add(absoluteRadio);
		JPanel shapeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		shapeRow.add(shapeCombo);
		JPanel north = new JPanel(new BorderLayout());
		north.add(top, BorderLayout.NORTH);
		north.add(shapeRow, BorderLayout.SOUTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
		buttons.add(resetButton);
		buttons.add(cancelButton);
		buttons.add(applyButton);
		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.add(north, BorderLayout.NORTH);
		content.add(barsPanel, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// The saved values are shown on the image as soon as the window opens.
		showRanges();
		preview();
	}

	private ChannelRangeData[] currentRanges()
	{
		// Index 1 for absolute mode, 0 for relative.
		return ranges[modelCombo.getSelectedIndex()][absoluteRadio.isSelected() ? 1 : 0];
	}

	/**
	 * Sets the bars' ranges and values from the chosen colour model and mode.
	 */
	private void showRanges()
	{
		updating = true;
		int model = modelCombo.getSelectedIndex();
		ChannelRangeData[] data = currentRanges();
		for(int i = 0; i < 4; i++)
		{
			channelLabels[i].setText(((i < 3) ? channelNames[model][i] : Lang.instance.transparency) + ": ");
			channelLabels[i].setForeground((i < 3) ? channelColours[model][i].darker() : Color.darkGray);
			fromBars[i].setRange(data[i].minValue, data[i].maxValue, data[i].from, 1.0);
			toBars[i].setRange(data[i].minValue, data[i].maxValue, data[i].to, 1.0);
		}
		updating = false;
	}

	private void readBars()
	{
		ChannelRangeData[] data = currentRanges();
		for(int i = 0; i < 4; i++)
		{
			// The data keeps whole numbers, rounded from the bars.
			data[i].from = fromBars[i].getRoundedValue();
			data[i].to = toBars[i].getRoundedValue();
		}
	}

	private void restoreOriginal()
	{
		operable.getWorkingImage().setRGB(0, 0, width, height, original, 0, width);
		frame.canvas.repaint();
	}

	/**
	 * Keeps the change as one edit of the image, as the colour effects tool does.
	 */
	private void finishEdit()
	{
		frame.canvas.repaint();
		operable.clearArea();
		operable.commitSelectionIfAny();
		operable.applyChanges(false, false, true);
	}

	private void saveSettings()
	{
		PFileManager.setInt("chan_grad_model", modelCombo.getSelectedIndex());
		PFileManager.setInt("chan_grad_shape", shapeCombo.getSelectedIndex());
		PFileManager.setBoolean("chan_grad_absolute", absoluteRadio.isSelected());
		for(ChannelRangeData[][] model : ranges)
		{
			for(ChannelRangeData[] mode : model)
			{
				for(ChannelRangeData data : mode)
				{
					data.save();
				}
			}
		}
	}

	/**
	 * Draws the gradient change from the original pixels into the operable's image.
	 */
	private void preview()
	{
		int model = modelCombo.getSelectedIndex();
		boolean absolute = absoluteRadio.isSelected();
		ChannelRangeData[] data = currentRanges();
		float[] t = gradientPositions();
		BufferedImage image = operable.getWorkingImage();
		// Built whole and written in one call, always from the original, so earlier previews never
		// add up.
		int[] result = new int[original.length];
		float[] hsb = new float[3];
		float[] values = new float[4];
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int i = x + y * width;
				int argb = original[i];
				// Pixels that cannot be edited keep their original value.
				if(!operable.isPixelEditable(x, y))
				{
					result[i] = argb;
					continue;
				}
				float pos = t[i];
				for(int ch = 0; ch < 4; ch++)
				{
					// A straight line between the two ends: from 0, to 100 and position 0.25 give
					// 25.
					values[ch] = data[ch].from + (data[ch].to - data[ch].from) * pos;
				}
				result[i] = absolute ? applyAbsolute(argb, model, values, hsb) : applyRelative(argb, model, values, hsb);
			}
		}
		image.setRGB(0, 0, width, height, result, 0, width);
		frame.canvas.repaint();
	}

	private static int applyRelative(int argb, int model, float[] values, float[] hsb)
	{
		// The >>> shift keeps alpha in 0 to 255; >> would give a negative number for alpha of 128
		// or more.
		int a = argb >>> 24, r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
		if(model == 0)
		{
			r = clamp(Math.round(r + values[0]));
			g = clamp(Math.round(g + values[1]));
			b = clamp(Math.round(b + values[2]));
		}
		else if(model == 1)
		{
			// More cyan is less red, more magenta less green, more yellow less blue.
			r = clamp(Math.round(r - values[0]));
			g = clamp(Math.round(g - values[1]));
			b = clamp(Math.round(b - values[2]));
		}
		else
		{
			Color.RGBtoHSB(r, g, b, hsb);
			// Degrees become a fraction of a turn, then wrap into 0 to 1: hue 0.9 plus 90 degrees
			// is 1.15, kept as 0.15; -0.1 becomes 0.9.
			float hue = hsb[0] + values[0] / 360f;
			hue -= (float)Math.floor(hue);
			// Saturation and brightness offsets are percentage points, clamped to 0 to 1.
			float sat = Math.max(0f, Math.min(1f, hsb[1] + values[1] / 100f));
			float bri = Math.max(0f, Math.min(1f, hsb[2] + values[2] / 100f));
			int rgb = Color.HSBtoRGB(hue, sat, bri);
			r = (rgb >> 16) & 255;
			g = (rgb >> 8) & 255;
			b = rgb & 255;
		}
		// The transparency offset moves alpha directly, in 0 to 255.
		a = clamp(Math.round(a + values[3]));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int applyAbsolute(int argb, int model, float[] values, float[] hsb)
	{
		int r, g, b;
		if(model == 0)
		{
			r = clamp(Math.round(values[0]));
			g = clamp(Math.round(values[1]));
			b = clamp(Math.round(values[2]));
		}
		else if(model == 1)
		{
			// A CMY value is the inverse of RGB: cyan 255 gives red 0.
			r = clamp(Math.round(255 - values[0]));
			g = clamp(Math.round(255 - values[1]));
			b = clamp(Math.round(255 - values[2]));
		}
		else
		{
			// Hue 360 wraps to 0, the same red as hue 0.
			int rgb = Color.HSBtoRGB((values[0] % 360f) / 360f, values[1] / 100f, values[2] / 100f);
			r = (rgb >> 16) & 255;
			g = (rgb >> 8) & 255;
			b = rgb & 255;
		}
		// The gradient colour lies over the existing one with the transparency row's opacity.
		float opacity = Math.max(0f, Math.min(255f, values[3])) / 255f;
		// Alpha is kept as it is; only the colour is blended.
		int a = argb >>> 24, r0 = (argb >> 16) & 255, g0 = (argb >> 8) & 255, b0 = argb & 255;
		// Blend by opacity: old red 100, new 200 and opacity 0.5 give 150.
		r = Math.round(r0 + (r - r0) * opacity);
		g = Math.round(g0 + (g - g0) * opacity);
		b = Math.round(b0 + (b - b0) * opacity);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int clamp(int value)
	{
		return (value < 0) ? 0 : ((value > 255) ? 255 : value);
	}

	/**
	 * Position of each pixel along the gradient, 0 at its start to 1 at its end: left to right
	 * for linear; from the centre out for round and rectangular; from the middle of the selected
	 * shape out to its edge for fit to selection shape.
	 */
	private float[] gradientPositions()
	{
		float[] t = new float[width * height];
		int shape = shapeCombo.getSelectedIndex();
		// The centre lies between the middle pixels: width 4 gives cx 1.5.
		float cx = (width - 1) / 2f, cy = (height - 1) / 2f;
		if(shape == 0)
		{
			// At least 1, so a one pixel wide image divides by 1; otherwise the last column gets
			// exactly 1.
			float span = Math.max(width - 1, 1);
			for(int y = 0; y < height; y++)
			{
				for(int x = 0; x < width; x++)
				{
					t[x + y * width] = x / span;
				}
			}
		}
		else if(shape == 1)
		{
			// The radius is the centre to corner distance, so corners reach 1 and sides stay below
			// it; 5 by 5 gives about 2.83.
			float radius = Math.max((float)Math.sqrt(cx * cx + cy * cy), 1f);
			for(int y = 0; y < height; y++)
			{
				for(int x = 0; x < width; x++)
				{
					t[x + y * width] = (float)Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / radius;
				}
			}
		}
		else if(shape == 2)
		{
			for(int y = 0; y < height; y++)
			{
				for(int x = 0; x < width; x++)
				{
					// The larger of the two normalised axis distances, so the whole border is at
					// 1; an axis one pixel long adds 0.
					float fx = (cx > 0) ? Math.abs(x - cx) / cx : 0, fy = (cy > 0) ? Math.abs(y - cy) / cy : 0;
					t[x + y * width] = Math.max(fx, fy);
				}
			}
		}
		else
		{
			float[] distance = shapeDistances();
			// Starting at 1 keeps an empty shape from dividing by zero.
			float max = 1;
			for(float d : distance)
			{
				max = Math.max(max, d);
			}
			for(int i = 0; i < t.length; i++)
			{
				// The deepest pixel gets 0; edge pixels and pixels outside the shape get 1, the
				// end value.
				t[i] = 1f - distance[i] / max;
			}
		}
		return t;
	}

	/**
	 * Distance of each pixel of the shape (the editable, not fully transparent pixels of the
	 * original) to the shape's edge, by a two pass 3-4 chamfer; the image border counts as edge.
	 */
	private float[] shapeDistances()
	{
		// Later calls return the first result.
		if(distanceCache != null)
		{
			return distanceCache;
		}
		float[] d = new float[width * height];
		// Starts above any distance the passes can reach inside the image.
		float far = 3f * (width + height);
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int i = x + y * width;
				// Shape pixels start far, all others at 0, which makes them edge.
				d[i] = ((original[i] >>> 24) != 0 && operable.isPixelEditable(x, y)) ? far : 0;
			}
		}
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int i = x + y * width;
				if(d[i] == 0)
				{
					continue;
				}
				// Forward pass from the left, above and both upper diagonals. Straight steps cost
				// 3 and diagonal steps 4; outside the image reads as 0, so the border is edge.
				float v = Math.min(d[i], 3f + ((x > 0) ? d[i - 1] : 0));
				v = Math.min(v, 3f + ((y > 0) ? d[i - width] : 0));
				v = Math.min(v, 4f + ((x > 0 && y > 0) ? d[i - width - 1] : 0));
				v = Math.min(v, 4f + ((x < width - 1 && y > 0) ? d[i - width + 1] : 0));
				d[i] = v;
			}
		}
		// The backward pass does the same from the right and below. After both passes, a pixel
		// beside an edge has 3 and one diagonally off it has 4.
		for(int y = height - 1; y >= 0; y--)
		{
			for(int x = width - 1; x >= 0; x--)
			{
				int i = x + y * width;
				if(d[i] == 0)
				{
					continue;
				}
				float v = Math.min(d[i], 3f + ((x < width - 1) ? d[i + 1] : 0));
				v = Math.min(v, 3f + ((y < height - 1) ? d[i + width] : 0));
				v = Math.min(v, 4f + ((x < width - 1 && y < height - 1) ? d[i + width + 1] : 0));
				v = Math.min(v, 4f + ((x > 0 && y < height - 1) ? d[i + width - 1] : 0));
				d[i] = v;
			}
		}
		distanceCache = d;
		return d;
	}

	/**
	 * One channel's gradient values, from the start to the end of the gradient, kept in the
	 * settings under the colour model and mode key and the channel index.
	 */
	final class ChannelRangeData
	{
		int from;
		int to;
		final int[] indices;
		final int minValue;
		final int maxValue;
		private final int defaultFrom;
		private final int defaultTo;
		private final String key;

		ChannelRangeData(String ch, int[] idx, int min, int max, int defFrom, int defTo)
		{
			indices = idx;
			minValue = min;
			maxValue = max;
			defaultFrom = defFrom;
			defaultTo = defTo;
			// Settings keys combine the channel name with idx[0], so idx must hold at least one
			// entry. The min and max bounds are passed along with the default.
			key = ch + idx[0];
			// Key "hsb_abs" with index 0 reads the setting "chan_grad_from_hsb_abs0".
			from = PFileManager.getIntInRange("chan_grad_from_" + key, defaultFrom, minValue, maxValue);

			to = PFileManager.getIntInRange("chan_grad_to_" + key, defaultTo, minValue, maxValue);
		}

		final void reset()
		{
			// Restores the constructor defaults. The stored settings are not touched.
			from = defaultFrom;
			to = defaultTo;
		}

		final void save()
		{
			// Same keys the constructor reads.
			PFileManager.setInt("chan_grad_from_" + key, from);
			PFileManager.setInt("chan_grad_to_" + key, to);
		}
	}
}
