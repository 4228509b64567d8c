package djbo.hlpt;

import java.awt.Dimension;

/**
 * A brush tool's stamp, kept between stamps: one int per pixel of the brush's bounding box, row
 * by row. The tool fills the pixels; the map remembers what they were made for, so the tool can
 * tell when it must build a new one.
 */
final class CachedBrushPixelMap {

	/** The stamp, size.width * size.height values, all 0 (not painted) until the tool fills them. */
	final int[] pixels;
	private final Dimension size;
	private final int shape;
	private final int blurRadius;
	private final int fillAlpha;

	/**
	 * @param tool the brush tool the map is made for
	 * @param size size of the brush's bounding box
	 * @param shape brush shape index
	 * @param blurRadius feather width, 0 for hard edges
	 * @param fillAlpha value painted inside the brush (an ARGB colour, or a pressure alpha)
	 */
	CachedBrushPixelMap(BrshTl tool, Dimension size, int shape, int blurRadius, int fillAlpha) {
		// Copied, so later changes to the caller's Dimension do not alter what the map matches.
		this.size = new Dimension(size);
		this.shape = shape;
		this.blurRadius = blurRadius;
		this.fillAlpha = fillAlpha;
		// Example: a 20 x 15 box holds 300 values.
		pixels = new int[size.width * size.height];
	}

	/**
	 * Whether this map was made for a brush of this size, shape, feather and fill.
	 */
	final boolean matches(Dimension size, int shape, int blurRadius, int fillAlpha) {
		// Dimension.equals compares width and height, so any Dimension of the same size matches.
		return this.size.equals(size) && this.shape == shape
			&& this.blurRadius == blurRadius && this.fillAlpha == fillAlpha;
	}
}
