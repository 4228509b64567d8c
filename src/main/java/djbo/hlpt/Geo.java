package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Shape and point geometry used by the tools and overlays. Coordinates are image pixels.
 */
final class Geo {

	private Geo() {
	}

	/**
	 * Writes the neighbours of pixel (x, y) into the first two cells of each row of neighbours:
	 * row 0 above, 1 right, 2 below, 3 left and, with eight set, 4 above left, 5 above right, 6
	 * below right, 7 below left. Any further cells of a row are left alone.
	 */
	static void fillNeighbours(int[][] neighbours, int x, int y, boolean eight) {
		// Rows 4 to 7 are written only when eight is set; the array then needs eight rows of at
		// least two cells.
		neighbours[0][0] = x;
		neighbours[0][1] = y - 1;
		neighbours[1][0] = x + 1;
		neighbours[1][1] = y;
		neighbours[2][0] = x;
		neighbours[2][1] = y + 1;
		neighbours[3][0] = x - 1;
		neighbours[3][1] = y;
		if (eight) {
			neighbours[4][0] = x - 1;
			neighbours[4][1] = y - 1;
			neighbours[5][0] = x + 1;
			neighbours[5][1] = y - 1;
			neighbours[6][0] = x + 1;
			neighbours[6][1] = y + 1;
			neighbours[7][0] = x - 1;
			neighbours[7][1] = y + 1;
		}
	}

	/**
	 * Locks (x, y) to the horizontal or vertical line through the anchor, whichever is nearer: a
	 * move of (12, 3) from the anchor becomes (12, 0).
	 */
	static Point2D constrainToAxis(int anchorX, int anchorY, int x, int y) {
		// Ties go to the horizontal line: a move of (5, 5) from the anchor becomes (5, 0).
		if (Math.abs(x - anchorX) >= Math.abs(y - anchorY)) {
			return new Point2D.Double(x, anchorY);
		}
		return new Point2D.Double(anchorX, y);
	}

	/**
	 * An angle in degrees brought into the range -180 (exclusive) to 180: 270 becomes -90, -180
	 * becomes 180.
	 */
	static double normalizeAngle(double degrees) {
		// Java's % keeps the sign of degrees: -270 % 360 is -270, which the next step brings to
		// 90.
		double a = degrees % 360.0;
		if (a > 180.0) {
			a -= 360.0;
		} else if (a <= -180.0) {
			a += 360.0;
		}
		return a;
	}

