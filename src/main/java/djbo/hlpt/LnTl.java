package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * Line tool: press where a straight line starts, drag to where it ends and let go. While dragging
 * the line is shown as it will be painted (dragged and painted as the shape tool's shapes); with
 * Ctrl held it keeps to horizontal, vertical or 45 degrees. Width, dash pattern and line ends come
 * from the tool's panel.
 */
final class LnTl extends ShpTl {

	private LnEndCmbo endCombo;

	LnTl(HFrm frame, ImCanv canvas) {
		super(frame, canvas);
	}

	@Override
	final String getIconName() {
		return "line.png";
	}

	@Override
	final String getToolName() {
		return Lang.instance.toolLine;
	}

	@Override
	final void writeHelp(StyledDocument doc) {
		DocumentUtils.appendRuns(doc, new Object[][] {
			{ "    " }, { getIcon() }, { "  " },
			{ "Line Tool:", "bold_und" },
			{ "   Draws straight lines." },
			{ "\n\n              Press the mouse button where the line should start, drag to where it should end and let go." },
			{ "\n              Hold down the [ Ctrl ] key to draw lines only up, down, left, right or at 45 degrees." },
			{ "\n\n              Choose the " }, { Lang.instance.lineWidthLabel, "regular_und" },
			{ ", the " }, { Lang.instance.lineDashLabel, "regular_und" },
			{ " and the " }, { Lang.instance.lineEndLabel, "regular_und" }, { " (flat, square or round) of the line." },
			{ "\n              Press [ Esc ] while dragging to drop the line." },
			{ "\n\n              If an area of the image is selected (the  " }, { frame.finishSelectionButton.getSelectedIcon() },
			{ "  button is on), then only that area can be painted." } });
	}

	@Override
	final HPopupWin createPopupWindow(PaintOpInfo info) {
		widthSpinner = new LnThickSpinner(frame);
		// Default width 1, kept between 0.25 and 100.
		widthSpinner.setThickness(PFileManager.getFloatInRange("line_tool_width", 1f, 0.25f, 100f));
		dashCombo = new LnDashPatCmbo(frame);
		// The upper bound follows the table length, so a stored index fits the current table.
		int dash = PFileManager.getIntInRange("line_tool_dash", 0, 0, LnDec.dashPatterns.length - 1);
		dashCombo.setSelectedIndex(dash);
		endCombo = new LnEndCmbo(frame);
		// Three end styles: flat, square, round.
		int end = PFileManager.getIntInRange("line_tool_end", 0, 0, 2);
		endCombo.setSelectedIndex(end);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
		panel.add(widthSpinner.getPanel());
		panel.add(dashCombo.getPanel());
		panel.add(endCombo.getPanel());
		// The controls are shown in the overlay, and no popup window is returned.
		overlay = panel;
		return null;
	}

	@Override
	final void saveSettings() {
		// No controls exist until createPopupWindow has run, so there is nothing to save yet.
		if (widthSpinner == null)
			return;
		PFileManager.setFloat("line_tool_width", widthSpinner.getThickness());
		PFileManager.setInt("line_tool_dash", dashCombo.getSelectedIndex());
		PFileManager.setInt("line_tool_end", endCombo.getSelectedIndex());
	}

	/** The stroke the line is drawn with. */
	@Override
	final BasicStroke createStroke() {
		float width = widthSpinner.getThickness();
		// With round joins the miter limit 10 has no effect. Dash lengths are scaled by the width
		// so the pattern keeps its proportions, and phase 0 starts each line at the pattern's
		// beginning.
		return new BasicStroke(width, endCombo.getSelectedStyle(), BasicStroke.JOIN_ROUND, 10f,
				LnDashPatCmbo.scaleDashPattern(dashCombo.getSelectedPattern(), width), 0f);
	}

	/** The end moved onto the nearest of the 8 directions from the start (for Ctrl). */
	static Point constrainedEnd(Point start, Point end) {
		// Ratio 2 splits the directions. From (0,0), an end at (10,3) snaps to (10,0), (3,10)
		// snaps to (0,10), and (5,-4) snaps to the diagonal (5,-5) along the longer side.
		int dx = end.x - start.x, dy = end.y - start.y;
		int ax = Math.abs(dx), ay = Math.abs(dy);
		if (ax > 2 * ay)
			return new Point(end.x, start.y);
		if (ay > 2 * ax)
			return new Point(start.x, end.y);
		int d = Math.max(ax, ay);
		return new Point(start.x + (dx < 0 ? -d : d), start.y + (dy < 0 ? -d : d));
	}

	/**
	 * The line to the (constrained) end, through pixel centres so a 1 pixel line covers whole
	 * pixels.
	 */
	@Override
	final Shape createShape(boolean ctrlDown) {
		Point to = ctrlDown ? constrainedEnd(start, end) : end;
		return new Line2D.Double(start.x + 0.5, start.y + 0.5, to.x + 0.5, to.y + 0.5);
	}

	@Override
	final void reset(PaintOpInfo info) {
		super.reset(info);
		// endCombo is this tool's own control, so it is cleared after the shared reset.
		endCombo = null;
	}
}
