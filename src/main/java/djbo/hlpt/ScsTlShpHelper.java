package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

/**
 * The cut shape of the area selection tools (scissors, lasso): a rectangle, ellipse or polygon of
 * a number of sides dragged from corner to corner (with Ctrl: width and height equal), made by the
 * shape tool's code with its corner rounding; or a freehand outline of segments, each drawn by a
 * drag or ended by a click, with Ctrl held a straight line at 45 or 90 degrees. The freehand
 * outline closes on a release over its first point (the lasso's also at the end of a first drag),
 * with Enter or Grab Area; Back undoes its last segment. It turns the tool's presses and drags
 * into its ghost outline.
 */
final class ScsTlShpHelper {

	/**
	 * FREEHAND follows the three Shps kinds, so every shape value is also the index of its button,
	 * icon and tip.
	 */
	static final int RECTANGLE = Shps.RECTANGLE, ELLIPSE = Shps.ELLIPSE, POLYGON = Shps.POLYGON, FREEHAND = 3;

	/** A release this close (in image pixels) to the first point closes a freehand outline. */
	private static final int CLOSE_DISTANCE = 4;

	private final HFrm frame;
	private final ImCanv canvas;
	private final BaseAraSlMvTl tool;
	private final String settingKey;
	private JToggleButton[] shapeButtons;
	private JPanel panel;
	private JPanel sidesPanel, freehandPanel;
	private JButton backButton, grabButton;
	private final JSpinner sidesSpinner;
	private final PolyAngRndCmbo roundingCombo;
	private int shape;
	/** True while a freehand outline is being drawn. */
	private boolean polygonOpen;
	/** The points of the ghost outline, as added to it. */
	private final Polygon points = new Polygon();
	/** The number of points at the start of the freehand outline and at the end of each segment. */
	private final ArrayList<Integer> segmentEnds = new ArrayList<Integer>();
	private GhostDashLnShapeGraphOvrl lastGhost;

	ScsTlShpHelper(HFrm frame, ImCanv canvas, BaseAraSlMvTl tool) {
		this.frame = frame;
		this.canvas = canvas;
		this.tool = tool;
		// The lasso and the scissors keep their shape, sides and rounding under separate keys, and
		// start from different shapes.
		settingKey = tool instanceof LasTl ? "lasso_outline_shape" : "scissors_outline_shape";
		shape = PFileManager.getInt(settingKey, tool instanceof LasTl ? FREEHAND : RECTANGLE);
		// A stored value outside the four kinds falls back to the rectangle.
		if (shape < RECTANGLE || shape > FREEHAND)
			shape = RECTANGLE;
		sidesSpinner = ShpTl.createSidesSpinner(frame, settingKey + "_sides");
		roundingCombo = new PolyAngRndCmbo(frame);
		roundingCombo.setSelectedIndex(PFileManager.getIntInRange(settingKey + "_rounding", 0, 0, 20));
	}

