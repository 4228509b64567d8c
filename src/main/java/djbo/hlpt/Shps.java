package djbo.hlpt;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/** Shape makers for the shape tool, the cut shapes of the area selection tools and their previews. */
final class Shps {

	/** Shape kinds the shape tool and the cut shapes offer. */
	static final int RECTANGLE = 0, ELLIPSE = 1, POLYGON = 2;

	private Shps() {
	}

	/**
	 * A regular polygon with the given number of sides (at least 3) in the unit square, with one
	 * corner at the top centre.
	 */
	static Shape createPolygon(int sides) {
		// Fewer than 3 sides are raised to a triangle.
		if (sides < 3)
			sides = 3;
		GeneralPath p = new GeneralPath();
		for (int i = 0; i < sides; i++) {
			// Corners start at -90 degrees, at the top. For 4 sides they fall at (0.5, 0), (1,
			// 0.5), (0.5, 1) and (0, 0.5), which is a diamond.
			double a = -Math.PI / 2 + 2 * Math.PI * i / sides;
			float x = (float) (0.5 + 0.5 * Math.cos(a)), y = (float) (0.5 + 0.5 * Math.sin(a));
			if (i == 0)
				p.moveTo(x, y);
			else
				p.lineTo(x, y);
		}
		p.closePath();
		return p;
	}

	/** The unit shape of a kind: square, circle or a polygon of the given sides. */
	static Shape createUnitShape(int kind, int sides) {
		switch (kind) {
		case ELLIPSE:
			return new Ellipse2D.Double(0, 0, 1, 1);
		case POLYGON:
			return createPolygon(sides);
		default:
			return new Rectangle2D.Double(0, 0, 1, 1);
		}
	}

	/**
	 * Stretches shape (its bounds) over the box at x, y of width by height, mirrored left to right
	 * when flip is set and turned by angle degrees about the box centre; inset draws it that much
	 * inside the box on every side (half the width of an outline, so the line stays in the box).
	 */
	static Shape transformShape(Shape shape, int x, int width, int height, int y, boolean flip, double angle, float inset) {
		// Scaling goes by the shape's bounds, not the unit square, so a polygon that leaves part
		// of the square empty still fills the box.
		Rectangle2D b = shape.getBounds2D();
		// The inset size never goes below 0.
		double w = Math.max(0, width - 2 * inset), h = Math.max(0, height - 2 * inset);
		AffineTransform t = new AffineTransform();
		t.translate(x + width / 2.0, y + height / 2.0);
		if (angle != 0)
			t.rotate(Math.toRadians(angle));
		if (flip)
			t.scale(-1, 1);
		// Zero-sized bounds are not scaled, which avoids dividing by zero.
		t.scale(b.getWidth() == 0 ? 1 : w / b.getWidth(), b.getHeight() == 0 ? 1 : h / b.getHeight());
		// Transforms apply last to first: centre the shape on the origin, scale, mirror, turn,
		// then move it to the box centre.
		t.translate(-b.getCenterX(), -b.getCenterY());
		return t.createTransformedShape(shape);
	}

	/**
	 * The shape of a kind in the box from start to end (square with Ctrl), in image pixels, drawn
	 * inset inside the box; rectangles and polygons get their corners rounded by percent of the
	 * box (half its smaller side at 100).
	 */
	static Shape createShape(int kind, int sides, int percent, Point start, Point end, boolean ctrlDown, float inset) {
		// Both end pixels count. A press at 10 and a release at 19 give a width of 10.
		int w = Math.abs(end.x - start.x) + 1, h = Math.abs(end.y - start.y) + 1;
		if (ctrlDown)
			w = h = Math.max(w, h);
		// Dragging left or up grows the box back from start. From (10, 10) to (4, 20) with Ctrl,
		// the side is 11 and left is 0.
		int left = end.x < start.x ? start.x - w + 1 : start.x;
		int top = end.y < start.y ? start.y - h + 1 : start.y;
		Shape shape = transformShape(createUnitShape(kind, sides), left, w, h, top, false, 0d, inset);
		if (kind != ELLIPSE && percent > 0)
			shape = new RPoly(shape, (int) (Math.min(w, h) * (percent / 100d) * 0.5d));
		return shape;
	}
}
