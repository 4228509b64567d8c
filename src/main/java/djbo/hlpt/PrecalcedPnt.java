package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;

/**
 * A paint with its colour, alpha and opacity worked out ahead, so the tools can paint pixel by
 * pixel without asking the Paint. A plain colour is the same everywhere; a position dependent
 * paint (texture, highlighters, copy brush) works out its colour for a pixel in setPixel.
 */
class PrecalcedPnt {

	/** The paint this was made from: a Color, a TexturePaint, or null when computed from an image. */
	final Paint paint;
	/** ARGB colour of the paint at the current pixel. */
	int colour;
	/** Alpha of colour, 0..255. */
	int alpha;
	/** Alpha of colour as a fraction, 0..1. */
	float opacity;
	/** Whether the colour changes with the pixel, so setPixel must run before colour is read. */
	boolean positionDependent;
	/**
	 * Whether colour already holds the finished pixel (worked out from the image under it), so it
	 * replaces the pixel instead of being blended onto it.
	 */
	boolean replacesPixel;
	/** The "no colour" choice: a fully transparent paint. */
	private final boolean noColour;

	PrecalcedPnt(Paint paint) {
		this(paint, false);
	}

	private PrecalcedPnt(Paint paint, boolean noColour) {
		this.paint = paint;
		this.noColour = noColour;
		// Only a Color sets the colour here; a texture, or a null paint for an image computed
		// paint, keeps colour 0 until it is set later.
		if (paint instanceof Color) {
			setColour(((Color) paint).getRGB());
		}
	}

	/**
	 * A plain colour; noColour (null counts as false) marks the "no colour" choice.
	 */
	static PrecalcedPnt create(Color colour, Boolean noColour) {
		return new PrecalcedPnt(colour, noColour != null && noColour.booleanValue());
	}

	/**
	 * A texture paint with the path of its image file (null when it has none), or a plain colour.
	 */
	static PrecalcedPnt create(Paint paint, String texturePath) {
		if (paint instanceof TexturePaint) {
			return new PrecalcedTxtrePnt((TexturePaint) paint, texturePath);
		}
		// Anything that is not a TexturePaint must be a Color or null. Another Paint type fails
		// this cast. A null paint gives a plain paint of colour 0.
		return create((Color) paint, Boolean.FALSE);
	}

	/**
	 * Sets the current colour, and its alpha and opacity with it.
	 */
	final void setColour(int argb) {
		colour = argb;
		// The unsigned shift keeps alpha at 0..255 for any colour. For example, 0x80ff0000 gives
		// alpha 128 and opacity about 0.502, not a negative alpha.
		alpha = argb >>> 24;
		opacity = alpha / 255f;
	}

	/**
	 * Works out the colour at image pixel (x, y). A plain colour is the same at every pixel, so
	 * there is nothing to work out; position dependent subclasses override this.
	 */
	void setPixel(int x, int y) {
	}

	/**
	 * As setPixel, for a pixel painted at the given opacity (0..1). Paints that blend leave the
	 * opacity to the compositing strategy; paints that replace the pixel apply it themselves.
	 */
	void setPixelWithOpacity(int x, int y, float opacity) {
		setPixel(x, y);
	}

	/**
	 * A copy that can be moved from pixel to pixel without changing this one.
	 */
	PrecalcedPnt copy() {
		// This constructor keeps the "no colour" mark. The colour is copied after it, so a colour
		// worked out at a pixel carries over to the copy.
		PrecalcedPnt copy = new PrecalcedPnt(paint, noColour);
		copy.setColour(colour);
		copy.positionDependent = positionDependent;
		copy.replacesPixel = replacesPixel;
		return copy;
	}

	final boolean isNoColour() {
		return noColour;
	}

	/**
	 * Whether every pixel this paint gives is fully opaque.
	 */
	boolean isOpaque() {
		// A "no colour" paint never counts as opaque, whatever its alpha.
		return !noColour && alpha == 255;
	}
}
