package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * The undo and redo history of the canvas image. It keeps a copy of the image as it was when the
 * last change was recorded. Each recorded change compares the image with that copy and keeps the
 * pixels before and after of the rectangle that differs (or of the whole image when its size
 * changed), so undo puts back exactly the pixels a stroke or filter changed and redo repeats them.
 * With the "disable undo/redo" setting on, nothing is kept.
 */
final class URManager {

    /**
     * Most steps kept; the oldest steps are dropped first.
     */
    private static final int maxSteps = 50;

    private final HFrm frame;

    /** The image as it was when the last change was recorded; null while undo is disabled. */
    private BufferedImage base;

    private final LinkedList undoSteps = new LinkedList();
    private final LinkedList redoSteps = new LinkedList();

    /** Areas callers said they are about to change, since the last recorded change. */
    private Rectangle recordedArea;

    /**
     * One change: the rectangle it covers (null for the whole image, when the size changed) with
     * the pixels before and after.
     */
    private static final class Step {
        final Rectangle area;
        final BufferedImage before;
        final BufferedImage after;

        Step(Rectangle area, BufferedImage before, BufferedImage after) {
            this.area = area;
            this.before = before;
            this.after = after;
        }
    }

    URManager(HFrm frame) {
        this.frame = frame;
    }

    /**
     * True while the "disable undo/redo" setting is on.
     */
    final boolean isDisabled() {
        // A frame without the menu item counts as undo enabled.
        return (frame.disableUndoRedoMenuItem != null) && frame.disableUndoRedoMenuItem.isSelected();
    }

    /**
     * Notes an area of the image that is about to change. The change itself is found when it is
     * recorded, so this only makes sure the area is part of the next step.
     */
    final void recordArea(Shape area) {
        if (area == null) {
            return;
        }
        Rectangle r = area.getBounds();
        // Areas add up to one bounding rectangle until the next record.
        recordedArea = (recordedArea == null) ? r : recordedArea.union(r);
    }

    /**
     * Forgets every step and takes the image as the new starting point.
     */
    final void clear(BufferedImage image) {
        undoSteps.clear();
        redoSteps.clear();
        recordedArea = null;
        // Returning null while undo is disabled makes later record calls drop the history instead
        // of comparing.
        base = (isDisabled() || image == null) ? null : ImUtils.toArgb(image, null);
        updateButtons();
    }

    /**
     * Records the change from the last recorded state to the image as one undo step and clears
     * the redo steps.
     *
     * @return false when no pixel changed
     */
    final boolean record(BufferedImage image) {
        // The hint is taken and reset at the start, so it never carries over into a later step,
        // even when this returns early.
        Rectangle hint = recordedArea;
        recordedArea = null;

        if (isDisabled()) {
            // The history is dropped only once. The method then returns true, so callers go on as
            // though a change had been kept.
            if (base != null || !undoSteps.isEmpty() || !redoSteps.isEmpty()) {
                clear(null);
            }
            return true;
        }

        Step step;
        // When the size differs, no rectangle can be compared, so the step keeps both whole
        // images.
        if (base.getWidth() != image.getWidth() || base.getHeight() != image.getHeight()) {
            step = new Step(null, base, ImUtils.toArgb(image, null));
            base = ImUtils.toArgb(image, null);
        }
        else {
            Rectangle changed = findChange(base, image);
            if (changed == null) {
                return false;
            }
            // The announced area, clipped to the image, widens the step so that undo puts all of
            // it back. It never makes a step where no pixel differs.
            if (hint != null) {
                Rectangle within = hint.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
                if (!within.isEmpty()) {
                    changed = changed.union(within);
                }
            }
            step = new Step(changed, ImUtils.crop(base, changed), ImUtils.crop(image, changed));
            // Outside the changed area, base already matched the image, so after this paste base
            // equals the image.
            pasteArea(step.after, base, changed.x, changed.y);
        }

        undoSteps.addLast(step);
        redoSteps.clear();
        trim();
        updateButtons();
        return true;
    }

    /**
     * The image as it was when the last change was recorded; null while undo is disabled.
     */
    final BufferedImage getBase() {
        return base;
    }

