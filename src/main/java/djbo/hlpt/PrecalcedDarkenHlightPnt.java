package djbo.hlpt;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Special "pixel-precalculation"-implementation, the counterpart of PrecalcedBrightHlightPnt.
 * Takes the pixel out of the image and darkens it like a highlighter pen, to a degree depending
 * on the source point's color and opacity.<br>
 */
final class PrecalcedDarkenHlightPnt extends PrecalcedPnt {

	private final PrecalcedPnt source;
	private int maxX;
	private int maxY;
	private BufferedImage image;
	private int offsetX;
	private int offsetY;
	
	PrecalcedDarkenHlightPnt(final PrecalcedPnt source,
			final BufferedImage image, int offsetX, int offsetY) {
		// As in the brightening highlighter, the colour is the finished pixel worked out from the
		// image under each point.
		super(null);
		positionDependent = true;
		replacesPixel = true;
		this.source = source;
		// A starting colour only; every setPixelWithOpacity sets the colour of the point.
		colour = Color.black.getRGB();
		alpha = 255;
		opacity = 1f;
		this.image = image;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// The last valid column and row of the image.
		this.maxX = image.getWidth() - 1;
		this.maxY = image.getHeight() - 1;
	}
	
	@Override
	final PrecalcedPnt copy() {
		// The copy shares the source and the image with this one.
		return new PrecalcedDarkenHlightPnt(this.source,
			this.image, this.offsetX, this.offsetY);
	}
	
	@Override
	final void setPixel(int x, int y) {
		// A plain pixel is a pixel at full opacity.
		setPixelWithOpacity(x, y, 1f);
	}
	
	@Override
	final void setPixelWithOpacity(int x, int y, float opacity) {
		// The offset is removed before the bounds test, so maxX and maxY refer to the image's own
		// pixels.
		x = x - this.offsetX;
		y = y - this.offsetY;
		// Outside the image the point becomes fully transparent black (0).
		if (x < 0 || y < 0 || x > this.maxX || y > this.maxY) {
			setColour(0);
		}
		else {
			//source (color mask, position-dependent):
			final PrecalcedPnt source = this.source;
			// The source is asked at the shifted position, so its colour and opacity match this
			// pixel.
			source.setPixel(x, y);
			
			// Both opacities multiply. Example: 0.5 passed in and a source opacity of 0.8 give
			// 0.4.
			opacity = opacity * source.opacity;
			// Each factor is 1 minus the opacity-scaled darkness of the source channel; a white
			// source gives 1 and keeps the pixel, an opaque black one gives 0 and turns it black.
			double srcRed = (255f - opacity * (255 - ((source.colour >> 16)
				& 0xFF))) / 255f;
			// Example: opacity 0.5 and a source green of 55 give (255 - 0.5 * 200) / 255 ≈ 0.608;
			// a canvas green of 100 becomes 61.
			double srcGreen = (255f - opacity * (255 - ((source.colour >> 8)
				& 0xFF))) / 255f;
			double srcBlue = (255f - opacity * (255 - (source.colour & 0xFF)))
				/ 255f;
			
			//multiply each color channel to darken the source image:
			//destination (canvas):
			int rgb = this.image.getRGB(x, y);
			// With opacity in 0..1 each factor is in 0..1, so the products stay within 0..255.
			int dstRed = (rgb >> 16) & 0xFF;
			int dstGreen = (rgb >> 8) & 0xFF;
			int dstBlue = rgb & 0xFF;
			
			//set up resulting color:
			int result = rgb & 0xFF000000
				| (int) Math.round(dstRed * srcRed) << 16
				| (int) Math.round(dstGreen * srcGreen) << 8
				| (int) Math.round(dstBlue * srcBlue);
			// The canvas pixel's alpha is kept; only the colour channels are scaled.
			setColour(result);
		}
	}
	
}
