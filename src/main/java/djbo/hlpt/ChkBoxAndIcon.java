/*
 * Pairs a check box with an icon label in one panel, so clicking either one toggles the option.
 * The label passes its clicks to the box through doClick, so the box's own listeners fire just as
 * for a direct click. Callers place getPanel in their layout and attach listeners through
 * getCheckBox.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A check box with an icon beside it; clicking the icon ticks the box too. */
final class ChkBoxAndIcon {

	private final JCheckBox checkBox;
	private final JLabel iconLabel;
	private final JPanel panel;

	ChkBoxAndIcon(String iconName, String toolTip, boolean selected) {
		checkBox = new JCheckBox("", selected);
		iconLabel = new JLabel(UIUtils.loadIcon(iconName));
		checkBox.setToolTipText(toolTip);
		iconLabel.setToolTipText(toolTip);
		iconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks on the icon do nothing while the box is disabled, which matches the
				// greyed-out label.
				if (checkBox.isEnabled())
					checkBox.doClick();
			}
		});
		// With zero gaps the icon sits right against the box, and the CENTER label takes any spare
		// width.
		panel = new JPanel(new BorderLayout(0, 0));
		panel.add(checkBox, BorderLayout.WEST);
		panel.add(iconLabel, BorderLayout.CENTER);
	}

	final JCheckBox getCheckBox() {
		return checkBox;
	}

	final JPanel getPanel() {
		return panel;
	}

	final boolean isSelected() {
		return checkBox.isSelected();
	}

	final void setSelected(boolean selected) {
		checkBox.setSelected(selected);
	}

	final void setEnabled(boolean enabled) {
		// Both parts change together, so the icon greys out whenever the box does.
		checkBox.setEnabled(enabled);
		iconLabel.setEnabled(enabled);
	}
}
