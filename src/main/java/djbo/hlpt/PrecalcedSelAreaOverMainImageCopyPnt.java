package djbo.hlpt;

import java.awt.image.BufferedImage;

/**
 * The copy brush's paint: the colour at each pixel is the main image's pixel at a fixed offset
 * from it, at the copy strength. Where the offset pixel lies outside the main image nothing is
 * copied (fully transparent).
 */
final class PrecalcedSelAreaOverMainImageCopyPnt extends PrecalcedPnt {

	private final PntOperable mainImage;
	private final int offsetX;
	private final int offsetY;
	private final float strength;

	/**
	 * @param offsetX horizontal offset from the painted pixel to the pixel copied
	 * @param strength opacity of the copied paint, 0..1
	 */
	PrecalcedSelAreaOverMainImageCopyPnt(PntOperable mainImage, int offsetX, int offsetY,
			float strength) {
		// The paint is null because the colour comes from the main image, not from a Paint.
		super(null);
		positionDependent = true;
		this.mainImage = mainImage;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.strength = strength;
		// Opaque until the first setPixel, as the highlighter paints, so the brush map made from
		// this colour covers the whole brush.
		setColour(0xff000000);
	}

	@Override
	final void setPixel(int x, int y) {
		// The main image's working image is read at each pixel, so a stroke copies what is there
		// now, including paint it copied earlier.
		BufferedImage source = mainImage.getWorkingImage();
		x += offsetX;
		y += offsetY;
		// The bounds are tested after the offset is added. For example, offset (-10, 0) at x 5
		// reads x -5, so that pixel copies nothing.
		if (x < 0 || y < 0 || x >= source.getWidth() || y >= source.getHeight()) {
			setColour(0);
		}
		else {
			setColour(Cols.scaleAlpha(source.getRGB(x, y), strength));
		}
	}

	@Override
	final PrecalcedPnt copy() {
		// A new instance, so moving the copy from pixel to pixel leaves this one alone. The
		// constructor marks it position dependent, and it starts from this paint's current colour.
		PrecalcedPnt copy = new PrecalcedSelAreaOverMainImageCopyPnt(mainImage, offsetX,
			offsetY, strength);
		copy.setColour(colour);
		return copy;
	}
}
