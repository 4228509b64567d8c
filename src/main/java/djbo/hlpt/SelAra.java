/*
 * Holds the current floating selection as an ImGraphOvrl and lets tools and filters paint into it
 * through the PntOperableImpl interface, using coordinates relative to the overlay's top-left
 * corner. Each edit is recorded in an inner ChangeFlags set and in a running changeCount.
 * commitAndReport and commitQuiet paint the overlay into the canvas image only when one of the two
 * shows a change; without a change the selection is simply dropped. setOverlay and reset are where
 * a selection appears or disappears, and they update the frame's selection controls and the
 * canvas's active state. Methods that read overlay directly, such as getOverlayBounds, moveBy or
 * getOffsetX, need a selection to exist.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

/**
 * Client methods for working with an {@link ImGraphOvrl} selection.
 *
 */
final class SelAra extends PntOperableImpl {
    /**
     * Null means there is no selection; hasOverlay, getGraphOverlay and the null checks in most
     * methods depend on this.
     */
    private ImGraphOvrl overlay = null;
    /**
     * Kept apart from ChangeFlags.changed: it is written only through setChanged, including from
     * setImageOverlay, and read only by hasChangedFlag; reset clears it.
     */
    private boolean changed;
    private ChangeFlags changeFlags;
    /**
     * ARGB copy of the overlay image made by updateCache and returned by getBaseImage; reset and
     * applyChangesNow set it to null so it is rebuilt on the next read.
     */
    private BufferedImage cachedImage;
    /**
     * Each ChangeFlags setter called with true adds one, and so does each setImageOverlay call.
     * Only removing an existing overlay in setOverlay sets it back to zero, so clearChangeFlags
     * alone leaves the count as it was.
     */
    private long changeCount;

    SelAra(HFrm f, ImCanv c) {
        this.frame = f;
        this.canvas = c;

        // ChangeFlags is an inner class, so its setters increment this instance's changeCount.
        changeFlags = new ChangeFlags();
    }

    final void setOverlay(ImGraphOvrl overlay) {
        // The single-argument form always updates the frame controls and the canvas state.
        setOverlay(overlay, true);
    }

    final void setOverlay(ImGraphOvrl overlay, boolean disableOthers) {
        // The three cases are worked out from the old and new overlay before the field is
        // replaced; for example, an old null and a new overlay give overlaySetWhereNoneExisted
        // true and the other two false.
        boolean overlayRemovedBefore = overlay == null && this.overlay == null;
        boolean overlaySetWhereNoneExisted = this.overlay == null && overlay != null;
        boolean overlayRemoved = this.overlay != null && overlay == null;
        if (this.overlay != null) {
            this.overlay.dispose();
        }
        this.overlay = overlay;
        // Any call except null over null counts as a change and adds one to changeCount; null over
        // null sets the flag to false.
        changeFlags.setChanged(!overlayRemovedBefore);
        // A new overlay replaces the cached pixels of the old one.
        updateCache();
        // Runs after the increment above, so removing a selection leaves the counter at zero and a
        // later selection starts with a clean count.
        if (overlayRemoved) {
            changeCount = 0;
        }
        // With false, the frame and canvas are left untouched. Replacing one overlay with another
        // never changes the canvas state; only the first appearance or the removal of a selection
        // does.
        if (disableOthers) {
            // tell the frame and canvas when a selection appears or disappears
            frame.setSelectionControlsEnabled(hasOverlay());
            if (overlaySetWhereNoneExisted) {
                canvas.setSelectionActive(true);
            } else if (overlayRemoved) {
                canvas.setSelectionActive(false);
            }
        }
    }

    final ImGraphOvrl getOverlay() {
        return overlay;
    }

    /**
     * Creates an animated overlay when none exists, otherwise restores the existing one from
     * ovrlData, image and position. Unlike setOverlay it disposes nothing and does not touch the
     * frame or canvas. It always adds one to changeCount, so a following commit will paint.
     */
    final void setImageOverlay(ImGraphOvrl.ImageGraphicOverlayData ovrlData, BufferedImage image, int x,
            int y, boolean changed) {
        if (overlay == null) {
            overlay = new ImGraphOvrl(ovrlData, image, x, y, canvas);
            overlay.setAnimated(true);
        } else {
            overlay.restoreState(ovrlData, image, x, y);
        }
        setChanged(changed);
        updateCache();
        changeCount++;
    }

