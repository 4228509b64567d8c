/*
 * Draws a paint preview: a white panel crossed by a grid of black 5-pixel bars, with the current
 * paint filled over the whole panel, so the bars show through any translucency. The size is fixed
 * at construction, and setPaint swaps the paint and repaints.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

final class PntTransBarPanel extends JPanel {
	
	private final int width;
	private final int height;
	/**
	 * Number of vertical bars; rows is the number of horizontal bars.
	 */
	private final int columns;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;
	private Paint paint;
	
	PntTransBarPanel(final int width, final int height, final int columns,
			final int rows) {
		super();
		this.width = width;
		this.height = height;
		this.columns = columns;
		this.rows = rows;
		// The width left after the bars is split into columns + 1 cells. For width 100 and 3
		// columns, (100 - 15) / 4 = 21, and the remainder falls at the right edge.
		this.cellWidth = (this.width - this.columns * 5)
			/ (this.columns + 1);
		this.cellHeight = (this.height - this.rows * 5)
			/ (this.rows + 1);
		this.setPreferredSize(new Dimension(this.width, this.height));
	}
	
	final void setPaint(Paint paint) {
		this.paint = paint;
		this.repaint();
	}
	
	@Override
	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.white);
		g2.fillRect(0, 0, this.width, this.height);
		g2.setColor(Color.black);
		for (int i = 1; i <= this.columns; i++) {
			// Bar i starts after i cells and i - 1 earlier bars: with i = 2 and cellWidth 21, x =
			// 47.
			g2.fillRect(this.cellWidth * i + 5 * (i - 1), 0, 5, this.height);
		}
		for (int i = 1; i <= this.rows; i++) {
			g2.fillRect(0, this.cellHeight * i + 5 * (i - 1), this.width, 5);
		}
		
		//draw the paint over the bars:
		g2.setPaint(this.paint);
		g2.fillRect(0, 0, this.width, this.height);
		g2.setColor(HFrm.greyColours[0]);
		// Drawn at width - 1 and height - 1 so the 1-pixel outline stays inside the panel.
		g2.drawRect(0, 0, this.width - 1, this.height - 1);
	}

}
