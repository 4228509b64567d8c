package djbo.hlpt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

/**
 * A swatch that fills itself with a paint (a colour or a texture) over a grey and white
 * chequerboard, so transparency shows; with no paint it is left empty.
 */
final class SimplePntPnl extends JPanel {
	private static final long serialVersionUID = 1L;
	private Paint paint;

	SimplePntPnl() {
		setOpaque(true);
	}

	final void setPaint(Paint paint) {
		this.paint = paint;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (paint == null)
			return;
		int w = getWidth(), h = getHeight();
		// A chequerboard of 4 pixel cells. x and y step by 4, so (x + y) / 4 alternates between
		// cells.
		for (int y = 0; y < h; y += 4)
			for (int x = 0; x < w; x += 4) {
				g.setColor(((x + y) / 4 & 1) == 0 ? Color.white : Color.lightGray);
				g.fillRect(x, y, 4, 4);
			}
		// The paint is set on a copy, so g keeps its own state for the border drawn after.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(paint);
		g2.fillRect(0, 0, w, h);
		g2.dispose();
		g.setColor(Color.gray);
		g.drawRect(0, 0, w - 1, h - 1);
	}
}
