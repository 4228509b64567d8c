/*
 * Builds a line-width control: a left-aligned panel holding a label, a small preview strip and a
 * number spinner that runs from 0.25 to 100 in steps of 0.25. Each spinner change repaints the
 * preview, which reads the width back through getThickness, and then passes the event on to the
 * one listener set by setChangeListener, if there is one. setThickness clamps values to the
 * spinner's range before setting them, and getPanel exposes the assembled panel for placement.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class LnThickSpinner
{
	private JSpinner spinner;
	private JLabel label;
	private JPanel panel, linePreview;
	private ChangeListener listener;
	
	LnThickSpinner(HFrm frm)
	{
		// The model starts at 1.0, with minimum 0.25, maximum 100 and step 0.25. The tooltip below
		// formats the same bounds, so both must change together.
		spinner = new JSpinner(new SpinnerNumberModel(1.0, 0.25, 100.0, 0.25));
		spinner.setToolTipText(Lang.format(Lang.instance.lineWidthTip,
				UIUtils. formatDouble(0.25), Integer. valueOf(100)));
		
		frm.addKeyBindingListener("EditableJComboBoxOrTextField",
				UIUtils.getSpinnerTextField(spinner));
		
		spinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// linePreview is only assigned further down, but the constructor never changes the
				// spinner's value, so the field is set by the time this runs.
				linePreview.repaint();
				
				if  (listener != null)
					listener.  stateChanged(e);
			}
		});
		
		label = new JLabel(Lang.instance.lineWidthLabel + ": ");
		
		// Small preview showing a line drawn at the chosen thickness
		linePreview = new JPanel()
		{
			{
				setPreferredSize(new Dimension (30, 15));
				setFocusable(false);
			}
			
			@Override
			protected void paintComponent(Graphics g)
			{
				int h = getHeight(), w = getWidth();
				float midY = h*0.5f;
				
				Graphics2D g2d = (Graphics2D)g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				
				float lnW = getThickness();
				// Caps the stroke at the strip height. For example, a width of 40 in the
				// 15-pixel-high preview is drawn 15 pixels wide.
				if  (lnW > h) lnW = h;
				
				g2d.setColor(getBackground());
				g2d.fillRect(0, 0, w, h);
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(lnW));
				g2d.draw(new Line2D.Float(0, midY, w, midY));
			}
		};
		
		linePreview.setToolTipText(spinner.getToolTipText());
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		panel.add(label);
		panel.add(linePreview);
		panel.add(spinner);
	}
	
	final float getThickness()
	{
		float lineW;
		try
		{
			// Reads the spinner value through its string form. If parsing fails, the width falls
			// back to 1.
			lineW = Float.parseFloat(spinner.getValue()+ "");
		}
		catch  (NumberFormatException nfe)
		{
			lineW = 1;
		}
		
		return  lineW;
	}
	
	final void setThickness(double lineW)
	{
		// Clamps into the model's range before setting it, so 150 becomes 100 and 0.1 becomes
		// 0.25.
		if  (lineW > 100)
		{
			lineW = 100;
		}
		else if  (lineW < 0.25)
		{
			lineW = 0.25;
		}
		
		spinner.setValue(lineW);
	}
	
	final JPanel getPanel()
	{
		return  panel;
	}
	
	final void setPanelVisible(boolean isVis)
	{
		panel.setVisible(isVis);
	}
	
	/**
	 * Only one listener is held: a later call replaces the earlier one, and null stops the
	 * forwarding.
	 */
	final void setChangeListener(ChangeListener listener)
	{
		this.listener = listener;
	}
}
