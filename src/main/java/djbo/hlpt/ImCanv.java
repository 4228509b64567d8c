package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JViewport;

/**
 * The image canvas: shows the main image at the zoom level over the background paper (or a
 * checker board where the paper is "no colour"), with the floating selection, the tool's overlays,
 * the pixel grid and the image edge as the settings say. It turns mouse and key events into the
 * current tool's calls with a PaintOpInfo, holds the main image, the selection, the overlays, the
 * primary paint and the undo history, and is itself the paint target for the main image when
 * nothing is selected.
 */
final class ImCanv extends PntOperableImpl implements MouseListener, MouseMotionListener {

    /** The checker board shown behind transparent pixels, in screen pixels. */
    private static final Paint checkerPaint = PFactory.createCheckerPaint();

    /** Colour of the desk around the image and of the image edge line. */
    private static final Color deskColour = new Color(128, 128, 128);
    private static final Color edgeColour = new Color(40, 40, 40);

    /** The grid shows from this zoom up (200%). */
    private static final float gridZoom = 2f;

    /** The selection: the paint target while an area is selected. */
    final SelAra selection;

    /** The paint the tools paint with (colour, texture, or "no colour"). */
    PrecalcedPnt primaryPaint;

    /** The mouse step the current tool was last told about. */
    final PaintOpInfo paintOpInfo;

    /** True while the Ctrl key is down: tools constrain lines and moves to up, down, left, right. */
    boolean ctrlDown;

    /** True while a long action runs; no animation frame is drawn then. */
    volatile boolean busy;

    /** Moves the animated overlays (marching ants) on. */
    final Animator animation;

    private BufferedImage image;
    /**
     * Graphics on image, replaced together with it in installImage; the tools draw through
     * getCurrentGraphics.
     */
    private Graphics2D imageGraphics;

    /**
     * Screen pixels per image pixel: at 2 each image pixel shows as 2 x 2.
     */
    private float zoom = 1f;

    private final URManager history;

    /**
     * True from a press the canvas accepted until its release; drags and releases without it are
     * ignored.
     */
    private boolean mouseDown;

    /**
     * True from a mouse press until the tool has handled the release: changes ended meanwhile are
     * recorded together at the release, so one press, drag and release is one undo step.
     */
    private boolean mouseOperation;

    /** True when an edit ended during the current mouse operation. */
    private boolean changedDuringOperation;

    ImCanv(HFrm frame) {
        this.frame = frame;
        this.canvas = this;

        setOpaque(true);
        setFocusable(true);
        setRequestFocusEnabled(true);
        setAutoscrolls(true);

        // Made before createBlankImage below, which clears the history with the first image.
        history = new URManager(frame);
        paintOpInfo = new PaintOpInfo(this);
        selection = new SelAra(frame, this);

        // The last size chosen for a new image, or the default size.
        Dimension size = PFileManager.getDimension("canv_im_size", HFrm.defaultSize);
        // A true from checkImageSize refuses the size, as in prepareImage; a stored size that is
        // refused or not positive falls back to the default.
        if (size.width < 1 || size.height < 1 || frame.checkImageSize(size.width, size.height)) {
            size = new Dimension(HFrm.defaultSize);
        }
        // While the frame has no scroll pane yet, createBlankImage only hands the image to the
        // position panel.
        createBlankImage(size, frame.backgroundColour.paint);

        // Files dropped on the canvas are opened through the frame.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, frame);

        animation = new Animator(PFileManager.getBoolean("animation", true), this);
    }

    // ---------------------------------------------------------------------------------------
    // The image

    public final int getImageWidth() {
        return image.getWidth();
    }

    public final int getImageHeight() {
        return image.getHeight();
    }

    final float getZoom() {
        return zoom;
    }

    /**
     * Takes the image as the main image; the graphics, the frame's image size and the paint target
     * area follow it.
     */
    private void installImage(BufferedImage newImage) {
        // The old image's graphics is released before the image is replaced, so only one stays
        // open.
        if (imageGraphics != null) {
            imageGraphics.dispose();
        }
        image = newImage;
        imageGraphics = image.createGraphics();
        prepareGraphics(imageGraphics);
        // The changed area belonged to the old image; it starts empty for the new one.
        getAffArea().reset();
        frame.imageSize = new Dimension(image.getWidth(), image.getHeight());
    }

