/*
 * Keeps a slider and a spinner on one value: the slider holds whole step counts from 0 up to the
 * number of steps, while the spinner holds the real value. Each one's change listener converts its
 * value and sets the other. The shared updating flag makes the echo event from that set return at
 * once, so the outside listener is fired once per change. The end labels are built again whenever
 * the labels, their font or label painting change.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider and a number spinner that show the same value: moving one moves the other. The slider
 * works in whole steps of the spinner's step size, from min to max.
 */
final class SlidAndSpin {

	private final JSlider slider;
	private final JSpinner spinner;
	private final SpinnerNumberModel model;
	private final JPanel panel;
	private final double min, step;
	private ChangeListener listener;
	private boolean updating;
	private Font labelFont;
	private String[] endLabels;

	/** orientation is JSlider.HORIZONTAL (0) or VERTICAL (1). */
	SlidAndSpin(int orientation, double min, double max, double value, double step) {
		this.min = min;
		this.step = step;
		// The slider's maximum is the number of whole steps from min to max; for example, min 0,
		// max 10 and step 0.5 give 20.
		int steps = (int) Math.round((max - min) / step);
		slider = new JSlider(orientation, 0, steps, toSlider(value));
		model = new SpinnerNumberModel(value, min, max, step);
		spinner = new JSpinner(model);
		UIUtils.setSpinnerColumns(spinner, 3);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (updating)
					return;
				updating = true;
				// A slider position maps back as min plus position times step, so min 0, step 0.5
				// and position 7 give 3.5.
				model.setValue(Double.valueOf(SlidAndSpin.this.min + slider.getValue() * SlidAndSpin.this.step));
				updating = false;
				fire();
			}
		});
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (updating)
					return;
				updating = true;
				// A spinner value between steps puts the slider on the nearest step.
				slider.setValue(toSlider(model.getNumber().doubleValue()));
				updating = false;
				fire();
			}
		});
		panel = new JPanel(new BorderLayout(4, 0));
		panel.add(slider, BorderLayout.CENTER);
		panel.add(spinner, BorderLayout.EAST);
	}

	private int toSlider(double value) {
		// For example, value 3.4 with min 0 and step 0.5 gives 6.8, which rounds to position 7.
		return (int) Math.round((value - min) / step);
	}

	private void fire() {
		if (listener != null)
			listener.stateChanged(new ChangeEvent(this));
	}

	final void setChangeListener(ChangeListener l) {
		listener = l;
	}

	/** The value rounded to a whole number. */
	final int getRoundedValue() {
		// Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.round(model.getNumber().doubleValue());
	}

	final void setIntValue(int value) {
		model.setValue(Double.valueOf(value));
	}

	final JSlider getSlider() {
		return slider;
	}

	final JFormattedTextField getSpinnerTextField() {
		return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
	}

	final JPanel getPanel() {
		return panel;
	}

	final void setMajorTickSpacing(int n) {
		slider.setMajorTickSpacing(n);
	}

	final void setPaintTicks(boolean b) {
		slider.setPaintTicks(b);
	}

	final void setSnapToTicks(boolean b) {
		slider.setSnapToTicks(b);
	}

	final void setPaintLabels(boolean b) {
		slider.setPaintLabels(b);
		updateLabels();
	}

	/** Labels at the low end, the middle and the high end of the slider; null leaves one out. */
	final void setEndLabels(String low, String middle, String high) {
		endLabels = new String[] { low, middle, high };
		updateLabels();
	}

	final void setLabelFont(Font font) {
		labelFont = font;
		updateLabels();
	}

	final void setTooltip(String tip) {
		slider.setToolTipText(tip);
		spinner.setToolTipText(tip);
		getSpinnerTextField().setToolTipText(tip);
	}

	private void updateLabels() {
		// Until setEndLabels is called there is no table to build, so a font or painting change
		// leaves the slider's own labels as they are.
		if (endLabels == null)
			return;
		Hashtable<Integer, JComponent> table = new Hashtable<Integer, JComponent>();
		// The middle position uses integer division, so a slider from 0 to 21 puts the middle
		// label at 10.
		int[] at = { slider.getMinimum(), (slider.getMinimum() + slider.getMaximum()) / 2, slider.getMaximum() };
		for (int i = 0; i < 3; i++) {
			if (endLabels[i] == null)
				continue;
			JLabel l = new JLabel(endLabels[i]);
			if (labelFont != null)
				l.setFont(labelFont);
			table.put(Integer.valueOf(at[i]), l);
		}
		// A new table replaces the old one each time, so a label set to null disappears.
		slider.setLabelTable(table);
	}
}
