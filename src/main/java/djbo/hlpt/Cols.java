package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Namespace for colour utility methods.
 */
final class Cols {
	
	private Cols() {}
	
	/**
	 * Converts an ARGB colour to its high-contrast black-white equivalent.
	 * In other words, the alpha component is preserved, but red, green and blue are set to 0 for light colours (summed component value above 382), or 255 for dark colours.
	 * @param rgb The ARGB colour to convert.
	 */
	static int toContrastingBlackWhite(int rgb) {
		//Detect darkness, converts to either white, or black
		int sum = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
		// 382 is just below half of 765, the largest sum; e.g. grey 128,128,128 sums to 384 and
		// maps to black.
		if(sum > 382)
			return rgb & 0xFF000000;
		return (rgb & 0xFF000000) | 0xFFFFFF;
	}
	
	/**
	 * Adjusts the brightness of the given colour.
	 * Colours whose high-contrast black-white equivalent is white use the dark adjustment, all others use the light adjustment.
	 */
	static Color adjustBrightness(Color color, int lightAdjustment, int darkAdjustment) {
		// Low byte of the contrast result is 255 only for dark colours, so dark colours take
		// darkAdjustment.
		int pixel = color.getRGB(), contrast = toContrastingBlackWhite(pixel) & 0xFF;
		int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
		int adjustment = contrast == 255 ? darkAdjustment : lightAdjustment;
		// Adjusted components are clamped to 0-255, so none spills into a neighbouring byte.
		r = Math.max(0, Math.min(255, r + adjustment));
		g = Math.max(0, Math.min(255, g + adjustment));
		b = Math.max(0, Math.min(255, b + adjustment));
		return new Color((pixel & 0xFF000000) | (r << 16) | (g << 8) | b);
	}
	
