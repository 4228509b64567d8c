package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.Shape;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base of the tools that paint with a sized bitmap brush (paint brush, eraser, highlighter, copy
 * brush, spray can): the brush is brushWidth by brushHeight pixels, square, circle or diamond
 * shaped, optionally feathered (faded towards its edge over the feather width), and its width
 * and height can be locked to keep their ratio. The options panel (sizes, shape, feather and the
 * tool's own controls) is shown below the canvas; a dashed outline follows the mouse.
 */
abstract class SizeableBmTl extends Tl {

	static final int SQUARE = 0, CIRCLE = 1, DIAMOND = 2;

	int brushWidth = 10, brushHeight = 10;
	int maxBrushSize = 1000;
	/** The brush position in image coordinates: the last point pressed, dragged or hovered. */
	int x, y;
	/** Half the brush size: the brush's top left corner is at x - halfWidth, y - halfHeight. */
	double halfWidth = 5, halfHeight = 5;
	/** Set when size or shape changed since the brush mask was last made. */
	boolean shapeDirty = true;
	/** True while the coverage mask of the last stroke is still set (see applyMask). */
	boolean maskVisible;

	JTextField widthField, heightField;
	JComboBox shapeSelector;
	JPanel sizePanel, shapePanel, featherPanel;
	/** The tool's own controls, made in createExtraControls. */
	JPanel optionsPanel, extraOptionsPanel;
	/** Holds strokes on a straight line while Ctrl is down. */
	final CtrlKeyDownCoordHelper lineConstraint = new CtrlKeyDownCoordHelper();

	private JToggleButton lockAspectToggle;
	private JCheckBox featherCheck;
	private JSpinner featherSpinner;
	private BrushMask brushMask;
	private byte[] strokeMask;
	private Rectangle strokeMaskBounds;
	private GhostDashLnShapeGraphOvrl outlineOverlay;

	SizeableBmTl(HFrm frame, ImCanv canvas) {
		super(frame, canvas);
	}

	/** Makes the tool's own controls into optionsPanel (and extraOptionsPanel). */
	protected void createExtraControls() {
	}

	/**
	 * Builds the options panel with these values and makes it the tool's panel below the canvas.
	 */
	final void setBrushOptions(int width, int height, int shape, boolean lockAspect, boolean feather, int featherWidth) {
		// Sizes below 1 become 1.
		brushWidth = Math.max(1, width);
		brushHeight = Math.max(1, height);
		widthField = new JTextField(String.valueOf(brushWidth), 4);
		heightField = new JTextField(String.valueOf(brushHeight), 4);
		lockAspectToggle = UIUtils.createLockToggle();
		lockAspectToggle.setSelected(lockAspect);
		frame.bindKeyActions(lockAspectToggle, null);
		ActionListener sizeAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				readSize(e.getSource() == heightField);
			}
		};
		FocusAdapter sizeFocus = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				readSize(e.getSource() == heightField);
			}
		};
		for (JTextField f : new JTextField[] { widthField, heightField }) {
			f.addActionListener(sizeAction);
			f.addFocusListener(sizeFocus);
			frame.addKeyBindingListener("EditableJComboBoxOrTextField", f);
		}
		sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		sizePanel.add(new JLabel(Lang.instance.widthLabel));
		sizePanel.add(widthField);
		sizePanel.add(lockAspectToggle);
		sizePanel.add(new JLabel(Lang.instance.heightLabel));
		sizePanel.add(heightField);

		shapeSelector = new JComboBox(new String[] { Lang.instance.shapeSquare, Lang.instance.shapeCircle, Lang.instance.shapeDiamond });
		// A shape index outside the three kinds gives the square.
		shapeSelector.setSelectedIndex(shape >= 0 && shape <= DIAMOND ? shape : SQUARE);
		frame.addKeyBindingListener("UneditableJComboBox", shapeSelector);
		shapeSelector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shapeDirty = true;
			}
		});
		shapePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		shapePanel.add(shapeSelector);

		featherCheck = new JCheckBox(Lang.instance.edgeFeatherWidth, feather);
		// Feather width is 1 to 500; a smaller start value becomes 1.
		featherSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, featherWidth), 1, 500, 1));
		featherSpinner.setToolTipText(Lang.instance.featherEdgeWidthTip);
		frame.bindKeyActions(featherCheck, null);
		frame.addKeyBindingListener("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(featherSpinner));
		ChangeListener featherChange = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The feather width can be edited only while feathering is on. Either change
				// remakes the brush.
				featherSpinner.setEnabled(featherCheck.isSelected());
				shapeDirty = true;
			}
		};
		featherCheck.addChangeListener(featherChange);
		featherSpinner.addChangeListener(featherChange);
		featherSpinner.setEnabled(feather);
		featherPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		featherPanel.add(featherCheck);
		featherPanel.add(featherSpinner);

		// Cleared first, so a tool whose createExtraControls sets neither panel shows no row of
		// its own.
		optionsPanel = null;
		extraOptionsPanel = null;
		createExtraControls();

		JPanel brushRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
		brushRow.add(sizePanel);
		brushRow.add(shapePanel);
		brushRow.add(featherPanel);
		// The tool's own controls go on a second row, so the panel's preferred size holds them all
		// and the window, grown by that height when the tool is chosen, shows them at its start width.
		JPanel toolRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
		if (optionsPanel != null)
			toolRow.add(optionsPanel);
		if (extraOptionsPanel != null)
			toolRow.add(extraOptionsPanel);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(brushRow, BorderLayout.NORTH);
		// The second row is added only when the tool gave controls.
		if (toolRow.getComponentCount() > 0)
			panel.add(toolRow, BorderLayout.SOUTH);
		overlay = panel;
		shapeDirty = true;
		updateShape();
	}

	/** Reads a size field, keeping it in 1..maxBrushSize, and follows it with the other when locked. */
	private void readSize(boolean heightChanged) {
		if (widthField == null)
			return;
		// Both sizes are at least 1 here, so the ratio never divides by zero.
		int oldW = brushWidth, oldH = brushHeight;
		int w = parse(widthField, oldW), h = parse(heightField, oldH);
		if (isAspectLocked()) {
			if (heightChanged && h != oldH)
				w = clamp((int) Math.round(h * (double) oldW / oldH));
			else if (!heightChanged && w != oldW)
				h = clamp((int) Math.round(w * (double) oldH / oldW));
		}
		brushWidth = w;
		brushHeight = h;
		// The fields are rewritten with the values taken, so text that failed to parse or was out
		// of range shows the size in use.
		widthField.setText(String.valueOf(w));
		heightField.setText(String.valueOf(h));
		if (w != oldW || h != oldH)
			shapeDirty = true;
	}

	private int parse(JTextField f, int old) {
		try {
			// Text that is not a number keeps the old size.
			return clamp(Integer.parseInt(f.getText().trim()));
		} catch (NumberFormatException ex) {
			return old;
		}
	}

	private int clamp(int v) {
		return v < 1 ? 1 : (v > maxBrushSize ? maxBrushSize : v);
	}

	/** 0 square, 1 circle, 2 diamond. */
	final int getBrushShape() {
		return shapeSelector == null ? SQUARE : shapeSelector.getSelectedIndex();
	}

	final boolean isAspectLocked() {
		return lockAspectToggle != null && lockAspectToggle.isSelected();
	}

	final boolean isFeathered() {
		return featherCheck != null && featherCheck.isSelected();
	}

	final int getFeatherWidth() {
		return featherSpinner == null ? 0 : ((Number) featherSpinner.getValue()).intValue();
	}

	/**
	 * Takes up the sizes typed in the fields and remakes the brush when anything changed; a stroke
	 * about to start clears the coverage of the last one.
	 */
	final void prepareBrush() {
		// The last stroke's coverage is cleared before the sizes are read and the brush is remade.
		if (maskVisible)
			removeMask();
		// Read as a width edit, so with the lock on the width leads.
		readSize(false);
		if (shapeDirty)
			updateShape();
	}

	/** Remakes the brush mask from the current size and shape. */
	final void updateShape() {
		halfWidth = brushWidth / 2.0;
		halfHeight = brushHeight / 2.0;
		// The mask is made at (0, 0); getBrushMask places copies of it.
		brushMask = new BrushMask(0, 0, brushWidth, brushHeight, getBrushShape());
		shapeDirty = false;
	}

	/** The brush mask with its top left corner at (left, top). */
	final BrushMask getBrushMask(int left, int top) {
		if (shapeDirty || brushMask == null)
			updateShape();
		// Only its numbers are copied, placed with the top left at (left, top).
		return new BrushMask(left, top, brushMask.width, brushMask.height, brushMask.shape);
	}

	/**
	 * The stroke just finished: its coverage mask (one byte a pixel of an image as wide as the
	 * paint target, 0 to 255: how much paint each pixel got) is still set inside bounds. It stays
	 * until the next stroke starts (removeMask), so a stroke never paints a pixel twice.
	 */
	final void applyMask(byte[] mask, Rectangle bounds) {
		strokeMask = mask;
		strokeMaskBounds = bounds;
		// The mask counts as set only when both the array and its bounds are given.
		maskVisible = mask != null && bounds != null;
	}

	/** The stroke has ended: the next stroke starts with a clean constraint and brush. */
	void flushMask() {
		lineConstraint.reset();
	}

	/**
	 * Clears the last stroke's coverage inside its bounds, so the next stroke paints over it afresh
	 * (the mask array itself is kept for reuse).
	 */
	final void removeMask() {
		if (maskVisible) {
			int w = canvas.getActiveOperable().getImageWidth();
			Rectangle b = strokeMaskBounds;
			// Rows above the image are skipped; each row is cut to the image width and the array
			// length. With width 100 and bounds at x -3, y 2, width 10, row 2 clears indexes 200
			// to 206.
			for (int y = Math.max(0, b.y); y < b.y + b.height; y++) {
				int from = y * w + Math.max(0, b.x), to = Math.min(y * w + b.x + b.width, Math.min((y + 1) * w, strokeMask.length));
				if (from < to)
					java.util.Arrays.fill(strokeMask, from, to, (byte) 0);
			}
		}
		// The reference is dropped whatever maskVisible was, so calling this twice clears nothing
		// twice.
		strokeMask = null;
		strokeMaskBounds = null;
		maskVisible = false;
	}

	/**
	 * Drops the tool's own stroke buffers (the image under them changed); the last stroke's mask is
	 * cleared by removeMask when the next stroke starts.
	 */
	abstract void clearBuffers();

	/** Forgets the brush position and constraint, as at the start of a new piece of work. */
	final void resetBrush() {
		// The order leaves no constraint, mask or outline from earlier work, and the brush is
		// remade on next use.
		lineConstraint.reset();
		removeMask();
		removeOutline();
		shapeDirty = true;
	}

	@Override
	void onDrag(PaintOpInfo info, boolean mouseDown) {
		Point p = info.getPoint();
		x = p.x;
		y = p.y;
		moveOutline();
	}

	@Override
	void onHover(PaintOpInfo info) {
		Point p = info.getPoint();
		// Hovering only moves the outline; the Ctrl state is passed on for tools that use it.
		continueStroke(p.x, p.y, canvas.ctrlDown);
	}

	@Override
	void onLeave(PaintOpInfo info) {
		removeOutline();
		canvas.repaint();
	}

	@Override
	void onImageChanged(boolean external) {
		// The pixels under the tool's buffers changed, so the buffers no longer match them.
		clearBuffers();
	}

	/** The mouse moved to (x, y) with no button down: the brush outline follows it. */
	void continueStroke(int x, int y, boolean ctrlDown) {
		this.x = x;
		this.y = y;
		moveOutline();
	}

	private void moveOutline() {
		// The brush is remade if size or shape changed since the last outline.
		if (shapeDirty || brushMask == null)
			updateShape();
		if (outlineOverlay == null) {
			outlineOverlay = new GhostDashLnShapeGraphOvrl(canvas, 2, 1f, true);
			graphOverlays.add(outlineOverlay);
		}
		// Rounding up puts the box on the pixel grid around the point. A width of 5 at x 10 gives
		// left 8, covering 8 to 12; a width of 4 gives left 8, covering 8 to 11.
		double left = Math.ceil(x - halfWidth), top = Math.ceil(y - halfHeight);
		outlineOverlay.setShape(brushMask.outline(left, top));
		canvas.repaint();
	}

	private void removeOutline() {
		if (outlineOverlay != null) {
			graphOverlays.remove(outlineOverlay);
			outlineOverlay = null;
		}
	}

	/**
	 * A dashed line from the brush position to (x2, y2), made in line when null and moved
	 * otherwise; (lastX, lastY) is the end it had before. dashLength and width set its dashes,
	 * colour and altColour its two alternating colours.
	 */
	final GhostDashLnShapeGraphOvrl updateDashLine(GhostDashLnShapeGraphOvrl line, int x2, int y2, boolean ctrlDown,
			int lastX, int lastY, int dashLength, float width, Color colour, Color altColour, int minLength) {
		if (line == null) {
			line = new GhostDashLnShapeGraphOvrl(canvas, dashLength, width, false);
			line.setStrokeColor(colour);
			line.setAltColor(altColour);
			graphOverlays.add(line);
		}
		Point to = new Point(x2, y2);
		// A line shorter than minLength, counted as x plus y distance, collapses to a point at the
		// brush.
		if (Math.abs(x2 - x) + Math.abs(y2 - y) < minLength)
			to = new Point(x, y);
		// The 0.5 offsets run the line through pixel centres.
		line.setShape(new Line2D.Double(x + 0.5, y + 0.5, to.x + 0.5, to.y + 0.5));
		canvas.repaint();
		return line;
	}

	@Override
	void reset(PaintOpInfo info) {
		// Settings are saved while the controls still exist; they are nulled after.
		saveSettings();
		resetBrush();
		widthField = heightField = null;
		shapeSelector = null;
		lockAspectToggle = null;
		featherCheck = null;
		featherSpinner = null;
		sizePanel = shapePanel = featherPanel = optionsPanel = extraOptionsPanel = null;
		super.reset(info);
	}

	/**
	 * The brush's cells: which pixels of a width by height box at (minX, minY) it covers, and how
	 * far each is from the brush edge.
	 */
	static final class BrushMask {
		final int minX, minY, maxX, maxY;
		final int width, height, shape;

		BrushMask(int left, int top, int width, int height, int shape) {
			this.minX = left;
			this.minY = top;
			this.width = width;
			this.height = height;
			this.maxX = left + width - 1;
			this.maxY = top + height - 1;
			// maxX and maxY are inclusive, so a width of 1 has minX equal to maxX.
			this.shape = shape;
		}

		/** How far the pixel's centre is inside, from 0 at the centre to 1 on the edge. */
		private double radius(double px, double py) {
			// The pixel centre is measured from the box centre, in half sizes. At width 10 the
			// leftmost pixel gives |0.5 - 5| / 5 = 0.9.
			double a = width / 2.0, b = height / 2.0;
			double dx = Math.abs(px + 0.5 - minX - a) / a, dy = Math.abs(py + 0.5 - minY - b) / b;
			// A circle uses straight-line distance, a diamond the sum of the two axes, and a
			// square the larger one.
			if (shape == CIRCLE)
				return Math.sqrt(dx * dx + dy * dy);
			if (shape == DIAMOND)
				return dx + dy;
			return Math.max(dx, dy);
		}

		final boolean contains(int px, int py) {
			if (px < minX || px > maxX || py < minY || py > maxY)
				return false;
			// Brushes of 1 or 2 pixels across cover their whole box.
			if (width <= 2 || height <= 2)
				return true;
			return radius(px, py) <= 1.0;
		}

		/** ext[0] and ext[1] become the first and last row the brush covers in column px (ext[1] < ext[0] if none). */
		final void getSpan(int px, int[] ext) {
			// An empty column leaves ext[1] one less than ext[0].
			ext[0] = minY;
			ext[1] = minY - 1;
			int top = -1, bottom = -1;
			// Every row is tested, so a brush shape with gaps in a column still yields its
			// outermost rows.
			for (int py = minY; py <= maxY; py++)
				if (contains(px, py)) {
					if (top < 0)
						top = py;
					bottom = py;
				}
			if (top >= 0) {
				ext[0] = top;
				ext[1] = bottom;
			}
		}

		/** The distance in pixels from the pixel to the brush edge (0 on the outermost pixels). */
		final double distanceFromEdge(float px, float py) {
			if (shape == SQUARE) {
				// For a square, the pixel offset to the nearest side. The outermost pixels give 0.
				double d = Math.min(Math.min(px - minX, maxX - px), Math.min(py - minY, maxY - py));
				return Math.max(0, d);
			}
			// Elsewhere the distance is scaled by half the smaller side, less half a pixel, and
			// never below 0. At width 10 a pixel at radius 0.1 gives 0.9 * 5 - 0.5 = 4.
			double d = (1.0 - radius(px, py)) * Math.min(width, height) / 2.0 - 0.5;
			return Math.max(0, d);
		}

		/** The brush outline with its box at (left, top). */
		final Shape outline(double left, double top) {
			if (shape == CIRCLE)
				return new Ellipse2D.Double(left, top, width, height);
			GeneralPath p = new GeneralPath();
			// The diamond runs through the midpoints of the box sides.
			if (shape == DIAMOND) {
				p.moveTo((float) (left + width / 2.0), (float) top);
				p.lineTo((float) (left + width), (float) (top + height / 2.0));
				p.lineTo((float) (left + width / 2.0), (float) (top + height));
				p.lineTo((float) left, (float) (top + height / 2.0));
			} else {
				p.moveTo((float) left, (float) top);
				p.lineTo((float) (left + width), (float) top);
				p.lineTo((float) (left + width), (float) (top + height));
				p.lineTo((float) left, (float) (top + height));
			}
			p.closePath();
			return p;
		}
	}
}
