/*
 * Provides a combo box for choosing a line end cap: the items are the three BasicStroke cap
 * constants, and getSelectedStyle unboxes the chosen one. Its renderer draws each cap as a thick
 * coloured stroke with a thin white line on top and labels it with the localized cap name.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

final class LnEndCmbo extends AbstractHlCmbo
{
	LnEndCmbo(HFrm frame)
	{
		super(frame);
	}

	@Override
	final String getDefaultToolTip()
	{
		return Lang.instance.lineEndTip;
	}

	@Override
	final String getLabelText()
	{
		return Lang.instance.lineEndLabel + ": ";
	}

	@Override
	final int getMaxRowCount()
	{
		return 10;
	}

	@Override
	final ListCellRenderer createRenderer()
	{
		return new _LineEndStyleComboRenderer();
	}

	@Override
	final Object[] createItems()
	{
		return new Object[] { new Integer(BasicStroke.CAP_BUTT), new Integer(BasicStroke.CAP_SQUARE), new Integer(BasicStroke.CAP_ROUND) };
	}

	final int getSelectedStyle()
	{
		// Throws NullPointerException when nothing is selected, because getSelectedItem then
		// returns null.
		return ((Integer) getComboBox().getSelectedItem()).intValue();
	}

	private class _LineEndStyleComboRenderer extends JLabel implements ListCellRenderer
	{
		private _LineEndStyleComboRenderer()
		{
			super();
			setOpaque(true);
			setHorizontalAlignment(SwingConstants.LEFT);
			setVerticalAlignment(SwingConstants.CENTER);
			setPreferredSize(new Dimension(80, 13));
		}

		public Component getListCellRendererComponent(JList list,
				Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{
			int lineStyle = (Integer) value;

			// Set the background and foreground colours.
			Color background;

			if (isSelected)
			{
				background = list.getSelectionBackground();
				setForeground(list.getSelectionForeground());
			}
			else
			{
				background = list.getBackground();
				setForeground(list.getForeground());
			}

			// Assign background colour.
			setBackground(background);

			// Create icon to indicate line style.
			BufferedImage image;
			Graphics2D g2d;
			int w, h;
			w = 30;
			h = 13;
			image = ImUtils.createArgb(w, h);
			g2d = image.createGraphics();
			// Antialiasing is turned off so each cap shape is drawn with hard pixel edges on the
			// 30 by 13 thumbnail.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			g2d.setColor(ImUtils.TRANSPARENT);
			g2d.fillRect(0, 0, w, h);

			String type;

			if (lineStyle == BasicStroke.CAP_BUTT)
			{
				type = Lang.instance.lineEndTypeButt;
				g2d.setColor(new Color(153, 51, 0)); // Dark orange.
			}
			else if (lineStyle == BasicStroke.CAP_SQUARE)
			{
				type = Lang.instance.lineEndTypeSquare;
				g2d.setColor(new Color(77, 77, 0)); // Dim yellow.
			}
			else
			{
				// Any value other than CAP_BUTT or CAP_SQUARE falls through to the round style and
				// label.
				type = Lang.instance.lineEndTypeRound;
				g2d.setColor(new Color(153, 0, 153)); // Dim magenta.
			}

			// Draw the line with this end style.
			g2d.setStroke(new BasicStroke(8, lineStyle, BasicStroke.JOIN_ROUND));
			// The 8-pixel stroke runs from x 8 to 22 on row 7: butt ends stop at 8 and 22, while
			// square and round caps reach 4 pixels (half the width) further, to 4 and 26, so every
			// cap fits inside the 30-pixel image.
			g2d.drawLine(8, 7, 22, 7);

			g2d.setColor(Color.white);
			// The thin white centre line always uses butt caps, so it marks the exact segment
			// length and shows how far each cap extends beyond it.
			g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g2d.drawLine(8, 7, 22, 7);

			g2d.dispose();

			setIcon(new ImageIcon(image)); // Set thumbnail.
			setText(type); // Text.
			// The font is copied from the list on each call so the cap name matches the list's
			// text.
			setFont(list.getFont());

			return this;
		}
	}
}
