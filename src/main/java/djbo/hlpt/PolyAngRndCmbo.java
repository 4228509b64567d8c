/*
 * Combo box for choosing the angle rounding of polygons as a percentage. Its items are the
 * Integers 0, 5, …, 100. Each row shows a triangle icon rounded by that percentage beside the text
 * "N%". The base class AbstractHlCmbo takes the tooltip, label, items, renderer and row count from
 * the overridden hooks, and getSelectedValue reads the chosen percentage back.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

final class PolyAngRndCmbo extends AbstractHlCmbo {
	
	PolyAngRndCmbo(HFrm frame) {
		super(frame);
	}

	PolyAngRndCmbo(HFrm frame, int hgap) {
		super(frame, hgap);
	}
	
	@Override
	final String getDefaultToolTip() {
		return Lang.instance.polyAngleRounding;
	}

	@Override
	final String getLabelText() {
		return Lang.instance.polyAngleRounding + ": ";
	}
	
	@Override
	final ListCellRenderer createRenderer() {
		return new _PolyAngRndComboRenderer();
	}
	
	@Override
	final Object[] createItems() {
		// 21 items: 0 followed by twenty steps of 5, ending at 100.
		final Object[] result = new Object[21];
		int currentValue = 0;
		for (int i = 0; i < result.length; i++) {
			result[i] = new Integer(currentValue);
			currentValue = currentValue + 5;
		}
		return result;
	}
	
	@Override
	final int getMaxRowCount() {
		// Equal to the item count, so the popup lists every value without scrolling.
		return 21;
	}
	
	final int getSelectedValue() {
		// The cast holds because createItems stores only Integers.
		return ((Integer) this.getComboBox().getSelectedItem()).intValue();
	}

	static class _PolyAngRndComboRenderer extends JLabel
		implements ListCellRenderer {
		
		private _PolyAngRndComboRenderer() {
			super();
			this.setOpaque(true);
			this.setHorizontalAlignment(SwingConstants.LEFT);
			this.setVerticalAlignment(SwingConstants.CENTER);
			// The fixed row size leaves room for the 18-pixel icon plus the percentage text.
			this.setPreferredSize(new Dimension(54, 18));
		}

		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			//Get the value:
			int intValue = ((Integer) value).intValue();
			
			//Set the icon and text:
			Color bg = null;
			Color fg = null;
			if (isSelected) {
				bg = list.getSelectionBackground();
				fg = list.getSelectionForeground();
			}
			else {
				bg = list.getBackground();
				fg = list.getForeground();
			}
			
			// The same adjusted colour is used for the text and the icon so that they match.
			Color darker = Cols.adjustBrightness(fg, -30, 0);
			
			this.setBackground(bg);
			this.setForeground(darker);
			
			// A new icon is built on every render call.
			this.setIcon(createPercentIcon(intValue, darker));
			this.setText(intValue + "%");
			
			//Set text font:
			this.setFont(list.getFont());
			
			return this;
		}
		
		/**
		 * The rounding passed to RPoly is half of the percentage of 18 pixels, truncated: 50%
		 * gives 4.5, which becomes 4, and 100% gives 9.
		 */
		static ImageIcon createPercentIcon(int percentage, Color col) {
			BufferedImage img = ImUtils.createArgb(18, 18);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(ImUtils.TRANSPARENT);
			g.fillRect(0, 0, 18, 18);
			
			//create shape (18px):
			Shape shape = Shps.transformShape(Shps.createPolygon(3), 0, 18, 18,
				0, false, 0d, 0f);
			
			//calculate rounding from percentage:
			final double factor = (18 * (percentage / 100d)) * 0.5d;
			
			//create polygon based on percentage:
			RPoly polygon = new RPoly(shape,
				(int) factor);
			
			//paint polygon with color:
			g.setColor(col);
			// The triangle is drawn one pixel higher than the transformed shape's coordinates.
			g.translate(0, -1);
			g.fill(polygon);
			
			g.dispose();
			
			return new ImageIcon(img);
		}
	}

}
