package djbo.hlpt;

import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A texture paint: the colour at each pixel is the texture image's pixel there, the texture
 * repeating from its anchor rectangle as TexturePaint draws it.
 */
final class PrecalcedTxtrePnt extends PrecalcedPnt {

	/** The file the texture image was loaded from or saved to; null when it has none. */
	final String texturePath;
	private final BufferedImage image;
	private final int imageWidth;
	private final int imageHeight;
	private final double anchorX;
	private final double anchorY;
	private final double scaleX;
	private final double scaleY;

	PrecalcedTxtrePnt(TexturePaint texture, String texturePath) {
		super(texture);
		this.texturePath = texturePath;
		positionDependent = true;
		image = texture.getImage();
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		Rectangle2D anchor = texture.getAnchorRect();
		anchorX = anchor.getX();
		anchorY = anchor.getY();
		// An anchor rectangle of another size than the image stretches the tile to it.
		scaleX = anchor.getWidth() > 0 ? imageWidth / anchor.getWidth() : 1;
		scaleY = anchor.getHeight() > 0 ? imageHeight / anchor.getHeight() : 1;
		// Gives colour a real texel before the first setPixel, so a copy made at once has a
		// colour.
		setPixel(0, 0);
	}

	final TexturePaint getTexture() {
		return (TexturePaint) paint;
	}

	@Override
	final void setPixel(int x, int y) {
		// A 32 pixel anchor over a 16 pixel image gives scale 0.5, so each texel covers two
		// pixels. floorMod keeps the index in 0..width-1 left of the anchor too: -1 maps to
		// width-1.
		int tx = Math.floorMod((int) Math.floor((x - anchorX) * scaleX), imageWidth);
		int ty = Math.floorMod((int) Math.floor((y - anchorY) * scaleY), imageHeight);
		setColour(image.getRGB(tx, ty));
	}

	@Override
	final PrecalcedPnt copy() {
		PrecalcedPnt copy = new PrecalcedTxtrePnt(getTexture(), texturePath);
		copy.setColour(colour);
		return copy;
	}

	@Override
	final boolean isOpaque() {
		// The transparency flag is tested first, so the pixels are only scanned when the image can
		// hold alpha.
		return image.getTransparency() == Transparency.OPAQUE
			|| !ImUtils.hasSemiTransparent(image);
	}
}
