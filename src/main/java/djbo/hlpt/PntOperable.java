package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Interface to be implemented by panel which supports painting.
 */
interface PntOperable {
	
	/**
	 * Operations a paintable panel offers to tools; coordinates are in working image pixels unless
	 * offsets are added.
	 */
	public PntOpAffArea getAffArea();
	public void clearArea();
	public boolean pasteImage(Image image);
	public boolean pasteImageWithChar(Image image, char compositeChar);
	public boolean drawImageInto(Image image);
	public BufferedImage getWorkingImage();
	public Graphics2D getCurrentGraphics();
	public BufferedImage getBaseImage();
	public int getImageWidth();
	public int getImageHeight();
	
	boolean isPixelEditable(int x, int y);
	/**
	 * With detectBgColor set, a result equal to the original pixel is reported as
	 * Integer.MAX_VALUE.
	 */
	int mixPixel(int originalPxRgb, int x, int y, boolean detectBgColor);
	void setOpacityAt(int x, int y, float opacity);
	void drawColor(int pixelX, int pixelY, int color);
	void drawPoint(int pixelX, int pixelY, PrecalcedPnt precalcedPoint);
	void drawPointBlended(int pixelX, int pixelY, PrecalcedPnt precalcedPoint
		, float opacity);
	
	int getOffsetX();
	int getOffsetY();
	/** The area the image covers in the canvas image: offset and size. */
	Rectangle getImageBounds();
	
	/**
	 * saveOffsets decides whether the current offsets are kept after the transform.
	 */
	boolean transformInto(AffineTransform transform
		, BufferedImage image, BufferedImage intoImage, boolean saveOffsets);
	boolean transformImage(AffineTransform transform
		, BufferedImage intoImage, boolean saveOffsets);
	boolean pasteBuffer(BufferedImage intoImage, boolean saveOffsets);
	
	/** Paints the overlay into the image (the text being typed, a shape). */
	void applyOverlay(GraphOvrl overlay);
	void commitSelectionChange();
	void commitSelectionIfAny();
	void redrawImage();
	/** The image as it is shown, for the clipboard. */
	BufferedImage copyImage();
	/** The image as it is shown, for the clipboard, and takes it away. */
	BufferedImage cutImage();
	boolean applyChanges(boolean recordHistory, boolean deselectArea
		, boolean scrollToWorkAreaPosition);
	BufferedImage createBoundedImage(int clipWidth, int clipHeight);
	boolean hasPendingChanges();
	
}
