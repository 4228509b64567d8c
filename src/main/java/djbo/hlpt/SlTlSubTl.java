package djbo.hlpt;

import javax.swing.JPanel;

/**
 * Base for slide-tool sub-tools. Panels are built lazily by the overridable create methods, and
 * the hooks do nothing by default.
 */
abstract class SlTlSubTl {
	final ImCanv canvas;
	final HFrm frame;
	final BaseAraSlMvTl slideTool;
	JPanel panel;
	JPanel optionsPanel;

	SlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl slideTool) {
		this.frame = frame;
		this.canvas = canvas;
		this.slideTool = slideTool;
	}

	final JPanel getPanel() {
		// Created on first request and cached, so createPanel runs at most once per instance.
		if (panel == null) {
			panel = createPanel();
		}
		return panel;
	}

	JPanel createPanel() {
		// The spacer is 44 px under the Windows look and feel and 45 px otherwise.
		return UIUtils.createSpacerPanel(1, HFrm.isWindowsLookAndFeel() ? 44 : 45);
	}

	final JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = createOptionsPanel();
		}
		return optionsPanel;
	}

	JPanel createOptionsPanel() {
		return UIUtils.createSpacerPanel(1, 1);
	}

	abstract void handleInput(PaintOpInfo input);

	/** Stores the sub-tool's options in the settings. */
	void saveSettings() {}

	/** Redoes the selection after an option changed. */
	void refreshSelection() {}

	void onOverlay(GhostDashLnShapeGraphOvrl ghostOverlay) {}

	/** The options that change a selection work only while it can still be redone. */
	void setToleranceEnabled(boolean enabled) {}
}
