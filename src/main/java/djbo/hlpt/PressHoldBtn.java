package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Repeats a button's action while it is held down. The first action fires on the press; after a
 * pause of initialDelay ms (0: the usual key repeat pause, REPEAT_PAUSE) it repeats every
 * repeatInterval ms until the button is released or a listener calls stopRepeating on the event.
 * With countSteps, the command carries the number of the step (1, 2, 3 ...) after its prefix, so
 * a listener can speed up the longer it is held.
 */
final class PressHoldBtn extends MouseAdapter implements ActionListener {

	/** The event the held button fires; stopRepeating ends the repeats of this press. */
	final class PressHoldActionEvent extends ActionEvent {
		private static final long serialVersionUID = 1L;

		PressHoldActionEvent(Object source, String command) {
			super(source, ACTION_PERFORMED, command);
		}

		final void stopRepeating() {
			// Stops the timer, so no more repeats come until the next press.
			stop();
		}
	}

	/** The pause before repeats begin when none is given, so a plain click fires once. */
	static final int REPEAT_PAUSE = 400;

	private final AbstractButton button;
	private final ActionListener listener;
	private final String command;
	private final boolean countSteps;
	private final Timer timer;
	private int step;

	PressHoldBtn(AbstractButton button, ActionListener listener, String command, int repeatInterval, int initialDelay,
			boolean countSteps) {
		this.button = button;
		this.listener = listener;
		this.command = command == null ? "" : command;
		this.countSteps = countSteps;
		// Kept at least 1 ms, so a zero or negative interval still gives a running timer.
		timer = new Timer(Math.max(1, repeatInterval), this);
		timer.setInitialDelay(initialDelay > 0 ? initialDelay : REPEAT_PAUSE);
		timer.setRepeats(true);
		button.addMouseListener(this);
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		// Other mouse buttons and a disabled button neither fire nor start the timer.
		if (!SwingUtilities.isLeftMouseButton(e) || !button.isEnabled())
			return;
		// Counted commands start again at 1 for each press.
		step = 0;
		fire();
		// restart, not start, so the initial delay is counted from this press even if a tick was
		// pending.
		timer.restart();
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		stop();
	}

	@Override
	public final void mouseExited(MouseEvent e) {
		// Leaving the button ends the repeats even while the mouse is still held.
		stop();
	}

	public final void actionPerformed(ActionEvent e) {
		// Each tick checks the button model as well. A release or disable that reached no mouse
		// listener still ends the repeats.
		if (!button.isEnabled() || !button.getModel().isPressed()) {
			stop();
			return;
		}
		fire();
	}

	private void fire() {
		step++;
		// With command "zoom", the steps fire "zoom1", "zoom2", "zoom3" ...
		String cmd = countSteps ? command + step : command;
		listener.actionPerformed(new PressHoldActionEvent(button, cmd));
	}

	private void stop() {
		timer.stop();
	}
}
