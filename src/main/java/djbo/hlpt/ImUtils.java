package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

final class ImUtils {
	static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	/** The RGB integer representation of {@code Color.white}. */
	static final int WHITE_RGB = Color.white.getRGB();
	/** The color of an unset pixel of a {@code TYPE_BYTE_BINARY} image. */
	static final int EMPTY_PIXEL = new BufferedImage(1, 1,
			BufferedImage.TYPE_BYTE_BINARY).getRGB(0, 0);

	/**
	 * These are not final, so any code can reassign them. alphaKind and its callers compare
	 * against whatever values these fields currently hold.
	 */
	static byte OPAQUE_KIND = 0, BINARY_KIND = 1, SEMI_KIND = 2;

	private ImUtils() {};

	static BufferedImage createRgb(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	static BufferedImage createArgb(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	private static BufferedImage createOfType(int w, int h, int type) {
		return new BufferedImage(w, h, type);
	}

	static BufferedImage createPainted(int w, int h, Paint paint) {
		BufferedImage ret = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		if (paint != null) {
			Graphics2D g;
			(g = ret.createGraphics()).setPaint(paint);
			g.fillRect(0, 0, w, h);
			g.dispose();
		}
		return ret;
	}

	private static BufferedImage createFilledOfType(int w, int h, int type,
			Color filler)
	{
		BufferedImage ret = createOfType(w, h, type);
		if (filler != null) {
			Graphics2D g;
			(g = ret.createGraphics()).setPaint(filler);
			g.fillRect(0, 0, w, h);
			g.dispose();
		}
		return ret;
	}

	static BufferedImage convertWithBackground(Image image, int type,
			Paint background)
	{
		// an ImageIcon waits for the image to be loaded
		if (!(image instanceof BufferedImage))
			new ImageIcon(image);

		int w = image.getWidth(null), h = image.getHeight(null);
		BufferedImage ret;

		Graphics2D g = (ret = createOfType(w, h, type)).createGraphics();
		if (background != null) {
			g.setPaint(background); g.fillRect(0, 0, w, h);
		}
		else g.setComposite(AlphaComposite.Src);
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return ret;
	}

	static BufferedImage copyInto(BufferedImage image, BufferedImage into) {
		// The image is reused only when its type and size both match. Otherwise a new copy is
		// returned, so callers must use the returned image, not the one they passed in.
		if (into == null || into.getType() != image.getType() ||
			into.getWidth() != image.getWidth() ||
			into.getHeight() != image.getHeight())
		{
			into = copyOf(image);
		}
		else into.setData(image.getData());

		return into;
	}

	static BufferedImage copyOf(BufferedImage image) {
		BufferedImage ret;
		(ret = createOfType(image.getWidth(), image.getHeight(),
				image.getType())).setData(image.getData());
		return ret;
	}

	/** Converts the specified image to the specified type, or returns
	 * a copy, if it is already of that type.
	 * @param image image to convert
	 * @param type type to which to convert the image
	 * @return converted image */
	static BufferedImage convertType(Image image, int type) {
		BufferedImage ret;

		if (image instanceof BufferedImage &&
			(ret = (BufferedImage) image).getType() == type)
		{
			ret = copyOf(ret);
		}
		else {
			int w = image.getWidth(null), h = image.getHeight(null);
			Graphics g;
			((Graphics2D) (g = (ret = createOfType(w, h, type))
					.createGraphics())).setComposite(AlphaComposite.Src);
			g.drawImage(image, 0, 0, w, h, 0, 0, w, h, null);
			g.dispose();
		}

		return ret;
	}

	static BufferedImage copyIntoIfType(BufferedImage image,
			BufferedImage into, int type)
	{
		// Reuse also needs the source to already be of the requested type. Otherwise convertType
		// builds a converted copy.
		if (into == null || into.getType() != image.getType() ||
			into.getType() != type ||
			into.getWidth() != image.getWidth() ||
			into.getHeight() != image.getHeight())
		{
			into = convertType(image, type);
		}
		else into.setData(image.getData());

		return into;
	}

	static BufferedImage toArgb(Image image, ImageObserver observer) {
		Graphics g;
		int w = image.getWidth(observer), h = image.getHeight(observer);
		BufferedImage ret;
		((Graphics2D) (g = (ret = createArgb(w, h))
			.createGraphics())).setComposite(AlphaComposite.Src);
		g.drawImage(image, 0, 0, w, h, 0, 0, w, h, observer);
		g.dispose();
		
		return ret;
	}

	/** Returns a cropped copy.
	 * @param sect section to crop
	 * @return clipped image */
	static BufferedImage crop(BufferedImage image, Rectangle sect) {
		BufferedImage ret = null;
		// Type 0 is TYPE_CUSTOM, which cannot be recreated by type number, so such images are
		// redrawn into ARGB instead.
		if (image.getType() == BufferedImage.TYPE_CUSTOM) {
			Graphics2D g;
			ret = createArgb(sect.width, sect.height);
			(g = ret.createGraphics()).setComposite(AlphaComposite.Src);
			g.drawImage(image, -sect.x, -sect.y, null);
			g.dispose();
		}
		else {
			// getSubimage rejects a zero size, so the source region is at least 1x1. The target is
			// still created with the sect size, so a zero-sized sect fails when the image is
			// created.
			int w = sect.width > 0? sect.width : 1;
			int h = sect.height > 0? sect.height : 1;
			// A section covering the whole image skips getSubimage and reads the image directly.
			BufferedImage sub = image.getWidth() == w &&
				image.getHeight() == h && sect.x == 0 && sect.y == 0? image :
				image.getSubimage(sect.x, sect.y, w, h);
			ret = createOfType(sect.width, sect.height, image.getType());
			ret.setData(sub.getData());
		}
		return ret;
	}

	/** Creates a binary image of the same size in which every pixel
	 * whose value in {@code image} is not zero is white.
	 * @param image image whose shape is taken
	 * @return the new binary silhouette */
	static BufferedImage toSilhouette(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight(),
			white = WHITE_RGB, px = 0, py = h-1;
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.
			TYPE_BYTE_BINARY);
		for (px = w-1; px >= 0; px--) {
			for (py = h-1; py >= 0; py--) {
				if (image.getRGB(px, py) != 0) ret.setRGB(px, py, white);
			}
		}
		return ret;
	}

	/** Returns a binary image of the same size filled white. */
	static BufferedImage fillWhite(BufferedImage image) {
		int w, h;
		BufferedImage image2 = new BufferedImage(w = image.getWidth(),
				h = image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image2.createGraphics();
		g.setColor(new Color(WHITE_RGB));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image2;
	}

	/** Clears pixels of {@code image} where the binary overlaying
	 * image is not white.
	 * @param image image whose pixels are to be erased
	 * @param overlaying binary mask to erase from {@code image}
	 * @param x horizontal offset of overlaying image
	 * @param y vertical offset of overlaying image */
	static void eraseUnmatched(BufferedImage image, BufferedImage overlaying,
			int x, int y)
	{
		BufferedImage image1 = image, image2 = overlaying;
		if (image2.getType() != BufferedImage.TYPE_BYTE_BINARY ||
			image1.getTransparency() != Transparency.TRANSLUCENT)
		{
			return;
		}

		Rectangle common = new Rectangle(0, 0, image1.getWidth(),
				image1.getHeight()).intersection(new Rectangle(x, y,
				image2.getWidth(), image2.getHeight()));
		// An empty intersection gives right < x0 or bottom < y0, so the loops run zero times.
		int right = common.x+common.width-1, bottom = common.y+common.height-1,
			x0 = common.x, y0 = common.y, white1 = WHITE_RGB;

		for (int px = right; px >= x0; px--)
			for (int py = bottom; py >= y0; py--)
				if (image2.getRGB(px-x, py-y) != white1)
					image1.setRGB(px, py, 0);
	}

	/** Applies the alpha of the overlaying image to {@code image}:
	 * pixels that are zero in the overlaying are cleared, and
	 * semi-transparent ones take over their alpha.
	 * @param image image to modify
	 * @param overlaying image of the same size supplying the alpha */
	static void mergeAlpha(BufferedImage image, BufferedImage overlaying) {
		BufferedImage image1 = image, image2 = overlaying;
		if (image2.getTransparency() != Transparency.TRANSLUCENT ||
			image1.getTransparency() != Transparency.TRANSLUCENT)
		{
			return;
		}
		int px, py, alpha, argb;

		if (image1.getWidth() != image2.getWidth() ||
			image1.getHeight() != image2.getHeight())
		{
			throw new IllegalArgumentException("Sizes different");
		}

		for (px = image1.getWidth()-1; px >= 0; px--) {
			for (py = image1.getHeight()-1; py >= 0; py--) {
				// A fully transparent black pixel in the overlay clears the target. Any other
				// non-opaque alpha replaces the target's alpha and keeps its RGB. Opaque overlay
				// pixels leave the target untouched.
				if ((argb = image2.getRGB(px, py)) == 0)
					image1.setRGB(px, py, 0);
				else if ((alpha = argb & 0xff000000) != 0xff000000) {
					image1.setRGB(px, py, alpha | image1.
							getRGB(px, py) & 0x00ffffff);
				}
			}
		}
	}

	/** Clears pixels of {@code image} where the overlaying image,
	 * placed at the given offset, has the value zero.
	 * @param image image whose pixels are to be erased
	 * @param overlaying overlaying image
	 * @param x horizontal offset of overlaying image
	 * @param y vertical offset of overlaying image */
	static void eraseWhereTransparent(BufferedImage image,
			BufferedImage overlaying, int x, int y)
	{
		BufferedImage image1 = image, image2 = overlaying;
		if (image2.getTransparency() != Transparency.TRANSLUCENT ||
			image1.getTransparency() != Transparency.TRANSLUCENT)
		{
			return;
		}
		int px, py;

		// These are inclusive right and bottom limits of the overlap of both images. The loops are
		// empty when the overlap is empty.
		int w2 = image2.getWidth()+x-1, h2 = image2.getHeight()+y-1,
			w1 = image1.getWidth()-1, h1 = image1.getHeight()-1,
			x0 = x < 0? 0 : x, y0 = y < 0? 0 : y,
			w = w1 < w2? w1 : w2, h = h1 < h2? h1 : h2;

		for (px = x0; px <= w; px++) {
			for (py = y0; py <= h; py++) {
				if (image2.getRGB(px-x, py-y) == 0)
					image1.setRGB(px, py, 0);
			}
		}
	}

	/** Clears pixels of {@code image} that has value zero in
	 * {@code rgbPixels} having the same index as the pixel.
	 * @param image image to erase
	 * @param rgbPixels the color of these pixels determine whether
	 * the same-index pixel in {@code image} should be removed or not */
	static void clearZeroPixels(BufferedImage image, int[] rgbPixels) {
		if (image.getTransparency() == Transparency.TRANSLUCENT) {
			int w = image.getWidth();
			for (int i = rgbPixels.length-1; i >= 0; i--) {
				if (rgbPixels[i] == 0) {
					// The array is read row-major with the image's width, so it must not be longer
					// than width*height.
					image.setRGB(i % w, i / w, 0);
				}
			}
		}
	}

	/** Clears the part of {@code image1} where {@code image2} is set.
	 * {@code image1} must have transparency, otherwise this operation
	 * does nothing.
	 * @param image1 image whose overlapping part will be cleared
	 * @param image2 overlaying image, translucent or binary
	 * @param offsetX how far relative to {@code image1} the upper-left
	 * corner of the overlaying is to be placed
	 * @param offsetY vertical counterpart of {@code offsetX}
	 * @return number of pixels removed */
	static int countErasedPixels(BufferedImage image1,
			BufferedImage image2, int offsetX, int offsetY)
	{
		int aff = 0;

		if (image1.getTransparency() == Transparency.TRANSLUCENT) {
			boolean binary = image2.getType() == BufferedImage.TYPE_BYTE_BINARY;

			if (image2.getTransparency() != Transparency.TRANSLUCENT && !binary)
				return aff;

			Rectangle common = new Rectangle(0, 0, image1.getWidth(),
					image1.getHeight()).intersection(new Rectangle(offsetX,
					offsetY, image2.getWidth(), image2.getHeight()));
			int x0 = common.x, y0 = common.y,
				right = common.x+common.width-1, bottom = common.y+common.height-1,
				color1 = binary? EMPTY_PIXEL : 0;

			for (int px1 = right, px2; px1 >= x0; px1--) {
				px2 = px1-offsetX;
				for (int py1 = bottom, py2; py1 >= y0; py1--) {
					py2 = py1-offsetY;
					if (image2.getRGB(px2, py2) != color1) {
						aff++;
						image1.setRGB(px1, py1, 0);
					}
				}
			}
		}

		return aff;
	}

	/** Keeps {@code image} only inside the filled shape.
	 * @param image image to mask
	 * @param into graphics drawing on {@code image}, or null to use
	 * a new one
	 * @param shape fillable shape filled as a mask */
	static void clipToShape(BufferedImage image, Graphics2D into,
			Shape shape, ImCanv canv)
	{
		BufferedImage image2 = createArgb(image.getWidth(),
				image.getHeight());
		Graphics2D g2d = image2.createGraphics();
		canv.prepareGraphics(g2d);
		g2d.fill(shape);
		g2d.dispose();

		Composite comp0 = null;
		if (into == null) into = image.createGraphics();
		else comp0 = into.getComposite();
		// DstIn keeps the target only where the mask has alpha, scaled by that alpha, so
		// anti-aliased shape edges fade out.
		into.setComposite(AlphaComposite.DstIn);
		into.drawImage(image2, 0, 0, null);
		// A graphics object made here is disposed. One passed in by the caller gets its composite
		// back and stays open.
		if (comp0 == null) into.dispose();
		else into.setComposite(comp0);
	}

	/** Result of trimming unset borders off an image. */
	static final class TrimmedImageIncSection {
		BufferedImage image;
		/** section of the original image that was kept */
		Rectangle bounds;
		/** whether the image had no set pixels at all */
		boolean blank;
	}

	/** Trims unset border pixels off a translucent or binary image. */
	static TrimmedImageIncSection trimTransparent(BufferedImage image) {
		TrimmedImageIncSection section = new TrimmedImageIncSection();
		section.image = image;

		int w = image.getWidth(), h = image.getHeight(),
			type = image.getType(), unsetPx = 0, unsetX = 0,
			unsetY = 0, trimW = 0, trimH = 0, x = 0, y = 0;
		boolean can = false;

		if (type == BufferedImage.TYPE_BYTE_BINARY)
			can = true;
		else if (image.getTransparency() == Transparency.TRANSLUCENT)
			can = true;
		else {
			System.err.println("Cannot trim off unset pixels in image " +
					"of type: " + type);
		}

		if (can) {
			// Binary images compare against the empty-pixel colour. Others compare against 0, so a
			// pixel of transparent non-black colour counts as set.
			if (type == BufferedImage.TYPE_BYTE_BINARY)
				unsetPx = EMPTY_PIXEL;
	
			//left
			left:
			for (x = 0; x < w; x++) {
				for (y = 0; y < h; y++) {
					if (image.getRGB(x, y) != unsetPx) {
						unsetX = x;
						break left;
					}
				}
			}
	
			//top
			top:
			for (y = 0; y < h; y++) {
				for (x = 0; x < w; x++) {
					if (image.getRGB(x, y) != unsetPx) {
						unsetY = y;
						break top;
					}
				}
			}
	
			//right
			right:
			for (x = w-1; x >= 0; x--) {
				for (y = 0; y < h; y++) {
					if (image.getRGB(x, y) != unsetPx) {
						trimW = x-unsetX+1;
						break right;
					}
				}
			}
	
			//bottom
			bottom:
			for (y = h-1; y >= 0; y--) {
				for (x = 0; x < w; x++) {
					if (image.getRGB(x, y) != unsetPx) {
						trimH = y-unsetY+1;
						break bottom;
					}
				}
			}

			section.bounds = new Rectangle(unsetX, unsetY, trimW, trimH);

			// With no set pixel, trimW and trimH stay 0. The result is a 1x1 empty image with
			// blank set. The 1x1 size is there because an image cannot be 0x0.
			if (section.bounds.width == 0 || section.bounds.height == 0) {
				section.image = createFilledOfType(1, 1, type, null);
				section.bounds = new Rectangle(0, 0, 1, 1);
				section.blank = true;
			}
			else if (section.bounds.width < image.getWidth() ||
				section.bounds.height < image.getHeight())
			{
				section.image = crop(image, section.bounds);
			}
		}

		return section;
	}

	/** Computes the distance from the edges for each pixel, where 1 - the near edge, 2 -
	 * the next nearest edge, etc..
	 * @return the distance map of the specified image */
	static short[] distanceMap(BufferedImage image, int limit) {
		return buildDistanceMap(image.getWidth(), image.getHeight(), limit, image, 0, 0);
	}

	/** Computes the distance from the edges for each pixel of the two overlaying images, where
	 * 1 - the near edge, 2 - the next nearest edge, etc..
	 * @return the overlaying distance map of the two overlaying images */
	static short[] distanceMapWithImage(BufferedImage image,
			BufferedImage overlaying, int offsetX, int offsetY, int limit)
	{
		return buildDistanceMap(overlaying.getWidth(), overlaying.getHeight(),
			limit, image, offsetX, offsetY);
	}

	/** -1 = out of range and not counted, otherwise distance from the edge */
	private static short[] buildDistanceMap(int w, int h, int limit,
	BufferedImage matter, int matterX, int matterY) {
		// Indexed as y*w+x over the w by h area of the map, not of the matter image. The map is
		// offset by (matterX, matterY) into matter.
		short[] distances = new short[w*h];
		int x, y, offset, offset2,
			w1 = w-1, h1 = h-1, m_w1 = matter.getWidth()-1,
			m_h1 = matter.getHeight()-1, i;
		List<Integer> level = new LinkedList<Integer>();

		// First pass: pixels that fall outside the matter image, or whose matter pixel is exactly
		// 0, become -1. All others stay 0, meaning "set but not yet levelled".
		for (y = h1; y >= 0; y--) {
			offset = w*y;
			offset2 = y+matterY;
			for (x = w1; x >= 0; x--) {
				if (x+matterX >= 0 && offset2 >= 0 && x+matterX <= m_w1 &&
					offset2 <= m_h1)
				{
					if (matter.getRGB(x+matterX, y+matterY) == 0)
						distances[offset+x] = -1;
				}
				else distances[offset+x] = -1;
			}
		}

		for (y = h1; y >= 0; y--) {
			offset = w*y;
			for (x = w1; x >= 0; x--) {
				i = offset+x;
				// pixels touching the border or an unset pixel form the first level
				if (distances[i] == 0) {
					if ((x == 0 || distances[i-1] == -1)
						|| (x == w1 || distances[i+1] == -1)
						|| (y == 0 || distances[i-w] == -1)
						|| (y == h1 || distances[i+w] == -1)
						|| (x > 0 && y > 0 && distances[i-w-1] == -1)
						|| (x < w1 && y > 0 && distances[i-w+1] == -1)
						|| (x > 0 && y < h1 && distances[i+w-1] == -1)
						|| (x < w1 && y < h1 && distances[i+w+1] == -1))
					{
						level.add(i);
						distances[i] = 1;
					}
				}
			}
		}

		// Breadth-first growth, one level per pass, over 8-connected neighbours. Only pixels still
		// at 0 are claimed, so each pixel is levelled once, at its smallest level. Pixels deeper
		// than limit keep 0. For example, a solid 5x5 block gives 1 on its rim, 2 on the next ring
		// and 3 at the centre.
		if (!level.isEmpty()) {
			List<Integer> nextLevel = new LinkedList<Integer>();
			for (int lev = 2; lev <= limit; lev++) {
				for (Integer val : level) {
					x = val % w;
					y = val / w;
	
					if (x > 0 && distances[offset = val-1] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (x < w1 && distances[offset = val+1] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (y > 0 && distances[offset = val-w] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (y < h1 && distances[offset = val+w] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (x > 0 && y > 0 && distances[offset = val-w-1] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (x < w1 && y > 0 && distances[offset = val-w+1] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (x > 0 && y < h1 && distances[offset = val+w-1] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
					if (x < w1 && y < h1 && distances[offset = val+w+1] == 0) {
						nextLevel.add(offset);
						distances[offset] = (short) lev;
					}
				}
	
				// Stops early when no unlevelled pixel is left next to the current level, so a
				// large limit costs nothing extra.
				if (nextLevel.isEmpty()) break;
				level = nextLevel;
				nextLevel = new LinkedList<Integer>();
			}
		}

		return distances;
	}

	/** @return an RGB copy of the image on white, tinted with the color
	 * (each channel multiplied by the color's) */
	static BufferedImage tint(BufferedImage image, Color color) {
		BufferedImage image2 = convertWithBackground(image,
				BufferedImage.TYPE_INT_RGB, Color.white);
		// The white ground takes the colour itself; darker pixels are darkened by it.
		ImFs.tintImage(image2, 0, 0, PrecalcedPnt.create(color, Boolean.FALSE));
		return image2;
	}

	/** @param layerOpacity opacity of the new layer
	 * @param layersPaint background paint of the layer; null = draw image exactly
	 * @param obs image observer */
	static BufferedImage drawLayer(int width, int height, BufferedImage overlaying,
			int x, int y, Graphics2D[] g, boolean argb, float layerOpacity, Paint layersPaint,
			ImageObserver obs)
	{
		BufferedImage image2 = createOfType(width, height, argb?
				BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image2.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.
				KEY_ALPHA_INTERPOLATION, RenderingHints.
				VALUE_ALPHA_INTERPOLATION_QUALITY);

		if (layersPaint != null) {
			g2d.setPaint(layersPaint);
			g2d.fillRect(0, 0, width, height);
		}

		Composite origComposite = null;
		if (layerOpacity < 1.f) {
			origComposite = g2d.getComposite();
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layerOpacity));
		}
		g2d.drawImage(overlaying, x, y, overlaying.getWidth(), overlaying.getHeight(), obs);
		// When g is given, the open graphics is handed back in g[0] with the composite restored,
		// and the caller must dispose it.
		if (g != null) {
			if (origComposite != null) g2d.setComposite(origComposite);
			g[0] = g2d;
		}
		else g2d.dispose();

		return image2;
	}

	/** Paints the specified paint beneath the pixels of a non-opaque image.
	 * @param paint paint to fill under the image */
	static BufferedImage fillBehind(BufferedImage image, Paint paint) {
		if (image.getTransparency() != Transparency.OPAQUE) {
			Graphics2D g;
			Composite comp0 = (g = image.createGraphics()).getComposite();
			Paint p0 = g.getPaint();
			// DstOver paints only where the image is not fully opaque, so existing pixels stay on
			// top.
			g.setComposite(AlphaComposite.DstOver);
			g.setPaint(paint);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setComposite(comp0);
			g.setPaint(p0);
			g.dispose();
		}
		return image;
	}

	/** Returns an image that can be operated. If the operable is the
	 * canvas's working operable and its image has non-opaque pixels,
	 * a copy drawn over the canvas's rendered image is returned.
	 * @param image image to operate, or null to use the operable's */
	static BufferedImage renderOperable(PntOperable operable, BufferedImage image, ImCanv canv) {
		BufferedImage source = image != null? image : operable.getWorkingImage(),
			willIm = source;

		// Only the canvas's working operable is drawn over the rendered canvas. The rendered image
		// is shifted by minus the operable's offset so that it lines up with the operable's
		// origin.
		if (operable == canv.getActiveOperable() && ImUtils.hasSemiTransparent(source)) {
			Graphics2D g;
			(g = (willIm = ImUtils.createOfType(source.getWidth(),
					source.getHeight(), source.getType())).createGraphics()).drawImage(
					canv.getBackdropImage(), -operable.getOffsetX(), -operable.getOffsetY(), null);
			g.drawImage(source, 0, 0, null);
			g.dispose();
		}

		return willIm;
	}

	/** Samples a specific subpixel (an interpolated value between
	 * neighbouring original pixels) from the image.
	 * @param x x location
	 * @param y y location
	 * @return a interpolated raster value */
	static int sampleBilinear(float x, float y, BufferedImage image) {
		// When x or y is a whole number, floor and ceil are equal, so the same pixel is read twice
		// and the weight is 0. x and y must lie inside the image, since x1 and y1 are read without
		// a check.
		int x0 = (int) Math.floor(x),
			x1 = (int) Math.ceil(x),
			y0 = (int) Math.floor(y),
			y1 = (int) Math.ceil(y);

		float xyd, xyd2;
		xyd = x-x0;
		xyd2 = y-y0;

		int xyv = x0, xyav = x1, rgbv = y0, rgbav = y1,
			val0, val1, val2, val3,
			val0r, val1r, val2r, val3r, val0g, val1g, val2g,
			val3g, val0b, val1b, val2b, val3b;

		val0 = image.getRGB(xyv, rgbv);
		val1 = image.getRGB(xyv, rgbav);
		val2 = image.getRGB(xyav, rgbv);
		val3 = image.getRGB(xyav, rgbav);
		
		// All four samples are 0 (fully transparent black), so the result stays fully transparent
		// instead of turning into opaque black.
		if (val0 == 0 && val1 == 0 && val2 == 0 && val3 == 0) return 0;

		val0r = val0 >> 16 & 0xff;
		val0g = val0 >> 8 & 0xff;
		val0b = val0 & 0xff;
		val1r = val1 >> 16 & 0xff;
		val1g = val1 >> 8 & 0xff;
		val1b = val1 & 0xff;
		val2r = val2 >> 16 & 0xff;
		val2g = val2 >> 8 & 0xff;
		val2b = val2 & 0xff;
		val3r = val3 >> 16 & 0xff;
		val3g = val3 >> 8 & 0xff;
		val3b = val3 & 0xff;

		// zero pixels take the average color of the set ones
		if (val0 == 0 || val1 == 0 || val2 == 0 || val3 == 0) {
			int sumRed = 0, sumGreen = 0, sumBlue = 0, denom = 0;
			if (val0 != 0) {
				sumRed = val0r;
				sumGreen = val0g;
				sumBlue = val0b;
				denom++;
			}
			if (val1 != 0) {
				sumRed += val1r;
				sumGreen += val1g;
				sumBlue += val1b;
				denom++;
			}
			if (val2 != 0) {
				sumRed += val2r;
				sumGreen += val2g;
				sumBlue += val2b;
				denom++;
			}
			if (val3 != 0) {
				sumRed += val3r;
				sumGreen += val3g;
				sumBlue += val3b;
				denom++;
			}
			if (denom > 0) {
				int avgRed = sumRed/denom, avgGreen = sumGreen/denom,
					avgBlue = sumBlue/denom;
				if (val0 == 0) {
					val0r = avgRed;
					val0g = avgGreen;
					val0b = avgBlue;
				}
				if (val1 == 0) {
					val1r = avgRed;
					val1g = avgGreen;
					val1b = avgBlue;
				}
				if (val2 == 0) {
					val2r = avgRed;
					val2g = avgGreen;
					val2b = avgBlue;
				}
				if (val3 == 0) {
					val3r = avgRed;
					val3g = avgGreen;
					val3b = avgBlue;
				}
			}
		}

		// First interpolates horizontally along the top row (val0 to val2) and the bottom row
		// (val1 to val3), then vertically between those two rows using xyd2.
		int interim0R = Math.round(val0r+xyd*(val2r-val0r)),
			interim0G = Math.round(val0g+xyd*(val2g-val0g)), 
			interim0B = Math.round(val0b+xyd*(val2b-val0b)), 
			interim1R = Math.round(val1r+xyd*(val3r-val1r)), 
			interim1G = Math.round(val1g+xyd*(val3g-val1g)), 
			interim1B = Math.round(val1b+xyd*(val3b-val1b));

		// The result is always opaque, because the source alpha is dropped. Each channel stays
		// within 0..255, because it is a convex mix of 0..255 values.
		return 0xff000000 |
				Math.round(interim0R+xyd2*(interim1R-interim0R))
				<< 16 |
				Math.round(interim0G+xyd2*(interim1G-interim0G))
				<< 8 | 
				Math.round(interim0B+xyd2*(interim1B-interim0B));
	}

	/** Converts an HSV representation of a color to an ARGB representation
	 * of the same color. Assumes hsvvals[] is length 3 and hsvvals[] contain
	 * (hue, saturation, brightness) data, each in the range 0-1.
	 * @return an ARGB value */
	public static int hsvToRgb(float[] hsvvals, int alpha) {
		float hue = hsvvals[0];
		float saturation = hsvvals[1];
		float brightness = hsvvals[2];
		int r = 0, g = 0, b = 0;
		// With zero saturation the colour is grey, so the hue is ignored.
		if (saturation == 0) {
			r = g = b = (int) (brightness * 255.0f  + 0.5f);
		}
		else {
			// The hue is wrapped into [0, 1) and scaled to a sector 0..5. For example, hue 1.25
			// wraps to 0.25 and gives h = 1.5, which is sector 1 with f = 0.5.
			float h  = (hue-(float) Math.floor(hue))*6.f,
				f = h-(float) Math.floor(h),
				p = brightness*(1-saturation),
				q = brightness*(1-saturation*f),
				t = brightness*(1-(saturation*(1-f)));
			switch((int) h) {
			case 0:
				r = (int) (brightness*255.f+.5f);
				g = (int) (t*255.f+.5f);
				b = (int) (p*255.f+.5f);
				break;
			case 1:
				r = (int) (q*255.f+.5f);
				g = (int) (brightness*255.f+.5f);
				b = (int) (p*255.f+.5f);
				break;
			case 2:
				r = (int) (p*255.f+.5f);
				g = (int) (brightness*255.f+.5f);
				b = (int) (t*255.f+.5f);
				break;
			case 3:
				r = (int) (p*255.f+.5f);
				g = (int) (q*255.f+.5f);
				b = (int) (brightness*255.f+.5f);
				break;
			case 4:
				r = (int) (t*255.f+.5f);
				g = (int) (p*255.f+.5f);
				b = (int) (brightness*255.f+.5f);
				break;
			case 5:
				r = (int) (brightness*255.f+.5f);
				g = (int) (p*255.f+.5f);
				b = (int) (q*255.f+.5f);
				break;
			}
		}

		// alpha must be within 0..255, because it is shifted in unmasked.
		return alpha << 24 | r << 16 | g << 8 | b;
	}

	/* Returns the HSB brightness: the largest of R, G and B divided by 255. */
	static float brightness(int rgb) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		int cmax = (r > g) ? r : g;
		if (b > cmax) cmax = b;
		return cmax/255.0f;
	}

	/* Returns the HSB saturation of the color. */
	public static float saturation(int rgb) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		int cmax = (r > g) ? r : g;
		if (b > cmax) cmax = b;
		int cmin = (r < g) ? r : g;
		if (b < cmin) cmin = b;
		return cmax != 0? (float) (cmax-cmin)/cmax : 0;
	}

	/* Returns the HSB hue of the color. */
	public static float hue(int rgb) {
		float hue;
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		int cmax = (r > g) ? r : g;
		if (b > cmax) cmax = b;
		int cmin = (r < g) ? r : g;
		if (b < cmin) cmin = b;

		float saturation = cmax != 0? (float) (cmax-cmin)/cmax : 0;

		if (saturation == 0) hue = 0;
		else {
			// cmax-cmin is non-zero here, because saturation is non-zero.
			float redc   = (float) (cmax-r)/(cmax-cmin);
			float greenc = (float) (cmax-g)/(cmax-cmin);
			float bluec  = (float) (cmax-b)/(cmax-cmin);
			hue = r == cmax? bluec-greenc : g ==
					cmax? 2.0f+redc-bluec : 4.0f+greenc-redc;
			hue = hue/6.0f;
			// Wraps negative values from the red sector. For example, a raw value of -1/6 becomes
			// 5/6.
			if (hue < 0) hue = hue+1.0f;
		}
		return hue;
	}

	/** Converts an RGB color to HSL.
	 * @param rgb the packed rgb value to convert
	 * @param hsl receives hue, saturation and lightness
	 */
	static void rgbToHsl(int rgb, float[] hsl) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		float rf = r/255.0f, gf = g/255.0f, bf = b/255.0f, maxColor = Math.
				max(rf, Math.max(gf, bf)), minColor = Math.min(rf, Math.min(gf, bf));

		float lightness, saturation;
		lightness = (maxColor+minColor)*0.5f;
		// Saturation is forced to 0 at lightness 0 and 1, which also avoids dividing by zero.
		if (0.0f < lightness && lightness < 1.0f) {
			saturation = (0.5f*(maxColor-minColor))/(lightness <= 0.5f? lightness : (1.0f-lightness));
		}
		else saturation = 0.0f;

		hsl[1] = saturation;
		hsl[2] = lightness;

		if (maxColor > 0.0f && (maxColor-minColor) > 0.0f) {
			// calculate the hue
			float redc, greenc, bluec, hue;
			redc = (maxColor-rf)/(maxColor-minColor); 
			greenc = (maxColor-gf)/(maxColor-minColor); 
			bluec = (maxColor-bf)/(maxColor-minColor); 
			if (rf == maxColor) hue = bluec-greenc; 
			else if (gf == maxColor) hue = 2.0f+redc-bluec; 
			else hue = 4.0f+greenc-redc; 
			if (hue < 0.0f) hue = hue+6.0f; 
			hue = hue/6.0f;
			hsl[0] = hue;
		}
		else hsl[0] = 0;
	}

	/** @return lightness of the given integer rgb color */
	static float lightness(int rgb) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		float rf = r/255.0f, gf = g/255.0f, bf = b/255.0f, maxColor = Math.
				max(rf, Math.max(gf, bf)), minColor = Math.min(rf, Math.min(gf, bf));
		return (maxColor+minColor)*0.5f;
	}

	static int hslToRgb(float[] hsl, int alpha) {
		float hue6, saturation, lightness, hue, hue2, hue3,
			m2, m1, red = 0.f, green = 0.f, blue = 0.f;
		int huei;

		lightness = hsl[2];

		if (lightness <= 0) {
			red = green = blue = 0;
		}
		else if (lightness >= 1.f) {
			red = green = blue = 1.f;
		}
		else {
			hue6 = 6*hsl[0];
			saturation = hsl[1];

			// The float % keeps the sign of its operand, so a negative hue gives a negative huei.
			// No case matches then, and the result is black.
			huei = (int) (hue6 %= 6);

			hue = hue6-huei;
			// m2 is a half-range, and m1 is the largest channel value. For example, l = 0.5 and s
			// = 1 give m2 = 0.5, m1 = 1 and a minimum of 0.
			m2 = lightness <= 0.5f? lightness*saturation :
					(1-lightness)*saturation;

			m1 = lightness+m2;
			hue2 = (lightness-m2)+(m1-(lightness-m2))*hue;
			hue3 = m1-(m1-(lightness-m2))*hue;

			switch (huei) {
			case 0 :
				red = m1;
				green = hue2;
				blue = lightness-m2;
				break;
			case 1 :
				red = hue3;
				green = m1;
				blue = lightness-m2;
				break;
			case 2 :
				red = lightness-m2;
				green = m1;
				blue = hue2;
				break;
			case 3 :
				red = lightness-m2;
				green = hue3;
				blue = m1;
				break;
			case 4 :
				red = hue2;
				green = lightness-m2;
				blue = m1;
				break;
			case 5 :
				red = m1;
				green = lightness-m2;
				blue = hue3;
				break;
			}
		}

		return alpha << 24 | (int) (red*255.f+.5f) << 16 | (int)
				(green*255.f+.5f) << 8 | (int) (blue*255.f+.5f);
	}

	/** Converts gamma-encoded sRGB components to linear ones in place. */
	private static void linearize(float[] RGB) {
		for (int i = 0; i < 3; i++) {
			// This uses the sRGB transfer curve to undo gamma before the matrix is applied.
			if (RGB[i] > 0.03928f) RGB[i] = (float) Math.pow(
				(RGB[i]+0.055)/1.055, 2.4);
			else RGB[i] = RGB[i]/12.92f;
		}
	}

	/** Converts RGB to CIE 1960 UCS chromaticity coordinates (u, v).
	 * @param rgb RGB triplet to be converted
	 * @param xy receives the chromaticity coordinates of the pixel */
	static final void rgbToChromaticity(int rgb, float[] xy) {
		float mat11 = 0.4360747f, mat12 = 0.3850649f, mat13 = 0.1430804f,
			mat21 = 0.2225045f, mat22 = 0.7168786f, mat23 = 0.0606169f,
			mat31 = 0.0139322f, mat32 = 0.0971045f, mat33 = 0.7141733f,
			rgb2[] = new float[3];
		rgb2[0] = (rgb >> 16 & 0xff)/255.f;
		rgb2[1] = (rgb >> 8 & 0xff)/255.f;
		rgb2[2] = (rgb & 0xff)/255.f;
		linearize(rgb2);
		float x = mat11*rgb2[0]+mat12*rgb2[1]+mat13*rgb2[2],
			y = mat21*rgb2[0]+mat22*rgb2[1]+mat23*rgb2[2],
			z = mat31*rgb2[0]+mat32*rgb2[1]+mat33*rgb2[2],
			sum = x+15.f*y+3.f*z;
		xy[0] = 4.f*x/sum;
		xy[1] = 6.f*y/sum;
	}

	/** @param image source image to create the index colored version
	 * @param comp component that creates the image
	 * @return the {@link Image} corresponding to the index-colored version of
	 * the image, alpha being ignored
	 * @throws MoreThan256Ex if the specified image has more than 256 colors */
	static Image toIndexed(BufferedImage image, Component comp)
			throws MoreThan256Ex
	{
		int w = image.getWidth(), h = image.getHeight(),
			pixels[] = new int[w*h], colors[] = new int[256],
			px = 0, py = 0, numColors = 0, i = 0, color = 0;

		for (px = 0; px < w; px++) {
			for (py = 0; py < h; py++) {
				// Alpha is forced to opaque, so colors differing only in alpha count as one
				// palette entry. Fully transparent black 0x00000000 becomes 0xff000000.
				color = image.getRGB(px, py) | 0xff000000;
				// Linear search over the colors seen so far; i equals numColors when the color is
				// new. A 257th distinct color gives i == 256 and throws before colors[256] is
				// written, so the 256-entry table never overflows.
				for (i = 0; i < numColors && colors[i] != color; i++);
				if (i > 0xff) throw new MoreThan256Ex("Too many colors.");
				pixels[py*w+px] = i;
				if (i == numColors) {
					colors[i] = color;
					numColors++;
				}
			}
		}

		byte reds[] = new byte[numColors],
			greens[] = new byte[numColors],
			blues[] = new byte[numColors];

		for (i = 0; i < numColors; i++) {
			reds[i] = (byte) (colors[i] >> 16 & 0xff);
			greens[i] = (byte) (colors[i] >> 8 & 0xff);
			blues[i] = (byte) (colors[i] & 0xff);
		}

		// The palette size is numColors, which is at least 1 for any non-empty image. Pixel
		// indices never exceed numColors-1, so every index maps to a palette entry.
		return comp.createImage(new MemoryImageSource(w, h, new IndexColorModel(8,
				numColors, reds, greens, blues), pixels, 0, w));
	}

	//****************
	//MATCH OPERATIONS
	//****************

	/** @param bounds bounds to search in; null = whole image */
	static boolean differs(Rectangle bounds, BufferedImage image1, BufferedImage image2) {
		int x0, y0, x1, y1, px, py;

		if (bounds != null) {
			x0 = bounds.x;
			y0 = bounds.y;
			x1 = x0+bounds.width-1;
			y1 = y0+bounds.height-1;
		}
		else {
			x0 = 0;
			y0 = 0;
			x1 = image1.getWidth()-1;
			y1 = image1.getHeight()-1;
		}

		// The coarse pass starts at the centre and alternates sides, growing by 10 each time. The
		// offsets are 0, +10, -10, +20, and so on, so early columns come out as x, x+10, x-10,
		// x+20. It stops at the first position outside the bounds, so it may cover only part of
		// the area. The full scan after it is what guarantees a correct answer. Bounds must lie
		// inside both images.
		int x = (x0+x1)/2, y = (y0+y1)/2;

		// quick sparse pass zigzagging outward from the centre
		int stepY = 1, signY = 1;
		py = y;
		do {
			int stepX = 1, signX = 1;
			px = x;
			do {
				if (image1.getRGB(px, py) != image2.getRGB(px, py)) {
					return true;
				}
				px += 10*stepX*signX;
				signX *= -1;
				stepX++;
			} while (px >= x0 && px <= x1);
			py += 10*stepY*signY;
			signY *= -1;
			stepY++;
		} while (py >= y0 && py <= y1);

		// Exhaustive pass. It rechecks the sampled pixels, but it is the only pass that can return
		// false.
		for (px = x1; px >= x0; px--) {
			for (py = y1; py >= y0; py--) {
				if (image1.getRGB(px, py) != image2.getRGB(px, py)) {
					return true;
				}
			} 
		}

		return false;
	}

	/** Returns whether any pixel has an alpha below 255. */
	static boolean hasSemiTransparent(BufferedImage image) {
		if (image.getTransparency() == Transparency.OPAQUE) return false;
		int w1 = image.getWidth()-1, h1 = image.getHeight()-1,
			px = w1, py = h1, color, alpha;
		for (px = w1; px >= 0; px--) {
			for (py = h1; py >= 0; py--) {
				color = image.getRGB(px, py);
				alpha = color >> 24 & 0xff;
				if (alpha < 0xff) return true;
			}
		}
		return false;
	}

	static boolean hasTransparentPixel(BufferedImage image) {
		if (image.getTransparency() == Transparency.OPAQUE) return false;
		int w1 = image.getWidth()-1, h1 = image.getHeight()-1,
			px = w1, py = h1, color, alpha;
		for (px = w1; px >= 0; px--) {
			for (py = h1; py >= 0; py--) {
				color = image.getRGB(px, py);
				alpha = color >> 24 & 0xff;
				if (alpha == 0) return true;
			}
		}
		return false;
	}

	static boolean isFullyTransparent(BufferedImage image) {
		if (image.getTransparency() == Transparency.OPAQUE) return false;

		int w1 = image.getWidth()-1, h1 = image.getHeight()-1,
			px = w1, py = h1, color;

		for (px = w1; px >= 0; px--) {
			for (py = h1; py >= 0; py--) {
				color = image.getRGB(px, py);
				if ((color & 0xff000000) != 0) return false;
			}
		}

		return true;
	}

	/**
	 * OPAQUE_KIND means every alpha is 255. BINARY_KIND means alpha is only 0 or 255, with at
	 * least one 0. SEMI_KIND means some alpha is strictly between 0 and 255, and that returns at
	 * once.
	 */
	static byte alphaKind(BufferedImage image) {
		if (image.getTransparency() == Transparency.OPAQUE) return OPAQUE_KIND;
		int w = image.getWidth(), h = image.getHeight(), w1 = w-1, h1 = h-1,
			px, py, rgb, alpha;
		boolean hasTransparent = false;
		for (px = w1; px >= 0; px--) {
			for (py = h1; py >= 0; py--) {
				rgb = image.getRGB(px, py);
				if ((alpha = rgb >> 24 & 0xff) == 0) hasTransparent = true;
				else if (alpha != 0xff) {
					return SEMI_KIND;
				}
			}
		}

		if (hasTransparent) return BINARY_KIND;
		return OPAQUE_KIND;
	}

	static byte alphaKindOf(Image image, ImageObserver obs) {
		if (image instanceof Transparency &&
			((Transparency) image).getTransparency() == Transparency.OPAQUE)
		{
			return OPAQUE_KIND;
		}
		if (image instanceof BufferedImage) return alphaKind((BufferedImage) image);
		return alphaKind(toArgb(image, obs));
	}

	//***************
	//PAINT OPERATION
	//***************

	/** Filters the image and then paints into the same image the painter's
	 * color where the filtered white image is not opaque. Both images are
	 * clipped to the mask first, if one is given.
	 * @param mask mask for the paint operation
	 * @param pnter painter supplying the color to paint */
	static BufferedImage filterWithShape(BufferedImageOp filter,
			BufferedImage image, Shape mask, PrecalcedPnt pnter, ImCanv canv)
	{
		BufferedImage filtered = filter.filter(image, null), filled =
				filter.filter(createPainted(image.getWidth(), image.getHeight(),
				Color.white), null);

		if (mask != null) {
			clipToShape(filtered, null, mask, canv);
			clipToShape(filled, null, mask, canv);
		}

		int x, y, alpha, rgb, w = filled.getWidth(), h = filled.getHeight();
		for (x = w-1; x >= 0; x--) {
			for (y = h-1; y >= 0; y--) {
				rgb = filled.getRGB(x, y);
				// Filtering a white, fully opaque image shows where the filter leaves gaps. Gaps
				// that are fully transparent take the painter's colour. Partly transparent ones
				// blend that colour with the filtered pixel.
				if ((alpha = rgb & 0xff000000) != 0xff000000) {
					// Position-dependent painters are moved to each pixel before pnter.colour is
					// read.
					if (pnter.positionDependent) pnter.setPixel(x, y);
					if (alpha == 0) filtered.setRGB(x, y, pnter.colour);
					else {
						rgb = filtered.getRGB(x, y);
						filtered.setRGB(x, y, Cols.
								alphaBlend(pnter.colour, rgb));
					}
				}
			}
		}

		return filtered;
	}

	//*****************
	// ROTATE / REFLECT
	//*****************

	static BufferedImage flip(BufferedImage image, boolean flipX, boolean flipY) {
		AffineTransform transform = AffineTransform.getScaleInstance(
				flipX? -1 : 1, flipY? -1 : 1);
		transform.translate(flipX? -image.getWidth() : 0, flipY? -image.getHeight() : 0);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
		return op.filter(image, null);
	}

	static BufferedImage rotate(BufferedImage image, int degrees) {
		AffineTransform transform;
		int w = image.getWidth(), h = image.getHeight();
		double radians = 2*Math.PI*degrees/360.0, origox = 0, origoy = 0;

		// For a quarter turn, rotating about (h/2, h/2) maps the old left edge onto the new top
		// edge. For a 3/4 turn, (w/2, w/2) does the same. The output size comes from the
		// transformed bounds.
		if (degrees == 90) origoy = origox = h*.5;
		else if (degrees == 180) {
			origox = w*.5;
			origoy = h*.5;
		}
		else if (degrees == 270) origoy = origox = w*.5;
		transform = AffineTransform.getRotateInstance(radians, origox, origoy);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
		return op.filter(image, null);
	}

	/** @return for a translucent image, a copy in which semi-transparent pixels
	 * are either cleared or blended with the specified color; otherwise the image */
	static BufferedImage blendColor(BufferedImage image, int color) {
		if (image.getTransparency() == Transparency.TRANSLUCENT) {
			int color2 = color | 0xff000000, w, h, alpha, x, y, color3;

			image = ImUtils.copyOf(image);
			w = image.getWidth();
			h = image.getHeight();

			for (y = 0; y < h; y++) {
				for (x = 0; x < w; x++) {
					if ((alpha = (color3 = image.getRGB(x, y)) >> 24 & 0xff) != 0 &&
							alpha != 0xff)
					{
						// Pixels below half alpha lose their alpha and become fully transparent.
						// The rest are blended onto the opaque colour, so no semi-transparent
						// pixel remains.
						if (alpha < 0x80) image.setRGB(x, y, color3 & 0xffffff);
						else image.setRGB(x, y, Cols.alphaBlend(color2, color3));
					} 
				}
			} 
		}

		return image;
	}
}