    /**
     * Sets the antialiasing hints of the "use antialiasing" setting on g.
     */
    final void prepareGraphics(Graphics2D g) {
        // While the menu item does not exist yet, antialiasing is on.
        boolean antialias = (frame.antialiasMenuItem == null) || frame.antialiasMenuItem.isSelected();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // STROKE_PURE keeps strokes at their exact geometry instead of adjusting them towards
        // pixel centres.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * Turns any image into an ARGB image the canvas can paint into, with a graphics drawing on it.
     *
     * @param source the image (a file image is waited for until it is loaded)
     * @param copy true to always make a new image, even from an ARGB image
     * @param prepareGraphics true to give the graphics the canvas's rendering hints
     * @param checkSize 'y' to refuse (with the frame's message) an image larger than the program
     *        can hold, 'n' not to check
     * @return the pair, or null when the image could not be read or is too large
     */
    final ImageInfoPair prepareImage(Image source, boolean copy, boolean prepareGraphics, char checkSize) {
        if (source == null) {
            return null;
        }
        if (!(source instanceof BufferedImage)) {
            // A toolkit image may still be loading; its width and height read before then can be
            // -1.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(source, 0);
            try {
                tracker.waitForID(0);
            }
            catch (InterruptedException ex) {
                // The interrupt flag is set again for the caller; an image not yet loaded is then
                // refused by the size test below.
                Thread.currentThread().interrupt();
            }
            if (tracker.isErrorID(0)) {
                return null;
            }
        }
        int w = source.getWidth(null);
        int h = source.getHeight(null);
        // Catches -1 for an unknown size as well as empty images.
        if (w < 1 || h < 1) {
            return null;
        }
        if (checkSize == 'y' && frame.checkImageSize(w, h)) {
            return null;
        }
        BufferedImage result;
        // Only an ARGB BufferedImage with copy false is used as it is; the caller then shares its
        // pixels with the canvas.
        if (!copy && (source instanceof BufferedImage) && ((BufferedImage)source).getType() == BufferedImage.TYPE_INT_ARGB) {
            result = (BufferedImage)source;
        }
        else {
            result = ImUtils.toArgb(source, null);
        }
        // The caller owns this graphics and disposes it.
        Graphics2D g = result.createGraphics();
        if (prepareGraphics) {
            prepareGraphics(g);
        }
        return new ImageInfoPair(result, g);
    }

    /**
     * Shows a new image.
     *
     * @param newImage the image
     * @param newDocument true for a new document: the undo history starts again; false to record
     *        the change so it can be undone
     * @param flatten true to draw the image over the background paper, so it has no transparency
     * @param fitView true to zoom out so a large image fits and to scroll to its top left
     * @param checkSize 'y' to refuse an image larger than the program can hold, 'n' not to check
     * @return true when the canvas took the image
     */
    final boolean setImage(Image newImage, boolean newDocument, boolean flatten, boolean fitView, char checkSize) {
        // Always copied, so later changes to the caller's image do not reach the canvas.
        ImageInfoPair pair = prepareImage(newImage, true, false, checkSize);
        if (pair == null) {
            return false;
        }
        if (flatten) {
            // DstOver puts the paper only beneath the image: opaque pixels stay, transparent and
            // partly transparent ones take the paper behind them.
            pair.graphics.setComposite(AlphaComposite.DstOver);
            pair.graphics.setPaint(getPaperPaint());
            pair.graphics.fillRect(0, 0, pair.image.getWidth(), pair.image.getHeight());
        }
        // Only needed for flattening; installImage makes the graphics the canvas keeps.
        pair.graphics.dispose();

        installImage(pair.image);

        if (newDocument) {
            history.clear(image);
        }
        else if (history.record(image)) {
            frame.setSaveEnabled(true);
        }

        rebuild(true, false, fitView);
        if (fitView) {
            frame.zoomToFit(true);
        }

        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.onImageChanged(true);
        }
        return true;
    }

    /**
     * Starts a new document: a blank image of the size filled with the paint.
     */
    final void createBlankImage(Dimension size, Paint paint) {
        BufferedImage blank = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = blank.createGraphics();
        // Src writes the paint as it is, alpha included, instead of blending it over the new
        // pixels.
        g.setComposite(AlphaComposite.Src);
        g.setPaint(paint);
        g.fillRect(0, 0, size.width, size.height);
        g.dispose();

        installImage(blank);
        history.clear(image);

        // Without a scroll pane rebuild cannot run; this is the first image, made while the frame
        // is being built.
        if (frame.scrollPane != null) {
            rebuild(true, false, true);
            Tl tool = frame.currentTool;
            if (tool != null) {
                tool.onImageChanged(true);
            }
        }
        else if (frame.zoomPositionPanel != null) {
            // The first image, made while the frame is being built.
            frame.zoomPositionPanel.setImage(image);
        }
    }

    /**
     * Changes the canvas size: the image keeps its top left corner, new parts are filled with the
     * background paper (transparent for "no colour"), parts beyond the new size are cut off.
     *
     * @param record true to record the change so it can be undone
     */
    final void resizeCanvas(int width, int height, boolean record) {
        // Same size: nothing is replaced, nothing recorded and Save is left as it was.
        if (width == image.getWidth() && height == image.getHeight()) {
            return;
        }
        // Example: 800 x 600 to 1000 x 500 adds a 200 pixel strip of paper on the right and cuts
        // off the bottom 100 rows.
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        // Src stays set for drawImage too: a transparent paper leaves the new parts transparent,
        // and the image's pixels replace the paper instead of blending over it.
        g.setComposite(AlphaComposite.Src);
        g.setPaint(getPaperPaint());
        g.fillRect(0, 0, width, height);
        g.drawImage(image, 0, 0, null);
        g.dispose();

        installImage(resized);
        if (record) {
            history.record(image);
        }
        else {
            // Not recorded: the history starts again from the resized image, so earlier steps are
            // lost.
            history.clear(image);
        }
        frame.setSaveEnabled(true);
    }

    /**
     * Brings the view up to date after the image changed size or was replaced.
     *
     * @param relayout true to size the canvas to the image again and refresh the position panel
     *        and the title
     * @param notifyTool true to tell the current tool the image changed under it
     * @param scrollToTop true to scroll the view to the image's top left corner
     */
    final void rebuild(boolean relayout, boolean notifyTool, boolean scrollToTop) {
        if (relayout) {
            // frame.scrollPane must exist by now.
            frame.scrollPane.setImageSize(image.getWidth(), image.getHeight(), zoom);
            if (frame.zoomPositionPanel != null) {
                frame.zoomPositionPanel.setImage(image);
            }
            frame.updateTitle();
        }
        if (scrollToTop) {
            frame.scrollPane.getViewport().setViewPosition(new Point(0, 0));
        }
        if (notifyTool && frame.currentTool != null) {
            frame.currentTool.onImageChanged(true);
        }
        repaint();
    }

    /**
     * The background paper as a paint: the paper colour, or transparent for "no colour".
     */
    private Paint getPaperPaint() {
        PrecalcedPnt paper = frame.backgroundColour;
        if (paper == null || paper.isNoColour() || paper.paint == null) {
            // "No colour" fills with transparency.
            return HFrm.transparentWhite;
        }
        return paper.paint;
    }

    /**
     * The background to print under the image: the paper colour, or null for "no colour".
     */
    final Color getPrintBackground() {
        PrecalcedPnt paper = frame.backgroundColour;
        // A texture paper is not a Color and also gives null.
        if (paper == null || paper.isNoColour() || !(paper.paint instanceof Color)) {
            return null;
        }
        return (Color)paper.paint;
    }

    /**
     * The image as it is shown, on one layer: the background paper (unless "no colour"), the image,
     * the floating selection and the tool's overlays.
     */
    final BufferedImage getFlattenedImage() {
        BufferedImage flat = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = flat.createGraphics();
        Color paper = getPrintBackground();
        if (paper != null) {
            g.setColor(paper);
            g.fillRect(0, 0, flat.getWidth(), flat.getHeight());
        }
        // The tool's overlays, then the floating selection on top, in the same order as
        // paintComponent.
        g.drawImage(image, 0, 0, null);
        // Only image overlays; outlines and markers never reach the flattened image.
        for (Iterator i = collectOverlays(false).iterator(); i.hasNext();) {
            GraphOvrl ovl = (GraphOvrl)i.next();
            if (!ovl.isHidden()) {
                ovl.paintOverlayImage(g, image);
            }
        }
        drawOverlays(g);
        g.dispose();
        return flat;
    }

    /**
     * What shows beneath the paint target, image-sized: the background paper (unless "no
     * colour") and, while a selection floats, the main image on it. Filters draw a semi-transparent
     * target over it, so they work on what is seen.
     */
    final BufferedImage getBackdropImage() {
        BufferedImage backdrop = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = backdrop.createGraphics();
        Color paper = getPrintBackground();
        if (paper != null) {
            g.setColor(paper);
            g.fillRect(0, 0, backdrop.getWidth(), backdrop.getHeight());
        }
        // Without a selection the main image is the target itself, so only the paper lies beneath
        // it.
        if (getActiveOperable() != this) {
            g.drawImage(image, 0, 0, null);
        }
        g.dispose();
        return backdrop;
    }

    /**
     * Commits the tool's pending work (and the floating selection when asked) into the image
     * before it is written.
     */
    final void prepareForSave(boolean commitSelection) {
        commitTool(frame.currentTool, commitSelection);
    }

    /**
     * Asks what to do when a transformed image of width x height would be larger than the canvas:
     * crop it to the canvas, scale it down to fit, or (when enlargeAllowed) make the canvas that
     * large. An image that fits needs no answer.
     */
    final CropOrScaleDownInfo getCropOrScaleDown(int width, int height, boolean enlargeAllowed) {
        int canvasW = image.getWidth();
        int canvasH = image.getHeight();
        // All flags false and size as asked: the image is used as it is.
        if (width <= canvasW && height <= canvasH) {
            return new CropOrScaleDownInfo(false, false, false, new Dimension(width, height));
        }

        // Fit inside the canvas keeping the aspect ratio. Example: 2000 x 500 into 800 x 600
        // gives 800 x 200.
        double scale = Math.min((double)canvasW / width, (double)canvasH / height);
        // At least 1 pixel each way: 10000 x 1 into 800 x 600 scales by 0.08 to 800 x 0, kept as
        // 800 x 1.
        Dimension scaled = new Dimension(Math.max(1, (int)Math.floor(width * scale)), Math.max(1, (int)Math.floor(height * scale)));

        // 1L makes the product a long, so a large width times height cannot overflow int.
        boolean canEnlarge = enlargeAllowed && (1L * width * height <= frame.maxPixels);
        List options = new ArrayList();
        options.add(Lang.instance.cropToCanvas);
        options.add(Lang.instance.scaleDownToFit);
        if (canEnlarge) {
            options.add(Lang.instance.enlargeCanvas);
        }
        options.add(Lang.instance.cancel);

        // The answer is the index in options; closing the dialog gives -1, which ends as cancelled
        // below.
        int choice = JOptionPane.showOptionDialog(frame,
            Lang.format(Lang.instance.imageLargerThanCanvasQuestion, width + " x " + height, canvasW + " x " + canvasH),
            "HeliosPaint", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options.toArray(), options.get(0));

        if (choice == 0) {
            return new CropOrScaleDownInfo(false, true, false, new Dimension(canvasW, canvasH));
        }
        if (choice == 1) {
            return new CropOrScaleDownInfo(false, false, true, scaled);
        }
        // Index 2 means enlarge only when that option was offered; otherwise it is Cancel.
        if (canEnlarge && choice == 2) {
            return new CropOrScaleDownInfo(false, false, false, new Dimension(width, height));
        }
        // Cancel, a closed dialog or any other answer: the canvas size, with cancelled set.
        return new CropOrScaleDownInfo(true, false, false, new Dimension(canvasW, canvasH));
    }

    // ---------------------------------------------------------------------------------------
    // Undo and redo

    final URManager getHistory() {
        return history;
    }

    /**
     * Ends an edit of the image: the change is recorded in the undo history, the image is marked
     * modified and the view is brought up to date.
     *
     * @param wholeImage true to record the whole image, not only the pixels that differ
     * @param refreshView true to redraw the whole view; false redraws only the changed area
     * @param scrollToChange true to scroll the changed area into view
     */
    final void finishImageChange(boolean wholeImage, boolean refreshView, boolean scrollToChange) {
        // Bounds are read before the reset, which empties the changed area.
        Rectangle changed = getAffArea().getBounds();
        getAffArea().reset();
        if (wholeImage) {
            history.recordArea(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        }
        if (mouseOperation) {
            // Recorded with the rest of the mouse operation when the button is released.
            changedDuringOperation = true;
            frame.setSaveEnabled(true);
        }
        else if (history.record(image)) {
            frame.setSaveEnabled(true);
        }
        if (frame.zoomPositionPanel != null) {
            frame.zoomPositionPanel.setImage(image);
        }
        // With no changed bounds the whole view is redrawn.
        if (changed != null) {
            Rectangle onScreen = toScreen(changed);
            if (scrollToChange) {
                scrollRectToVisible(onScreen);
            }
            if (!refreshView) {
                repaint(onScreen);
                return;
            }
        }
        repaint();
    }

    /**
     * Takes back the last change of the image. The tool's work in progress is given up first.
     */
    final void undo() {
        applyHistory(true);
    }

    /**
     * Repeats the last change taken back.
     */
    final void redo() {
        applyHistory(false);
    }

    private void applyHistory(boolean undo) {
        // Ignored while a long action runs, so the image is not swapped under it.
        if (busy) {
            return;
        }
        Tl tool = frame.currentTool;
        if (tool != null) {
            // The tool gives up its work in progress before the image changes under it.
            tool.onCancel(paintOpInfo);
        }
        BufferedImage result = undo ? history.undo(image) : history.redo(image);
        // Nothing came back: a beep, and the image and Save state stay as they were.
        if (result == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The same object back means it was changed in place; a different one is installed and may
        // have another size, hence the relayout.
        if (result != image) {
            installImage(result);
            rebuild(true, false, false);
        }
        else if (frame.zoomPositionPanel != null) {
            frame.zoomPositionPanel.setImage(image);
        }
        frame.setSaveEnabled(true);
        if (tool != null) {
            tool.onImageChanged(true);
        }
        repaint();
    }

    /**
     * Forgets every undo and redo step (also when the "disable undo/redo" setting is turned on).
     */
    final void clearUndoHistory() {
        history.clear(image);
    }

    // ---------------------------------------------------------------------------------------
    // Zoom

    /**
     * Shows the image at the zoom factor (1 is 100%), kept within the zoom limits; the point at
     * the centre of the view stays at the centre.
     *
     * @return true when the zoom changed
     */
    final boolean setZoom(float newZoom) {
        newZoom = frame.clampZoom(newZoom);
        // Equal after clamping: nothing happens and no zoom event fires.
        if (newZoom == zoom) {
            return false;
        }
        float oldZoom = zoom;

        JViewport port = frame.scrollPane.getViewport();
        Rectangle view = port.getViewRect();
        // The view centre in image pixels before the change, to be put back at the centre after
        // it. View x 400, width 600 at zoom 2 gives centre x 350.
        float centreX = (view.x + view.width / 2f) / oldZoom;
        float centreY = (view.y + view.height / 2f) / oldZoom;

        zoom = newZoom;
        frame.scrollPane.setImageSize(image.getWidth(), image.getHeight(), zoom);
        // Validated now so the viewport's view size follows the new zoom before the position is
        // worked out.
        frame.scrollPane.validate();

        Dimension viewSize = port.getViewSize();
        Dimension extent = port.getExtentSize();
        int x = Math.round(centreX * zoom - extent.width / 2f);
        int y = Math.round(centreY * zoom - extent.height / 2f);
        // Kept within the image; with an image smaller than the view, the upper bound is negative
        // and the position becomes 0.
        x = Math.max(0, Math.min(x, viewSize.width - extent.width));
        y = Math.max(0, Math.min(y, viewSize.height - extent.height));
        port.setViewPosition(new Point(x, y));

        firePropertyChange("zoom", Float.valueOf(oldZoom), Float.valueOf(zoom));

        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.onViewChanged();
        }
        if (frame.zoomPositionPanel != null) {
            frame.zoomPositionPanel.refresh();
        }
        repaint();
        return true;
    }

    /**
     * One step of the zoom in or out buttons; held buttons repeat with a growing step count, and
     * each later step goes a little faster. A step that passes 100% stops there.
     *
     * @return true when the zoom could not change (at its limit), so repeating should stop
     */
    final boolean zoomStep(boolean zoomIn, int step) {
        // Steps 0 to 8 give factors from 1.1 to 1.5, later steps stay at 1.5; step 3 gives 1.25.
        float factor = 1.1f + 0.05f * Math.max(0, Math.min(step, 8));
        float newZoom = zoomIn ? zoom * factor : zoom / factor;
        // A step that crosses 100% in either direction stops at exactly 1, so repeated steps
        // cannot jump over it.
        if ((zoomIn && zoom < 1f && newZoom > 1f) || (!zoomIn && zoom > 1f && newZoom < 1f)) {
            newZoom = 1f;
        }
        // setZoom returns false when clamping left the zoom unchanged.
        return !setZoom(newZoom);
    }

    /** Image pixels to screen pixels of the canvas. */
    private Rectangle toScreen(Rectangle r) {
        // Floor at the start, ceiling at the end, so every screen pixel the area touches is
        // included: x 3, width 2 at zoom 1.5 give 4 to 8, width 4.
        int x0 = (int)Math.floor(r.x * zoom);
        int y0 = (int)Math.floor(r.y * zoom);
        int x1 = (int)Math.ceil((r.x + r.width) * zoom);
        int y1 = (int)Math.ceil((r.y + r.height) * zoom);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    // ---------------------------------------------------------------------------------------
    // Painting

    protected final void paintComponent(Graphics graphics) {
        // A copy, so the transforms and colours set below do not reach the Swing graphics passed
        // in; released in finally.
        Graphics2D g = (Graphics2D)graphics.create();
        try {
            Rectangle clip = g.getClipBounds();
            // getClipBounds is null when no clip is set; the whole canvas is painted then.
            if (clip == null) {
                clip = new Rectangle(0, 0, getWidth(), getHeight());
            }

            g.setColor(deskColour);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);

            int viewW = (int)Math.ceil(image.getWidth() * zoom);
            int viewH = (int)Math.ceil(image.getHeight() * zoom);
            Rectangle imageArea = new Rectangle(0, 0, viewW, viewH).intersection(clip);

            if (!imageArea.isEmpty()) {
                // The image pixels the repainted area shows.
                int ix0 = Math.max(0, (int)Math.floor(imageArea.x / zoom));
                int iy0 = Math.max(0, (int)Math.floor(imageArea.y / zoom));
                int ix1 = Math.min(image.getWidth(), (int)Math.ceil((imageArea.x + imageArea.width) / zoom) + 1);
                int iy1 = Math.min(image.getHeight(), (int)Math.ceil((imageArea.y + imageArea.height) / zoom) + 1);
                Rectangle imageClip = new Rectangle(ix0, iy0, ix1 - ix0, iy1 - iy0);

                paintPaper(g, imageArea);

                Graphics2D gi = (Graphics2D)g.create();
                gi.clipRect(imageArea.x, imageArea.y, imageArea.width, imageArea.height);
                gi.scale(zoom, zoom);
                // Nearest neighbour shows enlarged pixels as sharp squares; bilinear smooths a
                // reduced image.
                gi.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    zoom >= 1f ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Only the source pixels in imageClip are drawn, to the same place, since gi
                // already scales by zoom.
                gi.drawImage(image, ix0, iy0, ix1, iy1, ix0, iy0, ix1, iy1, null);

                // The tool's overlays (a cut selection's hole), then the selection, at image scale.
                for (Iterator i = collectOverlays(false).iterator(); i.hasNext();) {
                    GraphOvrl ovl = (GraphOvrl)i.next();
                    if (!ovl.isHidden()) {
                        ovl.paintOverlayImage(gi, image);
                    }
                }
                drawOverlays(gi);
                gi.dispose();

                // On g, at screen scale, after the image overlays, so the grid lines stay one
                // screen pixel wide.
                if (frame.gridOn && zoom >= gridZoom) {
                    paintGrid(g, imageClip);
                }

                // Outlines and markers, at screen scale.
                Rectangle visible = getVisibleRect();
                for (Iterator i = collectOverlays(true).iterator(); i.hasNext();) {
                    GraphOvrl ovl = (GraphOvrl)i.next();
                    // The selection's outline is drawn even while its overlay is hidden.
                    if (!ovl.isHidden() || ovl == selection.getOverlay()) {
                        ovl.paintGhostOutline(g, zoom, imageArea, visible, imageClip);
                    }
                }
            }

            // Shown while the menu item does not exist yet; the lines lie one pixel past the
            // image, on the desk.
            if ((frame.showImageEdgeMenuItem == null) || frame.showImageEdgeMenuItem.isSelected()) {
                g.setColor(edgeColour);
                g.drawLine(viewW, 0, viewW, viewH);
                g.drawLine(0, viewH, viewW, viewH);
            }
        }
        finally {
            g.dispose();
        }

        // While any overlay animates, every paint wakes the Animator.
        if (!getAnimatables().isEmpty()) {
            animation.wake();
        }
    }

    /**
     * Fills the area under the image with the background paper, or a checker board where the
     * paper is "no colour", so transparent pixels show.
     */
    private void paintPaper(Graphics2D g, Rectangle area) {
        Color paper = getPrintBackground();
        // An opaque paper hides the checker board, so the board is not drawn.
        if (paper != null && paper.getAlpha() == 255) {
            g.setColor(paper);
            g.fillRect(area.x, area.y, area.width, area.height);
            return;
        }
        g.setPaint(checkerPaint);
        g.fillRect(area.x, area.y, area.width, area.height);
        // A partly transparent paper is laid over the checker board, which shows through it.
        if (paper != null) {
            g.setColor(paper);
            g.fillRect(area.x, area.y, area.width, area.height);
        }
    }

    /**
     * Lines between the pixels of the image part shown.
     */
    private void paintGrid(Graphics2D g, Rectangle imageClip) {
        g.setColor(HFrm.translucentGrey);
        int top = Math.round(imageClip.y * zoom);
        int bottom = Math.round((imageClip.y + imageClip.height) * zoom);
        int left = Math.round(imageClip.x * zoom);
        int right = Math.round((imageClip.x + imageClip.width) * zoom);
        // <= draws the line after the last pixel too: a clip 4 pixels wide gives 5 lines.
        for (int x = imageClip.x; x <= imageClip.x + imageClip.width; x++) {
            int sx = Math.round(x * zoom);
            g.drawLine(sx, top, sx, bottom);
        }
        for (int y = imageClip.y; y <= imageClip.y + imageClip.height; y++) {
            int sy = Math.round(y * zoom);
            g.drawLine(left, sy, right, sy);
        }
    }

    /**
     * Draws the floating selection onto g, which draws at image scale over the main image.
     */
    final void drawOverlays(Graphics2D g) {
        Object selected = selection.getOverlay();
        if (selected instanceof GraphOvrl) {
            ((GraphOvrl)selected).paintOverlayImage(g, image);
        }
    }

    /**
     * The overlays the current tool shows over the image (ghost shapes, guide lines, the text
     * being typed).
     */
    final List getOverlays() {
        List result = new ArrayList();
        Tl tool = frame.currentTool;
        if (tool != null) {
            // Works on an array of the tool's overlays; entries that are not GraphOvrl are
            // skipped.
            Object[] shown = tool.graphOverlays.toArray();
            for (int i = 0; i < shown.length; i++) {
                if (shown[i] instanceof GraphOvrl) {
                    result.add(shown[i]);
                }
            }
        }
        return result;
    }

    /**
     * The tool's overlays that are drawable (outlines and markers, drawn at screen scale) or not
     * (image overlays, drawn at image scale); the drawable ones include the selection's outline.
     */
    private List collectOverlays(boolean drawable) {
        List result = new ArrayList();
        if (drawable) {
            // The selection's overlay joins only the drawable list, whatever it reports itself.
            Object selected = selection.getOverlay();
            if (selected instanceof GraphOvrl) {
                result.add(selected);
            }
        }
        for (Iterator i = getOverlays().iterator(); i.hasNext();) {
            GraphOvrl ovl = (GraphOvrl)i.next();
            if (ovl.isDrawable() == drawable) {
                result.add(ovl);
            }
        }
        return result;
    }

    /**
     * Weak references to every overlay that animates, for the Animator.
     */
    final List getAnimatables() {
        List result = new ArrayList();
        List all = collectOverlays(true);
        // Both lists together, so the selection's overlay is checked as well.
        all.addAll(getOverlays());
        for (Iterator i = all.iterator(); i.hasNext();) {
            Object ovl = i.next();
            if (ovl instanceof Animatable) {
                // Weak references, so the Animator does not keep an overlay alive after the tool
                // drops it.
                result.add(new WeakReference(ovl));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Mouse and keys

    /**
     * Brings paintOpInfo up to the mouse event.
     */
    private void updatePaintOpInfo(MouseEvent e) {
        paintOpInfo.coord = new PixelCoord(e.getX(), e.getY(), zoom);
        showPixel(paintOpInfo.coord);
    }

    /**
     * Posts the pixel under the mouse to the pixel position read-out.
     */
    private void showPixel(PixelCoord coord) {
        PxPosPl readOut = frame.pixelPositionPanel;
        if (readOut == null) {
            return;
        }
        // Outside the image, the desk right of and below it included, the read-out is cleared, so
        // getRGB is never called out of range.
        if (coord != null && coord.x >= 0 && coord.y >= 0 && coord.x < image.getWidth() && coord.y < image.getHeight()) {
            readOut.setPixel(coord.x, coord.y, image.getRGB(coord.x, coord.y));
        }
        else {
            readOut.clearPixel();
        }
    }

    private void updateCursor(Tl tool) {
        Tl current = (tool != null) ? tool : frame.currentTool;
        setCursor(current != null ? current.getCursor(paintOpInfo.coord) : HFrm.defaultCursor);
    }

    public final void mousePressed(MouseEvent e) {
        // Focus is taken even when the press is ignored, so keys reach the canvas.
        requestFocusInWindow();
        Tl tool = frame.currentTool;
        // While busy mouseDown stays false, so the drag and release of this press are ignored too.
        if (tool == null || busy) {
            return;
        }
        mouseDown = true;
        // Set before onPress, so edits the tool ends on the press already join the single undo
        // step.
        mouseOperation = true;
        changedDuringOperation = false;
        updatePaintOpInfo(e);
        tool.onPress(paintOpInfo, true);
        updateCursor(tool);
    }

    public final void mouseDragged(MouseEvent e) {
        Tl tool = frame.currentTool;
        if (tool == null || !mouseDown) {
            return;
        }
        updatePaintOpInfo(e);
        // Scrolls the view along when the drag leaves the visible part.
        scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
        tool.onDrag(paintOpInfo, false);
    }

    public final void mouseReleased(MouseEvent e) {
        // A release is handled even if busy was set after the press, so the tool finishes what it
        // started.
        Tl tool = frame.currentTool;
        if (!mouseDown) {
            return;
        }
        mouseDown = false;
        updatePaintOpInfo(e);
        try {
            if (tool != null) {
                tool.onRelease(paintOpInfo);
            }
        }
        finally {
            // Cleared in finally, so a tool that throws does not leave later edits waiting for a
            // release.
            mouseOperation = false;
        }
        if (changedDuringOperation) {
            // Every edit the press, drag and release ended becomes one undo step.
            changedDuringOperation = false;
            history.record(image);
            if (frame.zoomPositionPanel != null) {
                frame.zoomPositionPanel.setImage(image);
            }
        }
        if (tool != null) {
            updateCursor(tool);
        }
    }

    public final void mouseClicked(MouseEvent e) {
        Tl tool = frame.currentTool;
        if (tool == null || busy) {
            return;
        }
        updatePaintOpInfo(e);
        tool.onClick(paintOpInfo);
    }

    public final void mouseMoved(MouseEvent e) {
        Tl tool = frame.currentTool;
        updatePaintOpInfo(e);
        if (tool != null) {
            tool.onHover(paintOpInfo);
        }
        updateCursor(tool);
    }

    public final void mouseEntered(MouseEvent e) {
        Tl tool = frame.currentTool;
        updatePaintOpInfo(e);
        if (tool != null) {
            tool.onEnter(paintOpInfo);
        }
        updateCursor(tool);
    }

    public final void mouseExited(MouseEvent e) {
        Tl tool = frame.currentTool;
        updatePaintOpInfo(e);
        // Cleared after updatePaintOpInfo, which would otherwise leave the last pixel shown.
        showPixel(null);
        if (tool != null) {
            tool.onLeave(paintOpInfo);
        }
    }

    /**
     * The Ctrl key went down or up: the tool is told with the last mouse position.
     */
    final void setControlDown(boolean down) {
        // Key repeat sends the same state again and again; only real changes reach the tool.
        if (down == ctrlDown) {
            return;
        }
        ctrlDown = down;
        Tl tool = frame.currentTool;
        if (tool != null) {
            // The tool gets the last mouse position, since no mouse event comes with a key.
            tool.constrainChanged(paintOpInfo, down, paintOpInfo.coord);
        }
    }

    /**
     * A key typed on the canvas goes to the tool.
     */
    final void toolKeyTyped(Tl tool, KeyEvent e) {
        if (tool != null && tool.onKey(e)) {
            e.consume();
            repaint();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tools

    /**
     * The tool became the current tool: it is activated and builds its options.
     *
     * @return the tool's pop-up window, shown by the frame once the tool's panel is in place; null
     *         when it has none
     */
    final HPopupWin toolSelected(Tl tool) {
        tool.setActive(true);
        HPopupWin popUp = tool.createPopupWindow(paintOpInfo);
        tool.onActivate(paintOpInfo);
        updateCursor(tool);
        repaint();
        requestFocusInWindow();
        return popUp;
    }

    /**
     * The tool stops being the current tool: its pending work is committed and it is reset.
     */
    final void toolDeselected(Tl tool) {
        // Pending work is committed before reset, and recorded as one step after both.
        tool.applyPending(true);
        tool.reset(paintOpInfo);
        tool.setActive(false);
        // While undo is disabled nothing is recorded and Save is not enabled here.
        if (!history.isDisabled() && history.record(image)) {
            frame.setSaveEnabled(true);
        }
        setCursor(HFrm.defaultCursor);
        repaint();
    }

    /**
     * Commits the tool's pending work into the image, and the floating selection too when
     * finishSelection is true (before the image is saved, printed or replaced).
     */
    final void commitTool(Tl tool, boolean finishSelection) {
        if (tool != null) {
            tool.applyPending(true);
        }
        // The selection is finished after the tool's work, so both are recorded together below.
        if (finishSelection && selection.hasOverlay()) {
            finishSelection(true);
        }
        if (!history.isDisabled() && history.record(image)) {
            frame.setSaveEnabled(true);
        }
        repaint();
    }

    /**
     * Brings the tool back after a dialog changed the image or the view under it.
     */
    final void restoreTool(Tl tool, boolean imageChanged) {
        if (tool == null) {
            return;
        }
        if (imageChanged) {
            tool.onImageChanged(true);
        }
        tool.onViewChanged();
        tool.onActivate(paintOpInfo);
        updateCursor(tool);
        repaint();
        requestFocusInWindow();
    }

    /**
     * The tool gives up its work in progress, as after a new image was opened.
     */
    final void resetTool(Tl tool) {
        if (tool == null) {
            return;
        }
        tool.onCancel(paintOpInfo);
        tool.onImageChanged(true);
        repaint();
    }

    /**
     * Run after every menu, button and key command: the undo and redo controls follow the history.
     */
    final void finishAction() {
        history.updateButtons();
    }

    final void antialiasChanged() {
        prepareGraphics(imageGraphics);
        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.onOptionsChanged();
        }
        repaint();
    }

    final void transparencyModeChanged() {
        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.onOptionsChanged();
        }
        repaint();
    }

    /**
     * Sets the primary paint from the colour chooser.
     *
     * @param paint the chosen colour or texture
     * @param noColour true for the "no colour" choice
     */
    final void setPrimaryColour(Paint paint, boolean noColour) {
        if (paint instanceof Color) {
            primaryPaint = PrecalcedPnt.create((Color)paint, Boolean.valueOf(noColour));
        }
        else {
            // The texture path is kept only when the same paint object comes back; any other paint
            // starts without one.
            String texturePath = (primaryPaint instanceof PrecalcedTxtrePnt) && (primaryPaint.paint == paint) ? ((PrecalcedTxtrePnt)primaryPaint).texturePath : null;
            primaryPaint = PrecalcedPnt.create(paint, texturePath);
        }
        paintChanged();
    }

    /**
     * Sets the primary paint to a colour picked from the image (pipette) and shows it in the
     * colour chooser.
     *
     * @param colourGrabbed false when only the transparency was picked; the chooser then keeps its
     *        main colour
     */
    final void setColour(Color colour, boolean colourGrabbed) {
        // A picked colour is never "no colour".
        primaryPaint = PrecalcedPnt.create(colour, Boolean.FALSE);
        if (frame.colourChooser != null) {
            frame.colourChooser.setSelectedColor(colour, colourGrabbed);
        }
        paintChanged();
    }

    private void paintChanged() {
        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.onPaintChanged(primaryPaint.paint);
        }
        frame.updateColourCubeIcon();
        repaint();
    }

    /**
     * The alpha (0 to 255) of the primary paint.
     */
    final int getTransparency() {
        return primaryPaint.alpha;
    }

    // ---------------------------------------------------------------------------------------
    // Selection

    /**
     * A selection appeared (true) or went (false): the tool is told and the view redrawn.
     */
    final void setSelectionActive(boolean active) {
        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.selectionChanged(active);
            if (!active) {
                tool.onSelectionCleared();
            }
        }
        repaint();
    }

    /**
     * Ends the selection: paint true draws it into the image first, false drops it.
     */
    final void finishSelection(boolean paint) {
        if (paint) {
            // The tool's pending work first: a moved cut selection leaves its hole.
            if (frame.currentTool != null) {
                frame.currentTool.applyPending(true);
            }
            selection.commitAndReport();
        }
        else {
            selection.commitOrDiscard();
        }
        Tl tool = frame.currentTool;
        if (tool != null) {
            tool.onSelectionCleared();
        }
        repaint();
    }

    /**
     * Draws the selection into the image and keeps it floating, so it can be stamped again.
     */
    final void stampSelection() {
        if (frame.currentTool != null) {
            frame.currentTool.applyPending(true);
        }
        selection.commitQuiet();
        Tl tool = frame.currentTool;
        if (tool != null) {
            // The tool floats the selection again, so it can be stamped at another place.
            tool.refloat();
        }
        repaint();
    }

    /**
     * After a cut with nothing selected: the whole image is cleared to the background paper.
     */
    final void clearCutArea() {
        Graphics2D g = image.createGraphics();
        // Src replaces every pixel, so with "no colour" the image becomes fully transparent.
        g.setComposite(AlphaComposite.Src);
        g.setPaint(getPaperPaint());
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        getAffArea().clear();
        finishImageChange(true, true, false);
    }

    /**
     * Puts an image (pasted, dropped or imported) on the canvas as a floating selection at the
     * point (canvas panel coordinates), through the scissors tool.
     *
     * @param images the image in images[0]; nothing happens for null
     * @param dropPoint where the image's top left goes, on the canvas panel
     * @param isDrop true when the image was dropped on the canvas
     * @param pasted true when the image came from the clipboard
     */
    final void importImages(Image[] images, Point dropPoint, boolean isDrop, boolean pasted) {
        if (images == null || images.length == 0 || images[0] == null) {
            return;
        }
        ImageInfoPair pair = prepareImage(images[0], false, false, 'y');
        // The slot is cleared so the caller's array no longer holds the image.
        images[0] = null;
        if (pair == null) {
            return;
        }
        // Only the image is needed; the graphics from prepareImage is released at once.
        pair.graphics.dispose();
        BufferedImage content = pair.image;
        if (pasted) {
            // The clipboard holds the image flattened; ImSel's side file keeps its transparency.
            content = ImSel.loadCachedImage(content, frame);
        }

        // Canvas point to image pixel: (301, 150) at zoom 2 is (150, 75). Without a point the
        // image goes to the top left.
        Point at = (dropPoint != null) ? new Point((int)Math.floor(dropPoint.x / zoom), (int)Math.floor(dropPoint.y / zoom)) : new Point(0, 0);
        // Kept inside the image, so at least the import's top left pixel lands on the canvas.
        at.x = Math.max(0, Math.min(at.x, image.getWidth() - 1));
        at.y = Math.max(0, Math.min(at.y, image.getHeight() - 1));

        // Committed before the tool changes, so an earlier floating selection is drawn in rather
        // than replaced.
        commitTool(frame.currentTool, true);
        // Compared by exact class; only another tool is switched.
        if (frame.currentTool == null || frame.currentTool.getClass() != ScsTl.class) {
            frame.selectToolByClassName(ScsTl.class.getName());
        }
        if (frame.currentTool != null) {
            frame.currentTool.drop(content, at, isDrop || pasted);
        }
        requestFocusInWindow();
        repaint();
    }

    /**
     * Shows or hides every panel around the canvas (the tool box, the side panel, the tool bar and
     * the tool's panel), so the image has the whole window.
     */
    final void setPanelsVisible(boolean visible) {
        java.awt.Container main = frame.scrollPane.getParent();
        if (main == null) {
            return;
        }
        for (int i = 0; i < main.getComponentCount(); i++) {
            java.awt.Component c = main.getComponent(i);
            // The scroll pane itself stays, so the image takes the freed space.
            if (c != frame.scrollPane) {
                c.setVisible(visible);
            }
        }
        main.revalidate();
        main.repaint();
    }

    /**
     * Stores the primary paint in the settings.
     */
    final void saveSettings() {
        PFileManager.putPaint("image_canvas_pri_paint", primaryPaint);
    }

    /**
     * The program is closing: the animation stops and the image graphics are released.
     */
    final void shutdown() {
        animation.shutdown();
        if (imageGraphics != null) {
            imageGraphics.dispose();
            imageGraphics = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // The main image as a paint target

    /**
     * What the tools and filters paint into: the selection while there is one, otherwise the main
     * image (this canvas).
     */
    final PntOperable getActiveOperable() {
        if (selection.hasOverlay()) {
            return selection;
        }
        return this;
    }

    /** The main image, as painted into. */
    public final BufferedImage getWorkingImage() {
        return image;
    }

    /** A graphics drawing on the main image, prepared with the canvas's rendering hints. */
    public final Graphics2D getCurrentGraphics() {
        return imageGraphics;
    }

    /**
     * The image as it was when the last change was recorded, so a stroke blends over the pixels
     * before it and not over itself; the image itself while undo is disabled.
     */
    public final BufferedImage getBaseImage() {
        BufferedImage base = history.getBase();
        // A base of another size cannot be matched pixel for pixel with the image, so the image
        // itself is used.
        if (base == null || base.getWidth() != image.getWidth() || base.getHeight() != image.getHeight()) {
            return image;
        }
        return base;
    }

    public final boolean isPixelEditable(int x, int y) {
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
    }

    /**
     * Lowers the pixel's alpha to opacity (0 to 1) of what it was before the stroke; a pixel
     * already more transparent stays as it is.
     */
    public final void setOpacityAt(int x, int y, float opacity) {
        // Opacity 1 or more changes nothing; a negative opacity counts as 0.
        if (opacity >= 1f || !isPixelEditable(x, y)) {
            return;
        }
        int before = getBaseImage().getRGB(x, y);
        int now = image.getRGB(x, y);
        // Scaled from the alpha before the stroke, not the current one, so passing over a pixel
        // twice does not fade it twice: alpha 200 at opacity 0.5 gives 100.
        int newAlpha = Math.round(((before >>> 24) & 0xff) * Math.max(0f, opacity));
        // Only lowered: a pixel already at or below the new alpha is left alone.
        if (newAlpha < ((now >>> 24) & 0xff)) {
            // The colour stays; only the alpha is replaced.
            image.setRGB(x, y, (newAlpha << 24) | (now & 0x00ffffff));
            getAffArea().add(x, y);
        }
    }

    public final int getOffsetX() {
        return 0;
    }

    public final int getOffsetY() {
        return 0;
    }

    /** The main image covers the whole canvas image. */
    public final Rectangle getImageBounds() {
        return new Rectangle(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Draws the source image (the main image when null) through the transform into intoImage,
     * which then becomes the main image; saveOffsets is kept for the selection and has no use
     * here, since the main image has no offset. A null intoImage is made to hold the transformed
     * source from the origin.
     */
    public final boolean transformInto(AffineTransform transform, BufferedImage source, BufferedImage intoImage, boolean saveOffsets) {
        BufferedImage from = (source != null) ? source : image;
        if (intoImage == null) {
            // Sized to the transformed bounds from the origin, so parts at negative coordinates
            // are cut off. The -0.001 keeps a bound such as 100.0000001 at 100 instead of 101.
            java.awt.geom.Rectangle2D b = transform.createTransformedShape(new Rectangle(from.getWidth(), from.getHeight())).getBounds2D();
            intoImage = ImUtils.createArgb((int) Math.ceil(b.getMaxX() - 0.001), (int) Math.ceil(b.getMaxY() - 0.001));
        }
        // The fill below clears intoImage, so a source that is the same image is copied first.
        if (intoImage == from) {
            from = ImUtils.toArgb(from, null);
        }
        Graphics2D g = intoImage.createGraphics();
        prepareGraphics(g);
        // Bilinear smooths rotated and scaled pixels.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Cleared to transparent with Src, then the image drawn with SrcOver: parts the transform
        // leaves uncovered stay transparent.
        g.setComposite(AlphaComposite.Src);
        g.setColor(HFrm.transparentWhite);
        g.fillRect(0, 0, intoImage.getWidth(), intoImage.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(from, transform, null);
        g.dispose();
        return pasteBuffer(intoImage, saveOffsets);
    }

    public final boolean transformImage(AffineTransform transform, BufferedImage intoImage, boolean saveOffsets) {
        return transformInto(transform, null, intoImage, saveOffsets);
    }

    /**
     * The buffer becomes the main image (the canvas takes its size).
     */
    public final boolean pasteBuffer(BufferedImage intoImage, boolean saveOffsets) {
        // No size check, and an ARGB buffer is taken without a copy.
        ImageInfoPair pair = prepareImage(intoImage, false, false, 'n');
        if (pair == null) {
            return false;
        }
        pair.graphics.dispose();
        // Compared before installImage replaces the image.
        boolean resized = pair.image.getWidth() != image.getWidth() || pair.image.getHeight() != image.getHeight();
        installImage(pair.image);
        getAffArea().clear();
        if (resized) {
            rebuild(true, false, false);
        }
        repaint();
        return true;
    }

    /**
     * Draws the image over the main image at its top left corner.
     */
    public final boolean pasteImage(Image source) {
        return pasteImageWithChar(source, 'n');
    }

    /**
     * As pasteImage; 'r' replaces the pixels (transparency included) instead of drawing over them.
     */
    public final boolean pasteImageWithChar(Image source, char compositeChar) {
        if (source == null) {
            return false;
        }
        Graphics2D g = image.createGraphics();
        // Any other char draws over the pixels with the default SrcOver.
        if (compositeChar == 'r') {
            g.setComposite(AlphaComposite.Src);
        }
        g.drawImage(source, 0, 0, null);
        g.dispose();
        // Marked changed only as far as both images reach: a 300 x 300 paste on a 200 x 400 image
        // marks 200 x 300.
        getAffArea().add(new Rectangle(0, 0, Math.min(image.getWidth(), source.getWidth(null)), Math.min(image.getHeight(), source.getHeight(null))));
        repaint();
        return true;
    }

    /**
     * Replaces the main image's pixels with the image's, which must have the same size.
     */
    public final boolean drawImageInto(Image source) {
        // Any size difference refuses the image and changes nothing.
        if (source == null || source.getWidth(null) != image.getWidth() || source.getHeight(null) != image.getHeight()) {
            return false;
        }
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(source, 0, 0, null);
        g.dispose();
        getAffArea().clear();
        repaint();
        return true;
    }

    /**
     * Paints the overlay (the text being typed, a shape) into the main image, once; the overlay
     * adds the area it covers to the changed area itself.
     */
    public final void applyOverlay(GraphOvrl overlay) {
        if (overlay == null || overlay.isApplied()) {
            return;
        }
        overlay.paintWithOffset(image, imageGraphics, 0, 0);
        repaint();
    }

    /**
     * The main image has no selection to commit; its changed area is ended as an image change.
     */
    public final void commitSelectionChange() {
        finishImageChange(false, true, false);
    }

    public final void redrawImage() {
        repaint();
    }

    public final void redrawSelection() {
        Rectangle changed = getAffArea().getBounds();
        // No changed area known: the whole view is redrawn.
        if (changed != null) {
            repaint(toScreen(changed));
        }
        else {
            repaint();
        }
    }

    /**
     * A new blank image of the size, for a transformed image cropped to it.
     */
    public final BufferedImage createBoundedImage(int clipWidth, int clipHeight) {
        return new BufferedImage(clipWidth, clipHeight, BufferedImage.TYPE_INT_ARGB);
    }

    /** True when the image has been painted into since the last recorded change. */
    public final boolean hasPendingChanges() {
        return !getAffArea().isEmpty();
    }

    /** A copy of the whole main image, for the clipboard. */
    public final BufferedImage copyImage() {
        return ImUtils.toArgb(image, null);
    }

    /** As copyImage; the canvas then clears the image (clearCutArea). */
    public final BufferedImage cutImage() {
        return copyImage();
    }
}
