package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Compare-and-grab sub-tool: a click on the image selects the area that changed over the last N
 * paint operations (N is set in its panel), as the undo history recorded them.
 */
final class CSlTlSubTl extends SlTlSubTl {

	private JSpinner operationsSpinner;
	/** True from a grab until its selection is made, so the drag after the press grabs nothing more. */
	private boolean grabbing;

	CSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl slideTool) {
		super(frame, canvas, slideTool);
	}

	@Override
	final JPanel createPanel() {
		int n = PFileManager.getIntInRange("compare_grab_operations", 1, 1, 99);
		operationsSpinner = new JSpinner(new SpinnerNumberModel(n, 1, 99, 1));
		operationsSpinner.setToolTipText(Lang.instance.compareOperationsTip);
		frame.addKeyBindingListener("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(operationsSpinner));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		panel.add(new JLabel(Lang.instance.compareOperationsLabel));
		panel.add(operationsSpinner);
		return panel;
	}

	@Override
	final void saveSettings() {
		if (operationsSpinner != null)
			PFileManager.setInt("compare_grab_operations", getOperations());
	}

	private int getOperations() {
		return ((Number) operationsSpinner.getValue()).intValue();
	}

	@Override
	final void setToleranceEnabled(boolean enabled) {
		operationsSpinner.setEnabled(enabled);
	}

	/**
	 * A press on a selection that is there moves it; any other press grabs what changed over the
	 * last N operations.
	 */
	@Override
	final void handleInput(PaintOpInfo info) {
		if (grabbing)
			return;
		if (slideTool.state != 0) {
			slideTool.applyPaintOp(info);
			return;
		}
		Shape changed = canvas.getHistory().getChangedArea(getOperations());
		BufferedImage img = canvas.getWorkingImage();
		Rectangle bounds = changed == null ? null : changed.getBounds().intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
		if (bounds == null || bounds.isEmpty()) {
			// Nothing changed in those operations: there is nothing to grab.
			slideTool.refreshDisplay();
			canvas.repaint();
			return;
		}
		GhostDashLnShapeGraphOvrl ghost = new GhostDashLnShapeGraphOvrl(canvas, true);
		ghost.setShape(changed);
		slideTool.ghostShape = ghost;
		slideTool.graphOverlays.add(ghost);
		slideTool.startX = slideTool.anchorX = bounds.x;
		slideTool.startY = slideTool.anchorY = bounds.y;
		slideTool.hasPending = true;
		grabbing = true;
		slideTool.addGhostAction(ghost);
	}

	/** Turns the changed area into the selection, as the scissors do with their outline. */
	@Override
	final void onOverlay(GhostDashLnShapeGraphOvrl ghostOverlay) {
		grabbing = false;
		BufferedImage img = canvas.getWorkingImage();
		ImGraphOvrl im = ImGraphOvrl.createFromShape(ghostOverlay, img, frame.getSelectionOpacity(), canvas);
		if (im == null || im.getBounds().width <= 0 || im.getBounds().height <= 0) {
			slideTool.reset();
			canvas.repaint();
			return;
		}
		canvas.selection.setOverlay(im);
		slideTool.graphOverlays.remove(ghostOverlay);
		slideTool.setState((byte) 2);
		slideTool.refreshOverlayVisibility(false);
		canvas.repaint();
	}
}
