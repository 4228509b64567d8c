/*
 * Wraps a numeric text field for a rotation angle, with a label and an optional rotate button, and
 * forwards commits to one ActionListener. Without a button, the listener is attached to the field
 * directly. With one, Enter in the field clicks the button, and the button forwards to the
 * listener. Losing focus reformats the text and notifies only when setActionListener asked for it.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class RotTxFd implements FocusListener {
	private JTextField field;
	private JLabel lbl;
	private JPanel panel;
	private ActionListener listener;
	private boolean notifyOnFocusLost;
	private HIconSingleClickBtn iconButton;
	private HFrm frame;

	RotTxFd(String label, String toolTip, boolean withButton, HFrm frame) {
		this(label, toolTip, withButton, 2, frame);
	}

	RotTxFd(final String label, String toolTip, boolean withButton, int gap, HFrm frame) {
		this.frame = frame;
		field = UIUtils.createNumericField("0", 4, false, Double.valueOf(-999999.0), Double.valueOf(999999.0), null);
		field.addFocusListener(this);
		field.setToolTipText(toolTip == null ? Lang.instance.rotateAnyTip : toolTip);
		frame.addKeyBindingListener("EditableJComboBoxOrTextField", field);
		lbl = new JLabel(label == null ? Lang.instance.rotate + ": " : label);
		if (withButton) {
			iconButton = UIUtils.createRotateButton();
			iconButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (listener != null) {
						// The text field, not the button, is the event source, the same as for
						// focus-loss notifications.
						listener.actionPerformed(new ActionEvent(field, 0, ""));
					}
				}
			});
			this.frame.bindKeyActions(iconButton.getButton(), null);
			field.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					iconButton.click();
				}
			});
		}

		JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
		mainPanel.add(lbl);
		mainPanel.add(field);
		if (withButton) {
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
			panel.add(mainPanel);
			panel.add(iconButton.getButton());
		} else {
			panel = mainPanel;
		}

	}

	/**
	 * Null is ignored. Parseable text is reformatted with up to eight decimals, so " 90.0 "
	 * becomes "90". DecimalFormat parses only a leading number, so "45x" gives "45". Text with no
	 * leading number is shown as given.
	 */
	final void setValue(String value) {
		if (value != null) {
			try {
				DecimalFormat decimalFormat = new DecimalFormat("0.########");
				double d = decimalFormat.parse(value.trim()).doubleValue();
				field.setText(decimalFormat.format(d));
			} catch (ParseException ex) {
				field.setText(value);
			}

		}
	}

	final void setEnabled(boolean enabled) {
		field.setEnabled(enabled);
		lbl.setEnabled(enabled);
		panel.setEnabled(enabled);
		if (iconButton != null) {
			iconButton.setEnabled(enabled);
		}

	}

	final void setVisible(boolean visible) {
		field.setVisible(visible);
		lbl.setVisible(visible);
		panel.setVisible(visible);
		if (iconButton != null) {
			iconButton.setVisible(visible);
		}

	}

	/**
	 * Without a button, the previous listener is removed from the field first, so repeated calls
	 * never leave two registered. With a button, the field already clicks it, and only the stored
	 * reference changes.
	 */
	final void setActionListener(ActionListener listener, boolean notifyOnFocusLost) {
		if (iconButton == null) {
			if (this.listener != null) {
				field.removeActionListener(this.listener);
			}

			field.addActionListener(listener);
		}

		this.listener = listener;
		this.notifyOnFocusLost = notifyOnFocusLost;
	}

	final JTextField getTextField() {
		return field;
	}

	final JPanel getPanel() {
		return panel;
	}

	/**
	 * Empty or unparseable text yields 0.0, with a message dialog only when showError is set.
	 * Parsed values are passed through Geo.normalizeAngle. Unlike setValue and focusLost, this
	 * method does not trim the text before parsing.
	 */
	final double getValue(boolean showError) {
		double angle = 0.0D;
		String text;
		if ((text = field.getText()).length() > 0) {
			try {
				DecimalFormat format = new DecimalFormat("0.########");
				double parsed = format.parse(text).doubleValue();
				angle = Geo.normalizeAngle(parsed);
			} catch (ParseException ex) {
				if (showError) {
					JOptionPane.showMessageDialog(frame, Lang.instance.enterDegreesRotationMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}

		return angle;
	}

	public final void focusGained(FocusEvent e) {
		field.selectAll();
	}

	/**
	 * Leaving the field rewrites it to the eight-decimal form, or to "0" if it does not parse,
	 * before the optional notification.
	 */
	public final void focusLost(FocusEvent e) {
		String text = field.getText();
		try {
			DecimalFormat format = new DecimalFormat("0.########");
			double parsed = format.parse(text.trim()).doubleValue();
			field.setText(format.format(parsed));
		} catch (ParseException ex) {
			field.setText("0");
		}

		if (notifyOnFocusLost && listener != null) {
			listener.actionPerformed(new ActionEvent(field, 0, ""));
		}

	}
}
