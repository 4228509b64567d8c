package djbo.hlpt;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * How painted pixels are composited onto the image (the transparency mode). Every method takes
 * the painted (top) colour first and the pixel below second.
 */
abstract class AlpCompStrat {

	/**
	 * Draws onto a Graphics2D; the strategy decides how the drawn pixels meet the surface.
	 */
	interface PixelDrawer {

		void draw(Graphics2D g);

		/**
		 * A cleared ARGB image of the given size with a graphics drawing on it, rendered as the
		 * canvas renders.
		 */
		ImageInfoPair createImageAndGraphics(Dimension size, ImCanv canvas);
	}

	/**
	 * A PixelDrawer that carries one piece of data for its draw method, set before each use.
	 */
	abstract static class BasePixelDrawer implements PixelDrawer {

		/**
		 * Not cleared after a draw: a drawer used again without setData draws with the last data.
		 */
		Object data;

		final void setData(Object data) {
			this.data = data;
		}

		public ImageInfoPair createImageAndGraphics(Dimension size, ImCanv canvas) {
			BufferedImage image = ImUtils.createArgb(size.width, size.height);
			Graphics2D g = image.createGraphics();
			if (canvas != null) {
				// With a canvas the graphics takes the canvas's rendering settings; without one,
				// only antialiasing is turned on.
				canvas.prepareGraphics(g);
			}
			else {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			}
			return new ImageInfoPair(image, g);
		}
	}

	/**
	 * Composites the top colour onto the bottom colour, both ARGB.
	 */
	abstract int blendPixels(int top, int bottom);

	/**
	 * Composites the point's current colour onto the pixel below, its alpha weighted by
	 * weight (0 leaves the pixel as it is, 1 paints at the point's full alpha).
	 */
	int blendPoint(PrecalcedPnt point, int bottom, float weight) {
		int top = point.colour;
		// At a weight of 1 or more the colour is used as it is, unscaled.
		if (weight < 1f) {
			// Negative weights count as 0, which leaves the pixel below unchanged.
			top = Cols.scaleAlpha(top, weight < 0f ? 0f : weight);
		}
		return blendPixels(top, bottom);
	}

	/**
	 * Draws the source image onto the target through g; with roiAware only the pixels of the
	 * region of interest are blended.
	 */
	abstract void drawBlend(BufferedImage source, BufferedImage target, Graphics2D g,
		boolean roiAware);

	/**
	 * Lets the drawer draw onto the surface through g, composited by this strategy.
	 */
	abstract void drawBlend(PixelDrawer drawer, BufferedImage surface, Graphics2D g,
		boolean roiAware, ImCanv canvas);
}
