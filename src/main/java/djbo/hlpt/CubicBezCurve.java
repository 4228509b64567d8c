package djbo.hlpt;

import java.awt.geom.Point2D;

/**
 * One cubic Bezier segment from anchor1 to anchor2, pulled towards control1 and control2.
 */
final class CubicBezCurve {

	final Point2D anchor1;
	final Point2D control1;
	final Point2D anchor2;
	final Point2D control2;

	CubicBezCurve(Point2D anchor1, Point2D control1, Point2D anchor2, Point2D control2) {
		this.anchor1 = anchor1;
		this.control1 = control1;
		this.anchor2 = anchor2;
		this.control2 = control2;
	}

	/** x of the point at parameter t (0 at anchor1, 1 at anchor2). */
	final double xAt(double t) {
		return at(t, anchor1.getX(), control1.getX(), control2.getX(), anchor2.getX());
	}

	/** y of the point at parameter t (0 at anchor1, 1 at anchor2). */
	final double yAt(double t) {
		return at(t, anchor1.getY(), control1.getY(), control2.getY(), anchor2.getY());
	}

	private static double at(double t, double p0, double p1, double p2, double p3) {
		double u = 1 - t;
		// Bernstein weights of the four points; at t = 0.5 they are 1/8, 3/8, 3/8 and 1/8.
		return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
	}

	/**
	 * y where the segment passes x, for a segment whose x rises or falls steadily from anchor1
	 * to anchor2; x outside the segment gives the nearer end.
	 */
	final double yAtX(double x) {
		// Parameter range that still holds x; each pass halves it.
		double lo = 0, hi = 1;
		boolean rising = anchor2.getX() >= anchor1.getX();
		// Bisection: 40 halvings narrow t far below a float's precision.
		for (int i = 0; i < 40; i++) {
			double mid = (lo + hi) * 0.5;
			// The test flips with the direction of x, so lo always stays on anchor1's side of x
			// and hi on anchor2's.
			if ((xAt(mid) < x) == rising) {
				lo = mid;
			}
			else {
				hi = mid;
			}
		}
		return yAt((lo + hi) * 0.5);
	}
}
