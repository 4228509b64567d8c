package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Base for paintable panels; all draw methods blend against the view image when one exists,
 * otherwise the base image.
 */
abstract class PntOperableImpl extends JPanel implements PntOperable {
	
	ImCanv canvas;
	HFrm frame;
	private final PntOpAffArea affArea = new PntOpAffArea(this);
	
	/**
	 * The view image takes precedence so strokes blend over what is on screen, not only over the
	 * stored base.
	 */
	final int getPixelRgb(int x, int y) {
		BufferedImage viewImg = this.frame.imageView.getViewImage();
		if (viewImg != null) {
			return viewImg.getRGB(x, y);
		}
		return this.getBaseImage().getRGB(x, y);
	}
	
	public final void clearArea() {
		this.affArea.clear();
	}
	
	public final PntOpAffArea getAffArea() {
		return this.affArea;
	}
	
	public final boolean hasSelection() {
		if (this.getAffArea().getRect() != null) {
			return true;
		}
		return false;
	}
	
	public final void commitSelectionIfAny() {
		if (this.hasSelection()) {
			this.commitSelectionChange();
		}
	}
	
	public abstract void redrawImage();
	
	public abstract void redrawSelection();
	
	/**
	 * Commits only if history is recorded, deselection is asked for, or a selection exists;
	 * returns true only then. The area is reset before redrawing in both cases.
	 */
	public final boolean applyChanges(boolean recordHistory,
			boolean deselectArea, boolean scrollToWorkAreaPosition) {
		boolean noChanges = true;
		if (recordHistory || deselectArea || this.hasSelection()) {
			this.canvas.commitChanges(recordHistory,
				true, scrollToWorkAreaPosition);
			noChanges = false;
		}
		
		this.getAffArea().reset();
		if (noChanges) {
			this.redrawImage();
		}
		else {
			this.redrawSelection();
		}
		
		if (noChanges) {
			return false;
		}
		return true;
	}
	
	public final void drawPoint(int x, int y,
			PrecalcedPnt precalcedPoint) {
		final BufferedImage img = this.getWorkingImage();
		// Out-of-bounds or non-editable pixels are silently skipped.
		if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()
				|| !(this.isPixelEditable(x, y))) {
			return;
		}
		if (precalcedPoint.positionDependent) {
			// Masks depending on position are keyed by image coordinates, so the panel offset is
			// added.
			precalcedPoint.setPixel(x + this.getOffsetX(),
				y + this.getOffsetY());
		}
			
		//handle transparency:
		final int dstRgb = this.getPixelRgb(x, y);
		img.setRGB(x, y, this.frame.compositor.blend(precalcedPoint.rgb,
			dstRgb));
	}
	
	public final void drawColor(int x, int y, int rgbPixel) {
		final BufferedImage img = this.getWorkingImage();
		if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()
				|| !(this.isPixelEditable(x, y))) {
			return;
		}
			
		//handle transparency:
		final int dstRgb = this.getPixelRgb(x, y);
		img.setRGB(x, y, this.frame.compositor.blend(rgbPixel,
			dstRgb));
	}
	
	public final void drawPointBlended(int x, int y,
			PrecalcedPnt precalcedPoint, float opacityFactor) {
		final BufferedImage img = this.getWorkingImage();
		if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()
				|| !(this.isPixelEditable(x, y))) {
			return;
		}
		if (precalcedPoint.positionDependent) {
			precalcedPoint.setPixelWithOpacity(x + this.getOffsetX(),
				y + this.getOffsetY(), opacityFactor);
		}
		// Replacing points skip blending and ignore the destination.
		if (precalcedPoint.replacesPixel) {
			img.setRGB(x, y, precalcedPoint.rgb);
			return;
		}
		final int dstRgb = this.getPixelRgb(x, y);
		
		//handle transparency:
		img.setRGB(x, y, this.frame.compositor.blendPoint(
			precalcedPoint, dstRgb, opacityFactor));
	}
	
	public final int mixPixel(int originalPxRgb,
			int x, int y, boolean detectBgColor) {
		//set up point:
		final PrecalcedPnt precalcedPoint = this.canvas.currentPoint;
		if (precalcedPoint.positionDependent) {
			//adjust mask to this pixel:
			precalcedPoint.setPixel(x + this.getOffsetX(),
				y + this.getOffsetY());
		}
		
		//handle transparency:
		int result = this.frame.compositor.blend(
			precalcedPoint.rgb, originalPxRgb);
		// Integer.MAX_VALUE never occurs as an opaque packed pixel result here only by convention;
		// callers treat it as no change.
		if (detectBgColor && result == originalPxRgb) {
			return Integer.MAX_VALUE;
		}
		return result;
	}
	
	/**
	 * Same blend as mixPixel, without change detection, used for preview swatches.
	 */
	public final int previewPixel(int originalPxRgb, int x, int y) {
		//set up point:
		final PrecalcedPnt precalcedPoint = this.canvas.currentPoint;
		if (precalcedPoint.positionDependent) {
			//adjust mask to this pixel:
			precalcedPoint.setPixel(x + this.getOffsetX(),
				y + this.getOffsetY());
		}
		
		//handle transparency:
		return this.frame.compositor.blend(
			precalcedPoint.rgb, originalPxRgb);
	}
	
}
