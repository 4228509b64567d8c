/*
 * Offers a two-entry combo box of transparency modes, source-atop and source-over, whose items are
 * the Integers 0 and 1, each shown with a drawn sample icon and a label. createStrategy turns the
 * selected index into the matching compositing strategy object.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class TrnsMdCmbo
extends AbstractHlCmbo
{
	TrnsMdCmbo(HFrm owner)
	{ super(owner, 2, FlowLayout.LEFT, null); }


	@Override
	final String getDefaultToolTip()
	{
		// The tooltip lists both modes as numbered HTML lines, with each mode's name in bold
		// inside its own tip text.
		return Lang.toHtml(
				Lang.instance.transModeTip +
				"<br>1. " +
				Lang.format(
						Lang.instance.transModeAtopTip,
						"<b>"+Lang.plain(Lang.instance.transModeAtop)+"</b>")+
				"<br>2. "+
				Lang.format(
						Lang.instance.transModeOverTip,
						"<b>" + Lang.plain(Lang.instance.transModeOver)+"</b>")
		);
	}


	@Override
	final String getLabelText()
	{ return null; }


	@Override
	final int getMaxRowCount()
	{ return 5; }


	@Override
	final ListCellRenderer createRenderer()
	{ return new _TransModeComboRenderer(); }


	@Override
	final Object[] createItems()
	{
		Object[] items = new Object[2];
		for(int i = 0; i < items.length; i++)
			items[i] = new Integer(i);
		return items;
	}


	/** The selected mode: 0 source-atop, 1 source-over. */
	final int getSelectedMode()
	{ return getSelectedIndex(); }


	final void setMode(int mode)
	{ setSelectedIndex(mode); }


	final AlpCompStrat createStrategy()
	{
		// Index 0 gives SrcAtopStrat and 1 gives SrcOverStrat; any other value also falls back to
		// SrcAtopStrat.
		switch(getSelectedMode())
    {
    case 0:
      return new SrcAtopStrat();
    case 1:
      return new SrcOverStrat();
    }
		return new SrcAtopStrat();
	}


	static ImageIcon createIcon(int mode)
	{
		// Draws a 36 by 25 sample: a blue circle on the left and a red circle 11 pixels to the
		// right, both fading from alpha 230 at the top to 25 at the bottom.
		BufferedImage image = ImUtils.createArgb(25+11, 25);
		Graphics2D g = (Graphics2D) image.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(ImUtils.TRANSPARENT);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// For source-atop, a thin red outline of the right circle is drawn first and the left
		// circle's area is then cleared, so the outline remains only where the red circle falls
		// outside the blue one.
		if(mode == 0)
		{
			g.setColor(new Color(255, 0, 0, 200));
			g.setStroke(new BasicStroke(0.5f));
			g.drawOval(12, 1, 22, 22);

			g.setComposite(AlphaComposite.Clear);
			g.fillOval(1, 1, 23, 23);
		}

		// Src replaces pixels, so the blue circle overwrites the cleared area instead of blending
		// with it.
		g.setComposite(AlphaComposite.Src);
		g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 255, 230), 0, 25,
				new Color(0, 0, 255, 25)));
		g.fillOval(1, 1, 23, 23);
		// The red circle is composed with the mode being shown: SrcAtop paints red only where
		// pixels already have alpha, and SrcOver paints the full circle on top.
		if(mode == 0)
			g.setComposite(AlphaComposite.SrcAtop);
		else
      if(mode == 1)
        g.setComposite(AlphaComposite.SrcOver);
			else
				g.setComposite(AlphaComposite.Src);

		g.setPaint(new GradientPaint(0, 0, new Color(255, 0, 0, 230), 0, 25,
				new Color(255, 0, 0, 25)));
		g.fillOval(12, 1, 23, 23);
		g.dispose();
		return new ImageIcon(image);
	}


	private class _TransModeComboRenderer
	extends JLabel
	implements ListCellRenderer
	{
		private _TransModeComboRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
			setPreferredSize(new Dimension(71, 25));
		}


		public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus)
		{
			int v = ((Integer) value).intValue();

			if(isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Values other than 0 and 1 keep the label "new"; a fresh icon is built on every call.
			String label = "new";
			if(v == 0)
				label = Lang.instance.transModeAtop;
			else
				if(v == 1)
					label = Lang.instance.transModeOver;

			ImageIcon ico = TrnsMdCmbo.createIcon(v);

			setIcon(ico);

			setText(label);
			setFont(list.getFont());

			return this;
		}
	}
}
