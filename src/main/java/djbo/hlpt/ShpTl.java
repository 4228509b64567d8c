package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.StyledDocument;

/**
 * Shape tool: drag from one corner to the opposite one to paint a rectangle, an ellipse or a
 * regular polygon filling that box, filled or as an outline. With Ctrl held the box is square.
 * Rectangles and polygons can have rounded corners (a percentage of the box). While dragging, the
 * shape is shown as it will be painted; the line tool draws its lines the same way.
 */
class ShpTl extends Tl {

	private JToggleButton[] kindButtons;
	private JSpinner sidesSpinner;
	private PolyAngRndCmbo roundingCombo;
	private JCheckBox filledCheck;
	LnThickSpinner widthSpinner;
	LnDashPatCmbo dashCombo;
	private JPanel sidesPanel;
	/**
	 * The corners of the box (the ends of the line) being dragged, in image pixels; start is null
	 * when none is.
	 */
	Point start, end;
	private ShpStrokeGraphOvrl shapeOverlay;

	ShpTl(HFrm frame, ImCanv canvas) {
		super(frame, canvas);
	}

	@Override
	String getIconName() {
		return "shapes.png";
	}

	@Override
	String getToolName() {
		return Lang.instance.toolShape;
	}

	@Override
	void writeHelp(StyledDocument doc) {
		DocumentUtils.appendRuns(doc, new Object[][] {
			{ "    " }, { getIcon() }, { "  " },
			{ "Shape Tool:", "bold_und" },
			{ "   Paints rectangles, ellipses and polygons." },
			{ "\n\n              Choose the shape, then press the mouse button at one corner of the shape, drag to the opposite corner and let go." },
			{ "\n              Hold down the [ Ctrl ] key to keep the width and height the same (squares, circles, regular polygons)." },
			{ "\n\n              Tick " }, { Lang.instance.shapeFilled, "regular_und" },
			{ " to fill the shape with paint; otherwise its outline is drawn with the chosen " },
			{ Lang.instance.lineWidthLabel, "regular_und" }, { " and " }, { Lang.instance.lineDashLabel, "regular_und" }, { "." },
			{ "\n              Polygons have the chosen number of sides. The " }, { Lang.instance.polyAngleRounding, "regular_und" },
			{ " rounds the corners of rectangles and polygons." },
			{ "\n              Press [ Esc ] while dragging to drop the shape." },
			{ "\n\n              If an area of the image is selected (the  " }, { frame.finishSelectionButton.getSelectedIcon() },
			{ "  button is on), then only that area can be painted." } });
	}