	static Color complementOfPaint(Paint paint) {
		int r, g, b;
		if(paint instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint)paint;
			// A texture uses only its top-left pixel as its colour.
			int pixel = tp.getImage().getRGB(0, 0);
			r = (pixel >> 16) & 0xFF;
			g = (pixel >> 8) & 0xFF;
			b = pixel & 0xFF;
		}
		else {
			Color colour = (Color)paint;
			r = colour.getRed();
			g = colour.getGreen();
			b = colour.getBlue();
		}
		// Each component is shifted by 128 modulo 255, e.g. 200 gives 73, and 127 gives 0; the
		// result is opaque.
		return new Color((r + 128) % 255, (g + 128) % 255, (b + 128) % 255);
	}
	
	/**
	 * Detects the grayscale level of an image's pixels by comparing their red, green, and blue components and noting if they are different, and if not, if there are other levels.
	 * In other words, this method returns one of the following:
	 * <ul>
	 * <li>0, if all pixels use only either black or white.
	 * <li>1, if the pixels cover a range of greys.
	 * <li>2, if the red, green, and blue components of any pixel are not identical.
	 * </ul>
	 */
	static int grayscaleLevel(BufferedImage image) {
		int level = 0;
		// Returns 2 as soon as a non-grey pixel is found, without scanning further.
		for(int x = image.getWidth() - 1; x >= 0; x--) {
			for(int y = image.getHeight() - 1; y >= 0; y--) {
				int pixel = image.getRGB(x, y);
				int r = (pixel >> 16) & 0xFF;
				if(r != ((pixel >> 8) & 0xFF) || r != (pixel & 0xFF))
					return 2;
				else if(level == 0 && r != 0 && r != 255)
					level = 1;
			}
		}
		return level;
	}
	
	/**
	 * Checks if a colour is a shade of grey, based on the given ARGB pixel.
	 */
	static boolean isGray(int rgb) {
		int comp = (rgb >> 16) & 0xFF;
		return comp == (rgb & 0xFF) && comp == ((rgb >> 8) & 0xFF);
	}
	
	/**
	 * Makes the given color opaque.
	 */
	static int makeOpaque(int rgb) {
		return 0xFF000000 | rgb;
	}
	
	/**
	 * Sets the alpha component of one colour to the alpha component of another one.
	 */
	static int withAlphaFrom(int rgb, int alphaSource) {
		// Alpha comes from alphaSource, the RGB bits from rgb.
		return ((alphaSource >> 24) & 0xFF) << 24 | (rgb & 0xFFFFFF);
	}
	
	/**
	 * Scales the alpha component of the given colour by the specified factor.
	 */
	static int scaleAlpha(int argb, float factor) {
		int alpha = (argb >> 24) & 0xFF;
		// factor above 1 can push alpha past 255 and overflow into the sign bit.
		return (Math.round(alpha * factor) << 24) | (argb & 0xFFFFFF);
	}
	
	/**
	 * Checks if two ARGB colours differ, without checking the alpha component.
	 */
	static boolean rgbDiffers(int rgb, int other) {
		// Returns true when the RGB parts differ.
		return (rgb & 0xFFFFFF) != (other & 0xFFFFFF);
	}
	
	/**
	 * Blends the next colour into the front colour by factoring the next pixel's alpha component.
	 * The front pixel's alpha component is kept.
	 */
	static int alphaBlend(int frontPixel, int nextPixel) {
		int nextAlpha = (nextPixel >> 24) & 0xFF;
		// Fully transparent next pixels leave the front pixel unchanged; fully opaque ones replace
		// it, alpha included.
		if(nextAlpha <= 0)
			return frontPixel;
		else if(nextAlpha >= 255)
			return nextPixel;
		else {
			float alphaFactor = (float)nextAlpha / 255f;
			int nextRed = ((nextPixel >> 16) & 0xFF);
			int nextGreen = ((nextPixel >> 8) & 0xFF);
			int nextBlue = (nextPixel & 0xFF);
			float nextRedFactor = nextRed * alphaFactor;
			float nextGreenFactor = nextGreen * alphaFactor;
			float nextBlueFactor = nextBlue * alphaFactor;
			float frontLimit = 1f - alphaFactor;
			// Each component is back * (1 - a) + next * a, truncated; e.g. a = 128/255, back 0,
			// next 255 gives 128.
			return (frontPixel & 0xFF000000) | 
				(((int)(((frontPixel >> 16) & 0xFF) * frontLimit + nextRedFactor) << 16)) | 
				(((int)(((frontPixel >> 8) & 0xFF) * frontLimit + nextGreenFactor) << 8)) | 
				(((int)((frontPixel & 0xFF) * frontLimit + nextBlueFactor)));
		}
	}
	
	/**
	 * Creates a 2-dimensional array of colour ranges, produced from a given colour and a difference.
	 * Each range reaches from a darker to a lighter shade of the given pixel's component, clamped to 0 to 255.
	 * The first axis represents red, green, then blue colours.
	 * The second axis represents the lower, and upper limits of each range.
	 */
	static int[][] channelRanges(int rgb, int difference) {
		int r = ((rgb >> 16) & 0xFF);
		int rRangeStart = r - difference;
		if(rRangeStart < 0)
			rRangeStart = 0;
		int rRangeEnd = r + difference;
		if(rRangeEnd > 255)
			rRangeEnd = 255;
		int g = ((rgb >> 8) & 0xFF);
		int gRangeStart = g - difference;
		if(gRangeStart < 0)
			gRangeStart = 0;
		int gRangeEnd = g + difference;
		if(gRangeEnd > 255)
			gRangeEnd = 255;	
		int b = (rgb & 0xFF);
		int bRangeStart = b - difference;
		if(bRangeStart < 0)
			bRangeStart = 0;
		int bRangeEnd = b + difference;
		if(bRangeEnd > 255)
			bRangeEnd = 255;
		int[][] rgbRanges = new int[3][2];
		rgbRanges[0][0] = rRangeStart;
		rgbRanges[0][1] = rRangeEnd;
		rgbRanges[1][0] = gRangeStart;
		rgbRanges[1][1] = gRangeEnd;
		rgbRanges[2][0] = bRangeStart;
		rgbRanges[2][1] = bRangeEnd;
		return rgbRanges;
	}
	
	/**
	 * Creates a simple range around a given colour's brightness, widened by difference / 255 and clamped to 0 to 1.
	 * The array's elements represent the lower, and upper limit of the range.
	 */
	static float[] brightnessRange(int rgb, int difference) {
		float bright = ImUtils.brightness(rgb);
		float brightDiffVal = (float)difference / 255f;
		float fairRangeStart = bright - brightDiffVal, fairRangeEnd = bright + brightDiffVal;
		if(fairRangeStart < 0)
			fairRangeStart = 0;
		if(fairRangeEnd > 1f)
			fairRangeEnd = 1f;
		float[] range = new float[2];
		range[0] = fairRangeStart;
		range[1] = fairRangeEnd;
		return range;
	}
	
	/**
	 * Creates a simple range around a given colour's lightness, widened by difference / 255 and clamped to 0 to 1.
	 * The array's elements represent the lower, and upper limit of the range.
	 */
	static float[] lightnessRange(int rgb, int difference) {
		float lightness = ImUtils.lightness(rgb);
		float lightnessDiffVal = (float)difference / 255f;
		float fairRangeStart = lightness - lightnessDiffVal, fairRangeEnd = lightness + lightnessDiffVal;
		if(fairRangeStart < 0)
			fairRangeStart = 0;
		if(fairRangeEnd > 1f)
			fairRangeEnd = 1f;
		float[] range = new float[2];
		range[0] = fairRangeStart;
		range[1] = fairRangeEnd;
		return range;
	}
	
	/**
	 * Creates a simple range around a given colour's saturation, widened by difference / 255 and clamped to 0 to 1.
	 * The array's elements represent the lower, and upper limit of the range.
	 */
	static float[] saturationRange(int rgb, int difference) {
		float saturation = ImUtils.saturation(rgb);
		float saturationDiffVal = (float)difference / 255f;
		float fairRangeStart = saturation - saturationDiffVal, fairRangeEnd = saturation + saturationDiffVal;
		if(fairRangeStart < 0)
			fairRangeStart = 0;
		if(fairRangeEnd > 1f)
			fairRangeEnd = 1f;
		float[] range = new float[2];
		range[0] = fairRangeStart;
		range[1] = fairRangeEnd;
		return range;
	}
	
	/**
	 * Creates a 2-dimensional array of hue ranges around a pixel's hue, widened by difference / 255.
	 * The first axis represents the range shifted down by 1, the unshifted range, and the range shifted up by 1.
	 * The last dimension's elements represent the lower, and upper limit of each range.
	 */
	static float[][] hueRanges(int rgb, float difference) {
		float hue = ImUtils.hue(rgb);
		float hueDiffVal = difference / 255f;
		float hueRangeStart = hue - hueDiffVal, hueRangeEnd = hue + hueDiffVal;
		// Copies shifted by one whole turn let callers match hues that wrap past 0 or 1.
		float smHueRangeStart = hueRangeStart - 1f, smHueRangeEnd = hueRangeEnd - 1f;
		float lgHueRangeStart = hueRangeStart + 1f, lgHueRangeEnd = hueRangeEnd + 1f;
		float[][] hueRanges = new float[3][2];
		hueRanges[0][0] = smHueRangeStart;
		hueRanges[0][1] = smHueRangeEnd;
		hueRanges[1][0] = hueRangeStart;
		hueRanges[1][1] = hueRangeEnd;
		hueRanges[2][0] = lgHueRangeStart;
		hueRanges[2][1] = lgHueRangeEnd;
		return hueRanges;
	}
	
	/**
	 * Composites the front pixel over the back pixel, combining both alpha components.
	 */
	static int alphaComposite(int backPixel, int frontPixel) {
		int pR = (frontPixel >> 16) & 0xFF, pG = (frontPixel >> 8) & 0xFF, pB = frontPixel & 0xFF, pA = (frontPixel >> 24) & 0xFF;
        float alpha = (float)pA / 255f;
        float dnAlpha = 1f - alpha;
        float nR = pR * alpha, nG = pG * alpha, nB = pB * alpha;
        if(alpha >= 1f)
            return frontPixel;
        else if(alpha <= 0f)
            return backPixel;
        else {
            // Result alpha is 1 - (1 - backAlpha)(1 - frontAlpha); e.g. two half-transparent
            // pixels give about 0.75, 191.
            float pAInv = 1f - (float)((backPixel >> 24) & 0xFF) / 255f;
            float nAInv = 1f - (pAInv * dnAlpha);
            int na = (int)Math.round(nAInv * 255f);
            return (na << 24) | 
            	((int)(((backPixel >> 16) & 0xFF) * dnAlpha + nR) << 16) | 
            	((int)(((backPixel >> 8) & 0xFF) * dnAlpha + nG) << 8) | 
            	((int)((backPixel & 0xFF) * dnAlpha + nB));
        }
	}
	
	/**
	 * Interpolates a colour from a given start and end ARGB color.
	 */
	static int interpolate(int start, int end, float fraction) {
		// Processes alpha, red, green and blue in turn; fraction 0 gives end and 1 gives start.
		int r = 0, r0;
		for(int i = 24; i >= 0; i -= 8)
			r |= (Math.round((((start >> i) & 0xFF)- (r0 = ((end >> i) & 0xFF))) * fraction + r0) << i);
		return r;
	}
	
	/**
	 * Blends a pixel with ranges 0f to 1f into another pixel by each pixel's chosen colour component.
	 */
	static float screenBlend(float backPixel, float frontPixel) {
		// Screen blend of values in 0 to 1, e.g. 0.5 and 0.5 give 0.75.
		return 1f - ((1f - backPixel) * (1f - frontPixel));
	}

}
