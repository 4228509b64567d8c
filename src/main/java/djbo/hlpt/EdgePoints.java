package djbo.hlpt;

import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;

/**
 * The edge pixels of a selection: each one with bits saying which of its sides border an
 * unselected pixel (1 top, 2 right, 4 bottom, 8 left). The outline of a selection is drawn along
 * these sides.
 */
final class EdgePoints {

	/**
	 * The points; Geo.normalize puts them in outline order, which the dashed outline follows.
	 */
	Collection edges;

	/**
	 * The collection is kept as given, not copied; add writes into it.
	 */
	EdgePoints(Collection edges) {
		this.edges = edges;
	}

	/**
	 * Adds an edge pixel. A plain point, which carries no side bits, is marked as bordering
	 * unselected pixels on all four sides.
	 */
	final void add(Point p) {
		// An EdgePoint keeps its own side bits.
		if (p instanceof EdgePoint) {
			edges.add(p);
		} else {
			// 15 sets all four side bits (1 + 2 + 4 + 8).
			edges.add(new EdgePoint(p.x, p.y, (byte) 15));
		}
	}

	final int size() {
		return edges.size();
	}

	final Iterator iterator() {
		return edges.iterator();
	}

	/**
	 * One edge pixel and the sides of it that border unselected pixels.
	 */
	static final class EdgePoint extends Point {

		final byte sides;

		EdgePoint(int x, int y, byte sides) {
			super(x, y);
			this.sides = sides;
		}
	}
}
