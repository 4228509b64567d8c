package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Compare-and-grab sub-tool: a click on the image selects the pixels that differ from the image as
 * it was N paint operations back (N is set in its panel; the undo history gives the earlier image).
 */
final class CSlTlSubTl extends SlTlSubTl {

	private JSpinner operationsSpinner;

	CSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl slideTool) {
		super(frame, canvas, slideTool);
	}

	@Override
	final JPanel createPanel() {
		// The stored count is read within 1 to 99, the spinner's own range, with 1 as the default.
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
		// Saved only once the panel has been built; before that there is no spinner to read.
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
		// Any non-zero state hands the press to the slide tool instead of grabbing.
		if (slideTool.state != 0) {
			slideTool.applyPaintOp(info);
			return;
		}
		BufferedImage img = canvas.getWorkingImage();
		// With no earlier image (null), the loop below marks nothing, so the press grabs nothing.
		BufferedImage earlier = canvas.getHistory().getImageBefore(getOperations());
		int w = img.getWidth(), h = img.getHeight(), changedPixels = 0;
		// One byte per pixel, row by row, set to 1 for a changed pixel.
		byte[] mask = new byte[w * h];
		// A pixel changed when it differs from the earlier image or lies outside it (the size changed).
		for (int y = 0; earlier != null && y < h; y++)
			for (int x = 0; x < w; x++)
				if (x >= earlier.getWidth() || y >= earlier.getHeight() || img.getRGB(x, y) != earlier.getRGB(x, y)) {
					// Whole ARGB values are compared, so a change in alpha alone counts as a
					// change.
					mask[y * w + x] = 1;
					changedPixels++;
				}
		if (changedPixels == 0) {
			// Nothing changed in those operations: there is nothing to grab.
			slideTool.refreshDisplay();
			canvas.repaint();
			return;
		}
		// The changed pixels become the selection, as the wand's mask does.
		ImGraphOvrl im = new ImGraphOvrl(img, frame.getSelectionOpacity(), mask, null, new Rectangle(0, 0, w, h), canvas);
		// The move is anchored at the top-left corner of the grabbed pixels' bounds.
		slideTool.startX = slideTool.anchorX = im.getBounds().x;
		slideTool.startY = slideTool.anchorY = im.getBounds().y;
		slideTool.hasPending = true;
		canvas.selection.setOverlay(im);
		slideTool.setState((byte) 2);
		slideTool.refreshOverlayVisibility(false);
		canvas.repaint();
	}
}
