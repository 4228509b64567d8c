package djbo.hlpt;

import java.awt.Point;

/**
 * What a tool is told about one mouse step on the canvas: where it is in the image (coord) and
 * which paint target it works on (the selection when there is one, otherwise the main image). The
 * Ctrl key state is the canvas's ctrlDown.
 */
final class PaintOpInfo {

    final ImCanv canvas;

    /** The image pixel under the mouse. */
    PixelCoord coord;

    PaintOpInfo(ImCanv canvas) {
        this.canvas = canvas;
        // Pixel (0, 0) until the canvas sets a coordinate.
        this.coord = new PixelCoord(0, 0);
    }

    /**
     * The paint target of this step: the selection when one is active, otherwise the main image.
     */
    final PntOperable getOperable() {
        // Asked of the canvas at each call, so the target follows a selection made or dropped
        // since.
        return canvas.getActiveOperable();
    }

    /**
     * The mouse position in the paint target's own pixels.
     */
    final Point getPoint() {
        return toPoint(coord.x, coord.y);
    }

    /**
     * Turns an image pixel into the paint target's own pixels, i.e. subtracts the target's offset
     * in the image (zero for the main image). Example: with a selection at (40, 10), image pixel
     * (45, 12) is (5, 2) of the selection.
     */
    final Point toPoint(int imageX, int imageY) {
        PntOperable operable = getOperable();
        return new Point(imageX - operable.getOffsetX(), imageY - operable.getOffsetY());
    }

    final PaintOpInfo copy() {
        PaintOpInfo info = new PaintOpInfo(canvas);
        // PixelCoord's fields are final, so sharing it cannot let one info change the other's
        // coordinate; only the reference can be replaced.
        info.coord = coord;
        return info;
    }
}
