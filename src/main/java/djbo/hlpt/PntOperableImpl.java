/*
 * Implements the pixel-level drawing that paintable panels share. Each draw method checks the
 * coordinate against the working image and against isPixelEditable. It then reads the pixel at the
 * same place in the base image, blends the paint over it through the frame's alphaStrategy, and
 * writes the result into the working image. Position-dependent paints are first given the canvas
 * coordinate, which is the pixel plus the panel offset. The affected-area tracker records pending
 * edits, and applyChanges uses it to decide whether to finish the change on the canvas before it
 * resets the tracker and redraws.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Base for paintable panels; the draw methods write into the working image, blending against the
 * base image.
 */
abstract class PntOperableImpl extends JPanel implements PntOperable {
	
	/**
	 * Supplies primaryPaint to mixPixel and previewPixel and finishImageChange to applyChanges; it
	 * is dereferenced without a null check, so it must be set before those calls.
	 */
	ImCanv canvas;
	/**
	 * Its alphaStrategy performs all of the blending in this class.
	 */
	HFrm frame;
	/**
	 * Tracks the area touched by the pending edit; hasAffectedArea and applyChanges read it, and
	 * clearArea and applyChanges empty it.
	 */
	private final PntOpAffArea affArea = new PntOpAffArea(this);
	
	/**
	 * Reads the base image, the image as it was before the current operation, so a stroke blends
	 * over the pixels under it and not over itself.
	 */
	final int getPixelRgb(int x, int y) {
		return this.getBaseImage().getRGB(x, y);
	}
	
	public final void clearArea() {
		this.affArea.clear();
	}
	
	public final PntOpAffArea getAffArea() {
		return this.affArea;
	}
	
	public final boolean hasAffectedArea() {
		if (!this.getAffArea().isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * With an empty affected area nothing is committed, so calling this when no edit is pending
	 * has no effect.
	 */
	public final void commitSelectionIfAny() {
		if (this.hasAffectedArea()) {
			this.commitSelectionChange();
		}
	}
	
	public abstract void redrawImage();
	
	public abstract void redrawSelection();
	
	/**
	 * Returns true only when finishImageChange ran. For example, with recordHistory and
	 * deselectArea both false and an empty area, nothing is finished, the whole image is redrawn
	 * and the method returns false.
	 */
	public final boolean applyChanges(boolean recordHistory,
			boolean deselectArea, boolean scrollToWorkAreaPosition) {
		boolean noChanges = true;
		if (recordHistory || deselectArea || this.hasAffectedArea()) {
			this.canvas.finishImageChange(recordHistory,
				true, scrollToWorkAreaPosition);
			noChanges = false;
		}
		
		// The reset runs on both paths so the next operation starts with an empty affected area.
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
		// Points outside the working image or on non-editable pixels are dropped silently, so a
		// brush can run past the edges.
		if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()
				|| !(this.isPixelEditable(x, y))) {
			return;
		}
		// The paint is positioned in canvas coordinates: image x 3 with offset 10 sets pixel 13.
		if (precalcedPoint.positionDependent) {
			precalcedPoint.setPixel(x + this.getOffsetX(),
				y + this.getOffsetY());
		}
			
		//handle transparency:
		final int dstRgb = this.getPixelRgb(x, y);
		img.setRGB(x, y, this.frame.alphaStrategy.blendPixels(precalcedPoint.colour,
			dstRgb));
	}
	
	/**
	 * Works like drawPoint but takes a raw ARGB value, so no paint is positioned.
	 */
	public final void drawColor(int x, int y, int rgbPixel) {
		final BufferedImage img = this.getWorkingImage();
		if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()
				|| !(this.isPixelEditable(x, y))) {
			return;
		}
			
		//handle transparency:
		final int dstRgb = this.getPixelRgb(x, y);
		img.setRGB(x, y, this.frame.alphaStrategy.blendPixels(rgbPixel,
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
		// A paint that replaces the pixel already holds the finished colour, and any opacity was
		// applied in setPixelWithOpacity, so blending is skipped.
		if (precalcedPoint.replacesPixel) {
			img.setRGB(x, y, precalcedPoint.colour);
			return;
		}
		final int dstRgb = this.getPixelRgb(x, y);
		
		//handle transparency:
		img.setRGB(x, y, this.frame.alphaStrategy.blendPoint(
			precalcedPoint, dstRgb, opacityFactor));
	}
	
	/**
	 * Blends the canvas's primary paint over a pixel value that the caller supplies instead of
	 * reading the image, and does no bounds check.
	 */
	public final int mixPixel(int originalPxRgb,
			int x, int y, boolean detectBgColor) {
		//set up point:
		final PrecalcedPnt precalcedPoint = this.canvas.primaryPaint;
		if (precalcedPoint.positionDependent) {
			//adjust mask to this pixel:
			precalcedPoint.setPixel(x + this.getOffsetX(),
				y + this.getOffsetY());
		}
		
		//handle transparency:
		int result = this.frame.alphaStrategy.blendPixels(
			precalcedPoint.colour, originalPxRgb);
		// With detectBgColor set, Integer.MAX_VALUE is returned as a marker meaning the paint left
		// the pixel unchanged, and callers must test for it.
		if (detectBgColor && result == originalPxRgb) {
			return Integer.MAX_VALUE;
		}
		return result;
	}
	
	/**
	 * Same blend as mixPixel but without the marker, so the blended value is always returned.
	 */
	public final int previewPixel(int originalPxRgb, int x, int y) {
		//set up point:
		final PrecalcedPnt precalcedPoint = this.canvas.primaryPaint;
		if (precalcedPoint.positionDependent) {
			//adjust mask to this pixel:
			precalcedPoint.setPixel(x + this.getOffsetX(),
				y + this.getOffsetY());
		}
		
		//handle transparency:
		return this.frame.alphaStrategy.blendPixels(
			precalcedPoint.colour, originalPxRgb);
	}
	
}
