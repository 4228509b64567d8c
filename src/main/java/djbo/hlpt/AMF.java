package djbo.hlpt;

import com.jhlabs.image.WholeImageFilter;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Adaptive median filter for noise reduction. A colour channel of a pixel that strays from the
 * median of its 3x3 neighbourhood by more than amount * 255 is taken as noise and set to that
 * median; channels closer to it are kept, so edges and fine detail survive. Amount 0 is a plain
 * median filter, amount 1 changes nothing. Size is how many times the filter runs over the image,
 * each pass working on the result of the last. Alpha is kept as it is.
 */
final class AMF extends WholeImageFilter {

	/**
	 * Starts at 0.5, which gives a limit of 128 (127.5 rounded).
	 */
	private double amount = 0.5;
	private int size = 1;

	/** Largest distance from the median, as a fraction of 255, that a channel keeps. */
	final void setAmount(double amount) {
		this.amount = amount;
	}

	/** Number of passes. */
	final void setSize(int size) {
		this.size = size;
	}

	@Override
	protected final int[] filterPixels(int width, int height, int[] inPixels,
			Rectangle transformedSpace) {
		// Example: amount 0.5 gives 128, so a channel 129 or more away from the median is replaced
		// and one 128 away is kept.
		int limit = (int) Math.round(amount * 255);
		int[] in = inPixels;
		int[] out = new int[in.length];
		int[] reds = new int[9], greens = new int[9], blues = new int[9];
		for (int pass = 0; pass < size; pass++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Neighbours outside the image are left out, so edge pixels use fewer.
					int n = 0;
					for (int dy = -1; dy <= 1; dy++) {
						int ny = y + dy;
						if (ny < 0 || ny >= height) {
							continue;
						}
						for (int dx = -1; dx <= 1; dx++) {
							int nx = x + dx;
							if (nx < 0 || nx >= width) {
								continue;
							}
							int rgb = in[ny * width + nx];
							reds[n] = (rgb >> 16) & 0xFF;
							greens[n] = (rgb >> 8) & 0xFF;
							blues[n] = rgb & 0xFF;
							n++;
						}
					}
					int rgb = in[y * width + x];
					int r = adapt((rgb >> 16) & 0xFF, reds, n, limit);
					int g = adapt((rgb >> 8) & 0xFF, greens, n, limit);
					int b = adapt(rgb & 0xFF, blues, n, limit);
					out[y * width + x] = (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
				}
			}
			// The next pass reads this pass's result.
			int[] swap = in == inPixels ? new int[in.length] : in;
			in = out;
			// inPixels is never written: after the first pass a new buffer replaces it as the
			// write target, and later passes reuse the previous input.
			out = swap;
		}
		// With a size of 0 or less no pass runs and inPixels itself is returned.
		return in;
	}

	/** The value, or the median of the first n values when the value strays beyond limit. */
	private static int adapt(int value, int[] values, int n, int limit) {
		// Only the first n entries belong to this pixel; later ones are left over from earlier
		// pixels and are never read.
		Arrays.sort(values, 0, n);
		// At edges n is 6 and at corners 4, and n / 2 then picks the upper of the two middle
		// values (index 3 of 6, index 2 of 4).
		int median = values[n / 2];
		return Math.abs(value - median) > limit ? median : value;
	}
}
