package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

/**
 * Shape wrapper that stores a shape, its {@link Rectangle} bounds and an optional
 * shape mask.
 */
final class HShape
  {
  private Shape shape;
  private Rectangle bounds;
  private boolean hasMask;
  private BufferedImage mask;
  private int maskX;
  private int maskY;
  /**
   * Creates a shape wrapper for the specified shape.  With hasMask set to true, a mask
   * with the same bounds as the shape is created and used for containment tests.
   */
  HShape(final Shape shape, final boolean hasMask, boolean optimise)
    {
    this.shape = shape;
    final Rectangle shapeBounds = shape.getBounds();
    this.bounds = shapeBounds;
    // Only polygons are optimised. Stored bounds are the original polygon's bounds grown by 1 in
    // width and height, whatever simplification does to the shape.
    if (optimise && shape instanceof Polygon)
      {
      Rectangle bounds;
      this.shape = Geo.simplify(shape);
      bounds = this.shape.getBounds();
      /* Polygon bounds are enlarged by one pixel in each direction. */
      this.bounds = new Rectangle(shapeBounds.x, shapeBounds.y,
          shapeBounds.width + 1, shapeBounds.height + 1);
      boolean widthCollapsed = false;
      boolean heightCollapsed = false;
      // Reference comparison: a new object means Geo.simplify changed the polygon. An axis that
      // collapsed to size 1 is not expanded, and if both collapsed the simplified shape is kept as
      // is.
      if (this.shape != shape)
        {
        /* Polygon was simplified: check whether a side collapsed to dimension=1. */
        widthCollapsed = shapeBounds.width != 1 && bounds.width == 1;
        heightCollapsed = shapeBounds.height != 1 && bounds.height == 1;
        }
      else
        {
        this.shape = Geo.normalize(this.shape);
        }
      if (widthCollapsed && heightCollapsed)
        {
        }
      else if (widthCollapsed)
        {
        this.shape = Geo.expand(this.shape, false, true, PathIterator.WIND_EVEN_ODD);
        }
      else if (heightCollapsed)
        {
        this.shape = Geo.expand(this.shape, true, false, PathIterator.WIND_EVEN_ODD);
        }
      else
        {
        this.shape = Geo.expand(this.shape, true, true, PathIterator.WIND_EVEN_ODD);
        }
      }
    // When the bounds are empty, no mask is built and contains() falls back to shape.contains.
    if (hasMask && this.bounds.width > 0 && this.bounds.height > 0)
      {
      final Rectangle bounds;
      this.hasMask = true;
      final int w = this.bounds.width;
      final int h = this.bounds.height; 
      this.mask = new BufferedImage(w, h,
          BufferedImage.TYPE_BYTE_BINARY);
      final Graphics2D g = this.mask.createGraphics();
      /* Shift the mask so that the X/Y offsets will be internal to the shape mask
       * (therefore subtracting bounds.x/y to the mask x,y offsets).
       */
      this.maskX = -(bounds = this.bounds).x;
      // The offset makes the bounds corner mask pixel (0, 0). With bounds.x = 10, point x = 12
      // reads mask column 2.
      this.maskY = -bounds.y;
      g.translate(this.maskX, this.maskY);
      g.fill(this.shape);
      g.dispose();
      }
    }
  /**
   * Determines whether the specified point is within this shape.
   */
  final boolean contains(int x, int y)
    {
    // Must come before the mask lookup: the mask is exactly bounds-sized, so a point outside would
    // index past it.
    if (!this.bounds.contains(x, y))
      {
      return false;
      }
    if (this.hasMask)
      {
      if (this.mask.getRGB(x + this.maskX, y + this.maskY) != ImUtils.EMPTY_PIXEL)
        {
        return true;
        }
      return false;
      }
    if (this.shape.contains(x, y))
      {
      return true;
      }
    return false;
    }
  /**
   * Returns the bounds of this shape.
   * <p>
   * Note: It is recommended that this bounds object not be changed.
   */
  final Rectangle getBounds()
    {
    return this.bounds;
    }
  /**
   * Translates this shape's origin position by the specified deltas, x and y.
   */
  final void translate(int x, int y)
    {
    this.shape = Geo.translate(shape, x, y);
    // bounds is moved in place, so a Rectangle obtained earlier from getBounds moves too.
    this.bounds.translate(x, y);
    if (this.hasMask)
      {
      this.maskX -= x;
      this.maskY -= y;
      }
    }
  /**
   * Returns the area the shape encloses.
   */
  final Area getArea()
    {
    return new Area(this.shape);
    }
  /**
   * Returns a reference to the wrapped shape.
   */
  final Shape getShape()
    {
    return this.shape;
    }
  }