	/** The row of shape buttons and the chosen shape's options. */
	final JPanel getPanel() {
		// Built once. Until then shapeButtons is null, so updateControls returns at once.
		if (panel == null) {
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			panel.add(new JLabel(Lang.instance.selectionShapeLabel));
			String[] icons = { "sel_rect.gif", "sel_ellipse.gif", "sel_polygon.gif", "freehand_icon.png" };
			String[] tips = { Lang.instance.selectionShapeRectangleTip, Lang.instance.selectionShapeEllipseTip,
					Lang.instance.selectionShapePolygonTip, Lang.instance.selectionShapeFreehandTip };
			ButtonGroup group = new ButtonGroup();
			shapeButtons = new JToggleButton[icons.length];
			for (int i = 0; i < icons.length; i++) {
				final int kind = i;
				JToggleButton b = UIUtils.createToggleButton(icons[i], null, 4, 4, tips[i]);
				b.setSelected(i == shape);
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A new shape drops an outline that is half drawn.
						if (kind != shape && tool.state == 1)
							tool.escape();
						shape = kind;
						updateControls();
					}
				});
				frame.bindKeyActions(b, null);
				group.add(b);
				panel.add(b);
				shapeButtons[i] = b;
			}
			sidesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			sidesPanel.add(new JLabel(Lang.instance.polygonSides));
			sidesPanel.add(sidesSpinner);
			panel.add(sidesPanel);
			panel.add(roundingCombo.getPanel());
			backButton = new JButton(Lang.instance.back, UIUtils.loadIcon("undo.png"));
			backButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					back();
				}
			});
			grabButton = new JButton(Lang.instance.grabArea, UIUtils.loadIcon("green_tick.gif"));
			grabButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enterPressed();
				}
			});
			frame.bindKeyActions(backButton, null);
			frame.bindKeyActions(grabButton, null);
			freehandPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			freehandPanel.add(backButton);
			freehandPanel.add(grabButton);
			panel.add(freehandPanel);
			updateControls();
		}
		return panel;
	}

	/**
	 * The shape can be changed only while no outline is being drawn, and Back and Grab Area work
	 * only then; only the chosen shape's options are shown.
	 */
	final void updateControls() {
		if (shapeButtons == null)
			return;
		for (JToggleButton b : shapeButtons)
			b.setEnabled(tool.state != 1);
		sidesPanel.setVisible(shape == POLYGON);
		roundingCombo.setVisible(shape == RECTANGLE || shape == POLYGON);
		freehandPanel.setVisible(shape == FREEHAND);
		backButton.setEnabled(tool.state == 1);
		grabButton.setEnabled(tool.state == 1);
	}

	final void saveShapeSettings() {
		// Saved under the keys the constructor reads back.
		PFileManager.setInt(settingKey, shape);
		PFileManager.setInt(settingKey + "_sides", ((Number) sidesSpinner.getValue()).intValue());
		PFileManager.setInt(settingKey + "_rounding", roundingCombo.getSelectedIndex());
	}

	/** Box shapes are kept inside the image; free outlines may leave it and are cut to it later. */
	final boolean clampsToImage() {
		return shape != FREEHAND;
	}

	/** True when the outline is a polygon of points rather than a box shape. */
	final boolean usesPolygon() {
		return shape == FREEHAND;
	}

	/** A press or drag at (x, y) on an image of width by height while outlining. */
	final void addPoint(int width, int height, int x, int y) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (ghost == null)
			return;
		// The ghost object itself tells one outline from the next, so a new ghost resets the
		// points even if the last outline never closed.
		if (ghost != lastGhost) {
			// A new outline has begun.
			lastGhost = ghost;
			points.reset();
			polygonOpen = false;
		}
		// A box shape is rebuilt whole, from the press point to (x, y), on every call.
		if (shape != FREEHAND) {
			ghost.setShape(Shps.createShape(shape, ((Number) sidesSpinner.getValue()).intValue(), roundingCombo.getSelectedValue(),
					new Point(tool.startX, tool.startY), new Point(x, y), canvas.ctrlDown, 0f));
		} else if (!polygonOpen) {
			// The first press sets the first point.
			points.reset();
			segmentEnds.clear();
			add(ghost, x, y);
			segmentEnds.add(1);
			polygonOpen = true;
		} else if (canvas.ctrlDown) {
			// With Ctrl the segment is one straight line from its start, at 45 or 90 degrees.
			int start = lastSegmentEnd() - 1;
			// start indexes the point that ended the last segment. With segmentEnds ending at 5
			// and 9 points held, the 4 points after index 4 become one, leaving 6, so each Ctrl
			// drag replaces one line.
			Point p = LnTl.constrainedEnd(new Point(points.xpoints[start], points.ypoints[start]), new Point(x, y));
			dropLast(ghost, points.npoints - lastSegmentEnd());
			add(ghost, p.x, p.y);
		} else {
			// A press goes on with a straight line from the last segment's end; a drag draws.
			add(ghost, x, y);
		}
	}

	private int lastSegmentEnd() {
		// The point count at which the last segment ended; the first entry, 1, is the start point.
		return segmentEnds.get(segmentEnds.size() - 1);
	}

	/**
	 * ghost and points must hold the same points, so every change goes through add and dropLast.
	 */
	private void add(GhostDashLnShapeGraphOvrl ghost, int x, int y) {
		ghost.addPoint(x, y);
		points.addPoint(x, y);
	}

	/** Drops the last count points of the outline. */
	private void dropLast(GhostDashLnShapeGraphOvrl ghost, int count) {
		// A count of 0 leaves the outline as it is. kept holds its own copy of the first npoints -
		// count points before reset empties points.
		ghost.removePoints(count);
		if (points.npoints > 0) {
			Polygon kept = new Polygon(points.xpoints, points.ypoints, points.npoints - count);
			points.reset();
			for (int i = 0; i < kept.npoints; i++)
				points.addPoint(kept.xpoints[i], kept.ypoints[i]);
		}
	}

	/**
	 * Done as a drop and an add, so the ghost and points stay alike.
	 */
	private void moveLastPoint(GhostDashLnShapeGraphOvrl ghost, int x, int y) {
		dropLast(ghost, 1);
		add(ghost, x, y);
	}

	/**
	 * The mouse was released at (x, y): true when the outline is complete and can become the
	 * selection. A release ends a freehand segment, and completes the outline when it is on its
	 * first point or, with the lasso, ends a first drag.
	 */
	final boolean closeShape(int width, int height, int x, int y) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (ghost == null)
			return false;
		// A box completes only when the release differs from the press in both x and y; a release
		// on the press row or column gives no selection.
		if (shape != FREEHAND)
			return x != tool.startX && y != tool.startY;
		Polygon p = points;
		// Closing needs at least 4 points, so that 3 remain once the point on top of the first is
		// dropped.
		int n = p.npoints;
		// Within CLOSE_DISTANCE on each axis, which makes a square around the first point rather
		// than a circle.
		boolean onFirst = Math.abs(x - p.xpoints[0]) <= CLOSE_DISTANCE && Math.abs(y - p.ypoints[0]) <= CLOSE_DISTANCE;
		// The lasso also closes at the end of a first drag around the area, as its help says.
		if (n >= 4 && (onFirst || tool instanceof LasTl && segmentEnds.size() == 1)) {
			// A point on top of the first one is dropped, closing the outline.
			if (onFirst)
				dropLast(ghost, 1);
			polygonOpen = false;
			return true;
		}
		// A release that added no point records no segment, so each entry is larger than the one
		// before and Back always drops at least one point.
		if (n > lastSegmentEnd())
			segmentEnds.add(n);
		return false;
	}

	/**
	 * Ctrl went down or up: box shapes change between free and square, so they are redrawn. A
	 * freehand outline takes it on the next drag, as it gains a point on each.
	 */
	final boolean keyStateChanged(boolean ctrlDown) {
		// The return value says whether the outline must be redrawn now.
		return shape != FREEHAND;
	}

	/** Back: the last freehand segment is undone; with none left, the outline is dropped. */
	final void back() {
		// Removing the start entry leaves none, and then the whole outline is dropped rather than
		// cut back.
		segmentEnds.remove(segmentEnds.size() - 1);
		if (segmentEnds.isEmpty()) {
			tool.escape();
			return;
		}
		// Drops every point after the end of the segment that is now last.
		dropLast(tool.ghostShape, points.npoints - lastSegmentEnd());
		canvas.repaint();
	}

	/** The arrow keys move the last point of the outline. */
	final void movePoint(int dx, int dy) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		// Only a freehand outline has a last point to move.
		if (ghost == null || !usesPolygon() || points.npoints == 0)
			return;
		Polygon p = points;
		int n = p.npoints;
		moveLastPoint(ghost, p.xpoints[n - 1] + dx, p.ypoints[n - 1] + dy);
	}

	/** While a freehand outline is open the canvas is redrawn by the outline, not by the tool. */
	final boolean handlesRepaint() {
		return polygonOpen;
	}

	/** Enter (or Grab Area) closes an open freehand outline and hands it to the tool. */
	final boolean enterPressed() {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (!polygonOpen || ghost == null)
			return false;
		polygonOpen = false;
		// Fewer than 3 points enclose no area, so the outline is dropped instead. Either way the
		// key counts as used.
		if (points.npoints >= 3)
			tool.addGhostAction(ghost);
		else
			tool.escape();
		return true;
	}

	final void clear() {
		polygonOpen = false;
		points.reset();
	}

	final void dispose() {
		polygonOpen = false;
		// Dropping the panel makes the next getPanel build it anew.
		shapeButtons = null;
		panel = null;
	}
}
