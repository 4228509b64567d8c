/*
 * Keeps a floating pixel layer over the canvas image: an ARGB buffer placed at x,y, drawn with an
 * opacity and outlined by an animated dashed border built from its edge pixels. A layer can be
 * built from a shape cut out of an image, a byte mask, a plain image, a paint-filled copy of
 * another layer, or saved state. Most of these fill the buffer, compute edge points and then mark
 * the layer ready. moveBy changes both the position and the shift counters, and the outline cache
 * compares shifts to decide whether it can reuse its scaled points. Transform and replace methods
 * swap the buffer through applyImageAt and recompute edges only when edges already exist.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

final class ImGraphOvrl extends AbstractGraphOvrl implements Animatable {
  /**
   * Dash colours for the outline, both with alpha 230 of 255.
   */
  private static final Color DARK_COLOR = new Color(45, 45, 45, 230);
  private static final Color LIGHT_COLOR = new Color(240, 240, 240, 230);
  /**
   * graphics always draws into the current image; applyImageAt disposes the old graphics before it
   * creates one for a new image.
   */
  private BufferedImage image;
  private Graphics2D graphics;
  /**
   * Top-left of the buffer in canvas image coordinates; it can be negative when the layer hangs
   * off the top or left.
   */
  private int x;
  private int y;
  /**
   * Total distance moved by moveBy. computeEdgePoints subtracts it, so stored edge points keep
   * their pre-move place, and the outline painter adds the current shift back.
   */
  private int shiftX;
  private int shiftY;
  /**
   * Buffer size. Zero is raised to 1 by resizeBuffer and applyImageAt, but restoreState first
   * copies the saved size here.
   */
  private int width;
  private int height;
  /**
   * Above or equal to 1 the buffer is drawn directly, at or below 0 it is not drawn, and in
   * between it is blended.
   */
  private float opacity;
  private boolean finished;
  /**
   * Edge pixels with side flags; null until computeEdgePoints runs or a mask constructor supplies
   * them.
   */
  private EdgePoints edgePoints;
  /**
   * Scaled outline points for the last zoom; computeEdgePoints clears it.
   */
  private GhostLinePointsCacheAtCurrentZoom cache;
  private boolean ready;
  /**
   * Offset of the dash pattern along the outline; it advances by 2 at most once per 200 ms of
   * outline painting.
   */
  private int dashPhase;
  private long lastTickMillis;
  /**
   * Set only by the mask constructor when no mask byte is 1.
   */
  private boolean empty;

  /**
   * Returns null when the ghost yields no shape, when the shape bounds miss the image, or when
   * every cut-out pixel is all-zero ARGB. For example, bounds (-5,-5,20,20) on a 100x100 image
   * give a 15x15 buffer at (0,0).
   */
  static ImGraphOvrl createFromShape(final GhostDashLnShapeGraphOvrl ghost, final BufferedImage image, final float opaqueness, final ImCanv c) {
    HShape s = ghost.createHitShape(false, true);
    if (s == null) { return null; }
    Rectangle r = s.getBounds().intersection(new Rectangle(image.getWidth(), image.getHeight()));
    if (r.width <= 0 || r.height <= 0) { return null; }

    ImGraphOvrl ov = new ImGraphOvrl(image, s, opaqueness, c);
    // Ready is set only after edge points exist, so a half-built layer is never reported as ready.
    if (!hasVisiblePixels(ov)) { ov = null; }
    else { ov.computeEdgePoints(); ov.setReady(true); }
    return ov;
  }

  /**
   * Restores a saved layer. The buffer is first sized from the saved width and height at (0,0)
   * with the frame's selection opacity, and restoreState then sets position, shift, finished and
   * pixels.
   */
  ImGraphOvrl(final ImageGraphicOverlayData det, final BufferedImage image, final int fileWidth, final int fileHeight, final ImCanv c) {
    this(0, 0, det.width, det.height, c.frame.getSelectionOpacity(), c);
    restoreState(det, image, fileWidth, fileHeight);
  }

  /**
   * Copies position, shift and pixels from ov, then recolours every painted pixel with p. Edge
   * points are not computed here, so later replace calls also skip recomputing them.
   */
  ImGraphOvrl(final ImGraphOvrl ov, final float opaqueness, final Paint p, final ImCanv c) {
    super(c);
    this.x = ov.x; this.y = ov.y;
    this.shiftX = ov.shiftX; this.shiftY = ov.shiftY;
    this.opacity = opaqueness;
    applyImage(ImUtils.copyOf(ov.getImage()));
    fillWithPaint(p);
    setReady(true);
  }

  /**
   * The mask is a row-major byte array covering maskBounds, where 1 marks a selected pixel.
   * Transparent margins are trimmed. For example, maskBounds at (10,20) with a trimmed section
   * (3,4,5,6) give a 5x6 buffer at (13,24).
   */
  ImGraphOvrl(final BufferedImage image, final float opaqueness,
      final byte[] mask, final EdgePoints ep, final Rectangle maskBounds, final ImCanv c) {
    super(c);

    BufferedImage maskImg = createMaskImage(mask, maskBounds);
    ImUtils.TrimmedImageIncSection ci = ImUtils.trimTransparent(maskImg);
    // The trim result drops its reference; the trimmed mask is kept in maskImg.
    maskImg = ci.image; ci.image = null;

    Rectangle imageBounds;
    // A blank mask gives a zero rectangle, which resizeBuffer turns into a 1x1 transparent buffer.
    if (ci.blank) { this.empty = true; imageBounds = new Rectangle(0, 0, 0, 0); }
    else { imageBounds = new Rectangle(maskBounds.x + ci.bounds.x, maskBounds.y + ci.bounds.y, ci.bounds.width, ci.bounds.height); }

    this.x = imageBounds.x; this.y = imageBounds.y;
    resizeBuffer(imageBounds.width, imageBounds.height);

    this.opacity = opaqueness;
    // The same rectangle is passed twice, so mask pixel (x,y) lines up with buffer pixel (x,y),
    // while source pixels are read at canvas position imageBounds.x + x.
    copyMaskedPixels(image, imageBounds, maskImg, imageBounds);

    // Supplied edge points skip the pixel scan; their edge set is normalized in place.
    if (ep == null) { computeEdgePoints(); }
    else {
      ep.edges = Geo.normalize(ep.edges);
      this.edgePoints = ep;
    }
    setReady(true);
  }

  /**
   * Wraps an image placed at the given offset; an image that is not translucent is first converted
   * to ARGB.
   */
  ImGraphOvrl(final BufferedImage image, final int xOffset, final int yOffset,
      final float opaqueness, final ImCanv c) {
    super(c);
    this.opacity = opaqueness;
    applyImageAt(image, xOffset, yOffset);
    computeEdgePoints();
    setReady(true);
  }

  /**
   * Common base: it places an empty, fully cleared buffer of w by h at the offset.
   */
  private ImGraphOvrl(final int xOffset, final int yOffset, final int w, final int h,
      final float opaqueness, final ImCanv c) {
    super(c);
    this.x = xOffset; this.y = yOffset;
    resizeBuffer(w, h);
    this.opacity = opaqueness;
  }

  private ImGraphOvrl(final Rectangle r, final float opaqueness, final ImCanv c) {
    this(r.x, r.y, r.width, r.height, opaqueness, c);
  }

  /**
   * The buffer covers the shape bounds clipped to the image. The offsets are the negative parts of
   * the bounds, so drawClipped can line up buffer pixel 0 with image pixel 0 when the shape starts
   * left of or above the image.
   */
  private ImGraphOvrl(final BufferedImage image, final HShape s, final float opaqueness, final ImCanv c) {
    this(s.getBounds().intersection(new Rectangle(image.getWidth(), image.getHeight())), opaqueness, c);
    Rectangle b = s.getBounds();
    int xOffset = b.x < 0 ? b.x : 0;
    int yOffset = b.y < 0 ? b.y : 0;
    drawClipped(image, s, xOffset, yOffset);
  }

  /**
   * A zero size becomes 1 because a BufferedImage needs positive sides. The clear uses
   * AlphaComposite.Clear and then puts back the earlier composite, so later draws are not
   * affected.
   */
  private void resizeBuffer(final int w, final int h) {
    this.width = w; this.height = h;
    if (width  == 0) { width  = 1; }
    if (height == 0) { height = 1; }
    applyImage(ImUtils.createArgb(width, height));
    Composite comp = graphics.getComposite();
    graphics.setComposite(AlphaComposite.Clear);
    graphics.fillRect(0, 0, w, h);
    graphics.setComposite(comp);
  }

  /**
   * TYPE_BYTE_BINARY pixels start at 0, and setRGB with white sets them to 1. Mask byte y*w + x
   * maps to pixel (x,y), so the array needs at least w*h entries.
   */
  private static BufferedImage createMaskImage(final byte[] mask, final Rectangle bounds) {
    int w = bounds.width;
    int h = bounds.height;
    int rgb = ImUtils.WHITE_RGB;
    BufferedImage maskImg = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
    int index;
    for (int y = h - 1; y >= 0; y--) {
      index = y * w;
      for (int x = w - 1; x >= 0; x--) {
        if (mask[index + x] == 1) { maskImg.setRGB(x, y, rgb); }
      }
    }
    return maskImg;
  }

  /**
   * A translucent image is kept without a copy, so later drawing into this layer also changes the
   * caller's image. Other images are converted to TYPE_INT_ARGB so transparent pixels are
   * possible.
   */
  private void applyImageAt(final BufferedImage img, final int x, final int y) {
    BufferedImage image = img;
    if (image.getTransparency() != BufferedImage.TRANSLUCENT) {
      image = ImUtils.convertType(image, BufferedImage.TYPE_INT_ARGB);
    }
    if (graphics != null) { graphics.dispose(); }
    this.width = image.getWidth(); this.height = image.getHeight();
    this.x = x; this.y = y;
    if (width  == 0) { width  = 1; }
    if (height == 0) { height = 1; }
    this.image = image;
    graphics = image.createGraphics();
    canvas.prepareGraphics(graphics);
    // The alpha-interpolation hint is set after prepareGraphics, so it wins over whatever that
    // call set.
    graphics.setRenderingHint(
        RenderingHints.KEY_ALPHA_INTERPOLATION,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
  }

  private void applyImage(final BufferedImage image) {
    applyImageAt(image, this.x, this.y);
  }

  final void setOpacity(final float opaqueness) {
    this.opacity = opaqueness;
  }

  final float getOpacity() {
    return this.opacity;
  }

  /**
   * Paints the shape white into the buffer, then uses SrcIn to draw the source only where that
   * white exists. offX,offY is the canvas position of buffer pixel (0,0). For example, bounds x=-5
   * with clipoffX=-5 give offX=0; bounds x=10 with clipoffX=0 give offX=10.
   */
  private void drawClipped(final BufferedImage src, final HShape s,
      final int clipoffX, final int clipoffY) {
    if (src == null || s == null) { return; }
    Graphics2D g = this.graphics;

    int w = this.width;
    int h = this.height;
    Rectangle b = s.getBounds();
    int offX = b.x - clipoffX;
    int offY = b.y - clipoffY;

    int x0 = Math.max(Math.max(0, b.x), offX);
    int y0 = Math.max(Math.max(0, b.y), offY);
    int x1 = Math.min(b.x + b.width,  offX + w);
    int y1 = Math.min(b.y + b.height, offY + h);

    x1 = Math.min(src.getWidth()  - 1, x1);
    y1 = Math.min(src.getHeight() - 1, y1);

    // Returns with the buffer untouched when the shape, the buffer window and the source do not
    // overlap.
    if (x1 < x0 || y1 < y0) { return; }

    Shape clip = s.getShape();
    // Moving the shape by -offX,-offY puts it into buffer coordinates.
    Shape clip2 = Geo.translate(clip, -offX, -offY);

    g.setColor(Color.white);
    g.fill(clip2);

    Composite comp = g.getComposite();
    g.setComposite(AlphaComposite.SrcIn);
    // The source window offX..offX+w maps one to one onto the buffer, without scaling.
    g.drawImage(src, 0, 0, w, h, offX, offY, offX + w, offY + h, null);
    g.setComposite(comp);
  }

  /**
   * Copies a source pixel into the buffer only where the mask pixel reads exactly as white RGB.
   * Mask coordinates below zero are skipped. The source is read at canvas coordinates rect.x + x
   * and rect.y + y.
   */
  private void copyMaskedPixels(final BufferedImage image, final Rectangle rect,
      final BufferedImage maskImage, final Rectangle bounds) {
    BufferedImage src = image;
    BufferedImage dst = this.image;
    if (maskImage == null || maskImage.getWidth() <= 0 || maskImage.getHeight() <= 0) { return; }
    int originX = rect.x - bounds.x;
    int originY = rect.y - bounds.y;
    int rowIndex = 0;
    int columnIndex = 0;
    int srcY = 0;
    int srcX = 0;
    int rgb = ImUtils.WHITE_RGB;
    for (int y = 0; y < rect.height; y++) {
      rowIndex = y + originY;
      srcY     = y + rect.y;
      for (int x = 0; x < rect.width; x++) {
        columnIndex = x + originX;
        if (columnIndex < 0 || rowIndex < 0) { continue; }
        srcX = x + rect.x;
        if (maskImage.getRGB(columnIndex, rowIndex) == rgb) {
          dst.setRGB(x, y, src.getRGB(srcX, srcY));
        }
      }
    }
  }

  /**
   * SrcIn keeps each pixel's alpha and replaces its colour with the paint, so transparent pixels
   * stay transparent.
   */
  private void fillWithPaint(final Paint p) {
    Graphics2D g = this.graphics;
    Composite comp = g.getComposite();
    g.setPaint(p);
    g.setComposite(AlphaComposite.SrcIn);
    g.fillRect(0, 0, width, height);
    g.setComposite(comp);
  }

  /**
   * Scans the whole buffer. A pixel counts as painted when its ARGB is not exactly 0, and it
   * becomes an edge point when a neighbour is outside the buffer or 0. Flags: 1 top, 2 right, 4
   * bottom, 8 left. For example, pixel (0,3) in a buffer at x=10 with shiftX=2 is stored at x=8
   * with flag 8.
   */
  final void computeEdgePoints() {
    int w = this.width;
    int h = this.height;
    int offX = this.x - this.shiftX;
    int offY = this.y - this.shiftY;
    BufferedImage image = this.image;
    edgePoints = null;

    int x, y;
    // Initial capacity is the buffer perimeter, the usual count of edge pixels.
    EdgePoints ep = new EdgePoints(new HashSet<>(w * 2 + h * 2));

    int px = 0;
    int ax, ay, bx, by;
    byte e;
    for (x = 0; x < w; x++) {
      for (y = 0; y < h; y++) {
        px = image.getRGB(x, y);
        if (px == 0) { continue; }

        ax = x - 1; bx = x + 1;
        ay = y - 1; by = y + 1;

        e = 0;  // no edge
        if (ay < 0 || image.getRGB(x, ay) == 0) { e |= 1; }  // top transparent
        if (bx >= w || image.getRGB(bx, y) == 0) { e |= 2; }  // right transparent
        if (by >= h || image.getRGB(x, by) == 0) { e |= 4; }  // bottom transparent
        if (ax < 0 || image.getRGB(ax, y) == 0) { e |= 8; }   // left transparent

        if (e != 0) { ep.add(new EdgePoints.EdgePoint(x + offX, y + offY, e)); }
      }
    }
    ep.edges = Geo.normalize(ep.edges);
    this.edgePoints = ep;
    // Scaled outline points were built from the old edges, so they are dropped.
    this.cache = null;
  }

  /**
   * Takes buffer-local coordinates; containsPoint below takes canvas coordinates.
   */
  final boolean hasPixelAt(final int x, final int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) { return false; }
    if (image.getRGB(x, y) == 0) { return false; }
    return true;
  }

  public final boolean containsPoint(final int px, final int py) {
    int x = px - this.x;
    int y = py - this.y;
    if (x < 0 || y < 0 || x >= width || y >= height) { return false; }
    int rgb = image.getRGB(x, y);
    return rgb != 0;
  }

  /**
   * Only position and shift change; pixels and edge points stay, and the outline follows through
   * the shift.
   */
  public final void moveBy(final int dx, final int dy) {
    if (dx != 0 || dy != 0) {
      this.x += dx; this.shiftX += dx;
      this.y += dy; this.shiftY += dy;
    }
  }

  public final int getShiftX() { return this.shiftX; }

  public final int getShiftY() { return this.shiftY; }

  public final boolean hasShift() {
    if (this.shiftX != 0 || this.shiftY != 0) { return true; }
    return false;
  }

  public final int getX() { return x; }

  public final int getY() { return y; }

  final void transform(final AffineTransform at, final BufferedImage image) {
    transformInto(at, this.image, image);
  }

  /**
   * Bicubic filtering softens alpha at the edges. The silhouette is transformed into a binary mask
   * the same way, and eraseUnmatched clears transformed pixels outside that mask, which keeps the
   * outline hard. With a null img the filter allocates the result.
   */
  final void transformInto(final AffineTransform at, final BufferedImage src, final BufferedImage img) {
    BufferedImage image = src;
    BufferedImage result = img;
    BufferedImage silhouette = ImUtils.toSilhouette(image);

    AffineTransformOp aff =
        new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
    BufferedImage transformed = aff.filter(image, result);
    int w = transformed.getWidth();
    int h = transformed.getHeight();
    BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);

    mask = aff.filter(silhouette, mask);

    ImUtils.eraseUnmatched(transformed, mask, 0, 0);

    ImUtils.TrimmedImageIncSection ci = ImUtils.trimTransparent(transformed);
    result = ci.image;
    // The trimmed image keeps its place: it moves by the margin cut off its left and top.
    applyImageAt(result, x + ci.bounds.x, y + ci.bounds.y);

    // Edges are rebuilt only for a layer that already had them.
    if (edgePoints != null) { computeEdgePoints(); }
  }

  /**
   * With crop, transparent margins are trimmed and the position moves by the trimmed left and top
   * margin; for example, trim bounds x=4 move the layer from x=20 to x=24.
   */
  final void replaceCropped(final BufferedImage image, final boolean crop) {
    BufferedImage img = null;
    if (crop) {
      ImUtils.TrimmedImageIncSection ci = ImUtils.trimTransparent(image);
      img = ci.image;
      applyImageAt(img, x + ci.bounds.x, y + ci.bounds.y);
    } else {
      applyImage(image);
    }

    if (edgePoints != null) { computeEdgePoints(); }
  }

  final void replaceImage(final BufferedImage image) {
    replaceImageAt(image, this.x, this.y);
  }

  final void replaceImageAt(final BufferedImage image, final int x, final int y) {
    applyImageAt(image, x, y);
    if (edgePoints != null) { computeEdgePoints(); }
  }

  @Override
  public final void paintOverlay(final BufferedImage renderedImage, final Graphics2D g) {
    drawAt(g, this.x, this.y);
  }

  /**
   * Draws relative to a target whose origin sits at canvas (x,y); for example, a layer at 120
   * drawn into a tile starting at 100 lands at 20.
   */
  @Override
  public final void paintWithOffset(final BufferedImage image, final Graphics2D g, final int x, final int y) {
    drawAt(g, this.x - x, this.y - y);
  }

  final void drawAtOrigin(final Graphics2D g) {
    drawAt(g, this.x, this.y);
  }

  /**
   * Opacity at or above 1 draws straight; between 0 and 1 it uses SRC_OVER with that alpha and
   * then restores the composite; at or below 0 nothing is drawn.
   */
  private void drawAt(final Graphics2D g, final int x, final int y) {
    if (!isVisible()) { return; }
    BufferedImage image = this.image;
    float f = opacity;
    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    if (f >= 1f) { g.drawImage(image, x, y, null); }
    else if (f > 0) {
      Composite comp = g.getComposite();
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
      g.drawImage(image, x, y, null);
      g.setComposite(comp);
    }
  }

  @Override
  public final void paintOverlayImage(final Graphics2D g, final BufferedImage image) {
    if (!isVisible()) { return; }

    // renderClip fills origin with the canvas position of the clipped result.
    int[] origin = new int[2];
    BufferedImage clip = renderClip(image, true, origin);
    if (clip != null) { g.drawImage(clip, origin[0], origin[1], null); }
  }

  /**
   * With clip false and opacity 1 it returns the layer buffer itself, not a copy. Otherwise the
   * canvas image img is drawn SRC_ATOP at alpha 1-opacity into a copy, so canvas pixels show only
   * where the layer has pixels. At opacity 0.25, the canvas covers those pixels at 75%.
   */
  final BufferedImage renderClip(final BufferedImage img, final boolean clip, final int[] origin) {
    BufferedImage clipped = null;

    if (!clip && opacity == 1f) { clipped = this.image; }
    else {
      // Clamps the window to img. For example, x=-3 with width 10 on a 100-wide image gives x=0
      // and w=7.
      int x = this.x < 0 ? 0 : this.x;
      int w = this.x < 0 ? this.width + this.x : width;
      if (x + w > img.getWidth()) { w = img.getWidth() - x; }

      int y = this.y < 0 ? 0 : this.y;
      int h = this.y < 0 ? this.height + this.y : height;
      if (y + h > img.getHeight()) { h = img.getHeight() - y; }

      // Reads as !clip || (w > 0 && h > 0); clipping with nothing visible returns null.
      if (!clip || w > 0 && h > 0) {
        int xx0 = 0, yy0 = 0;
        BufferedImage target;
        if (clip) {
          target = ImUtils.crop(this.image, new Rectangle(x - this.x, y - this.y, w, h));
          origin[0] = x;  origin[1] = y;
        }
        else {
          target = ImUtils.copyOf(this.image);
          xx0 = x - this.x;
          yy0 = y - this.y;
        }
        Graphics2D g1 = target.createGraphics();
        g1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g1.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1f - this.opacity));
        g1.drawImage(img, xx0, yy0, xx0 + w, yy0 + h,
            x, y, x + w, y + h, null);
        g1.dispose();

        clipped = target;
      }
    }

    return clipped;
  }

  /**
   * Returns the layer buffer unchanged when it does not overlap img. Otherwise it builds a
   * layer-sized image from img shifted by the negative position, draws the buffer over it at the
   * layer opacity, and erases pixels wherever the buffer is transparent.
   */
  final BufferedImage blendOver(final BufferedImage img) {
    BufferedImage ret = null;
    BufferedImage image = img;

    int x0 = this.x; int y0 = this.y;
    if (x0 < 0) { x0 = 0; }
    int x = x0;
    int w = this.x < 0 ? this.width + this.x : width;
    if (x + w > image.getWidth()) { w = image.getWidth() - x; }

    if (y0 < 0) { y0 = 0; }
    int y = y0;
    int h = this.y < 0 ? this.height + this.y : height;
    if (y + h > image.getHeight()) { h = image.getHeight() - y; }
    ret = this.image;

    if (w > 0 && h > 0) {
      Graphics2D[] g = new Graphics2D[1];
      ret = ImUtils.drawLayer(this.image.getWidth(), this.image.getHeight(), img, -this.x, -this.y, g, true, 1, null, null);
      g[0].setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      g[0].setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
      g[0].drawImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), null);
      g[0].dispose();
      ImUtils.eraseWhereTransparent(ret, this.image, 0, 0);
    }
    return ret;
  }

  /**
   * Canvas coordinates of the buffer, including any shift from moveBy.
   */
  public final Rectangle getBounds() { return new Rectangle(x, y, width, height); }

  // Draws the animated dashed outline along the edge points, caching the scaled points per zoom level.
  @Override
  public final void paintGhostOutline(final Graphics2D g, final float scale, final Rectangle imVisRect,
      final Rectangle visRect, final Rectangle clipRect) {
    int edgePointsSize = edgePoints.size();

    if (edgePointsSize <= 0) { return; }
    // Very small scales are skipped; dividing the view by such a scale would give huge image
    // rectangles.
    if (scale < 0.001f) { return; }
    boolean updatePhase = false;
    Rectangle b = getBounds();
    Rectangle br = clipRect.intersection(b);
    if (br.width <= 0 || br.height <= 0) { return; }

    long t = System.currentTimeMillis();
    // Whether the phase advances is decided here but applied only after drawing, so each frame
    // uses one phase.
    if (t - this.lastTickMillis >= 200) { updatePhase = true; }

    int shiftX = this.shiftX;
    int shiftY = this.shiftY;

    GhostLinePointsCacheAtCurrentZoom cc = this.cache;

    boolean cacheIsValid = true;
    int offX = 0, offY = 0;
    // The cache is reused only at the same scale and when its bounds, moved by the shift change
    // since caching, still hold the visible part. For example, caching at shiftX 0 and painting at
    // shiftX 5 move both bounds and points 5 image pixels right.
    if (cc == null || cc.scale != scale) { cacheIsValid = false; }
    else {
      Rectangle dr = cc.bounds;
      offX = shiftX - cc.shiftX;
      offY = shiftY - cc.shiftY;

      if (offX != 0 || offY != 0) {
        dr = new Rectangle(dr.x + offX, dr.y + offY, dr.width, dr.height);
      }
      if (!dr.contains(br)) { cacheIsValid = false; }
    }

    if (!cacheIsValid) {
      // Converts the view from screen pixels to image pixels. For example, visRect x=100,
      // width=200 at scale 2 give xMin=50, xMax=150 and width 101.
      int xMin = (int)Math.floor((visRect.x) / scale);
      int yMin = (int)Math.floor((visRect.y) / scale);
      int xMax = (int)Math.ceil((visRect.x + visRect.width  - 1) / scale);
      int yMax = (int)Math.ceil((visRect.y + visRect.height - 1) / scale);

      Rectangle vr = new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
      if (vr.width <= 0 || vr.height <= 0) { return; }

      boolean leftOut   = b.x < vr.x;
      boolean topOut    = b.y < vr.y;
      boolean rightOut  = b.x + b.width  > vr.x + vr.width;
      boolean bottomOut = b.y + b.height > vr.y + vr.height;

      // When the layer goes past the view on a side, the cached region grows by half the view on
      // that side, so small scrolls can reuse it; a 101-wide view grows by 51.
      if (leftOut || topOut || rightOut || bottomOut) {
        int expand = (int)Math.ceil(vr.width * 0.5);
        int expandY = (int)Math.ceil(vr.height * 0.5);
        int vXmin = vr.x; int vYmin = vr.y;
        int vXmax = vr.x + vr.width  - 1; int vYmax = vr.y + vr.height - 1;

        if (leftOut)   { vXmin -= expand; }
        if (topOut)    { vYmin -= expandY; }
        if (rightOut)  { vXmax += expand; }
        if (bottomOut) { vYmax += expandY; }
        vr = new Rectangle(vXmin, vYmin, vXmax - vXmin + 1, vYmax - vYmin + 1);
      }

      Rectangle cr = vr.intersection(b);
      if (cr.width <= 0 || cr.height <= 0) { return; }

      cc = new GhostLinePointsCacheAtCurrentZoom(scale, cr, shiftX, shiftY);

      // The capacity is an estimate of the scaled point count. A LinkedHashSet keeps insertion
      // order for the dash sequence and drops repeated points.
      cc.points = new LinkedHashSet<Point>((int)(edgePoints.size() * scale * 1.6f * 1.333333333f), 0.75f);

      float adjustedZoom = scale;
      // Above scale 3 the margin grows faster; for example, scale 4 gives adjustedZoom 6 and
      // margin 7.
      if (scale >= 3.0f) {
        adjustedZoom = (float)(scale * 1.5);
      }

      float margin = 1.0f + adjustedZoom;

      // Screen-space window for the cached points; the far sides get twice the margin.
      int minPx = Math.round(cr.x * scale - margin);
      int minPy = Math.round(cr.y * scale - margin);
      int maxPx = Math.round((cr.x + cr.width  - 1) * scale + margin*2);
      int maxPy = Math.round((cr.y + cr.height - 1) * scale + margin*2);
      int lastPx = Integer.MIN_VALUE;
      int lastPy = Integer.MIN_VALUE;
      int px, py;

      // At or below scale 1, each edge point maps to one screen pixel, and a repeat of the point
      // just added is skipped.
      if (scale <= 1f) {
        Iterator iterator = edgePoints.iterator();
        while (iterator.hasNext()) {
          EdgePoints.EdgePoint pp = (EdgePoints.EdgePoint) iterator.next();
          int ux = pp.x + shiftX, uy = pp.y + shiftY;
          px = Math.round(ux * scale);
          py = Math.round(uy * scale);

          if (px < minPx || px > maxPx || py < minPy || py > maxPy) { continue; }
          if (px == lastPx && py == lastPy) { continue; }
          cc.points.add(new Point(px, py));
          lastPx = px; lastPy = py;
        }
        this.cache = cc;
      } else {
        Iterator iterator = edgePoints.iterator();
        while (iterator.hasNext()) {
          EdgePoints.EdgePoint pp = (EdgePoints.EdgePoint) iterator.next();
          int ux = pp.x + shiftX, uy = pp.y + shiftY;
          int sx = Math.round((ux)     * scale);
          int sy = Math.round((uy)     * scale);
          int ex = Math.round((ux + 1) * scale);
          int ey = Math.round((uy + 1) * scale);
          int distX = ex - sx + 1;
          byte edge = pp.sides;

          if ((edge & 1) == 1) {
            for (int qx = sx, max = sx + distX; qx < max; qx++) {
              int qy = sy;
              if (qx < minPx || qx > maxPx || qy < minPy || qy > maxPy) { continue; }
              if (qx == lastPx && qy == lastPy) { continue; }
              cc.points.add(new Point(qx, qy));
              lastPx = qx; lastPy = qy;
            }
          }

          if ((edge & 2) == 2) {
            for (int qy = sy, max = sy + distX; qy < max; qy++) {
              int qx = ex;
              if (qx < minPx || qx > maxPx || qy < minPy || qy > maxPy) { continue; }
              if (qx == lastPx && qy == lastPy) { continue; }
              cc.points.add(new Point(qx, qy));
              lastPx = qx; lastPy = qy;
            }
          }

          if ((edge & 4) == 4) {
            for (int qx = sx, max = sx + distX; qx < max; qx++) {
              int qy = ey;
              if (qx < minPx || qx > maxPx || qy < minPy || qy > maxPy) { continue; }
              if (qx == lastPx && qy == lastPy) { continue; }
              cc.points.add(new Point(qx, qy));
              lastPx = qx; lastPy = qy;
            }
          }

          if ((edge & 8) == 8) {
            for (int qy = sy, max = sy + distX; qy < max; qy++) {
              int qx = sx;
              if (qx < minPx || qx > maxPx || qy < minPy || qy > maxPy) { continue; }
              if (qx == lastPx && qy == lastPy) { continue; }
              cc.points.add(new Point(qx, qy));
              lastPx = qx; lastPy = qy;
            }
          }
        }
        this.cache = cc;
      }
    }

    LinkedHashSet points = cc.points;

    // Only points inside imVisRect are drawn, but every point advances dIdx, so the dashes keep
    // their place along the outline as the view scrolls.
    int bX0 = imVisRect.x; int bY0 = imVisRect.y;
    int bX1 = bX0 + imVisRect.width - 1;
    int bY1 = bY0 + imVisRect.height - 1;

    // Shift change since caching, turned into screen pixels.
    offX = Math.round(offX * scale);
    offY = Math.round(offY * scale);

    int dIdx = 0;
    Point pt;
    int px, py;
    int seg = 0;

    Color c0 = DARK_COLOR;
    Color c1 = LIGHT_COLOR;
    // None yet, so the first point sets the colour, dark or light.
    Color curColor = null;

    for (Iterator iter = points.iterator(); iter.hasNext();) {
      pt = (Point)iter.next();
      px = pt.x + offX;
      py = pt.y + offY;

      if (px >= bX0 && px <= bX1 && py >= bY0 && py <= bY1) {
        // The pattern repeats every 20 points: seg 0 to 10 dark, 11 to 19 light. For example, dIdx
        // 5 with phase 8 gives seg 13, which is light.
        seg = (dIdx + this.dashPhase) % 20;
        Color col = seg > 10 ? c1 : c0;
        // The colour is set only when it changes.
        if (curColor != col) {
          curColor = col;
          g.setColor(curColor);
        }

        // A line with equal ends draws one pixel.
        g.drawLine(px, py, px, py);
      }

      dIdx++;
    }

    if (updatePhase) {
      // A step of 2 moves the dashes 2 points along the outline; only the phase modulo 20 affects
      // the pattern.
      this.dashPhase = (this.dashPhase + 2) % Integer.MAX_VALUE;
      this.lastTickMillis = System.currentTimeMillis();
    }
  }

  final boolean isEmpty() { return this.empty; }

  @Override
  public final boolean isShape() { return false; }

  @Override
  public final boolean isFinished() { return this.finished; }

  public final void markFinished() { this.finished = true; }

  /**
   * Captures geometry and flags only; pixels go separately to the restoring constructor.
   */
  final ImageGraphicOverlayData snapshot() {
    return new ImageGraphicOverlayData(this);
  }

  final BufferedImage getImage() { return this.image; }

  final Graphics2D getGraphics() { return this.graphics; }

  /**
   * SrcAtop draws the image only over pixels the layer already has, keeping the layer's alpha
   * shape; it is placed at buffer (0,0).
   */
  final void overlayImage(final Image image) {
    if (image != null) {
      Graphics2D g = this.graphics;
      Composite comp = g.getComposite();
      g.setComposite(AlphaComposite.SrcAtop);
      g.drawImage(image, 0, 0, null);
      g.setComposite(comp);
    }
  }

  /**
   * With offsets 0 and an image at least as large as the buffer, the buffer becomes a copy of the
   * image. Otherwise the buffer is resized to the image and only its nonzero pixels are copied at
   * the offset. Edge points are always recomputed.
   */
  private void drawImageAt(final BufferedImage image, final int xOffset, final int yOffset) {
    if (image.getTransparency() != BufferedImage.TRANSLUCENT) {
      throw new IllegalArgumentException("Expected image type to be Translucent");
    }

    if (image != null) {
      int w = image.getWidth();
      int h = image.getHeight();

      boolean plainCopy = xOffset == 0 && yOffset == 0 && w >= this.width && h >= this.height;
      if (plainCopy) { applyImage(ImUtils.copyOf(image)); }
      else {
        resizeBuffer(w, h);

        int rgb;
        int x1;
        BufferedImage buffer = this.image;

        for (int x = 0; x < w; x++) {
          x1 = x + xOffset;
          for (int y = 0; y < h; y++) {
            int y0 = y + yOffset;
            rgb = image.getRGB(x, y);
            if (rgb != 0) {
              buffer.setRGB(x1, y0, image.getRGB(x, y));
            }
          }
        }
      }
    }
    computeEdgePoints();
  }

  final void restoreState(final ImageGraphicOverlayData det, final BufferedImage image,
      final int fileWidth, final int fileHeight) {
    this.x = det.x; this.y = det.y;
    this.shiftX = det.shiftX; this.shiftY = det.shiftY;
    // The saved size is set before drawImageAt, so its plain-copy test compares the image against
    // the saved size.
    this.width = det.width; this.height = det.height;
    this.finished = det.finished;
    // The image fills the buffer from its origin; the file size is no draw offset.
    drawImageAt(image, 0, 0);
  }

  final boolean isBlank() {
    // Defers entirely to ImUtils.hasSemiTransparent on the buffer.
    return !ImUtils.hasSemiTransparent(this.image);
  }

  /**
   * Releases only the graphics; it can run more than once because the field is set to null.
   */
  final void dispose() {
    if (graphics != null) { graphics.dispose(); graphics = null; }
  }

  @Override
  protected final void finalize() throws Throwable {
    try { dispose(); } finally {
      super.finalize();
    }
  }

  /**
   * Stops at the first pixel whose ARGB is not exactly 0, scanning from the bottom-right.
   */
  private static boolean hasVisiblePixels(final ImGraphOvrl ov) {
    if (ov == null || ov.image == null) { return false; }
    BufferedImage image = ov.image;
    int rgb = 0;
    int w = image.getWidth() - 1;
    int h = image.getHeight() - 1;

    for (int x = w; x >= 0; x--) {
      for (int y = h; y >= 0; y--) {
        rgb = image.getRGB(x, y);
        if (rgb != 0) { return true; }
      }
    }
    return false;
  }

  /**
   * Counts pixels whose ARGB is not exactly 0, using the same test as hasVisiblePixels.
   */
  static int countVisiblePixels(final ImGraphOvrl ov) {
    int count = 0;
    if (ov == null || ov.image == null) { return count; }
    BufferedImage image = ov.image;
    int rgb = 0;
    int w = image.getWidth() - 1;
    int h = image.getHeight() - 1;

    for (int x = w; x >= 0; x--) {
      for (int y = h; y >= 0; y--) {
        rgb = image.getRGB(x, y);
        if (rgb != 0) { count++; }
      }
    }
    return count;
  }

  @Override
  public final boolean isAnimating() {
    // True only after an outline has been cached on a ready layer; computeEdgePoints clears the
    // cache, so animation stops until the outline is painted again.
    if (this.cache == null || !this.ready) { return false; }
    return true;
  }

  /** Nothing to do per frame: painting moves the dashes on, so a redraw is all it needs. */
  public final boolean advanceFrame() {
    return isAnimating();
  }

  @Override
  public final void setReady(final boolean ready) {
    // Kept locally as well, since isReady reads this field rather than the superclass.
    this.ready = ready;
    super.setReady(ready);
  }

  @Override
  public final boolean isReady() {
    return ready;
  }

  // Outline points scaled for one zoom level, valid for the given bounds and shift.
  private static final class GhostLinePointsCacheAtCurrentZoom {
    /**
     * Compared with == against the paint scale, so any zoom change rebuilds the points.
     */
    final float scale;
    /**
     * Image-pixel region the points cover, at the shift stored below.
     */
    final Rectangle bounds;
    final int shiftX;
    final int shiftY;
    /**
     * Screen-pixel points in drawing order.
     */
    LinkedHashSet<Point> points;

    GhostLinePointsCacheAtCurrentZoom(final float scale, final Rectangle bounds, final int shiftX, final int shiftY) {
      this.scale = scale;
      this.bounds = bounds;
      this.shiftX = shiftX;
      this.shiftY = shiftY;
    }
  }

  /**
   * Value copy of a layer's position, shift, size and finished flag, without its pixels.
   */
  static final class ImageGraphicOverlayData {
    final int x;
    final int y;
    final int shiftX;
    final int shiftY;
    final int width;
    final int height;
    final boolean finished;

    ImageGraphicOverlayData(final ImGraphOvrl ov) {
      this.x = ov.x;
      this.y = ov.y;
      this.shiftX = ov.shiftX;
      this.shiftY = ov.shiftY;
      this.width = ov.width;
      this.height = ov.height;
      this.finished = ov.finished;
    }
  }
}
