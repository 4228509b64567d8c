package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A graphic drawn over the image: a floating selection, the shape or text being drawn, a ghost
 * outline. Image overlays paint at image scale into the image (or into a copy that is then shown);
 * drawable overlays (ghost outlines and markers) paint at screen scale over the shown image.
 */
interface GraphOvrl {

	/**
	 * Paints the overlay at its own position into g, which draws onto image (the image itself or a
	 * rendered copy of it, at image scale). Drawable overlays paint at screen scale instead.
	 */
	void paintOverlay(BufferedImage image, Graphics2D g);

	/**
	 * As paintOverlay, with the overlay moved by (-x, -y): used to paint into a surface whose origin
	 * sits at (x, y) in the image, such as a selection.
	 */
	void paintWithOffset(BufferedImage image, Graphics2D g, int x, int y);

	/**
	 * Paints the overlay into g as it would look over image, without changing image.
	 */
	void paintOverlayImage(Graphics2D g, BufferedImage image);

	/**
	 * Paints the outline that marks the overlay on screen; scale is the zoom, imVisRect and visRect
	 * the visible part in screen pixels, clipRect the part to repaint in image pixels.
	 */
	void paintGhostOutline(Graphics2D g, float scale, Rectangle imVisRect, Rectangle visRect, Rectangle clipRect);

	/**
	 * True for overlays drawn at screen scale over the shown image (ghost outlines and markers);
	 * these are never painted into the image.
	 */
	boolean isDrawable();

	/**
	 * The canvas skips hidden overlays when painting, except the selection's overlay, whose
	 * outline is still drawn.
	 */
	boolean isHidden();

	boolean isVisible();

	/** True once the overlay has been painted into the image it belongs to. */
	boolean isApplied();

	boolean isFinished();

	boolean isAnimating();
}
