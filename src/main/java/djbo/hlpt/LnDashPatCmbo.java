/*
 * Provides a combo box for choosing a line dash pattern. Its items are the indices 0 to n-1 of
 * LnDec.dashPatterns, a renderer paints each pattern as a one-pixel line thumbnail, and
 * getSelectedPattern maps the selected index back to its pattern array. scaleDashPattern is a
 * static helper that multiplies every dash length by a stroke width.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

final class LnDashPatCmbo extends AbstractHlCmbo
{
	LnDashPatCmbo(HFrm frame)
	{
		super(frame);
	}

	@Override
	final String getDefaultToolTip()
	{
		return Lang.instance.lineDashPattern;
	}

	@Override
	final String getLabelText()
	{
		return Lang.instance.lineDashLabel + ": ";
	}

	@Override
	final ListCellRenderer createRenderer()
	{
		return new _LineDashPatternComboRenderer();
	}

	@Override
	final Object[] createItems()
	{
		// Items are boxed indices rather than the arrays themselves, so the renderer and
		// getSelectedPattern both look patterns up by position and the list order stays aligned
		// with LnDec.dashPatterns.
		Object[] list = new Object[LnDec.dashPatterns.length];
		for (int i = 0; i < list.length; i++)
		{
			list[i] = new Integer(i);
		}

		return list;
	}

	@Override
	final int getMaxRowCount()
	{
		return LnDec.dashPatterns.length;
	}

	final float[] getSelectedPattern()
	{
		// With nothing selected, getSelectedIndex returns -1 and this lookup throws
		// ArrayIndexOutOfBoundsException.
		return LnDec.dashPatterns[getComboBox().getSelectedIndex()];
	}

	static float[] scaleDashPattern(float[] dash, float width)
	{
		float[] scaledDash;

		// A null pattern or a width of 1 returns the same array reference; otherwise a new array
		// is built, e.g. {4, 2} with width 3 gives {12, 6}.
		if (dash == null || width == 1)
		{
			scaledDash = dash;
		}
		else
		{
			scaledDash = new float[dash.length];
			for (int i = 0; i < dash.length; i++)
			{
				scaledDash[i] = dash[i] * width;
			}
		}

		return scaledDash;
	}

	private class _LineDashPatternComboRenderer extends JLabel implements ListCellRenderer
	{
		private _LineDashPatternComboRenderer()
		{
			super();
			setOpaque(true);
			setHorizontalAlignment(SwingConstants.LEFT);
			setVerticalAlignment(SwingConstants.CENTER);
			setPreferredSize(new Dimension(100, 16));
		}

		public Component getListCellRendererComponent(JList list,
				Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{
			int dashPatternStyle = (Integer) value;

			// Set the background and foreground colours.
			Color background;
			Color foreground;

			if (isSelected)
			{
				background = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			}
			else
			{
				background = list.getBackground();
				foreground = list.getForeground();
			}

			// Adjust the foreground colour for the line.
			Color dotColor = Cols.adjustBrightness(foreground, -30, 0);

			// Assign colours.
			setBackground(background);
			setForeground(dotColor);

			BufferedImage image;
			Graphics2D g2d;
			// The image is 100 by 1 pixels, and the constructor's vertical centring places that
			// single row in the middle of the 16-pixel-high cell.
			int w = 100;
			image = ImUtils.createArgb(w, 1);
			g2d = image.createGraphics();

			g2d.setColor(ImUtils.TRANSPARENT);
			g2d.fillRect(0, 0, w, 1);

			// Heading to the right.
			g2d.setColor(dotColor);
			// Dash phase 0 starts every preview at the beginning of its pattern; a null entry in
			// dashPatterns would draw a solid line.
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, LnDec.dashPatterns[dashPatternStyle], 0));
			g2d.drawLine(0, 0, w, 0);

			g2d.dispose();

			setIcon(new ImageIcon(image)); // Set thumbnail.

			// The same label is returned for every cell and reconfigured on each call, as Swing
			// renderers do.
			return this;
		}
	}
}
