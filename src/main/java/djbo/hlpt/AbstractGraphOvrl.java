package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the overlays: the canvas they belong to and the state every overlay shares (hidden,
 * ready, applied, finished, animated, id).
 */
abstract class AbstractGraphOvrl implements GraphOvrl {

	final ImCanv canvas;

	private boolean hidden;

	/**
	 * Overlays start ready, so they are visible until setReady(false) is called.
	 */
	private boolean ready = true;

	private boolean applied;

	private boolean finished;

	private boolean animated;

	private String id;

	AbstractGraphOvrl(ImCanv canvas) {
		this.canvas = canvas;
	}

	/**
	 * Removes every overlay in the list that carries the id; other entries are kept.
	 */
	static void removeById(List overlays, String id) {
		// A null list or a null id removes nothing.
		if (overlays == null || id == null) {
			return;
		}
		for (Iterator i = overlays.iterator(); i.hasNext();) {
			Object o = i.next();
			// Only AbstractGraphOvrl entries can match, and one with no id never matches, since
			// equals with null is false.
			if (o instanceof AbstractGraphOvrl && id.equals(((AbstractGraphOvrl) o).id)) {
				i.remove();
			}
		}
	}

	final void setId(String id) {
		this.id = id;
	}

	/**
	 * By default the overlay paints as if the surface started at the image origin.
	 */
	public void paintOverlay(BufferedImage image, Graphics2D g) {
		paintWithOffset(image, g, 0, 0);
	}

	public abstract void paintWithOffset(BufferedImage image, Graphics2D g, int x, int y);

	/**
	 * Paints the overlay into a clear layer the size of image and draws that layer into g, so image
	 * itself is left as it is.
	 */
	public void paintOverlayImage(Graphics2D g, BufferedImage image) {
		if (!isVisible() || image == null) {
			return;
		}
		// A new TYPE_INT_ARGB image starts fully transparent, so only what the overlay paints
		// covers image.
		BufferedImage layer = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D lg = layer.createGraphics();
		paintOverlay(layer, lg);
		lg.dispose();
		g.drawImage(layer, 0, 0, null);
	}

	/**
	 * A drawable overlay is its own outline: it paints itself at screen scale. Image overlays have
	 * no outline unless they draw one.
	 */
	public void paintGhostOutline(Graphics2D g, float scale, Rectangle imVisRect, Rectangle visRect, Rectangle clipRect) {
		if (isDrawable() && isVisible()) {
			// No image is passed here, so a drawable overlay must paint with a null image.
			paintOverlay(null, g);
		}
	}

	public boolean isDrawable() {
		return false;
	}

	/** False only for overlays that hold an image rather than a shape. */
	public boolean isShape() {
		return true;
	}

	public final boolean isHidden() {
		return hidden;
	}

	final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Shown when fully built. The hidden flag does not stop it: the scissors set it on a selection
	 * that was moved, pasted or copied, whose pixels must show and be drawn in all the same.
	 */
	public final boolean isVisible() {
		return isReady();
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public final boolean isApplied() {
		return applied;
	}

	final void setApplied(boolean applied) {
		this.applied = applied;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Once set, finished stays true; nothing in this class clears it.
	 */
	public void markFinished() {
		finished = true;
	}

	public boolean isAnimating() {
		return animated;
	}

	/**
	 * Turns animation on or off. The canvas's Animator advances every animatable overlay it
	 * shows; turning animation on wakes it.
	 */
	final void setAnimated(boolean on) {
		animated = on;
		// Only turning animation on wakes the Animator. With no canvas or no Animator, the flag is
		// set and nothing else happens.
		if (on && canvas != null && canvas.animation != null) {
			canvas.animation.wake();
		}
	}
}
