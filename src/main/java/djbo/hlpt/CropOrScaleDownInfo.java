package djbo.hlpt;

import java.awt.Dimension;

/**
 * The user's answer when a transformed image would be larger than the canvas: crop it to the
 * canvas (crop), scale it down to fit (scale), or give up (cancelled); size is the size to use.
 */
final class CropOrScaleDownInfo {
	/**
	 * All three flags false means size is used as it is: the image fits, or the canvas is to grow
	 * to it.
	 */
	boolean cancelled;
	boolean crop;
	boolean scale;
	Dimension size;

	CropOrScaleDownInfo(boolean cancelled, boolean crop, boolean scale, Dimension size) {
		this.cancelled = cancelled;
		this.crop = crop;
		this.scale = scale;
		this.size = size;
	}
}
