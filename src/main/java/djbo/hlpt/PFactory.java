package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Makes the paints the program uses for itself.
 */
final class PFactory {

	/** Size in pixels of one square of the checker board. */
	private static final int checkerSquare = 8;
	private static final Color checkerLight = Color.white;
	private static final Color checkerDark = new Color(204, 204, 204);

	private PFactory() {}

	/**
	 * The grey and white checker board shown behind transparent pixels.
	 */
	static TexturePaint createCheckerPaint() {
		// Two squares each way, so one tile holds the whole light and dark pattern and repeats
		// without a seam.
		int size = checkerSquare * 2;
		BufferedImage tile = ImUtils.createRgb(size, size);
		Graphics2D g = tile.createGraphics();
		g.setColor(checkerLight);
		g.fillRect(0, 0, size, size);
		g.setColor(checkerDark);
		// Dark squares at top right and bottom left; the other two stay light.
		g.fillRect(checkerSquare, 0, checkerSquare, checkerSquare);
		g.fillRect(0, checkerSquare, checkerSquare, checkerSquare);
		g.dispose();
		// The anchor is the tile's own size at the origin, so one tile pixel is one device pixel
		// and the pattern repeats every 16 pixels.
		return new TexturePaint(tile, new Rectangle2D.Float(0, 0, size, size));
	}

	/**
	 * The texture offered before the user has chosen one: a brick wall of 16 by 16 pixels, all
	 * of its pixels at the given alpha (0..255).
	 */
	static TexturePaint createDefaultTexture(int alpha) {
		// The brick rectangles below are laid out for this 16 pixel tile.
		int size = 16;
		// Color throws IllegalArgumentException when alpha is outside 0..255.
		Color mortar = new Color(220, 214, 200, alpha);
		Color brick = new Color(168, 64, 40, alpha);
		Color brickShade = new Color(140, 50, 32, alpha);
		BufferedImage tile = ImUtils.createArgb(size, size);
		Graphics2D g = tile.createGraphics();
		// Src writes each colour as it is, so every pixel keeps exactly the given alpha.
		g.setComposite(AlphaComposite.Src);
		g.setColor(mortar);
		g.fillRect(0, 0, size, size);
		// Two courses of bricks 7 pixels high with a 1 pixel joint; the lower course is shifted
		// by half a brick.
		g.setColor(brick);
		// Upper course: one brick over columns 0..14, rows 0..6; column 15 and row 7 stay mortar.
		g.fillRect(0, 0, 15, 7);
		// Lower course: bricks over columns 0..6 and 8..15, rows 8..14; column 7 and row 15 stay
		// mortar.
		g.fillRect(0, 8, 7, 7);
		g.fillRect(8, 8, 8, 7);
		g.setColor(brickShade);
		// The bottom row of each brick is shaded.
		g.fillRect(0, 6, 15, 1);
		g.fillRect(0, 14, 7, 1);
		g.fillRect(8, 14, 8, 1);
		g.dispose();
		return new TexturePaint(tile, new Rectangle2D.Float(0, 0, size, size));
	}
}
