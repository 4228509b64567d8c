package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A strip over which a range is chosen: two markers, the low and the high value, each dragged with
 * the mouse (a press moves the nearer marker). Values are whole numbers between min and max; the
 * low value never passes the high one.
 */
final class ColChannelValueRangeBar
{
	final BufferedImage image;
	final int width, height;
	final boolean vertical;
	final Color fillColor, xorColor;
	private final double min, max;
	private int lowValue, highValue;
	private final _RangeStrip strip;
	private final JPanel panel;

	ColChannelValueRangeBar(int width, int height, boolean vertical, double min, double max,
		Color fillColor, Color xorColor, JLabel preLabel, StripImagePainter painter)
	{
		this.width = width;
		this.height = height;
		this.vertical = vertical;
		this.min = min;
		this.max = max;
		this.fillColor = fillColor;
		this.xorColor = xorColor;
		image = ImUtils.createRgb(width, height);
		// The strip is painted once with a null key. Afterwards only the markers are drawn over
		// it.
		painter.paintStrip(image, null);
		strip = new _RangeStrip();
		strip.setPreferredSize(new Dimension(width, height));
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if(preLabel != null)
		{
			panel.add(preLabel);
		}
		panel.add(strip);
	}
	final void setValues(int low, int high)
	{
		// Values given the wrong way round are swapped, then each is rounded into [min, max].
		lowValue = clamp(Math.min(low, high));
		highValue = clamp(Math.max(low, high));
		strip.repaint();
	}
	final void bindKeys(HFrm frame)
	{
		frame.bindKeyActions(strip, null);
	}
	final JPanel getPanel()
	{
		return panel;
	}
	final int getLowValue()
	{
		return lowValue;
	}
	final int getHighValue()
	{
		return highValue;
	}
	private int clamp(double value)
	{
		// Rounds to whole numbers inside the range. With min 0 and max 255, 300.4 gives 255 and
		// 12.6 gives 13.
		return (int)Math.round(Math.max(min, Math.min(max, value)));
	}
	/**
	 * Strip position (along the value axis) of a value; vertical set means the value runs along x,
	 * as in ColChannelBar.
	 */
	private int toPosition(int value)
	{
		int length = vertical ? width : height;
		// With a strip 256 pixels long, min 0 and max 255, value v lands on pixel v. toValue is
		// the inverse mapping.
		return (int)Math.round((length - 1) * (value - min) / (max - min));
	}
	private double toValue(int position)
	{
		int length = vertical ? width : height;
		return min + (max - min) * position / (length - 1);
	}
	// ===========================================================================================

	private class _RangeStrip extends JPanel implements MouseListener, MouseMotionListener
	{
		/**
		 * True while the low marker is dragged, false while the high one is.
		 */
		private boolean draggingLow;

		private _RangeStrip()
		{
			addMouseListener(this);
			addMouseMotionListener(this);
		}
		public void paint(Graphics g)
		{
			Graphics2D g2D = (Graphics2D)g;
			g2D.drawImage(image, 0, 0, null);
			int lowPos = toPosition(lowValue), highPos = toPosition(highValue);
			g2D.setColor(fillColor);
			if(xorColor != null)
			{
				g2D.setXORMode(xorColor);
			}
			// The chosen range is marked by a band between the markers, the markers themselves
			// by 3 pixel lines.
			if(vertical)
			{
				// Each marker is a 3 pixel line centred on its position. The band between them is
				// 3 pixels thick at mid height and shrinks to nothing when the markers are 3
				// pixels or less apart.
				g2D.fillRect(lowPos - 1, 0, 3, height);
				g2D.fillRect(highPos - 1, 0, 3, height);
				g2D.fillRect(lowPos + 2, height / 2 - 1, Math.max(0, highPos - lowPos - 3), 3);
			}
			else
			{
				g2D.fillRect(0, lowPos - 1, width, 3);
				g2D.fillRect(0, highPos - 1, width, 3);
				g2D.fillRect(width / 2 - 1, lowPos + 2, 3, Math.max(0, highPos - lowPos - 3));
			}
			// Back to normal painting, so later painting with this Graphics is not xor'd.
			g2D.setPaintMode();
		}
		public void mousePressed(MouseEvent e)
		{
			int pos = vertical ? e.getX() : e.getY();
			// On a tie the low marker is taken.
			draggingLow = Math.abs(pos - toPosition(lowValue)) <= Math.abs(pos - toPosition(highValue));
			// Both markers on one spot: the side of the press chooses which one moves.
			if(lowValue == highValue)
			{
				// A press before the shared spot moves the low marker and any other press moves
				// the high one, so the two can be pulled apart either way.
				draggingLow = pos < toPosition(lowValue);
			}
			// The press itself moves the chosen marker, so a plain click sets a value.
			mouseDragged(e);
		}
		public void mouseDragged(MouseEvent e)
		{
			int value = clamp(toValue(vertical ? e.getX() : e.getY()));
			if(draggingLow)
			{
				// A dragged marker stops at the other one and never passes it.
				lowValue = Math.min(value, highValue);
			}
			else
			{
				highValue = Math.max(value, lowValue);
			}
			setToolTipText(lowValue + " - " + highValue);
			repaint();
		}
		public void mouseMoved(MouseEvent e)
		{
		}
		public void mouseReleased(MouseEvent e)
		{
		}
		public void mouseEntered(MouseEvent e)
		{
		}
		public void mouseClicked(MouseEvent e)
		{
		}
		public void mouseExited(MouseEvent e)
		{
		}
	}
}
