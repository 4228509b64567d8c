package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;

/**
 * The area of a paint target that the current operation has changed so far: a bounding rectangle
 * grown by each pixel or shape painted, in the target's own pixels, or the whole target after an
 * operation that changed all of it (clear). Empty until something is added; reset empties it
 * once the change has been applied.
 */
final class PntOpAffArea {

    private final PntOperable owner;

    private int minX, minY, maxX, maxY;

    private boolean empty = true;

    /** Set by clear: the whole target image counts as changed. */
    private boolean whole;

    PntOpAffArea(PntOperable owner) {
        this.owner = owner;
    }

    /**
     * Adds one pixel.
     */
    final void add(int x, int y) {
        // After clear the whole image counts already, so single pixels add nothing.
        if (whole) {
            return;
        }
        if (empty) {
            minX = maxX = x;
            minY = maxY = y;
            empty = false;
            return;
        }
        // else-if is enough because minX never exceeds maxX.
        if (x < minX) {
            minX = x;
        } else if (x > maxX) {
            maxX = x;
        }
        if (y < minY) {
            minY = y;
        } else if (y > maxY) {
            maxY = y;
        }
    }

    /**
     * Adds every pixel the shape's bounds touch.
     */
    final void add(Shape shape) {
        if (shape == null) {
            return;
        }
        Rectangle r = shape.getBounds();
        // A shape with empty bounds touches no pixel and adds nothing.
        if (r.width <= 0 || r.height <= 0) {
            return;
        }
        add(r.x, r.y);
        // The bounds' far edge is exclusive, so its last pixel is added. Example: (2, 3, 4, 5)
        // adds (2, 3) and (5, 7).
        add(r.x + r.width - 1, r.y + r.height - 1);
    }

    /**
     * Marks the whole target image as changed, as after a filter or a transform of all of it.
     */
    final void clear() {
        whole = true;
        // Not empty, so isEmpty reports a change.
        empty = false;
    }

    /**
     * Empties the area (the change has been applied).
     */
    final void reset() {
        empty = true;
        whole = false;
        // The bounds are zeroed but never read while empty.
        minX = minY = maxX = maxY = 0;
    }

    final boolean isEmpty() {
        return empty;
    }

    /**
     * The changed rectangle cut to the target's image (all of it after clear), or null when
     * nothing inside the image has changed. Example: pixels (-3, 2) and (5, 8) on a 4 x 4 image give (0, 2, 4, 2).
     */
    final Rectangle getBounds() {
        if (empty) {
            return null;
        }
        if (whole) {
            return new Rectangle(0, 0, owner.getImageWidth(), owner.getImageHeight());
        }
        // Plus 1 because maxX and maxY are the last pixels included.
        Rectangle r = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
        // Without an owner the rectangle is returned uncut.
        if (owner != null) {
            r = r.intersection(new Rectangle(0, 0, owner.getImageWidth(), owner.getImageHeight()));
            if (r.isEmpty()) {
                return null;
            }
        }
        return r;
    }
}