    final Rectangle getOverlayBounds() {
        // There is no null check, so calling this without a selection throws NullPointerException.
        return overlay.getBounds();
    }

    /**
     * Needs an overlay. forPrinting selects blendOver on the given image; otherwise renderClip is
     * used, which is the path copyImage takes.
     */
    final BufferedImage renderWithImage(BufferedImage image, boolean forPrinting) {
        if (forPrinting) {
            return overlay.blendOver(image);
        } else {
            return overlay.renderClip(image, false, null);
        }
    }

    final void setOpacity(float opacity) {
        overlay.setOpacity(opacity);

        // Setting the opacity of a selection that was moved or pasted also sets the erased flag,
        // which counts as one more change.
        if (changeFlags.isMoved() || changeFlags.isPasted()) {
            changeFlags.setErased(true);
        }
    }

    private float getOpacity() {
        if (overlay != null) {
            return overlay.getOpacity();
        }
        return 1f;
    }

    @Override
    public final void setOpacityAt(int x, int y, float opacity) {
        // Works in overlay-image coordinates and only lowers alpha. Nothing happens for an opacity
        // of 1 or more, a point outside the image, or a pixel that isPixelEditable rejects.
        BufferedImage image = getWorkingImage();
        if ((opacity >= 1f || x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
                || (!isPixelEditable(x, y))) {
            return;
        }
        int argb = getPixelRgb(x, y);
        int alpha = (argb >> 24) & 0xff;
        int existingArgb = image.getRGB(x, y);
        int existingAlpha = (existingArgb >> 24) & 0xff;
        // The new alpha is the source pixel's alpha scaled by opacity, and it is written only when
        // it is below the current alpha. For example, a source alpha of 200 at opacity 0.5 gives
        // 100: it is written over an existing 150 but not over 80, so repeated strokes never make
        // a pixel more opaque.
        int newAlpha = Math.round(alpha * opacity);
        if (newAlpha < existingAlpha) {
            int newArgb = (newAlpha << 24) | (argb & 0x00ffffff);
            // A result of exactly zero is written as alpha 0 with RGB 1,1,1, so the stored pixel
            // is never the all-zero value.
            if (newArgb == 0) {
                newArgb = 0x00010101;
            }
            image.setRGB(x, y, newArgb);
        }
    }

    final void moveBy(int x, int y) {
        // A zero move is ignored, so it neither sets the moved flag nor counts as a change.
        if (x != 0 || y != 0) {
            overlay.moveBy(x, y);
            changeFlags.setMoved(true);
        }
    }

    final boolean hasChangedFlag() {
        return changed;
    }

    final void setChanged(boolean changed) {
        this.changed = changed;
    }

    final boolean hasOverlay() {
        if (overlay != null) {
            return true;
        } else {
            return false;
        }
    }

    final void reset() {
        // Order matters here. setOverlay(null) marks a change when it removes an overlay, and the
        // final setChanged(false) clears that flag again. The result is that every flag ends false
        // and changeCount ends at zero whenever an overlay existed.
        changed = false;
        clearChangeFlags();
        setOverlay(null);
        cachedImage = null;
        changeFlags.setChanged(false);
    }

    final GraphOvrl getGraphOverlay() {
        if (hasOverlay()) {
            return overlay;
        }
        return null;
    }

    /**
     * Draws the selected area overlay.
     */
    final void drawOverlay(Graphics2D gImgArea) {
        if (hasOverlay()) {
            overlay.paintOverlay(null, gImgArea);
        }
    }

    /**
     * Draws the selected area overlay at the given scale.
     */
    final void drawOverlayScaled(Graphics2D gImgArea, float scaleFactor,
            Rectangle scaledPaintRect, Rectangle scaledDrawRect, Rectangle scaledInvRect) {
        if (hasOverlay()) {
            overlay.paintGhostOutline(gImgArea, scaleFactor, scaledPaintRect, scaledDrawRect, scaledInvRect);
        }
    }

    /**
     * Unlike commitAndReport, this never paints the overlay into the canvas image. When changes
     * are recorded it resets and then calls finishImageChange(false, true, false); otherwise it
     * only resets.
     */
    final void commitOrDiscard() {
        boolean committed = false;
        if (hasOverlay()) {
            if (changeCount > 0 || hasAnyChange()) {
                if (overlay != null) {
                    reset();
                    committed = true;
                    canvas.finishImageChange(false, true, false);
                }
            }
        }
        if (!committed) {
            reset();
        }
    }

    /**
     * Draws the selection into the image and removes it.
     *
     * @return whether the selection was drawn into the image
     */
    final boolean commitAndReport() {
        boolean committed = false;
        if (hasOverlay()) {
            if (changeCount > 0 || hasAnyChange()) {
                if (overlay != null) {
                    // Painting and adding the bounds happen before reset, because reset disposes
                    // the overlay and getOverlayBounds needs it.
                    overlay.paintOverlay(canvas.getWorkingImage(), canvas.getCurrentGraphics());
                    canvas.getAffArea().add(getOverlayBounds());
                    reset();
                    committed = true;
                    canvas.finishImageChange(false, false, false);
                }
            }
        }
        if (!committed) {
            reset();
        }
        return committed;
    }

    /**
     * Paints the selection in like commitAndReport but keeps the overlay and its flags, so the
     * selection stays active; the last finishImageChange argument is true here. With no recorded
     * change it does nothing at all.
     */
    final void commitQuiet() {
        if (hasOverlay()) {
            if (changeCount > 0 || hasAnyChange()) {
                if (overlay != null) {
                    overlay.paintOverlay(canvas.getWorkingImage(), canvas.getCurrentGraphics());
                    canvas.getAffArea().add(getOverlayBounds());
                    canvas.finishImageChange(false, false, true);
                }
            }
        }
    }

    final void markPasted() {
        // Sets two flags, so changeCount grows by two.
        changeFlags.setPasted(true);
        changeFlags.setChanged(true);
    }

    final boolean hasPasteFlag() {
        return changeFlags.isPasted();
    }

    final boolean isMoved() {
        return changeFlags.isMoved();
    }

    /**
     * Reports the transformed flag, which transformInto, pasteBuffer and applyChangesNow set.
     */
    final boolean isFloating() {
        return changeFlags.isTransformed();
    }

    final boolean hasAnyChange() {
        return changeFlags.hasAnyChange();
    }

    final void clearChangeFlags() {
        changeFlags.clear();
    }

    final boolean isOverlayPainting() {
        if (overlay != null && overlay.hasShift()) {
            return true;
        }
        return false;
    }

    /**
     * Copies the overlay image into cachedImage as TYPE_INT_ARGB, passing the previous cache as
     * the target. With no overlay the cache is left as it is.
     */
    final void updateCache() {
        if (overlay != null) {
            cachedImage = ImUtils.copyIntoIfType(overlay.getImage(), cachedImage, BufferedImage.TYPE_INT_ARGB);
        }
    }

    /**
     * Throws rather than returning null. getImageWidth, getImageHeight, setOpacityAt and
     * applyOverlay therefore also throw when there is no selection.
     */
    @Override
    public final BufferedImage getWorkingImage() {
        if (overlay != null) {
            return overlay.getImage();
        }
        throw new RuntimeException("Selected Area image not available");
    }

    @Override
    public final Graphics2D getCurrentGraphics() {
        // Unlike getWorkingImage, this returns null when there is no selection.
        if (overlay != null) {
            return overlay.getGraphics();
        }
        return null;
    }

    @Override
    public final int getImageWidth() {
        return getWorkingImage().getWidth();
    }

    @Override
    public final int getImageHeight() {
        return getWorkingImage().getHeight();
    }

    /**
     * setOpacityAt passes overlay-image coordinates here, whereas getCompositePixel passes canvas
     * coordinates to containsPoint.
     */
    public final boolean isPixelEditable(int x, int y) {
        if (overlay != null && overlay.hasPixelAt(x, y)) {
            return true;
        }
        return false;
    }

    public final boolean containsPoint(int x, int y) {
        if (overlay != null && overlay.containsPoint(x, y)) {
            return true;
        }
        return false;
    }

    public final int countVisiblePixels() {
        return ImGraphOvrl.countVisiblePixels(overlay);
    }

    /**
     * Converts a canvas point to overlay coordinates in place; for example, (120, 80) with the
     * overlay at (100, 50) becomes (20, 30). An overlay must exist.
     */
    public final void toOverlayPoint(Point p) {
        p.x -= overlay.getX();
        p.y -= overlay.getY();
    }

    @Override
    public final int getOffsetX() {
        return overlay.getX();
    }

    @Override
    public final int getOffsetY() {
        return overlay.getY();
    }

    @Override
    public final Rectangle getImageBounds() {
        // The overlay's rectangle in canvas coordinates: its position comes from the overlay and
        // its size from the overlay image.
        return new Rectangle(getOffsetX(), getOffsetY(), getImageWidth(), getImageHeight());
    }

    @Override
    public final void redrawImage() {
        // Repaints nothing; it only shows an informational message keyed by
        // dont_show_sel_area_nochange.
        UIUtils.showMessage(frame,
                "dont_show_sel_area_nochange",
                Lang.instance.selectedAreaUnchangedWindowTitle,
                Lang.instance.selectedAreaUnchangedMessagePart1,
                Lang.instance.selectedAreaUnchangedMessagePart2,
                frame.finishSelectionButton.getSelectedIcon());
    }

    @Override
    public final void redrawSelection() {
        // The message appears only when the frame's channel bar reports isAtMax; otherwise this
        // does nothing.
        if (frame.channelBar.isAtMax()) {
            UIUtils.showMessage(frame,
                    "dont_show_sel_area_float_trans",
                    Lang.instance.selectedAreaInvisibleWindowTitle,
                    Lang.instance.selectedAreaInvisibleMessagePart1,
                    Lang.instance.selectedAreaInvisibleMessagePart2, null);
        }
    }

    public final boolean hasPendingChanges() {
        // True only when an overlay exists and reports isBlank; no change flag is consulted.
        if (overlay != null && overlay.isBlank()) {
            return true;
        }
        return false;
    }

    public final boolean pasteImage(Image img) {
        if (overlay != null) {
            // Images whose size differs from the overlay image are rejected. Image.getWidth(null)
            // returns -1 while the width is still unknown, so images that are not yet loaded are
            // rejected too.
            if (img.getWidth(null) != overlay.getImage().getWidth() || img.getHeight(null) != overlay.getImage().getHeight()) {
                return false;
            }
            // A BufferedImage replaces the overlay image; any other Image is drawn over it.
            if (img instanceof BufferedImage) {
                overlay.replaceImage((BufferedImage) img);
            } else {
                overlay.overlayImage(img);
            }
            changeFlags.setChanged(true);
            canvas.repaint();
            return true;
        }
        return false;
    }

    /**
     * compositeChar is ignored.
     */
    public final boolean pasteImageWithChar(Image img, char compositeChar) {
        return pasteImage(img);
    }

    /**
     * Uses the same size check as pasteImage, but always draws over the existing pixels instead of
     * replacing them.
     */
    public final boolean drawImageInto(Image img) {
        if (overlay != null) {
            if (img.getWidth(null) != overlay.getImage().getWidth() || img.getHeight(null) != overlay.getImage().getHeight()) {
                return false;
            }
            overlay.overlayImage(img);
            changeFlags.setChanged(true);
            canvas.repaint();
            return true;
        }
        return false;
    }

    public final boolean transformInto(AffineTransform transform,
            BufferedImage source,
            BufferedImage targetImg,
            boolean updateOverlay /*unused*/) {
        // With no source, the overlay transforms its own image into targetImg; otherwise source is
        // transformed into targetImg. updateOverlay is not read, and the method returns true
        // whether or not an overlay exists.
        if (overlay != null) {
            if (source == null) {
                overlay.transform(transform, targetImg);
            } else {
                overlay.transformInto(transform, source, targetImg);
            }
            changeFlags.setChanged(true);
            changeFlags.setTransformed(true);
            canvas.repaint();
            clearArea();
        }
        return true;
    }

    public final boolean transformImage(AffineTransform transform,
            BufferedImage img, boolean updateOverlay) {
        return transformInto(transform, null, img, updateOverlay);
    }

    /**
     * updateOverlay is passed on to replaceCropped, after which changed and transformed are both
     * set; like transformInto, it returns true even without an overlay.
     */
    public final boolean pasteBuffer(BufferedImage buff, boolean updateOverlay) {
        if (overlay != null) {
            overlay.replaceCropped(buff, updateOverlay);
            changeFlags.setChanged(true);
            changeFlags.setTransformed(true);
            canvas.repaint();

            clearArea();
        }
        return true;
    }

    final void invert(final boolean drawFirst) {
        // The one-element array lets the anonymous listener hand back its result. It is read once
        // runBusyAction returns and stays false unless applyChangesNow replaced the overlay image.
        final boolean[] success = new boolean[1];
        frame.runBusyAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyChangesNow(success, drawFirst);
            }
        }, null);
        if (!success[0]) {
            JOptionPane.showMessageDialog(frame, Lang.instance.errorCannotInvertSelectedArea, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void applyChangesNow(boolean[] success, boolean drawFirst) {
        if (overlay != null) {
            // The current tool applies its pending work and pauses before the canvas image is
            // copied, and it resumes at the end whether or not the image was replaced.
            if (frame.currentTool != null) {
                // A moved cut selection leaves its hole first, as when it is finished.
                frame.currentTool.applyPending(true);
                frame.currentTool.pauseEditing();
            }

            // The offsets are taken before any drawing so that countErasedPixels can line the
            // overlay up with the canvas image.
            int x = getOffsetX();
            int y = getOffsetY();
            Rectangle bounds = overlay.getBounds();
            Rectangle mainImgRect = new Rectangle(0, 0, canvas.getImageWidth(), canvas.getImageHeight());

            // With drawFirst, the overlay is drawn into the canvas graphics first and its bounds
            // are recorded as affected.
            if (drawFirst) {
                overlay.drawAtOrigin(canvas.getCurrentGraphics());
                canvas.getAffArea().add(bounds);
            }

            BufferedImage img = ImUtils.convertType(canvas.getWorkingImage(), BufferedImage.TYPE_INT_ARGB);
            int deleted = ImUtils.countErasedPixels(img, overlay.getImage(), x, y);
            // If every canvas pixel counts as erased, for example 800 x 600 = 480000, nothing is
            // replaced and success stays false, which makes invert show its error.
            if (mainImgRect.width * mainImgRect.height != deleted) { // Otherwise nothing is drawn on it

                int imgX = 0;
                int imgY = 0;

                // When the selection is at least as wide or as tall as the canvas, the copy is
                // trimmed of transparent margins and placed at the trimmed bounds' origin;
                // otherwise the whole copy is placed at 0,0.
                if (bounds.width >= mainImgRect.width || bounds.height >= mainImgRect.height) {
                    ImUtils.TrimmedImageIncSection trimmed = ImUtils.trimTransparent(img);
                    img = trimmed.image;
                    imgX = trimmed.bounds.x;
                    imgY = trimmed.bounds.y;
                }

                overlay.replaceImageAt(img, imgX, imgY);
                overlay.computeEdgePoints();
                success[0] = true;
                // The cache is dropped so the next getBaseImage copies the new image.
                cachedImage = null;
                changeFlags.setChanged(true);
                changeFlags.setTransformed(true);
                canvas.repaint();
                canvas.getAffArea().add(getOverlayBounds());
                canvas.finishImageChange(false, true, false);
                frame.updateTitle();
            }

            if (frame.currentTool != null) {
                frame.currentTool.resumeEditing();
            }
        }
    }

    public final void applyOverlay(GraphOvrl gol) {
        // Paints gol into the selection image, offset by the selection position, and skips null or
        // already applied overlays. Without a selection it throws, because getWorkingImage does.
        if (gol != null && !gol.isApplied()) {
            gol.paintWithOffset(getWorkingImage(), getCurrentGraphics(), getOffsetX(), getOffsetY());
            changeFlags.setChanged(true);
        }
    }

    public final BufferedImage createBoundedImage(int width, int height) {
        return ImUtils.createArgb(width, height);
    }

    public final BufferedImage getBaseImage() {
        // Rebuilds the cache on demand; the result is still null when there is no overlay and no
        // cache is held.
        if (cachedImage != null) {
            return cachedImage;
        }
        updateCache();
        return cachedImage;
    }

    public final void commitSelectionChange() {
        changeFlags.setChanged(true);
    }

    public final BufferedImage copyImage() {
        // Renders the overlay against the canvas image using renderWithImage's non-printing path;
        // returns null without a selection.
        if (hasOverlay()) {
            return renderWithImage(canvas.getWorkingImage(), false);
        }
        return null;
    }

    public final BufferedImage cutImage() {
        // The copy is taken before reset disposes the overlay; with no selection, nothing is reset
        // and null is returned.
        BufferedImage previewImg = copyImage();
        if (previewImg != null) {
            reset();
            canvas.finishImageChange(false, true, false);
            canvas.repaint();
        }
        return previewImg;
    }

    final int getCompositePixel(int x, int y) {
        // Uses canvas coordinates. A point outside the canvas gives 0, and a point outside the
        // selection gives the canvas pixel unchanged.
        if (x < 0 || y < 0 || x >= canvas.getImageWidth() || y >= canvas.getImageHeight()) {
            return 0;
        }

        if (!containsPoint(x, y)) {
            return canvas.getWorkingImage().getRGB(x, y);
        }

        // get selection pixel with opacity applied, and blend with image
        int rgb = getWorkingImage().getRGB(x - overlay.getX(), y - overlay.getY());
        int alpha = (rgb >> 24) & 0xff;
        float opacity = getOpacity();
        if (alpha < 255 || opacity < 1f) {
            if (opacity < 1f) {
                alpha = Math.round(alpha * opacity);
                rgb = (alpha << 24) | (rgb & 0x00ffffff);
            }
            rgb = Cols.alphaComposite(canvas.getWorkingImage().getRGB(x, y), rgb);
        }
        return rgb;
    }

    /**
     * Five independent flags. Each setter called with true also adds one to the outer changeCount;
     * setting a flag to false, or calling clear, leaves the count alone.
     */
    private final class ChangeFlags {
        private boolean changed;
        private boolean moved;
        private boolean transformed;
        private boolean erased;
        private boolean pasted;

        final void setChanged(boolean changed) {
            if (changed) {
                changeCount++;
            }
            this.changed = changed;
        }

        final void setMoved(boolean moved) {
            if (moved) {
                changeCount++;
            }
            this.moved = moved;
        }

        final void setTransformed(boolean transformed) {
            if (transformed) {
                changeCount++;
            }
            this.transformed = transformed;
        }

        final void setErased(boolean erased) {
            if (erased) {
                changeCount++;
            }
            this.erased = erased;
        }

        final void setPasted(boolean pasted) {
            if (pasted) {
                changeCount++;
            }
            this.pasted = pasted;
        }

        final boolean isMoved() {
            return moved;
        }

        final boolean isTransformed() {
            return transformed;
        }

        final boolean isPasted() {
            return pasted;
        }

        final boolean hasAnyChange() {
            if (changed || moved || transformed || erased || pasted) {
                return true;
            }
            return false;
        }

        /**
         * changeCount is not touched here; only setOverlay resets it.
         */
        final void clear() {
            changed = false;
            moved = false;
            transformed = false;
            pasted = false;
            erased = false;
        }
    }
}
