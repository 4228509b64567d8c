/*
 * Implements a single-value slider: a strip showing a painter-drawn image with a movable marker,
 * plus either a number spinner or press-and-hold plus/minus buttons, all laid out in one JPanel.
 * Every input path goes through applyValue, which clamps to the range and reports whether the
 * value changed. fireChange notifies the single listener and records lastValue; setValue never
 * calls it. setRange should run before use, since min, max, span and step start at zero. When
 * vertical is true the value runs along the x axis.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ColChannelBar
{
	// State.
	final BufferedImage image;
	final StripImagePainter painter;
	final int width, height;
	final boolean vertical;
	final _ColSingleValueBarStrip strip;
	final JSpinner spinner;
	final HIconSingleClickBtn[] buttons;
	final Color fillColor, xorColor;
	Object key;
	/**
	 * min may exceed max, which gives a reversed range with a negative span; mid is the range
	 * centre and lastValue the value at the last notification.
	 */
	private double min, max, mid, span, value, step, lastValue;
	private JPanel panel;
	private ChangeListener changeListener;
	private Component focusTarget;
	private boolean fireAlways;
	// ========================================================================

	ColChannelBar(int width, int height, boolean vertical, byte spinUiMode, Object key,
		Color fillColor, Color xorColor, JLabel preLabel, StripImagePainter painter)
	{
		this.width = width;
		this.height = height;
		this.vertical = vertical;
		this.key = key;
		this.fillColor = fillColor;
		this.xorColor = xorColor;
		image = ImUtils.createRgb(this.width, this.height);
		this.painter = painter;
		// refreshImage needs both image and painter, so it must follow both assignments.
		refreshImage();
		strip = new _ColSingleValueBarStrip();
		strip.setPreferredSize(new Dimension(this.width, this.height));
		JToolBar toolBar1 = null, toolBar2 = null;

		// Spinner ui.
		if(spinUiMode == 1)
		{
			spinner = new JSpinner(new SpinnerNumberModel());
			spinner.setPreferredSize(new Dimension(58, spinner.getPreferredSize().height));
			spinner.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					double value2;
					// Setting the spinner from applyValue also triggers this listener, but the
					// value then already matches, so no second notification is sent.
					if((value2 = Double.parseDouble(spinner.getValue().toString())) != value)
					{
						applyValue(value2, false);
						fireChange();
					}
				}
			});
			buttons = null;
		}
		// Simple increase/decrease buttons.
		else if(spinUiMode == 2)
		{
			int bWidth = 6, bHeight = 8;
			buttons = new HIconSingleClickBtn[2];
			ActionListener l = new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// buttons[0] is the plus button and any other source counts as minus. A change
					// fires only when the clamped value actually moves, so holding a button at a
					// limit stays silent.
					if(e.getSource() == buttons[0].getButton())
					{
						if(applyValue(getValue() + step, false))
						{
							fireChange();
						}
					}
					else
					{
						if(applyValue(getValue() - step, false))
						{
							fireChange();
						}
					}
					// Returns keyboard focus to the configured component after each click.
					if(focusTarget != null)
					{
						focusTarget.requestFocus();
					}
				}
			};
			buttons[0] = UIUtils.createIconButton("plus.gif", null, bWidth, bHeight);
			new PressHoldBtn(buttons[0].getButton(), l, null, 200, 0, false);
			toolBar1 = new JToolBar();
			toolBar1.setFloatable(false);
			toolBar1.setBorderPainted(false);
			toolBar1.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			toolBar1.add(buttons[0].getButton());
			buttons[1] = UIUtils.createIconButton("minus.gif", null, bWidth, bHeight);
			new PressHoldBtn(buttons[1].getButton(), l, null, 200, 0, false);
			toolBar2 = new JToolBar();
			toolBar2.setFloatable(false);
			toolBar2.setBorderPainted(false);
			toolBar2.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			toolBar2.add(buttons[1].getButton());
			spinner = null;
		}
		else
		{
			spinner = null;
			buttons = null;
		}

		panel = new JPanel();
		// In vertical mode the parts sit in one row with the minus button left of the strip;
		// otherwise they stack top to bottom in a BoxLayout.
		if(vertical)
		{
			panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			if(preLabel != null)
			{
				panel.add(preLabel);
			}
			if(spinner != null)
			{
				panel.add(strip);
				panel.add(UIUtils.createSpacerPanel(1, 1));
				panel.add(spinner);
			}
			else if(buttons != null)
			{
				panel.add(toolBar2);
				panel.add(strip);
				panel.add(toolBar1);
			}
			else
			{
				panel.add(strip);
			}
		}
		else
		{
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			if(preLabel != null)
			{
				panel.add(preLabel);
			}
			if(spinner != null)
			{
				panel.add(strip);
				JPanel pnlForSpinner;
				(pnlForSpinner = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).add(spinner);
				panel.add(pnlForSpinner);
			}
			else if(buttons != null)
			{
				JPanel pnlForSpinner;
				(pnlForSpinner = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).add(toolBar2);
				panel.add(pnlForSpinner);
				panel.add(strip);
				(pnlForSpinner = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).add(toolBar1);
				panel.add(pnlForSpinner);
			}
			else
			{
				panel.add(strip);
			}
		}
	}
	final void setRange(double min, double max, double value, double step)
	{
		this.min = min;
		this.max = max;
		// For example, min 0 and max 500 give mid 250 and span 500; min 100 and max 0 give mid 50
		// and span -100.
		this.mid = (max - min) * 0.5;
		this.mid += min;
		this.span = max - min;
		this.step = step;
		applyValue(value, false);
		this.lastValue = value;
		if(spinner != null)
		{
			// The spinner model needs its minimum below its maximum, so the bounds are ordered
			// here even for a reversed range.
			spinner.setModel(
				new SpinnerNumberModel(value, Math.min(min, max), Math.max(min, max), step)
			);
		}
	}
	final void bindKeys(HFrm frame)
	{
		if(buttons != null)
		{
			frame.bindKeyActions(buttons[0].getButton(), null);
			frame.bindKeyActions(buttons[1].getButton(), null);
		}
		else if(spinner != null)
		{
			frame.addKeyBindingListener(
				"EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(spinner)
			);
		}
	}

	private void refreshImage()
	{
		painter.paintStrip(image, key);
	}
	final JPanel getPanel()
	{
		return panel;
	}
	final double getValue()
	{
		return value;
	}
	/**
	 * Rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
	 */
	final int getRoundedValue()
	{
		return (int)Math.round(value);
	}
	final boolean setValue(double value)
	{
		return applyValue(value, true);
	}
	/**
	 * Compares against the larger rounded bound, so in a reversed range the bar is at max when the
	 * value rounds to min.
	 */
	final boolean isAtMax()
	{
		if(getMaxBound() == getRoundedValue())
		{
			return true;
		}
		return false;
	}
	private boolean applyValue(double value2, boolean fromOutside)
	{
		// Clamps between the two bounds in either order; for a reversed range with min 100 and max
		// 0, 150 becomes 100 and -5 becomes 0.
		if(min < max)
		{
			if(value2 < min)
			{
				value2 = min;
			}
			else if(value2 > max)
			{
				value2 = max;
			}
		}
		else
		{
			if(value2 > min)
			{
				value2 = min;
			}
			else if(value2 < max)
			{
				value2 = max;
			}
		}
		// Returns false and skips the repaint when the clamped value equals the current one, which
		// callers use to suppress change events.
		if(this.value != value2)
		{
			this.value = value2;
			// Only outside calls push the value into the spinner; spinner-driven changes already
			// show it there.
			if(fromOutside && spinner != null)
			{
				spinner.setValue(value2);
			}
			strip.repaint();
			return true;
		}
		return false;
	}
	final int getRoundedMin()
	{
		return (int)Math.round(min);
	}
	final int getRoundedMax()
	{
		return (int)Math.round(max);
	}
	final int getMinBound()
	{
		return Math.min(getRoundedMin(), getRoundedMax());
	}
	final int getMaxBound()
	{
		return Math.max(getRoundedMin(), getRoundedMax());
	}
	final JTextField getTextField()
	{
		JTextField textField = null;
		if(spinner != null && spinner.getEditor() instanceof JSpinner.NumberEditor)
		{
			textField = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
		}
		return textField;
	}
	final boolean isDragging()
	{
		return strip.dragging;
	}
	private void setFieldText(String text)
	{
		if(spinner != null && spinner.getEditor() instanceof JSpinner.NumberEditor)
		{
			((JSpinner.NumberEditor)spinner.getEditor()).getTextField().setText(text);
		}
	}
	final void setTooltip(String p)
	{
		if(spinner != null)
		{
			spinner.setToolTipText(p);
			if(spinner.getEditor() instanceof JSpinner.NumberEditor)
			{
				((JSpinner.NumberEditor)spinner.getEditor()).getTextField().setToolTipText(p);
			}
		}
		else if(buttons != null)
		{
			buttons[0].setToolTipText(p);
			buttons[1].setToolTipText(p);
		}
		strip.setToolTipText(p);
	}
	final void setFocusTarget(Component focusTarget)
	{
		this.focusTarget = focusTarget;
	}
	final void setChangeListener(ChangeListener listener, boolean fireAlways)
	{
		this.fireAlways = fireAlways;
		changeListener = listener;
	}
	private void fireChange()
	{
		if(changeListener != null)
		{
			changeListener.stateChanged(new ChangeEvent(this));
		}
		// Recorded after notifying, so mouseReleased can tell whether anything changed since the
		// last event.
		lastValue = value;
	}
	final void setEnabled(boolean enabled)
	{
		// Acts only on a real change of state, avoiding redundant repaints.
		if(strip.enabled != enabled)
		{
			strip.enabled = enabled;
			strip.repaint();
			if(spinner != null)
			{
				spinner.setEnabled(enabled);
			}
			if(buttons != null)
			{
				buttons[0].setEnabled(enabled);
				buttons[1].setEnabled(enabled);
			}
		}
	}
	final void setKey(Object p)
	{
		key = p;
		refreshImage();
		// Drops the grayscale copy so a disabled strip is regenerated from the new image.
		strip.cachedImage = null;
		strip.repaint();
	}
	// ===========================================================================================

	private class _ColSingleValueBarStrip extends JPanel implements MouseListener, MouseMotionListener
	{
		private boolean enabled = true;
		private Image cachedImage;
		private boolean dragging;

		private _ColSingleValueBarStrip()
		{
			addMouseListener(this);
			addMouseMotionListener(this);
		}
		public void update(Graphics g)
		{
			paint(g);
		}
		public void paint(Graphics g)
		{
			Graphics2D g2D = (Graphics2D)g;

			Image image2 = image;
			// A disabled strip shows a grayscale copy made once and kept until the strip is
			// re-enabled or the key changes.
			if(!enabled)
			{
				if((image2 = cachedImage) == null)
				{
					image2 = ImFs.toGrayscale(image);
					cachedImage = image2;
				}
			}
			else
			{
				cachedImage = null;
			}
			g2D.drawImage(image2, 0, 0, null);

			g2D.setColor(fillColor);
			if(xorColor != null)
			{
				g2D.setXORMode(xorColor);
			}
			Rectangle rcBar = getBarRect();
			g2D.fill(rcBar);
			// Without a spinner, the value is printed beside the marker. Past mid it goes before
			// the marker along the axis, otherwise after it, which keeps the text on the roomier
			// side.
			if(spinner == null)
			{
				boolean atTop = false;
				if(min < max)
				{
					atTop = (value > mid);
				}
				else
				{
					atTop = (value < mid);
				}
				String str = new DecimalFormat("0.####").format(value);
				g2D.setFont(g2D.getFont().deriveFont(Font.BOLD, 11f));
				FontMetrics fontMetrics = g2D.getFontMetrics();
				if(vertical)
				{
					if(atTop)
					{
						g2D.drawString
							(
								str, rcBar.x - fontMetrics.stringWidth(str) - 2,
								height / 2 + fontMetrics.getAscent() / 2 - 1
							);
					}
					else
					{
						g2D.drawString
							(
								str, rcBar.x + rcBar.width + 2,
								height / 2 + fontMetrics.getAscent() / 2 - 1
							);
					}
				}
				else
				{
					if(atTop)
					{
						g2D.drawString
							(
								str, (width - fontMetrics.stringWidth(str)) / 2,
								rcBar.y - fontMetrics.getMaxDescent() - 2
							);
					}
					else
					{
						g2D.drawString
							(
								str, (width - fontMetrics.stringWidth(str)) / 2,
								rcBar.y + rcBar.height + fontMetrics.getMaxAscent() + 2
							);
					}
				}
			}
			g2D.setPaintMode();
			g2D.setColor(Color.black);
			// Draws a black line through the marker's centre in normal paint mode; rcBar starts 2
			// pixels before the marker position.
			if(vertical)
			{
				g2D.drawLine(rcBar.x + 2, 0, rcBar.x + 2, height);
			}
			else
			{
				g2D.drawLine(0, rcBar.y + 2, width, rcBar.y + 2);
			}
		}
		private Rectangle getBarRect()
		{
			if(vertical)
			{
				// Maps the value linearly onto the strip: width 270, range 0 to 100 and value 50
				// give x 135, with a 5-pixel marker from 133 to 137.
				int x = (int)Math.round(1d * width / span * (value - min));
				return new Rectangle(x - 2, 0, 5, height);
			}
			else
			{
				int y = (int)Math.round(1d * height / span * (value - min));
				return new Rectangle(0, y - 2, width, 5);
			}
		}
		public void mousePressed(MouseEvent e)
		{
			// A press jumps the value straight to the clicked point.
			mouseDragged(e);
		}
		public void mouseDragged(MouseEvent e)
		{
			if(enabled)
			{
				// dragging stays true until release, so listeners checking isDragging can ignore
				// the interim events.
				dragging = true;
				double value2;
				if(vertical)
				{
					value2 = 1d * e.getX() / width * span + min;
				}
				else
				{
					value2 = 1d * e.getY() / height * span + min;
				}
				// Snap to the step size.
				double power = 1d / step;
				// Snaps to the step grid: step 0.5 gives power 2, so 3.3 becomes round(6.6) / 2 =
				// 3.5.
				value2 = Math.round(value2 * power) / power;
				// setValue also updates the spinner; its text is then set to the exact value,
				// formatted with up to four decimals.
				if(setValue(value2))
				{
					setFieldText(new DecimalFormat("0.####").format(value));
					repaint();
					fireChange();
				}
			}
		}
		public void mouseMoved(MouseEvent e)
		{
		}
		public void mouseReleased(MouseEvent e)
		{
			// The flag is cleared before firing so listeners treat the release as final; with
			// fireAlways set, the release fires even if the value is unchanged.
			dragging = false;
			if(
				enabled &&
				(
					lastValue != value
					||
					fireAlways
				)
			)
			{
				fireChange();
			}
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
