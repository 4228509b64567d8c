package djbo.hlpt;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a long action with the busy cursor. The action runs at once on the calling thread, so the
 * caller can read its results straight after; while it runs the canvas is marked busy (no
 * animation frames) and a failure is reported to the user instead of escaping.
 */
final class ProgramBusyController {

    private final HFrm frame;

    /** Nesting depth: an action started from inside another keeps the outer cursor. */
    private int depth;

    ProgramBusyController(HFrm frame) {
        this.frame = frame;
    }

    /**
     * Runs the action with the busy cursor on the main window.
     *
     * @return true when the action finished without an error
     */
    final boolean run(ActionListener action, ActionEvent e) {
        return runInWindow(frame, action, e, 0);
    }

    /**
     * Runs the action with the busy cursor on the given window (a dialog the action belongs to).
     * The cursor changes only when the action takes longer than cursorDelay milliseconds, so
     * quick actions do not flicker.
     *
     * @return true when the action finished without an error
     */
    final boolean runInWindow(final Window window, ActionListener action, ActionEvent e, int cursorDelay) {
        final Window target = (window != null) ? window : frame;
        final Cursor oldCursor = target.getCursor();
        // Only the outermost call sets and restores the cursor; a nested action leaves it alone.
        boolean outer = (depth == 0);
        depth++;

        Timer cursorTimer = null;
        if (outer) {
            if (cursorDelay > 0) {
                // A daemon timer, so a pending cursor change does not keep the program running.
                // The change runs on the timer's thread.
                cursorTimer = new Timer(true);
                cursorTimer.schedule(new TimerTask() {
                    public void run() {
                        target.setCursor(HFrm.waitCursor);
                    }
                }, cursorDelay);
            }
            else {
                target.setCursor(HFrm.waitCursor);
            }
        }

        // The earlier busy flag is kept so a nested action puts it back instead of clearing the
        // outer action's flag.
        boolean busyBefore = (frame.canvas != null) && frame.canvas.busy;
        if (frame.canvas != null) {
            frame.canvas.busy = true;
        }

        boolean completed = false;
        try {
            // The action runs on the calling thread; this returns only when it is done.
            action.actionPerformed(e);
            completed = true;
        }
        catch (ErrorAlreadyReportedEx ex) {
            // Shown already.
        }
        catch (Throwable ex) {
            if (HFrm.debugLogging) {
                ErrorLogger.logWithCause("Busy action", ex);
            }
            // Any Throwable is shown to the user instead of thrown, and run returns false. The
            // finally block still restores the state.
            frame.showErrorDetails(null, ex);
        }
        finally {
            depth--;
            if (cursorTimer != null) {
                // Cancelled so a delayed cursor change that has not run yet cannot land after the
                // cursor is restored.
                cursorTimer.cancel();
            }
            if (frame.canvas != null) {
                frame.canvas.busy = busyBefore;
            }
            if (outer) {
                // Restores the cursor of the window chosen at the start, so the main window is
                // used when window was null.
                target.setCursor(oldCursor);
            }
        }

        return completed;
    }
}