	/**
	 * Bounds of an outline drawn through pixel coordinates: the line on the right and bottom edge
	 * covers one more pixel, so width and height grow by one.
	 */
	static Rectangle adjustBounds(Rectangle bounds) {
		return new Rectangle(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
	}

	/**
	 * The shape moved by (dx, dy), as a new shape of the same kind for polygons and rectangles
	 * (callers go on adding points to a polygon).
	 */
	static Shape translate(Shape shape, int dx, int dy) {
		if (shape == null) {
			return null;
		}
		if (shape instanceof Polygon) {
			Polygon p = (Polygon) shape;
			Polygon moved = new Polygon(p.xpoints, p.ypoints, p.npoints);
			moved.translate(dx, dy);
			return moved;
		}
		if (shape instanceof Rectangle) {
			Rectangle r = new Rectangle((Rectangle) shape);
			r.translate(dx, dy);
			return r;
		}
		// Any other shape comes back as a general path, not as its own kind.
		return AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(shape);
	}

	/**
	 * The shape transformed by at; when anchor is given, the transform works about that point
	 * rather than the origin.
	 */
	static Shape transform(Shape shape, AffineTransform at, Point2D anchor) {
		AffineTransform t = at;
		if (anchor != null) {
			// Translate to the anchor, apply at, translate back; on a point the last step runs
			// first, so a 90 degree turn about (10, 10) leaves (10, 10) in place.
			t = AffineTransform.getTranslateInstance(anchor.getX(), anchor.getY());
			t.concatenate(at);
			t.translate(-anchor.getX(), -anchor.getY());
		}
		return t.createTransformedShape(shape);
	}

	/**
	 * The one pixel wide outline of the shape, as an area.
	 */
	static Shape toOutline(Shape shape) {
		if (shape == null) {
			return null;
		}
		// The stroke is centred on the outline, half a pixel to each side.
		return new Area(new BasicStroke(1f).createStrokedShape(shape));
	}

	/**
	 * A polygon with its repeated points and the middle points of straight runs taken out. The
	 * same object is returned when nothing could be taken out; other shapes are returned as they
	 * are.
	 */
	static Shape simplify(Shape shape) {
		if (!(shape instanceof Polygon)) {
			return shape;
		}
		Polygon p = (Polygon) shape;
		int n = p.npoints;
		int[] xs = new int[n];
		int[] ys = new int[n];
		int count = 0;
		for (int i = 0; i < n; i++) {
			int x = p.xpoints[i];
			int y = p.ypoints[i];
			// Repeats are skipped before the straight-run test, so that test never sees a
			// zero-length step.
			if (count > 0 && xs[count - 1] == x && ys[count - 1] == y) {
				continue;
			}
			// the previous point is dropped when it lies on the straight line on to this one
			if (count >= 2) {
				// cross is zero when the three points lie on one line; long keeps products of int
				// differences from overflowing.
				long cross = (long) (xs[count - 1] - xs[count - 2]) * (y - ys[count - 2]) - (long) (ys[count - 1] - ys[count - 2]) * (x - xs[count - 2]);
				// dot not negative means the path goes on forward instead of doubling back, so a
				// spike such as (0,0) (5,0) (2,0) keeps its tip.
				long dot = (long) (xs[count - 1] - xs[count - 2]) * (x - xs[count - 1]) + (long) (ys[count - 1] - ys[count - 2]) * (y - ys[count - 1]);
				if (cross == 0 && dot >= 0) {
					// The middle point is overwritten: (0,0) (1,0) (2,0) keeps (0,0) and (2,0).
					count--;
				}
			}
			xs[count] = x;
			ys[count] = y;
			count++;
		}
		// the closing point may repeat the first
		if (count > 1 && xs[count - 1] == xs[0] && ys[count - 1] == ys[0]) {
			count--;
		}
		// Same count means nothing was dropped, so the caller's polygon is returned itself.
		if (count == n) {
			return shape;
		}
		return new Polygon(xs, ys, count);
	}

	/**
	 * A copy of the shape as a path with every subpath closed, so the caller's shape (a polygon
	 * still being drawn) can change without changing the copy.
	 */
	static Shape normalize(Shape shape) {
		PathIterator i = shape.getPathIterator(null);
		// Keeps the source's winding rule, so holes fill as before.
		GeneralPath path = new GeneralPath(i.getWindingRule());
		float[] c = new float[6];
		boolean open = false;
		while (!i.isDone()) {
			switch (i.currentSegment(c)) {
				case PathIterator.SEG_MOVETO:
					// A new subpath closes the one before it, even when the source left it open.
					if (open) {
						path.closePath();
					}
					path.moveTo(c[0], c[1]);
					open = true;
					break;
				case PathIterator.SEG_LINETO:
					path.lineTo(c[0], c[1]);
					break;
				case PathIterator.SEG_QUADTO:
					path.quadTo(c[0], c[1], c[2], c[3]);
					break;
				case PathIterator.SEG_CUBICTO:
					path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					break;
				// SEG_CLOSE: the subpath is closed and nothing is open any more.
				default:
					path.closePath();
					open = false;
			}
			i.next();
		}
		if (open) {
			path.closePath();
		}
		return path;
	}

	/**
	 * The edge points put in outline order: starting from the top left one, each next point is a
	 * neighbour of the one before (side neighbours first, then corners) while there is one left,
	 * so a dash pattern drawn along the list follows the outline.
	 */
	static Collection normalize(Collection points) {
		// Sorted by row from the top, then left to right, so the first start is the top left
		// point.
		Point[] sorted = (Point[]) points.toArray(new Point[points.size()]);
		Arrays.sort(sorted, new Comparator<Point>() {
			public int compare(Point a, Point b) {
				return a.y != b.y ? (a.y < b.y ? -1 : 1) : (a.x < b.x ? -1 : (a.x == b.x ? 0 : 1));
			}
		});
		// Points not yet placed, by coordinate. Points with the same coordinates share a key, so
		// each position is listed once.
		HashMap<Long, Point> left = new HashMap<Long, Point>(sorted.length * 2 + 1);
		for (Point p : sorted) {
			left.put(key(p.x, p.y), p);
		}
		List<Point> ordered = new ArrayList<Point>(sorted.length);
		// Right, down, left, up first, then the diagonals: a side neighbour wins over a corner
		// one.
		final int[][] steps = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
		// A start already taken by an earlier walk finds nothing in the map and is skipped; any
		// other begins a new run, so every point ends up in the list.
		for (Point start : sorted) {
			Point p = left.remove(key(start.x, start.y));
			while (p != null) {
				ordered.add(p);
				Point next = null;
				for (int s = 0; s < steps.length && next == null; s++) {
					next = left.remove(key(p.x + steps[s][0], p.y + steps[s][1]));
				}
				p = next;
			}
		}
		return ordered;
	}

	private static Long key(int x, int y) {
		// x fills the high 32 bits, y the low 32; the mask stops a negative y from setting the
		// high bits. (1, -1) gives 0x00000001FFFFFFFF.
		return Long.valueOf(((long) x << 32) ^ (y & 0xffffffffL));
	}

	/**
	 * The shape grown by one pixel to the right (horizontal) and/or down (vertical), so that
	 * filling it covers the pixels its right and bottom edges run through. windingRule is the
	 * rule the shape is read with (PathIterator.WIND_EVEN_ODD or WIND_NON_ZERO).
	 */
	static Shape expand(Shape shape, boolean horizontal, boolean vertical, int windingRule) {
		GeneralPath path = new GeneralPath(windingRule);
		// The path keeps its own winding rule when the shape is appended, so the shape is read
		// with windingRule.
		path.append(shape, false);
		Area area = new Area(path);
		Area grown = new Area(area);
		if (horizontal) {
			grown.add(area.createTransformedArea(AffineTransform.getTranslateInstance(1, 0)));
		}
		if (vertical) {
			grown.add(area.createTransformedArea(AffineTransform.getTranslateInstance(0, 1)));
		}
		if (horizontal && vertical) {
			// The diagonal copy fills the corner the two single shifts leave out, e.g. below right
			// of a one pixel square.
			grown.add(area.createTransformedArea(AffineTransform.getTranslateInstance(1, 1)));
		}
		return grown;
	}

	/**
	 * The point of the shape's outline nearest to p, when it lies within the tolerance (at most
	 * tolerance.width away across and tolerance.height away up or down); otherwise null. Corners
	 * win over points along an edge at the same distance.
	 */
	static Point snapToShape(Point p, Shape shape, Rectangle tolerance) {
		if (p == null || shape == null) {
			return null;
		}
		// Flattened with flatness 1.0: curves become line segments about a pixel off at most, so
		// only segments need testing.
		PathIterator i = shape.getPathIterator(null, 1.0);
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		Point best = null;
		double bestDist = Double.MAX_VALUE;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			double x = c[0], y = c[1];
			// A close runs back to the start of the subpath.
			if (type == PathIterator.SEG_CLOSE) {
				x = startX;
				y = startY;
			}
			Point2D q;
			if (type == PathIterator.SEG_MOVETO) {
				startX = x;
				startY = y;
				q = new Point2D.Double(x, y);
			} else {
				q = nearestOnSegment(lastX, lastY, x, y, p.x, p.y);
				// a corner is taken when it is as near as the point on the edge
				if (Point2D.distance(x, y, p.x, p.y) <= q.distance(p.x, p.y)) {
					q = new Point2D.Double(x, y);
				}
			}
			double d = q.distance(p.x, p.y);
			// Distance picks the best, but the tolerance is tested per axis, so it is a rectangle
			// around p, not a circle.
			if (d < bestDist && Math.abs(q.getX() - p.x) <= tolerance.width && Math.abs(q.getY() - p.y) <= tolerance.height) {
				bestDist = d;
				best = new Point((int) Math.round(q.getX()), (int) Math.round(q.getY()));
			}
			lastX = x;
			lastY = y;
			i.next();
		}
		return best;
	}

