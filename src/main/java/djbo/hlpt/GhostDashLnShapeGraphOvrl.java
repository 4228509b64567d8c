/*
 * Draws a shape over the canvas as two dashed strokes in two colours, scaled by the canvas zoom,
 * with optional vertex markers kept in step with the shape's points. The point editing methods
 * cast the shape to Polygon, while setShape accepts any Shape and rebuilds the markers from its
 * path. Each change to the shape clears the cached scaled shape, and all of them except translate,
 * which moves the hit shape in place, also clear the hit shape; paintOverlay and containsPoint
 * rebuild these caches when next needed. translate adds to an offset that createHitShape can
 * subtract again, and setShape resets that offset to zero. advanceFrame shifts the two colours
 * while animation flags are set.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class GhostDashLnShapeGraphOvrl extends AbstractGraphOvrl implements Animatable {
  private int offsetX;
  private int offsetY;
  private Shape shape;
  private Shape scaledShape;
  /**
   * Negative start value never equals a zoom that reaches the cache check, because paintOverlay
   * returns early for zoom of zero or below.
   */
  private float scaledShapeScale = -1f;
  private HShape hitShape;
  private Color strokeColor = new Color(0, 0, 0, 230);
  private Color altColor = new Color(255, 255, 255, 230);
  private final BasicStroke dashStroke;
  private final BasicStroke altDashStroke;
  private final boolean closed;
  /**
   * Bit 2 cycles the hue of the stroke colour, 4 pulses its brightness, 8 and 16 do the same for
   * the alternate colour; any nonzero value counts as animating.
   */
  private int animFlags = 0;
  /**
   * One entry per colour, true while its brightness is rising; allocated by setAnimFlags before
   * advanceFrame can touch it.
   */
  private boolean[] pulseDirections;
  /**
   * Null while markers are off; otherwise holds one marker per vertex, in vertex order, so list
   * indexes match point indexes.
   */
  private List pointMarkers;
  private double pointSize = 18.0d;
  private byte pointStyle;

  GhostDashLnShapeGraphOvrl(ImCanv canvas, boolean closed) {
    this(canvas, 10, 1f, closed);
  }

  /**
   * Equal dash and gap of dashLen, e.g. 10 gives 10 drawn, 10 skipped, with the second stroke
   * starting in the gap.
   */
  GhostDashLnShapeGraphOvrl(ImCanv canvas, int dashLen, float width, boolean closed) {
    super(canvas);
    this.closed = closed;
    final float[] dashes = new float[]{dashLen, dashLen};
    dashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dashes, 0f);
    // the second stroke is shifted by one dash so it fills the gaps of the first
    altDashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dashes, dashes[0]);
  }

  /**
   * A null dash array gives a solid first stroke and no second stroke at all.
   */
  GhostDashLnShapeGraphOvrl(ImCanv canvas, float[] dashes, float width, boolean closed) {
    super(canvas);
    this.closed = closed;
    dashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dashes, 0f);
    if (dashes == null) {
      altDashStroke = null;
    } else {
      // The alternate pattern is the given one rotated left by one entry, e.g. {6, 2, 3, 4}
      // becomes {2, 3, 4, 6}, with phase the sum of the entries after the first (here 9), so it
      // starts in its last entry, the gap dashes[0], and its dashes fall in the gaps of the first.
      final float[] altDashes = new float[dashes.length];
      float altPhase = 0f;
      for (int i = 1; i < dashes.length; i++) altPhase += altDashes[i - 1] = dashes[i];
      altDashes[dashes.length - 1] = dashes[0];
      // Meant for an even number of entries; with an odd number the dashes and gaps swap each
      // round and the two patterns do not interleave.
      altDashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, altDashes, altPhase);
    }
  }

  final void setStrokeColor(Color c) {
    strokeColor = c;
  }

  final void setAltColor(Color c) {
    altColor = c;
  }

  @Override
  public final void paintOverlay(BufferedImage img, Graphics2D g2) {
    float scale = canvas.getZoom();
    if (scale <= 0) return;
    // The local starts as the unscaled shape, which is drawn as it is at zoom 1.
    Shape scaledShape = shape;
    if (scaledShape == null) return;
    if (scale != 1f) {
      // the scaled shape is cached until the zoom or the shape changes
      if (this.scaledShape == null || scaledShapeScale != scale) {
        this.scaledShape = null;
        // Closed shapes are first rebuilt through HShape, and the result is what gets scaled and
        // cached.
        if (closed) scaledShape = new HShape(scaledShape, false, closed).getShape();
        scaledShape = Geo.transform(scaledShape, AffineTransform.getScaleInstance(scale, scale), null);
        this.scaledShape = scaledShape;
        scaledShapeScale = scale;
      } else {
        scaledShape = this.scaledShape;
      }
    }
    // The caller's stroke is put back afterwards so later painting on the same graphics is not
    // dashed.
    final Stroke origStroke = g2.getStroke();
    g2.setColor(strokeColor);
    g2.setStroke(dashStroke);
    g2.draw(scaledShape);
    if (altDashStroke != null) {
      g2.setColor(altColor);
      g2.setStroke(altDashStroke);
      g2.draw(scaledShape);
    }
    g2.setStroke(origStroke);
    if (pointMarkers != null) {
      // Markers are painted after the dashes so they sit on top of the line.
      for (GhostPointMarkerGraphOvrl o : (List<GhostPointMarkerGraphOvrl>) pointMarkers) o.paintOverlay(null, g2);
    }
  }

  /**
   * Needs the shape to be a Polygon; the new marker is centred on the unscaled vertex and appended
   * so it keeps the index of its point.
   */
  final void addPoint(int x, int y) {
    ((Polygon) shape).addPoint(x, y);
    hitShape = null;
    scaledShape = null;
    if (pointMarkers == null) return;
    GhostPointMarkerGraphOvrl marker;
    (marker = new GhostPointMarkerGraphOvrl(canvas, pointStyle, pointSize)).setStyle(getPointStyle());
    marker.setCenter(new Point2D.Double(x, y));
    pointMarkers.add(marker);
  }

  /**
   * Returns null and changes nothing when the polygon has no points.
   */
  final Point removeLastPoint() {
    final Polygon poly = (Polygon) shape;
    int pointCount;
    if ((pointCount = poly.npoints) > 0) {
      // The last point and its marker are removed; the old arrays still hold the returned point.
      if (pointMarkers != null && !pointMarkers.isEmpty()) pointMarkers.remove(pointMarkers.size() - 1);
      shape = new Polygon(poly.xpoints, poly.ypoints, pointCount - 1);
      hitShape = null;
      scaledShape = null;
      return new Point(poly.xpoints[pointCount - 1], poly.ypoints[pointCount - 1]);
    } else {
      return null;
    }
  }

  final int getPointCount() {
    return ((Polygon) shape).npoints;
  }

  /**
   * With an empty polygon or num of zero or below nothing changes, not even the caches.
   */
  final void removePoints(int num) {
    final Polygon p = (Polygon) shape;
    int npoints;
    if ((npoints = p.npoints) > 0 && num > 0) {
      // Removing all points or more empties the polygon in place, and drops all markers.
      if (num >= npoints) {
        p.reset();
        if (pointMarkers != null) pointMarkers.clear();
      } else {
        // E.g. 5 points and num 2 keep the first 3 points, and the loop below drops markers at
        // indexes 4 and 3.
        shape = new Polygon(p.xpoints, p.ypoints, npoints - num);
        if (pointMarkers != null) {
          // Removes the markers from the last down to index npoints - num, the markers of the
          // last num points the polygon drops.
          for (int i = pointMarkers.size() - 1; i >= npoints - num; i--) pointMarkers.remove(i);
        }
      }
    } else
      return;
    hitShape = null;
    scaledShape = null;
  }

  /**
   * With includeOffset the accumulated translation is subtracted, giving the shape where it was at
   * the last setShape; returns null when there is no shape or the HShape's area is empty.
   */
  final HShape createHitShape(boolean includeOffset, boolean forHitTest) {
    Shape shape = includeOffset ? getOffsetShape() : this.shape;
    if (shape == null) return null;
    final HShape hShape = new HShape(shape, forHitTest, closed);
    if (hShape.getArea().isEmpty()) return null;
    return hShape;
  }

  public final Rectangle getBounds() {
    if (shape == null) {
      // A negative width and height mark the bounds as empty when there is no shape.
      return new Rectangle(0, 0, -1, -1);
    } else {
      return Geo.adjustBounds(shape.getBounds());
    }
  }

  private Shape translatedShape(int transX, int transY) {
    Shape s;
    if ((s = shape) == null) return null;
    return Geo.translate(s, transX, transY);
  }

  private Shape getOffsetShape() {
    return translatedShape(-offsetX, -offsetY);
  }

  /**
   * Markers are rebuilt from the path, one at the first coordinate pair of each non-close segment;
   * for a square traced as a move, three lines and a close that gives 4 markers.
   */
  final void setShape(Shape shape) {
    this.shape = shape;
    if (pointMarkers != null) {
      pointMarkers.clear();
      if (shape != null) {
        final PathIterator i = shape.getPathIterator(null);
        double[] coords = new double[6];
        GhostPointMarkerGraphOvrl marker;
        if (!i.isDone()) {
          // Start values that differ from usual coordinates, so a path with only a move keeps its
          // single marker.
          double lastX = Double.MIN_VALUE;
          double lastY = Double.MIN_VALUE;
          i.currentSegment(coords);
          double firstX = coords[0];
          double firstY = coords[1];
          marker = new GhostPointMarkerGraphOvrl(canvas, pointStyle, pointSize);
          marker.setStyle(getPointStyle());
          marker.setCenter(new Point2D.Double(firstX, firstY));
          pointMarkers.add(marker);
          i.next();
          while (!i.isDone()) {
            // A close segment has no coordinates of its own (coords still hold the last point).
            if (i.currentSegment(coords) == PathIterator.SEG_CLOSE) {
              i.next();
              continue;
            }
            lastX = coords[0];
            lastY = coords[1];
            marker = new GhostPointMarkerGraphOvrl(canvas, pointStyle, pointSize);
            marker.setStyle(getPointStyle());
            marker.setCenter(new Point2D.Double(lastX, lastY));
            pointMarkers.add(marker);
            i.next();
          }
          // a closing segment back to the start gets no extra marker
          if (lastX == firstX && lastY == firstY) pointMarkers.remove(pointMarkers.size() - 1);
        }
      }
    }
    hitShape = null;
    scaledShape = null;
    // The new shape becomes the reference position for getOffsetShape.
    offsetX = 0;
    offsetY = 0;
  }

  /** The style the vertex markers are drawn in (1 square, otherwise round). */
  final byte getPointStyle() {
    return pointStyle;
  }

  final Shape getOutlineShape() {
    return Geo.toOutline(shape);
  }

  /**
   * Does nothing with no shape or a zero move; the cached hit shape is moved in place rather than
   * rebuilt, and every marker moves by the same amount.
   */
  public final void translate(int x, int y) {
    if (shape == null || (x == 0 && y == 0)) return;
    offsetX += x;
    offsetY += y;
    shape = Geo.translate(shape, x, y);
    if (hitShape != null) hitShape.translate(x, y);
    scaledShape = null;
    if (pointMarkers == null) return;
    for (GhostPointMarkerGraphOvrl o : (List<GhostPointMarkerGraphOvrl>) pointMarkers) o.translate(x, y);
  }

  /**
   * The hit shape is built for hit testing on first use and reused until the shape changes; x and
   * y are in unscaled shape coordinates.
   */
  final boolean containsPoint(int x, int y) {
    if (shape == null) return false;
    if (hitShape == null) hitShape = new HShape(shape, true, closed);
    return hitShape.contains(x, y);
  }

  final Point snapPointToShape(int x, int y, Rectangle tolerance) {
    return Geo.snapToShape(new Point(x, y), shape, tolerance);
  }

  @Override
  public final boolean isDrawable() {
    return true;
  }

  @Override
  public final void paintOverlayImage(Graphics2D g2, BufferedImage overlay) {
    System.err.println("Unsupported call to " + getClass().getName() + " paintOverlayImageToGraphicsWithoutEffectingUnderlyingImage");
  }

  @Override
  public final void paintWithOffset(BufferedImage img, Graphics2D g2, int transX, int transY) {
    System.err.println("Unsupported call to " + getClass().getName() + " paintGraphicWithOffset");
  }

  final List getPointMarkers() {
    return pointMarkers;
  }

  /**
   * Adds this overlay and then its markers, skipping any already in the list, so repeated calls do
   * not duplicate entries.
   */
  final void collectOverlays(List overlays) {
    if (overlays == null) return;
    if (!overlays.contains(this)) overlays.add(this);
    if (pointMarkers == null) return;
    GhostPointMarkerGraphOvrl marker;
    for (Object pointMarker : pointMarkers) if (!overlays.contains(marker = (GhostPointMarkerGraphOvrl) pointMarker)) overlays.add(marker);
  }

  /**
   * Size and style apply only to markers created afterwards; when markers are already on, the
   * existing ones are kept, and switching on with a shape present rebuilds them through setShape,
   * which also resets the offset and caches.
   */
  final void configurePointMarkers(boolean on, double size, byte style) {
    pointSize = size;
    pointStyle = style;
    if (on) {
      if (pointMarkers == null) {
        pointMarkers = new ArrayList();
        if (shape != null) setShape(shape);
      }
    } else pointMarkers = null;
  }

  /**
   * Returns the index of the first marker whose area holds the point, or null when none does or
   * markers are off.
   */
  final Integer findPointIndex(double x, double y) {
    List pointMarkers;
    if ((pointMarkers = this.pointMarkers) != null) {
      for (int i = 0; i < pointMarkers.size(); i++) {
        if (((GhostPointMarkerGraphOvrl) pointMarkers.get(i)).containsPoint(x, y)) return i;
      }
    }
    return null;
  }

  @Override
  public final boolean isAnimating() {
    if (animFlags != 0) return true;
    else return false;
  }

  @Override
  public final boolean advanceFrame() {
    if (isAnimating()) {
      final boolean anim0Hue;
      final boolean anim0Light;
      final boolean anim1Hue;
      final boolean anim1Light;
      anim0Hue = (animFlags & 2) == 2;
      anim0Light = (animFlags & 4) == 4;
      anim1Hue = (animFlags & 8) == 8;
      anim1Light = (animFlags & 16) == 16;
      if (anim0Hue || anim0Light) shiftColor(0, anim0Hue, anim0Light);
      if (anim1Hue || anim1Light) shiftColor(1, anim1Hue, anim1Light);
      return true;
    }
    return false;
  }

  // cycles the hue and/or pulses the brightness of one of the two dash colours
  private void shiftColor(int phase, boolean hue, boolean brightness) {
    final Color c = phase == 0 ? strokeColor : altColor;
    final float[] hsv = new float[3];
    Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsv);
    if (hue) {
      hsv[0] += 0.01;
      // Wraps past the top, e.g. 0.995 plus 0.01 is 1.005, which becomes 0.005.
      if (hsv[0] > 1.0) hsv[0] -= 1.0;
    }
    if (brightness) {
      if (pulseDirections[phase]) {
        hsv[2] += 0.02;
        if (hsv[2] >= 1.0) {
          hsv[2] = 1.0f;
          pulseDirections[phase] = false;
        }
      } else {
        hsv[2] -= 0.02;
        if (hsv[2] <= 0.0) {
          hsv[2] = 0.0f;
          pulseDirections[phase] = true;
        }
      }
    }
    // The result takes the stroke colour's alpha whichever colour is being shifted.
    final int shiftedC = ImUtils.hsvToRgb(hsv, strokeColor.getAlpha());
    if (phase == 0) strokeColor = new Color(shiftedC, true);
    else altColor = new Color(shiftedC, true);
  }

  final void setAnimFlags(int flags) {
    animFlags = flags;
    // A fresh array starts both directions at false, so a brightness pulse first dims.
    if (flags != 0) pulseDirections = new boolean[2];
    setAnimated(flags != 0);
  }
}
