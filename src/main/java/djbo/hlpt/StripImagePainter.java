package djbo.hlpt;

import java.awt.image.BufferedImage;

/**
 * Paints the background strip of a channel bar: the colours that the bar's values stand for. The
 * bar calls it whenever its strip image is built again, passing the key the bar holds.
 */
abstract class StripImagePainter
{
	/**
	 * Draws into image; key is what the bar holds, of any type.
	 */
	abstract void paintStrip(BufferedImage image, Object key);
}
