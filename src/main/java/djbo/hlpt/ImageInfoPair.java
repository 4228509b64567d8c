package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * An image together with a graphics drawing on it; whoever takes the pair disposes the graphics.
 */
final class ImageInfoPair {

	final BufferedImage image;
	final Graphics2D graphics;

	/**
	 * Stores both references as given; nothing is copied or disposed here.
	 */
	ImageInfoPair(BufferedImage image, Graphics2D graphics) {
		this.image = image;
		this.graphics = graphics;
	}
}
