package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A polygon with rounded corners. Each corner of the outline of the given shape (straight
 * segments) is cut back by up to rounding pixels along both of its sides, and the cut is joined
 * with a quadratic curve through the old corner; rounding 0 keeps the sharp polygon.
 */
final class RPoly implements Shape {

	private final GeneralPath path;

	RPoly(Shape polygon, int rounding) {
		path = new GeneralPath();
		List<Point2D.Double> pts = new ArrayList<Point2D.Double>();
		double[] c = new double[6];
		// Flattened to within half a pixel, so curves arrive as straight segments. Only move, line
		// and close segments are seen.
		for (PathIterator it = polygon.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
				Point2D.Double p = new Point2D.Double(c[0], c[1]);
				// A repeated point (the closing point of the outline) would make a zero side.
				if (pts.isEmpty() || !pts.get(pts.size() - 1).equals(p))
					pts.add(p);
			} else if (type == PathIterator.SEG_CLOSE && pts.size() >= 3) {
				addRounded(pts, rounding);
				pts.clear();
			}
		}
		// An outline that was never closed is still added.
		if (pts.size() >= 3)
			addRounded(pts, rounding);
	}

	private void addRounded(List<Point2D.Double> pts, int rounding) {
		int n = pts.size();
		// An outline drawn back to its start point without a close ends on that point. Dropping it
		// avoids a side of length zero.
		if (pts.get(0).equals(pts.get(n - 1)))
			n--;
		// Rounding 0 or less gives the sharp polygon.
		if (rounding <= 0) {
			path.moveTo((float) pts.get(0).x, (float) pts.get(0).y);
			for (int i = 1; i < n; i++)
				path.lineTo((float) pts.get(i).x, (float) pts.get(i).y);
			path.closePath();
			return;
		}
		for (int i = 0; i < n; i++) {
			// Indexes wrap around, so corner 0 takes its previous point from the last point.
			Point2D.Double prev = pts.get((i + n - 1) % n), cur = pts.get(i), next = pts.get((i + 1) % n);
			// The cut is at most half of each side, so neighbouring roundings never cross.
			double d1 = Math.min(rounding, prev.distance(cur) / 2), d2 = Math.min(rounding, next.distance(cur) / 2);
			// With rounding 10 and sides of 30 and 8, d1 is 10 and d2 is 4. a lies on the incoming
			// side and b on the outgoing side.
			Point2D.Double a = toward(cur, prev, d1), b = toward(cur, next, d2);
			// The first corner starts the path. Each later one joins the previous corner's end b
			// with a straight line.
			if (i == 0)
				path.moveTo((float) a.x, (float) a.y);
			else
				path.lineTo((float) a.x, (float) a.y);
			// The old corner is the control point, so the curve bends toward it but does not pass
			// through it.
			path.quadTo((float) cur.x, (float) cur.y, (float) b.x, (float) b.y);
		}
		// The closing line runs from the last corner's b back to the first corner's a.
		path.closePath();
	}

	private static Point2D.Double toward(Point2D.Double from, Point2D.Double to, double dist) {
		double len = from.distance(to);
		// Two equal points would divide by zero, so the start point is returned as it is.
		if (len == 0)
			return new Point2D.Double(from.x, from.y);
		return new Point2D.Double(from.x + (to.x - from.x) * dist / len, from.y + (to.y - from.y) * dist / len);
	}

	/**
	 * All Shape methods pass straight through to the rounded path.
	 */
	public Rectangle getBounds() {
		return path.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return path.getBounds2D();
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return path.intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return path.contains(r);
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}
}