    /**
     * The image as it was before the last operations: the newest undo steps taken back on a copy
     * of the recorded image (as many as there are), or null when there is no step or undo is
     * disabled.
     */
    final BufferedImage getImageBefore(int operations) {
        if (base == null || undoSteps.isEmpty()) {
            return null;
        }
        BufferedImage earlier = ImUtils.toArgb(base, null);
        int count = 0;
        // Steps are walked newest first. An operations value of 0 gives the recorded image itself.
        for (Iterator i = undoSteps.descendingIterator(); i.hasNext() && count < operations; count++) {
            Step step = (Step)i.next();
            if (step.area == null) {
                earlier = ImUtils.toArgb(step.before, null);
            }
            else {
                pasteArea(step.before, earlier, step.area.x, step.area.y);
            }
        }
        return earlier;
    }

    final boolean canUndo() {
        return !undoSteps.isEmpty();
    }

    final boolean canRedo() {
        return !redoSteps.isEmpty();
    }

    /**
     * Takes back the last step on the image.
     *
     * @return the image to show: the same image with the area put back, or a new image when the
     *         step changed the size; null when there is nothing to undo
     */
    final BufferedImage undo(BufferedImage image) {
        // Pending unrecorded changes become their own step first. In redo, that same record clears
        // the redo steps whenever a pixel had changed.
        record(image);
        if (undoSteps.isEmpty()) {
            return null;
        }
        Step step = (Step)undoSteps.removeLast();
        redoSteps.addLast(step);
        BufferedImage result = apply(step, step.before, image);
        updateButtons();
        return result;
    }

    /**
     * Repeats the last undone step on the image.
     *
     * @return as undo
     */
    final BufferedImage redo(BufferedImage image) {
        record(image);
        if (redoSteps.isEmpty()) {
            return null;
        }
        Step step = (Step)redoSteps.removeLast();
        undoSteps.addLast(step);
        BufferedImage result = apply(step, step.after, image);
        updateButtons();
        return result;
    }

    private BufferedImage apply(Step step, BufferedImage pixels, BufferedImage image) {
        if (step.area == null) {
            base = ImUtils.toArgb(pixels, null);
            return ImUtils.toArgb(pixels, null);
        }
        pasteArea(pixels, image, step.area.x, step.area.y);
        // base is kept equal to the shown image, so the next record finds only new changes.
        pasteArea(pixels, base, step.area.x, step.area.y);
        return image;
    }

    /**
     * Drops the oldest steps while there are too many.
     */
    private void trim() {
        // Only undo steps are limited. Redo steps come only from undo, so there can never be more
        // of them.
        while (undoSteps.size() > maxSteps) {
            undoSteps.removeFirst();
        }
    }

    /**
     * Enables the frame's undo and redo controls as the history allows, on the event thread.
     */
    final void updateButtons() {
        // These are read on the calling thread, so the controls show the history as it is at this
        // call, even when the update runs later.
        final boolean undoEnabled = canUndo();
        final boolean redoEnabled = canRedo();
        Runnable update = new Runnable() {
            public void run() {
                frame.setUndoEnabled(undoEnabled);
                frame.setRedoEnabled(redoEnabled);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        }
        else {
            SwingUtilities.invokeLater(update);
        }
    }

    /**
     * The smallest rectangle holding every pixel that differs between two images of one size, or
     * null when they are the same.
     */
    static Rectangle findChange(BufferedImage a, BufferedImage b) {
        int w = a.getWidth();
        int h = a.getHeight();
        // The minimums start past the image and the maximums at -1, so a maxX below 0 means no
        // pixel differed.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        int[] rowA = new int[w];
        int[] rowB = new int[w];
        for (int y = 0; y < h; y++) {
            readRow(a, y, rowA);
            readRow(b, y, rowB);
            for (int x = 0; x < w; x++) {
                if (rowA[x] != rowB[x]) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    // Rows are visited in order, so the last differing row is always the largest.
                    maxY = y;
                }
            }
        }
        if (maxX < 0) {
            return null;
        }
        return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private static void readRow(BufferedImage image, int y, int[] row) {
        // getRGB gives default ARGB values, so images of different types are compared by colour.
        image.getRGB(0, y, image.getWidth(), 1, row, 0, image.getWidth());
    }

    /**
     * Puts the pixels into the image at x, y as they are (no blending).
     */
    private static void pasteArea(BufferedImage pixels, BufferedImage image, int x, int y) {
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        // Example: a 10 x 4 area is read as 40 ints, row by row with a stride of 10.
        int[] data = pixels.getRGB(0, 0, w, h, null, 0, w);
        // setRGB replaces alpha as well, so transparent pixels are put back as transparent.
        image.setRGB(x, y, w, h, data, 0, w);
    }
}
