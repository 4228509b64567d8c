package djbo.hlpt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

/**
 * Builds the channel bars of the filters and tools, one method per kind of bar. Every bar gets a
 * width, height, orientation (vertical true means the value runs along x), its range, start value,
 * spin ui mode (1 spinner, 2 plus/minus buttons, other none), step and an optional label before it.
 */
final class ColChannelBFactory
{
	private ColChannelBFactory()
	{
	}

	/**
	 * A plain bar shaded from black at the minimum to white at the maximum.
	 */
	static ColChannelBar createBar(int width, int height, boolean vertical, double min, double max,
		double value, byte spinUiMode, double step, JLabel preLabel)
	{
		Color[] colours = {Color.black, Color.white};
		return build(width, height, vertical, spinUiMode, Color.black, Color.white, preLabel,
			createShadingPainter(vertical, colours, colours), min, max, value, step);
	}

	/**
	 * A bar shaded from one colour at the minimum to another at the maximum, with the value marker
	 * drawn in fillColor (xor xorColor when that is not null).
	 */
	static ColChannelBar createGradientBar(int width, int height, boolean vertical, Color from, Color to,
		double min, double max, double value, byte spinUiMode, Color fillColor, Color xorColor,
		double step, JLabel preLabel)
	{
		Color[] colours = {from, to};
		return build(width, height, vertical, spinUiMode, fillColor, xorColor, preLabel,
			createShadingPainter(vertical, colours, colours), min, max, value, step);
	}

	/**
	 * A bar whose colours run through several stops along the value, e.g. cold blue to warm red.
	 */
	static ColChannelBar createSpectrumBar(int width, int height, boolean vertical, Color[] colours,
		double min, double max, double value, byte spinUiMode, double step, JLabel preLabel)
	{
		return build(width, height, vertical, spinUiMode, Color.black, Color.white, preLabel,
			createShadingPainter(vertical, colours, colours), min, max, value, step);
	}

	/**
	 * A bar shaded both ways: along the value through the stops of each array, and across the bar
	 * from the first array's colours on one edge to the second array's on the other.
	 */
	static ColChannelBar createShadedBar(int width, int height, boolean vertical, Color[] edgeColours,
		Color[] otherEdgeColours, double min, double max, double value, byte spinUiMode, double step,
		JLabel preLabel)
	{
		return build(width, height, vertical, spinUiMode, Color.black, Color.white, preLabel,
			createShadingPainter(vertical, edgeColours, otherEdgeColours), min, max, value, step);
	}

	/**
	 * A hue shift bar: the colour wheel from red through the hues to red again, red in the middle.
	 */
	static ColChannelBar createHueBar(int width, int height, boolean vertical, double min, double max,
		double value, byte spinUiMode, double step, JLabel preLabel)
	{
		// Stop 6 gets hue 0, which is red. Stops 0 and 12 get -0.5 and +0.5, which getHSBColor
		// treats as the same hue, so both ends of the strip match.
		Color[] colours = new Color[13];
		for(int i = 0; i < colours.length; i++)
		{
			// From -180 to +180 degrees around the wheel, so no shift sits in the middle.
			colours[i] = Color.getHSBColor((i / 12f) - 0.5f, 1f, 1f);
		}
		return build(width, height, vertical, spinUiMode, Color.black, Color.white, preLabel,
			createShadingPainter(vertical, colours, colours), min, max, value, step);
	}

	/**
	 * A saturation bar: grey at the minimum to a fully saturated colour at the maximum.
	 */
	static ColChannelBar createSaturationBar(int width, int height, boolean vertical, double min,
		double max, double value, byte spinUiMode, double step, JLabel preLabel)
	{
		// Both edges start at grey at the minimum. They end on a green and a red of about the same
		// strength, and the strip blends between them.
		Color[] colours = {Color.gray, new Color(128, 160, 96), Color.green.darker()};
		Color[] otherColours = {Color.gray, new Color(160, 96, 128), Color.red.darker()};
		return build(width, height, vertical, spinUiMode, Color.black, Color.white, preLabel,
			createShadingPainter(vertical, colours, otherColours), min, max, value, step);
	}

	/**
	 * A brightness bar: black at the minimum through grey to white at the maximum.
	 */
	static ColChannelBar createBrightnessBar(int width, int height, boolean vertical, double min,
		double max, double value, byte spinUiMode, double step, JLabel preLabel)
	{
		Color[] colours = {Color.black, Color.gray, Color.white};
		// Red marker with no xor colour, so the marker is drawn in plain paint mode over the grey.
		return build(width, height, vertical, spinUiMode, Color.red, null, preLabel,
			createShadingPainter(vertical, colours, colours), min, max, value, step);
	}

	/**
	 * A transparency bar: a colour over a checker board, from clear at the minimum to opaque at the
	 * maximum, or the other way round when opaqueAtMin is set.
	 */
	static ColChannelBar createTransparencyBar(int width, int height, boolean vertical,
		boolean opaqueAtMin, double min, double max, double value, byte spinUiMode, double step,
		JLabel preLabel)
	{
		return build(width, height, vertical, spinUiMode, Color.black, Color.white, preLabel,
			createTransparencyPainter(vertical, opaqueAtMin), min, max, value, step);
	}