	private static Point2D nearestOnSegment(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1, dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		// A zero-length segment would divide by zero; its one point is the answer.
		if (len2 == 0) {
			return new Point2D.Double(x1, y1);
		}
		// t places p's projection on the line, 0 at (x1, y1) and 1 at (x2, y2); clamped to the
		// segment. Segment (0,0) to (10,0) and p (15,3) give t 1.5, clamped to 1, so (10, 0).
		double t = ((px - x1) * dx + (py - y1) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		return new Point2D.Double(x1 + t * dx, y1 + t * dy);
	}

	/**
	 * Measures a path: its length, and the size of its total turn in degrees (360 for a closed
	 * path that goes round once without crossing itself, 0 for one whose loops cancel out, such as
	 * a quadrilateral with crossed sides).
	 */
	static double[] measurePath(GeneralPath path) {
		// Flattened to within half a pixel, so the turn is summed over straight pieces.
		PathIterator i = path.getPathIterator(null, 0.5);
		List<double[]> pts = new ArrayList<double[]>();
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type != PathIterator.SEG_CLOSE) {
				double[] last = pts.isEmpty() ? null : pts.get(pts.size() - 1);
				// Repeated points are skipped: a zero-length step has no heading and would add a
				// false turn.
				if (last == null || last[0] != c[0] || last[1] != c[1]) {
					pts.add(new double[] {c[0], c[1]});
				}
			}
			i.next();
		}
		int n = pts.size();
		// A closed path may repeat its start at the end; that copy is dropped so the wrap-around
		// does not meet a zero-length step.
		if (n > 1 && pts.get(0)[0] == pts.get(n - 1)[0] && pts.get(0)[1] == pts.get(n - 1)[1]) {
			pts.remove(--n);
		}
		// Fewer than three distinct points make no turn to measure; the caller gets null.
		if (n < 3) {
			return null;
		}
		double length = 0, turn = 0;
		for (int k = 0; k < n; k++) {
			double[] a = pts.get(k);
			// Indices wrap, so the path is measured as closed: the last point joins the first in
			// both length and turn.
			double[] b = pts.get((k + 1) % n);
			double[] d = pts.get((k + 2) % n);
			length += Point2D.distance(a[0], a[1], b[0], b[1]);
			double h1 = Math.atan2(b[1] - a[1], b[0] - a[0]);
			double h2 = Math.atan2(d[1] - b[1], d[0] - b[0]);
			double t = h2 - h1;
			// Each turn is brought into (-pi, pi], the shorter way round; a square gives four
			// turns of 90 degrees, 360 in all.
			while (t > Math.PI) {
				t -= 2 * Math.PI;
			}
			while (t <= -Math.PI) {
				t += 2 * Math.PI;
			}
			turn += t;
		}
		// Absolute value: a clockwise path gives 360 just as an anticlockwise one does.
		return new double[] {length, Math.abs(Math.toDegrees(turn))};
	}
}
