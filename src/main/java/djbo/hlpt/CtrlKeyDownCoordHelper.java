package djbo.hlpt;

import java.awt.Point;

/**
 * Keeps a stroke on a straight line up, down, left or right while the Ctrl key is held. The first
 * point painted with Ctrl down is the anchor; the first move away from it picks the direction
 * (the larger of the two distances), and later points are held on that line until Ctrl is let go.
 */
final class CtrlKeyDownCoordHelper {

	/** constrain results: not constrained, held on the anchor's row, held on its column, no anchor yet. */
	static final byte FREE = 0, HORIZONTAL = 1, VERTICAL = 2, NO_ANCHOR = 3;

	private boolean anchored;
	private int anchorX, anchorY;
	/**
	 * FREE here means no direction has been chosen yet; update fixes it to HORIZONTAL or VERTICAL
	 * after the first move.
	 */
	private byte direction = FREE;

	final void reset() {
		anchored = false;
		direction = FREE;
	}

	final void setAnchor(int x, int y) {
		anchored = true;
		anchorX = x;
		anchorY = y;
		direction = FREE;
	}

	/**
	 * Moves point onto the constrained line when Ctrl is down and returns how it was constrained;
	 * pass the result to update once the point has been used.
	 */
	final byte constrain(boolean ctrlDown, Point point) {
		if (!ctrlDown) {
			// Letting go of Ctrl frees the stroke; pressing it again anchors anew.
			reset();
			return FREE;
		}
		if (!anchored)
			return NO_ANCHOR;
		byte dir = direction;
		if (dir == FREE) {
			int dx = Math.abs(point.x - anchorX), dy = Math.abs(point.y - anchorY);
			// No move away from the anchor yet: the direction stays open and the point is left
			// untouched.
			if (dx == 0 && dy == 0)
				return FREE;
			// Ties go horizontal: a move of (5, 5) from the anchor is held on the anchor's row.
			dir = dx >= dy ? HORIZONTAL : VERTICAL;
		}
		if (dir == HORIZONTAL)
			point.y = anchorY;
		else
			point.x = anchorX;
		return dir;
	}

	/** Records the point used: the first one with Ctrl down becomes the anchor, and the direction is fixed. */
	final void update(byte kind, int x, int y) {
		if (kind == NO_ANCHOR)
			setAnchor(x, y);
		else if (kind == HORIZONTAL || kind == VERTICAL)
			direction = kind;
	}
}
