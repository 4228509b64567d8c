package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

// used to "erase" an image's alpha to a certain background colour
class EraseToColorStrat extends AlpCompStrat {
	
	// blend original colour with corresponding background position colour
	@Override
	final int blendPoint(final PrecalcedPnt p, final int co, final float v) {
		return Cols.interpolate(p.colour, co, v);
	}
	
	// get background pixels; ignore source colour
	@Override
	final int blendPixels(final int co, final int backgroundColor) {
		return Cols.interpolate(co, backgroundColor, 1f);
	}
	
	/**
	 * Drawing and compositing do nothing here, so this strategy only supplies per-pixel blending
	 * through blendPoint and blendPixels.
	 */
	@Override
	final void drawBlend(PixelDrawer p, BufferedImage bi,
		Graphics2D g2, boolean br, ImCanv canvas)
	{
		// not needed
	}
	
	// not needed
	@Override
	final void drawBlend(final BufferedImage fore,
		final BufferedImage back, final Graphics2D g2d, boolean br
	) {
	}
}
