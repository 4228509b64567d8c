package djbo.hlpt;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JDialog;

/**
 * A tool's options window. It opens beside the main window (not over the canvas) and does not
 * take the keyboard away from the canvas; the frame shows it with popUp after selecting the tool.
 */
class HPopupWin extends JDialog {

	final HFrm frame;

	HPopupWin(HFrm frame, String title) {
		// false: not modal, so the main window stays usable while it is open.
		super(frame, title, false);
		this.frame = frame;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setFocusableWindowState(true);
	}

	/**
	 * Sizes the window to its contents and shows it at the top right edge of the frame, moved back
	 * inside the screen when it would stick out.
	 */
	final void popUp() {
		pack();
		Rectangle owner = frame.getBounds();
		Rectangle screen = frame.getGraphicsConfiguration().getBounds();
		// 20 pixels in from the frame's right edge and 60 down from its top: a frame at x 100,
		// 1000 wide, and a window 300 wide give x 780.
		Point p = new Point(owner.x + owner.width - getWidth() - 20, owner.y + 60);
		if (p.x + getWidth() > screen.x + screen.width)
			p.x = screen.x + screen.width - getWidth();
		if (p.y + getHeight() > screen.y + screen.height)
			p.y = screen.y + screen.height - getHeight();
		// Left and top are checked last, so a window larger than the screen keeps its top left
		// corner on the screen.
		if (p.x < screen.x)
			p.x = screen.x;
		if (p.y < screen.y)
			p.y = screen.y;
		setLocation(p);
		setVisible(true);
		// The canvas keeps the keyboard so tool keys still work while the window is open.
		frame.requestFocus();
	}
}