	/**
	 * A bar that holds a range (a low and a high value) over a strip painted by painter; its
	 * markers are drawn in fillColor xor xorColor.
	 */
	static ColChannelValueRangeBar createRangeBar(int width, int height, boolean vertical, Color fillColor,
		Color xorColor, double min, double max, int lowValue, int highValue, JLabel preLabel, HFrm frame,
		StripImagePainter painter)
	{
		ColChannelValueRangeBar bar = new ColChannelValueRangeBar(width, height, vertical, min, max,
			fillColor, xorColor, preLabel, painter);
		// setValues puts the two values in order and clamps them, so either order may be passed.
		bar.setValues(lowValue, highValue);
		bar.bindKeys(frame);
		return bar;
	}

	private static ColChannelBar build(int width, int height, boolean vertical, byte spinUiMode,
		Color fillColor, Color xorColor, JLabel preLabel, StripImagePainter painter, double min,
		double max, double value, double step)
	{
		// The range and value are set only after the bar exists, through setRange.
		ColChannelBar bar = new ColChannelBar(width, height, vertical, spinUiMode, null, fillColor,
			xorColor, preLabel, painter);
		bar.setRange(min, max, value, step);
		return bar;
	}

	/**
	 * Shades the strip along the value through the stops of edgeColours on the first edge and of
	 * otherEdgeColours on the opposite edge, blending between the two edges across the strip.
	 */
	private static StripImagePainter createShadingPainter(final boolean vertical, final Color[] edgeColours,
		final Color[] otherEdgeColours)
	{
		return new StripImagePainter()
		{
			@Override
			final void paintStrip(BufferedImage image, Object key)
			{
				int width = image.getWidth();
				int height = image.getHeight();
				// With vertical set the value runs along x, see ColChannelBar.getBarRect.
				int length = vertical ? width : height;
				int across = vertical ? height : width;
				for(int i = 0; i < length; i++)
				{
					// t runs from 0 at the first pixel to 1 at the last; with length 101, pixel 50
					// gives 0.5. A strip one pixel long gets 0 rather than a division by zero.
					double t = length > 1 ? (double)i / (length - 1) : 0;
					int c1 = colourAt(edgeColours, t);
					int c2 = colourAt(otherEdgeColours, t);
					for(int j = 0; j < across; j++)
					{
						// The same mapping across the strip: 0 on the first edge's colour, 1 on
						// the other edge's colour.
						double u = across > 1 ? (double)j / (across - 1) : 0;
						int rgb = mix(c1, c2, u);
						if(vertical)
						{
							// Vertical means the value runs along x, so i is the x coordinate here
							// and j the y.
							image.setRGB(i, j, rgb);
						}
						else
						{
							image.setRGB(j, i, rgb);
						}
					}
				}
			}
		};
	}

	private static StripImagePainter createTransparencyPainter(final boolean vertical, final boolean opaqueAtMin)
	{
		return new StripImagePainter()
		{
			@Override
			final void paintStrip(BufferedImage image, Object key)
			{
				int width = image.getWidth();
				int height = image.getHeight();
				// The checker board is drawn with Graphics first and then read back pixel by pixel
				// below.
				Graphics2D g = image.createGraphics();
				// Checker board of 4 pixel squares under the colour.
				for(int y = 0; y < height; y += 4)
				{
					for(int x = 0; x < width; x += 4)
					{
						g.setColor(((x / 4 + y / 4) % 2 == 0) ? Color.white : Color.lightGray);
						g.fillRect(x, y, 4, 4);
					}
				}
				g.dispose();
				int length = vertical ? width : height;
				for(int y = 0; y < height; y++)
				{
					for(int x = 0; x < width; x++)
					{
						int i = vertical ? x : y;
						double t = length > 1 ? (double)i / (length - 1) : 0;
						if(opaqueAtMin)
						{
							t = 1 - t;
						}
						// t becomes one of 256 steps before the blend.
						int alpha = (int)Math.round(t * 255);
						int under = image.getRGB(x, y);
						// Blends the checker board toward dark grey 0x404040. At t 0 the board
						// shows untouched, and at t 1 it is solid grey. At t 0.5 a white square
						// becomes about 160 per channel.
						image.setRGB(x, y, mix(under, 0x404040, alpha / 255d));
					}
				}
			}
		};
	}

	/**
	 * The colour at t (0 to 1) along evenly spaced stops.
	 */
	private static int colourAt(Color[] stops, double t)
	{
		// A single stop is the whole strip. It is handled apart because the index below would be
		// -1 for it. At least one stop is needed.
		if(stops.length == 1)
		{
			return stops[0].getRGB();
		}
		double pos = t * (stops.length - 1);
		// The cap keeps index + 1 inside the array at t = 1. With 3 stops, t 0.75 gives pos 1.5,
		// halfway from stop 1 to stop 2. t 1 gives pos 2, index 1 and fraction 1, which is exactly
		// the last stop.
		int index = Math.min((int)pos, stops.length - 2);
		return mix(stops[index].getRGB(), stops[index + 1].getRGB(), pos - index);
	}

	/**
	 * Opaque blend of two colours, t of the way from the first to the second.
	 */
	private static int mix(int rgb1, int rgb2, double t)
	{
		// Only the colour channels are blended and the alpha of both inputs is dropped, so the
		// result is always opaque.
		int r = (int)Math.round(((rgb1 >> 16) & 255) * (1 - t) + ((rgb2 >> 16) & 255) * t);
		int g = (int)Math.round(((rgb1 >> 8) & 255) * (1 - t) + ((rgb2 >> 8) & 255) * t);
		int b = (int)Math.round((rgb1 & 255) * (1 - t) + (rgb2 & 255) * t);
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}
}
