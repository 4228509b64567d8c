package djbo.hlpt;

/**
 * A point of the canvas panel turned into image coordinates at a zoom level. x and y are the
 * pixel the point lies on; exactX and exactY keep the fraction, so tools can place markers
 * between pixels. Example: panel point (15, 7) at zoom 2 gives pixel (7, 3) and exact (7.5, 3.5).
 */
final class PixelCoord {

    /** The image pixel the point lies on (may be outside the image). */
    final int x;
    final int y;

    /** The exact image position, before rounding down to a pixel. */
    final float exactX;
    final float exactY;

    /** The point on the canvas panel. */
    final int panelX;
    final int panelY;

    PixelCoord(int panelX, int panelY, float zoom) {
        this.panelX = panelX;
        this.panelY = panelY;
        // zoom is panel pixels per image pixel: at 2 each image pixel covers 2 panel pixels.
        this.exactX = panelX / zoom;
        this.exactY = panelY / zoom;
        // floor, not a cast, so points left of or above the image go to negative pixels: -0.5
        // gives -1, not 0.
        this.x = (int)Math.floor(exactX);
        this.y = (int)Math.floor(exactY);
    }

    /**
     * A coordinate of the pixel itself, as when a tool moves its point by whole pixels.
     */
    PixelCoord(int x, int y) {
        this.x = x;
        this.y = y;
        this.exactX = x;
        this.exactY = y;
        // Here the panel fields hold the pixel values, not a panel point.
        this.panelX = x;
        this.panelY = y;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