	@Override
	HPopupWin createPopupWindow(PaintOpInfo info) {
		// The stored kind is held to the three buttons, so it always indexes kindButtons.
		int kind = PFileManager.getIntInRange("shape_tool_kind", Shps.RECTANGLE, Shps.RECTANGLE, Shps.POLYGON);
		String[] icons = { "shape_rect.gif", "shape_ellipse.gif", "shape_polygon.gif" };
		String[] tips = { Lang.instance.shapeRectangle, Lang.instance.shapeEllipse, Lang.instance.shapePolygon };
		JPanel kindPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		ButtonGroup group = new ButtonGroup();
		kindButtons = new JToggleButton[icons.length];
		// One listener serves the kind buttons and the filled box, as both change which options
		// are shown.
		ActionListener kindListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateControls();
			}
		};
		for (int i = 0; i < icons.length; i++) {
			kindButtons[i] = UIUtils.createToggleButton(icons[i], null, 4, 4, tips[i]);
			kindButtons[i].setSelected(i == kind);
			kindButtons[i].addActionListener(kindListener);
			frame.bindKeyActions(kindButtons[i], null);
			group.add(kindButtons[i]);
			kindPanel.add(kindButtons[i]);
		}
		sidesSpinner = createSidesSpinner(frame, "shape_tool_sides");
		sidesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		sidesPanel.add(new JLabel(Lang.instance.polygonSides));
		sidesPanel.add(sidesSpinner);
		roundingCombo = new PolyAngRndCmbo(frame);
		roundingCombo.setSelectedIndex(PFileManager.getIntInRange("shape_tool_rounding", 0, 0, 20));
		filledCheck = new JCheckBox(Lang.instance.shapeFilled, PFileManager.getBoolean("shape_tool_filled", false));
		filledCheck.addActionListener(kindListener);
		frame.bindKeyActions(filledCheck, null);
		widthSpinner = new LnThickSpinner(frame);
		// The line width is read between 0.25 and 100 pixels, default 1.
		widthSpinner.setThickness(PFileManager.getFloatInRange("shape_tool_line_width", 1f, 0.25f, 100f));
		dashCombo = new LnDashPatCmbo(frame);
		// The dash index is held within LnDec.dashPatterns.
		dashCombo.setSelectedIndex(PFileManager.getIntInRange("shape_tool_dash", 0, 0, LnDec.dashPatterns.length - 1));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
		panel.add(kindPanel);
		panel.add(sidesPanel);
		panel.add(roundingCombo.getPanel());
		panel.add(filledCheck);
		panel.add(widthSpinner.getPanel());
		panel.add(dashCombo.getPanel());
		// The options go into overlay; no popup window is made, hence null.
		overlay = panel;
		updateControls();
		return null;
	}

	/** The spinner for the number of polygon sides, 3 to 40, starting from the setting under key. */
	static JSpinner createSidesSpinner(HFrm frame, String key) {
		// The stored count is read within 3 to 40, the spinner's own range, default 5.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(PFileManager.getIntInRange(key, 5, 3, 40), 3, 40, 1));
		frame.addKeyBindingListener("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(spinner));
		return spinner;
	}

	/** Shows only the options the chosen shape uses. */
	private void updateControls() {
		int kind = getKind();
		sidesPanel.setVisible(kind == Shps.POLYGON);
		// Ellipses have no corners to round, so the rounding is disabled rather than hidden.
		roundingCombo.setEnabled(kind != Shps.ELLIPSE);
		// A filled shape draws no outline, so its width and dash are hidden.
		widthSpinner.setPanelVisible(!filledCheck.isSelected());
		dashCombo.setVisible(!filledCheck.isSelected());
	}

	private int getKind() {
		for (int i = 0; i < kindButtons.length; i++)
			if (kindButtons[i].isSelected())
				return i;
		// With no button selected the rectangle is assumed.
		return Shps.RECTANGLE;
	}

	@Override
	void saveSettings() {
		// Null when the controls were never built or were dropped by reset; there is then nothing
		// to save.
		if (kindButtons == null)
			return;
		PFileManager.setInt("shape_tool_kind", getKind());
		PFileManager.setInt("shape_tool_sides", ((Number) sidesSpinner.getValue()).intValue());
		PFileManager.setInt("shape_tool_rounding", roundingCombo.getSelectedIndex());
		PFileManager.setBoolean("shape_tool_filled", filledCheck.isSelected());
		PFileManager.setFloat("shape_tool_line_width", widthSpinner.getThickness());
		PFileManager.setInt("shape_tool_dash", dashCombo.getSelectedIndex());
	}

	/** The outline's stroke. */
	BasicStroke createStroke() {
		float width = widthSpinner.getThickness();
		// Butt caps and mitre joins with limit 10; the dash pattern is scaled by the line width.
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
				LnDashPatCmbo.scaleDashPattern(dashCombo.getSelectedPattern(), width), 0f);
	}

	/**
	 * The shape in the box from start to the end (square with Ctrl), in image pixels; an outline is
	 * kept inside the box by half its width.
	 */
	Shape createShape(boolean ctrlDown) {
		// A filled shape covers the whole box. An outline of width 4 is inset by 2, so in a 20
		// pixel box its path spans 16 pixels and the stroke ends at the box edge.
		float inset = filledCheck.isSelected() ? 0f : widthSpinner.getThickness() / 2f;
		return Shps.createShape(getKind(), ((Number) sidesSpinner.getValue()).intValue(), roundingCombo.getSelectedValue(),
				start, end, ctrlDown, inset);
	}

	@Override
	final void onDrag(PaintOpInfo info, boolean mouseDown) {
		Point p = new Point(info.coord.x, info.coord.y);
		// start is set on the press, or on the first event if none was seen.
		if (mouseDown || start == null)
			start = p;
		end = p;
		showShape(canvas.ctrlDown);
	}

	@Override
	final void constrainChanged(PaintOpInfo info, boolean ctrlDown, PixelCoord coord) {
		// Ctrl matters only while a box is being dragged.
		if (start == null)
			return;
		end = new Point(coord.x, coord.y);
		showShape(ctrlDown);
	}

	/** Shows the shape (filled only by the shape tool) as it will be painted. */
	private void showShape(boolean ctrlDown) {
		if (shapeOverlay == null) {
			shapeOverlay = new ShpStrokeGraphOvrl(canvas);
			graphOverlays.add(shapeOverlay);
		}
		shapeOverlay.setLineStroke(createStroke());
		// filledCheck is null once reset has run.
		shapeOverlay.setFillShape(filledCheck != null && filledCheck.isSelected());
		shapeOverlay.setShape(createShape(ctrlDown));
		canvas.repaint();
	}

	private void removeShape() {
		graphOverlays.remove(shapeOverlay);
		shapeOverlay = null;
		start = end = null;
	}

	/** Paints the shape into the paint target (only its editable pixels) as one change. */
	@Override
	final void onRelease(PaintOpInfo info) {
		if (start == null)
			return;
		// The release point is taken as the end, so the painted shape is exactly the one last
		// shown.
		end = new Point(info.coord.x, info.coord.y);
		showShape(canvas.ctrlDown);
		PntOperable target = info.getOperable();
		target.applyOverlay(shapeOverlay);
		Rectangle painted = shapeOverlay.getPaintedBounds();
		// The painted bounds are in image pixels; the target's offset turns them into its own
		// coordinates.
		painted.translate(-target.getOffsetX(), -target.getOffsetY());
		target.getAffArea().add(painted);
		// removeShape nulls shapeOverlay, so it must come after the overlay is applied and
		// measured.
		removeShape();
		target.commitSelectionIfAny();
		target.applyChanges(false, false, true);
		canvas.repaint();
	}

	@Override
	final void escape() {
		removeShape();
		canvas.repaint();
	}

	@Override
	void reset(PaintOpInfo info) {
		// Settings are saved before the controls are nulled, since saveSettings returns early once
		// kindButtons is null.
		saveSettings();
		removeShape();
		kindButtons = null;
		sidesSpinner = null;
		roundingCombo = null;
		filledCheck = null;
		widthSpinner = null;
		dashCombo = null;
		sidesPanel = null;
		super.reset(info);
	}
}
