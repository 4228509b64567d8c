/*
 * Paints one vertex marker as concentric outlines, one per colour, around a centre kept in image
 * coordinates and multiplied by the canvas zoom when drawn. The innermost outline can be filled
 * instead, and the outermost can carry dashed crosshair arms in two alternating colours.
 * containsPoint tests an area the size of the outermost ring, divided by the zoom so it is in
 * image units.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

final class GhostPointMarkerGraphOvrl extends AbstractGraphOvrl {
  private int offsetX;
  private int offsetY;
  private Point2D center;
  private byte style;
  private boolean filled;
  private boolean crosshair;
  private double radius = 2.0;
  /**
   * Diameter and radius are screen pixels, not scaled by zoom; setDiameter keeps the two in step.
   */
  private double diameter = radius * 2.0;
  /**
   * Ring colours from the innermost outwards; their count sets how many rings are drawn and how
   * far the hit area reaches.
   */
  private Color[] colors;
  private boolean xorMode;

  private static final Stroke[] CROSSHAIR_STROKES;

  static {
    // The two strokes share a 2-on 2-off pattern but are offset by 2, so each fills the other's
    // gaps.
    CROSSHAIR_STROKES = new Stroke[]{new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[]{2f, 2f}, 0f), new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[]{2f, 2f}, 2f),};
  }

  GhostPointMarkerGraphOvrl(ImCanv canvas, byte style, double diameter) {
    // The default four colours give four rings.
    this(canvas, style, new Color[]{Color.white, Color.red, Color.black, Color.cyan}, diameter);
  }

  GhostPointMarkerGraphOvrl(ImCanv canvas, byte style, Color[] colors, double diameter) {
    super(canvas);
    this.style = style;
    this.colors = colors;
    setDiameter(diameter);
  }

  private void setDiameter(double d) {
    diameter = d;
    radius = diameter * 0.5;
  }

  final void setStyle(byte style) {
    this.style = style;
  }

  final void setCrosshair(boolean on) {
    crosshair = on;
  }

  final void setCenter(Point2D center) {
    this.center = center;
  }

  final Point2D getCenter() {
    return center;
  }

  @Override
  public final void paintOverlay(BufferedImage img, Graphics2D g2) {
    if (center == null || !isVisible()) return;
    float scale = canvas.getZoom();
    double pX = center.getX();
    double pY = center.getY();
    if (scale != 1f) {
      pX *= scale;
      pY *= scale;
    }
    // Top-left corner of the innermost ring in screen pixels.
    double x = pX - radius;
    double y = pY - radius;
    final int numCircles = colors.length;
    double d = diameter;
    // style 1 draws square markers, anything else round ones
    boolean isRect = style == 1;
    boolean filled = this.filled;
    boolean crosshair = this.crosshair;
    if (xorMode) g2.setXORMode(Cols.complementOfPaint(Color.gray));
    for (int i = 0; i < numCircles; i++) {
      // Each ring grows by one pixel per side: with diameter 18, ring 3 starts 3 pixels up and
      // left and is 24 across.
      int growth = i * 2;
      Shape s;
      if (isRect) s = new Rectangle2D.Double(x - i, y - i, d + growth, d + growth);
      else s = new Ellipse2D.Double(x - i, y - i, d + growth, d + growth);
      g2.setColor(colors[i]);
      // The fill is one pixel larger so it covers as far as a drawn outline of the same size
      // would.
      if (filled && i == 0) {
        RectangularShape fill;
        if (isRect) fill = new Rectangle2D.Double(x - i, y - i, d + growth + 1.0, d + growth + 1.0);
        else fill = new Ellipse2D.Double(x - i, y - i, d + growth + 1.0, d + growth + 1.0);
        g2.fill(fill);
      } else g2.draw(s);
      // Crosshair arms are drawn only once, around the outermost ring.
      if (!crosshair || i != numCircles - 1) continue;
      Rectangle2D sBounds;
      double sCentX = (sBounds = s.getBounds2D()).getCenterX();
      double sCentY = sBounds.getCenterY();
      double crossHairLen = d * 1.5;
      Stroke origStroke;
      final Stroke[] csg;
      final int clen = (csg = CROSSHAIR_STROKES).length;
      origStroke = g2.getStroke();
      for (int j = 1; j <= clen; j++) {
        // With four colours, j of 1 picks index 2 and j of 2 picks index 3, the two outermost ring
        // colours.
        g2.setColor(colors[numCircles - (3 - j)]);
        g2.setStroke(csg[j - 1]);
        // Each arm starts at the ring's edge and runs 1.5 diameters out, e.g. 27 pixels for
        // diameter 18.
        g2.draw(new Line2D.Double(sCentX, sBounds.getMinY(), sCentX, sBounds.getMinY() - crossHairLen));
        g2.draw(new Line2D.Double(sCentX, sBounds.getMaxY(), sCentX, sBounds.getMaxY() + crossHairLen));
        g2.draw(new Line2D.Double(sBounds.getMinX(), sCentY, sBounds.getMinX() - crossHairLen, sCentY));
        g2.draw(new Line2D.Double(sBounds.getMaxX(), sCentY, sBounds.getMaxX() + crossHairLen, sCentY));
      }
      g2.setStroke(origStroke);
    }
    if (xorMode) g2.setPaintMode();
  }

  /**
   * Moves the centre object in place, so the Point2D passed to setCenter changes as well.
   */
  public final void translate(int x, int y) {
    if (x != 0 || y != 0) {
      offsetX += x;
      offsetY += y;
      center.setLocation(center.getX() + x, center.getY() + y);
    }
  }

  final boolean containsPoint(double x, double y) {
    if (isVisible()) {
      float scale;
      if ((scale = canvas.getZoom()) <= 0) return false;
      final double cx;
      final double cy;
      cx = center.getX();
      cy = center.getY();
      final double halfSize;
      final double size;
      // Radius plus one pixel per extra ring, divided by zoom: diameter 18, four colours and zoom
      // 2 give (9 + 3) / 2 = 6, a 12-unit area around the unscaled centre.
      final double w = (size = 2 * (halfSize = (radius + (colors.length - 1)) / scale));
      final double h = size;
      Shape shape;
      if (style == 1) {
        shape = new Rectangle2D.Double(cx - halfSize, cy - halfSize, w, h);
      } else {
        shape = new Ellipse2D.Double(cx - halfSize, cy - halfSize, w, h);
      }
      return shape.contains(x, y);
    } else {
      return false;
    }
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
}
