/*
 * Builds a rotation picker from fixed -90, 90 and 180 radios, an optional 0 radio, a custom radio
 * with an angle text field, and a rotate button, and reports the choice to one ActionListener
 * given later through setListener. With notifyOnFocusLost, the listener fires on each radio
 * selection and on field commits. Without it, Enter on a radio clicks the rotate button, so
 * notification waits for that button. getAngle turns the selection into degrees, and saveSettings
 * stores it as a mode code plus the field text.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class RotCtrlPl extends JPanel {
	private JRadioButton rotMinus90Button;
	private JRadioButton rot0Button;
	private JRadioButton rot90Button;
	private JRadioButton rot180Button;
	private JRadioButton customRadio;
	private RotTxFd angleField;
	private HIconSingleClickBtn iconSingleClickButton;
	/**
	 * Receiver of every notification; it is null until setListener is called, and events arriving
	 * before then are dropped.
	 */
	private ActionListener listener;
	private HFrm frame;

	/**
	 * rotMode uses the codes that saveSettings writes: 1 for 90, 2 for 180, 3 for -90 and 4 for
	 * custom. Any other value selects the 0 radio when showRot0 is set, or 90 otherwise.
	 */
	RotCtrlPl(int rotMode, String rotValue, String label, boolean notifyOnFocusLost, boolean showRot0, HFrm parent) {
		final RotCtrlPl self = this;
		frame = parent;
		rot90Button = new JRadioButton("90", rotMode == 1);
		rot180Button = new JRadioButton("180", rotMode == 2);
		rotMinus90Button = new JRadioButton("-90", rotMode == 3);
		customRadio = new JRadioButton("", rotMode == 4);
		if (showRot0) {
			rot0Button = new JRadioButton("0", !rot90Button.isSelected() && !rot180Button.isSelected() && !rotMinus90Button.isSelected() && !customRadio.isSelected());
		} else {
			// Without a 0 radio, 90 becomes the default, so one radio always starts selected.
			rot90Button.setSelected(!rot180Button.isSelected() && !rotMinus90Button.isSelected() && !customRadio.isSelected());
		}
		rot90Button.setToolTipText(Lang.instance.rotate90RightTip);
		rot180Button.setToolTipText(Lang.instance.rotate180Tip);
		rotMinus90Button.setToolTipText(Lang.instance.rotate90LeftTip);
		customRadio.setToolTipText(Lang.instance.rotateAnyTip);
		if (rot0Button != null) {
			rot0Button.setToolTipText(Lang.instance.rotationNoneTip);
		}

		if (notifyOnFocusLost) {
			ItemListener itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Deselect events are ignored, so one switch between
					// radios notifies only once.
					if (e.getStateChange() == ItemEvent.SELECTED && listener != null) {
						listener.actionPerformed(new ActionEvent(self, 0, ""));
					}

				}
			};
			rot90Button.addItemListener(itemListener);
			rot180Button.addItemListener(itemListener);
			rotMinus90Button.addItemListener(itemListener);
			customRadio.addItemListener(itemListener);
			if (rot0Button != null) {
				rot0Button.addItemListener(itemListener);
			}
		} else {
			KeyAdapter keyAdapter = new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					if (e.getKeyChar() == '\n') {
						// iconSingleClickButton is assigned further down in the constructor,
						// before any key event can arrive; its click reaches the listener through
						// actionListener.
						iconSingleClickButton.click();
					}

				}
			};
			rot90Button.addKeyListener(keyAdapter);
			rot180Button.addKeyListener(keyAdapter);
			rotMinus90Button.addKeyListener(keyAdapter);
			customRadio.addKeyListener(keyAdapter);
			if (rot0Button != null) {
				rot0Button.addKeyListener(keyAdapter);
			}
		}

		frame.bindKeyActions(rot90Button, null);
		frame.bindKeyActions(rot180Button, null);
		frame.bindKeyActions(rotMinus90Button, null);
		frame.bindKeyActions(customRadio, null);
		if (rot0Button != null) {
			frame.bindKeyActions(rot0Button, null);
		}

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(rot90Button);
		buttonGroup.add(rot180Button);
		buttonGroup.add(rotMinus90Button);
		buttonGroup.add(customRadio);
		if (rot0Button != null) {
			buttonGroup.add(rot0Button);
		}

		iconSingleClickButton = UIUtils.createRotateButton();
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (listener != null) {
					// The panel itself, not the button, is the event source, which matches the
					// radio notifications.
					listener.actionPerformed(new ActionEvent(self, 0, ""));
				}
			}
		};
		iconSingleClickButton.addActionListener(actionListener);
		// The field shares the button's listener and receives notifyOnFocusLost, so losing focus
		// notifies only in that mode.
		angleField = new RotTxFd("", customRadio.getToolTipText(), false, frame);
		angleField.setActionListener(actionListener, notifyOnFocusLost);
		frame.bindKeyActions(iconSingleClickButton.getButton(), null);

		// rotValue is shown with at most eight decimals, e.g. "45.50" becomes "45.5". Text that
		// does not parse leaves the field at its initial value.
		try {
			DecimalFormat decimalFormat = new DecimalFormat("0.########");
			double d = decimalFormat.parse(rotValue).doubleValue();
			angleField.setValue(decimalFormat.format(d));
		} catch (ParseException ex) {
		}

		angleField.getTextField().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent fe) {
				// Clicking into the angle field selects the custom radio; in notify mode this also
				// fires the listener through the item listener.
				customRadio.setSelected(true);
			}
		});

		JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
		rowPanel.add(customRadio);
		rowPanel.add(angleField.getPanel());

		// With one fixed row, GridLayout adds a fourth column when the 0 radio is present.
		JPanel radioPanel = new JPanel(new GridLayout(1, 3));
		radioPanel.add(rotMinus90Button);
		if (rot0Button != null) {
			radioPanel.add(rot0Button);
		}

		radioPanel.add(rot90Button);
		radioPanel.add(rot180Button);

		JPanel topRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		topRow.add(rowPanel);
		topRow.add(iconSingleClickButton.getButton());

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(radioPanel, BorderLayout.NORTH);
		mainPanel.add(topRow, BorderLayout.SOUTH);

		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(new JLabel(label == null ? "  " + Lang.instance.rotate + ": " : label));
		add(mainPanel);
	}

	final HIconSingleClickBtn getIconButton() {
		return iconSingleClickButton;
	}

	/**
	 * Returns 270 for -90, the field's value for custom (see RotTxFd.getValue), 0 for the 0 radio,
	 * and NaN only if no radio is selected.
	 */
	final double getAngle(boolean showError) {
		if (rot90Button.isSelected()) {
			return 90;
		} else if (rot180Button.isSelected()) {
			return 180;
		} else if (rotMinus90Button.isSelected()) {
			return 270;
		} else if (customRadio.isSelected()) {
			return angleField.getValue(showError);
		} else {
			return rot0Button != null && rot0Button.isSelected() ? 0 : Double.NaN;
		}
	}

	final void setListener(ActionListener listener) {
		this.listener = listener;
	}

	final void saveSettings(String kMode, String kAngle) {
		// Mode 0 is written for the 0 radio or when nothing is selected. The raw field text is
		// stored, not the value getAngle would return.
		int mode = 0;
		if (rot90Button.isSelected()) {
			mode = 1;
		} else if (rot180Button.isSelected()) {
			mode = 2;
		} else if (rotMinus90Button.isSelected()) {
			mode = 3;
		} else if (customRadio.isSelected()) {
			mode = 4;
		}

		PFileManager.setInt(kMode, mode);
		PFileManager.setString(kAngle, angleField.getTextField().getText());
	}
}
