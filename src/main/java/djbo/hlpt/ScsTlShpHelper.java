package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The outline shape of the area selection tools (scissors, lasso): a rectangle or ellipse dragged
 * from corner to corner (with Ctrl: a square or circle), a free-hand outline drawn with the mouse,
 * or a polygon clicked point by point and closed with Enter or by clicking on its first point.
 * It turns the tool's presses and drags into its ghost outline.
 */
final class ScsTlShpHelper {

	static final int RECTANGLE = 0, ELLIPSE = 1, FREEHAND = 2, POLYGON = 3;

	/** A click this close (in image pixels) to the first point closes a polygon. */
	private static final int CLOSE_DISTANCE = 4;

	private final HFrm frame;
	private final ImCanv canvas;
	private final BaseAraSlMvTl tool;
	private final String settingKey;
	private JToggleButton[] shapeButtons;
	private JPanel panel;
	private int shape;
	/** True while a polygon is being clicked out and the last point follows the mouse. */
	private boolean polygonOpen;
	/** The points of the ghost outline, as added to it. */
	private final Polygon points = new Polygon();
	private GhostDashLnShapeGraphOvrl lastGhost;

	ScsTlShpHelper(HFrm frame, ImCanv canvas, BaseAraSlMvTl tool) {
		this.frame = frame;
		this.canvas = canvas;
		this.tool = tool;
		settingKey = tool instanceof LasTl ? "lasso_outline_shape" : "scissors_outline_shape";
		shape = PFileManager.getInt(settingKey, tool instanceof LasTl ? FREEHAND : RECTANGLE);
		if (shape < RECTANGLE || shape > POLYGON)
			shape = RECTANGLE;
	}

	/** The row of shape buttons. */
	final JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			panel.add(new JLabel(Lang.instance.selectionShapeLabel));
			String[] icons = { "sel_rect.gif", "sel_ellipse.gif", "sel_freehand.gif", "sel_polygon.gif" };
			String[] tips = { Lang.instance.selectionShapeRectangleTip, Lang.instance.selectionShapeEllipseTip,
					Lang.instance.selectionShapeFreehandTip, Lang.instance.selectionShapePolygonTip };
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
					}
				});
				frame.bindKeyActions(b, null);
				group.add(b);
				panel.add(b);
				shapeButtons[i] = b;
			}
			updateControls();
		}
		return panel;
	}

	/** The shape can be changed only while no outline is being drawn. */
	final void updateControls() {
		if (shapeButtons == null)
			return;
		for (JToggleButton b : shapeButtons)
			b.setEnabled(tool.state != 1);
	}

	final void saveShapeSettings() {
		PFileManager.setInt(settingKey, shape);
	}

	/** Box shapes are kept inside the image; free outlines may leave it and are cut to it later. */
	final boolean clampsToImage() {
		return shape == RECTANGLE || shape == ELLIPSE;
	}

	/** True when the outline is a polygon of points rather than a box shape. */
	final boolean usesPolygon() {
		return shape == FREEHAND || shape == POLYGON;
	}

	/** A press or drag at (x, y) on an image of width by height while outlining. */
	final void addPoint(int width, int height, int x, int y) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (ghost == null)
			return;
		if (ghost != lastGhost) {
			// A new outline has begun.
			lastGhost = ghost;
			points.reset();
			polygonOpen = false;
		}
		switch (shape) {
		case RECTANGLE:
		case ELLIPSE:
			ghost.setShape(box(x, y));
			break;
		case FREEHAND:
			add(ghost, x, y);
			break;
		default:
			if (!polygonOpen) {
				// The first press sets the first point and a second one that follows the mouse.
				points.reset();
				add(ghost, x, y);
				add(ghost, x, y);
				polygonOpen = true;
			} else {
				moveLastPoint(ghost, x, y);
			}
		}
	}

	private java.awt.Shape box(int x, int y) {
		int x0 = tool.startX, y0 = tool.startY;
		int w = Math.abs(x - x0), h = Math.abs(y - y0);
		if (canvas.ctrlDown)
			w = h = Math.max(w, h);
		int left = x < x0 ? x0 - w : x0, top = y < y0 ? y0 - h : y0;
		if (shape == ELLIPSE)
			return new Ellipse2D.Double(left, top, w + 1, h + 1);
		return new Rectangle(left, top, w + 1, h + 1);
	}

	private void add(GhostDashLnShapeGraphOvrl ghost, int x, int y) {
		ghost.addPoint2(x, y);
		points.addPoint(x, y);
	}

	private void dropLast(GhostDashLnShapeGraphOvrl ghost) {
		ghost.removePoints(1);
		if (points.npoints > 0) {
			Polygon kept = new Polygon(points.xpoints, points.ypoints, points.npoints - 1);
			points.reset();
			for (int i = 0; i < kept.npoints; i++)
				points.addPoint(kept.xpoints[i], kept.ypoints[i]);
		}
	}

	private void moveLastPoint(GhostDashLnShapeGraphOvrl ghost, int x, int y) {
		dropLast(ghost);
		add(ghost, x, y);
	}

	/**
	 * The mouse was released at (x, y): true when the outline is complete and can become the
	 * selection. A polygon gets a new point on each release and is complete when the release is
	 * on its first point.
	 */
	final boolean closeShape(int width, int height, int x, int y) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (ghost == null)
			return false;
		switch (shape) {
		case RECTANGLE:
		case ELLIPSE:
			return x != tool.startX && y != tool.startY;
		case FREEHAND:
			return points.npoints >= 3;
		default:
			Polygon p = points;
			int n = p.npoints;
			if (n >= 4 && Math.abs(x - p.xpoints[0]) <= CLOSE_DISTANCE && Math.abs(y - p.ypoints[0]) <= CLOSE_DISTANCE) {
				// The point on top of the first one is dropped, closing the polygon.
				dropLast(ghost);
				polygonOpen = false;
				return true;
			}
			// The released point stays and a new one follows the mouse.
			add(ghost, x, y);
			return false;
		}
	}

	/** Ctrl went down or up: box shapes change between free and square, so they are redrawn. */
	final boolean keyStateChanged(boolean ctrlDown) {
		return shape == RECTANGLE || shape == ELLIPSE;
	}

	/** The arrow keys move the last point of the outline. */
	final void movePoint(int dx, int dy) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (ghost == null || !usesPolygon() || points.npoints == 0)
			return;
		Polygon p = points;
		int n = p.npoints;
		moveLastPoint(ghost, p.xpoints[n - 1] + dx, p.ypoints[n - 1] + dy);
	}

	/** While a polygon is open the canvas is redrawn by the outline, not by the tool. */
	final boolean handlesRepaint() {
		return polygonOpen;
	}

	/** Enter closes an open polygon (dropping the point that follows the mouse) and hands it to the tool. */
	final boolean enterPressed() {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostShape;
		if (!polygonOpen || ghost == null)
			return false;
		dropLast(ghost);
		polygonOpen = false;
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
		shapeButtons = null;
		panel = null;
	}
}
