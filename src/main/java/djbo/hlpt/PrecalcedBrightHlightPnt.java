package djbo.hlpt;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Special "pixel-precalculation"-implementation. Takes the pixel out of the
 * image and brightens it up to a degree depending on the source point's
 * color and opacity.<br>
 */
final class PrecalcedBrightHlightPnt extends PrecalcedPnt {

	private final PrecalcedPnt source;
	private int maxX;
	private int maxY;
	private BufferedImage image;
	private int offsetX;
	private int offsetY;
	
	PrecalcedBrightHlightPnt(final PrecalcedPnt source,
			final BufferedImage image, int offsetX, int offsetY) {
		// Colour comes from the canvas pixel under each point, so positionDependent is set and colour
		// is only an initial value. That colour is the finished pixel, so it replaces the pixel.
		super(null);
		positionDependent = true;
		replacesPixel = true;
		this.source = source;
		colour = Color.white.getRGB();
		alpha = 255;
		opacity = 1f;
		this.image = image;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.maxX = image.getWidth() - 1;
		this.maxY = image.getHeight() - 1;
	}
	
	@Override
	final PrecalcedPnt copy() {
		return new PrecalcedBrightHlightPnt(this.source,
			this.image, this.offsetX, this.offsetY);
	}
	
	@Override
	final void setPixel(int x, int y) {
		setPixelWithOpacity(x, y, 1f);
	}
	
	@Override
	final void setPixelWithOpacity(int x, int y, float opacity) {
		x = x - this.offsetX;
		y = y - this.offsetY;
		// Outside the image the point becomes fully transparent black (0).
		if (x < 0 || y < 0 || x > this.maxX || y > this.maxY) {
			setColour(0);
		}
		else {
			//source (color mask, position-dependent):
			final PrecalcedPnt source = this.source;
			source.setPixel(x, y);
			
			opacity = opacity * source.opacity;
			// Each factor is 1 minus the opacity-scaled source channel; a white opaque source
			// gives 0 and turns the pixel white.
			double srcRed = (255f - opacity * ((source.colour >> 16)
				& 0xFF)) / 255f;
			double srcGreen = (255f - opacity * ((source.colour >> 8)
				& 0xFF)) / 255f;
			double srcBlue = (255f - opacity * ((source.colour) & 0xFF)) / 255f;
			
			//inverse multiply each color channel to brighten the source image:
			//destination (canvas):
			int rgb = this.image.getRGB(x, y);
			int dstRed = (rgb >> 16) & 0xFF;
			int dstGreen = (rgb >> 8) & 0xFF;
			int dstBlue = rgb & 0xFF;
			
			//set up resulting color:
			int result = rgb & 0xFF000000
				| (int) Math.round(255 - (255 - dstRed) * srcRed) << 16
				| (int) Math.round(255 - (255 - dstGreen) * srcGreen) << 8
				| (int) Math.round(255 - (255 - dstBlue) * srcBlue);
			setColour(result);
		}
	}
	
}
