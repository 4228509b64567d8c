package djbo.hlpt;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * An icon button that runs its action once per click: a click that arrives while the listeners
 * are still busy with the previous one is dropped, so a slow action (a resize, a rotation) is not
 * repeated by an impatient second click.
 */
final class HIconSingleClickBtn implements ActionListener {

	private final JButton button;
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private boolean running;

	HIconSingleClickBtn(Icon icon, int xpadd, int ypadd) {
		button = new JButton(icon);
		// Padding is split between the sides, the odd pixel going right and bottom: xpadd 5 gives
		// 2 left and 3 right.
		button.setMargin(new Insets(ypadd / 2, xpadd / 2, ypadd - ypadd / 2, xpadd - xpadd / 2));
		button.setFocusPainted(false);
		button.addActionListener(this);
	}

	public final void actionPerformed(ActionEvent e) {
		// A call that comes in while the listeners are still running returns at once, so that
		// click is lost.
		if (running)
			return;
		running = true;
		try {
			// Listeners see this HIconSingleClickBtn as the source.
			ActionEvent ev = new ActionEvent(this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
			// Iterates over a copy, so a listener may add another listener without breaking the
			// loop.
			for (ActionListener l : new ArrayList<ActionListener>(listeners))
				l.actionPerformed(ev);
		} finally {
			// Cleared in finally, so a listener that throws does not leave the button ignoring
			// every later click.
			running = false;
		}
	}

	final void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/** Clicks the button as the user would, when it is enabled and shown. */
	final void click() {
		if (button.isEnabled() && button.isVisible())
			button.doClick();
	}

	/** The look of buttons that apply a change (rotate, resize, skew): no border until pointed at. */
	final void setApplyStyle() {
		button.setRolloverEnabled(true);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.getModel().addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// The border shows while the mouse is over the button or the button has focus, and
				// follows each model change.
				button.setBorderPainted(button.getModel().isRollover() || button.hasFocus());
			}
		});
	}

	final JButton getButton() {
		return button;
	}

	/** The {icon, tooltip} pair the user guide shows for this button. */
	final Object[] getHelpEntry() {
		return new Object[] { button.getIcon(), button.getToolTipText() };
	}

	final String getToolTip() {
		return button.getToolTipText();
	}

	final void setToolTipText(String text) {
		button.setToolTipText(text);
	}

	/** True while the button holds the keyboard, so Enter goes to it. */
	final boolean hasFocus() {
		return button.hasFocus();
	}

	final void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}

	final void setVisible(boolean visible) {
		button.setVisible(visible);
	}
}
