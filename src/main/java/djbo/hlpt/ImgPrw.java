/*
 * Builds the accessory panel shown beside a file chooser: an image preview in the centre and,
 * below it, an optional trim check-box and an optional quality drop-down under an italic "Options"
 * heading. The inner preview component listens to the chooser for selection changes and loads a
 * scaled thumbnail with size and date text on the event thread. The outer panel keeps the chosen
 * quality in a field that the combo listener updates, and callers read it through getQuality and
 * isTrimSelected. The quality panel and the heading start hidden, and callers reveal them through
 * setQualityPanelVisible.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Both option controls are optional, so trimBox, qualityPanel and optionsLabel stay null when
 * their option is off; every accessor checks for null before use.
 */
final class ImgPrw extends JPanel
{
	private JCheckBox trimBox;
	/**
	 * Holds one of the values from HFrm.getJpegQualityValues; it stays 0 when the quality option
	 * is off, because nothing else assigns it.
	 */
	private float quality;
	private JPanel qualityPanel;
	private JLabel optionsLabel;
	
	ImgPrw(final JFileChooser fc, HFrm owner, boolean trimOption, boolean qualityOption)
	{
		setLayout(new BorderLayout());
		
		add(new ImgPrwComp(fc, owner), BorderLayout.CENTER);
		
		JPanel southPanel = null;
		
		if (trimOption)
		{
			// create trim check-box
			trimBox = new JCheckBox(Lang.instance.saveSelectedAreaTrim, PFileManager.getBoolean("ex_sa_trim", true));
			trimBox.setToolTipText(Lang.instance.saveSelectedAreaTrimTip);
			
			// create border layout with trim box in center
			southPanel = new JPanel(new BorderLayout());
			southPanel.add(trimBox, BorderLayout.CENTER);
		}
		
		if (qualityOption)
		{
			// get quality values
			final float[] values = HFrm.getJpegQualityValues();
			// The combo box starts at index 0, so the initial quality must be values[0] to agree
			// with it.
			quality = values[0];
			
			qualityPanel = new JPanel();
			qualityPanel.add(new JLabel(Lang.instance.saveImageQuality + ": "));
			
			JComboBox cb = new JComboBox();
			qualityPanel.add(cb);
			
			int size = values.length, qualityPercent;
			String percent;
			for (int i=0; i<size; i++)
			{
				// The percentage is truncated rather than rounded, so a value such as 0.755 is
				// listed as 75%.
				qualityPercent = (int)(values[i] * 100f);
				percent = qualityPercent + "%";
				
				// Only the first value is put into the tooltip text.
				if (i == 0) cb.setToolTipText(Lang.toHtml(Lang.format(Lang.instance.saveImageQualityTip, percent)));
				
				cb.addItem(percent);
			}
			
			cb.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent event)
				{
					// Combo boxes also fire DESELECTED for the old item, so only SELECTED events
					// update quality; the selected index maps straight back into values because
					// the items were added in the same order.
					if (event.getStateChange() == ItemEvent.SELECTED)
					{
						JComboBox cb = (JComboBox)event.getSource();
						quality = values[cb.getSelectedIndex()];
					}
				}
			});
			
			// Hidden until setQualityPanelVisible(true).
			qualityPanel.setVisible(false);
			
			if (southPanel == null) southPanel = new JPanel(new BorderLayout());
			
			southPanel.add(qualityPanel, BorderLayout.SOUTH);
		}
		
		if (southPanel != null)
		{
			// add colon to 'Options' label
			optionsLabel = new JLabel(Lang.underlineHtml(Lang.instance.saveOptions + ":"));
			optionsLabel.setFont(optionsLabel.getFont().deriveFont(Font.ITALIC, 11f));
			optionsLabel.setVisible(false);
			
			JPanel options = new JPanel(new BorderLayout());
			options.add(UIUtils.createSpacerPanel(1, 8), BorderLayout.NORTH);
			options.add(optionsLabel, BorderLayout.CENTER);
			options.add(southPanel, BorderLayout.SOUTH);
			
			add(options, BorderLayout.SOUTH);
		}
	}
	
	final boolean isTrimSelected()
	{
		if (trimBox != null && trimBox.isSelected()) return true;
		return false;
	}
	
	/**
	 * Only valid when trimOption or qualityOption was set; otherwise optionsLabel is null.
	 */
	final void setQualityPanelVisible(boolean visible)
	{
		if (qualityPanel != null) qualityPanel.setVisible(visible);
		updateOptionsLabelVisibility();
	}
	
	final float getQuality()
	{
		return quality;
	}
	
	private void updateOptionsLabelVisibility()
	{
		optionsLabel.setVisible((qualityPanel != null && qualityPanel.isVisible() || trimBox != null));
	}
	
	class ImgPrwComp extends JComponent implements PropertyChangeListener
	{
		private ImageIcon icon;
		private String sizeText;
		private String dateText[];
		
		private HFrm owner;
		
		File file = null;
		
		ImgPrwComp(final JFileChooser fc, HFrm owner)
		{
			this.owner = owner;
			setPreferredSize(new Dimension(100, 50));
			fc.addPropertyChangeListener(this);
		}
		
		/**
		 * On a null file, or when loading fails or throws, it clears the icon and both texts so
		 * that paintComponent draws nothing.
		 */
		final void loadPreview(File f)
		{
			Image img = null;
			Date date = null;
			
			if (f == null)
			{
				icon = null;
				sizeText = null;
				dateText = null;
				return;
			}
			else
			{
				try
				{
					img = owner.loadImage(f, false, false);
					date = new Date(f.lastModified());
				}
				catch(Exception e)
				{
				}
			}
			
			if (img == null)
			{
				icon = null;
				sizeText = null;
				dateText = null;
				return;
			}
			
			if (date != null)
			{
				dateText = new String[2];
				dateText[0] = new SimpleDateFormat("d MMM yyyy").format(date);
				dateText[1] = new SimpleDateFormat("HH:mm").format(date);
			}
		
			// read dimensions
			int w = img.getWidth(owner);
			int h = img.getHeight(owner);
			sizeText = w + " x " + h;
			
			// check dimensions are small enough, otherwise scale image: to width 90 when the height then
			// stays within 150, else to height 150
			if (w > 90 && h * 90 <= w * 150)
			{
				// scale height as well
				icon = new ImageIcon(img.getScaledInstance(90, -1, Image.SCALE_FAST));
			}
			else if (h > 150)
			{
				// scale to fit maximum height, the width then staying within 90
				icon = new ImageIcon(img.getScaledInstance(-1, 150, Image.SCALE_FAST));
			}
			else
			{
				icon = new ImageIcon(img);
			}
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			String prop = e.getPropertyName();
			if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop))
			{
				Object newFile = e.getNewValue();

				// Clearing first blanks the old preview at once, before the new image has loaded.
				icon = null;
				sizeText = null;
				dateText = null;

				if (newFile instanceof File)
				{
					file = (File) newFile;
					// load preview later on the event thread
					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							loadPreview(file);
							repaint();
						}
					});
				}
				else
				{
					file = null;
					repaint();
				}
			}
		}

		@Override
		public void paintComponent(Graphics g)
		{
			if (icon != null)
			{
				FontMetrics fm = g.getFontMetrics();
				int fontH = fm.getHeight();
				int w = icon.getIconWidth(), w2 = w / 2;
				int h = icon.getIconHeight();
				// The icon is centred horizontally and lifted two font heights above centre to
				// leave room for the text lines painted beneath it.
				int x = getWidth() / 2 - w2, y = getHeight() / 2 - h / 2 - fontH * 2;
				if (y < 0) y = 0;
				if (x < 5) x = 5;	// keep a small left margin
				
				Graphics2D g2 = (Graphics2D)g;
				// The checkerboard is filled behind the icon so that transparent areas of the
				// image show up.
				g2.setPaint(PFactory.createCheckerPaint());
				g2.fillRect(x, y, w, h);
				icon.paintIcon(this, g, x, y);
				
				if (sizeText != null)
				{
					g.setColor(Color.black);
					y += h;
					g.drawString(sizeText, x + w2 - fm.stringWidth(sizeText) / 2, y + fontH);
					if (dateText != null)
					{
						y += fontH * 1.8;
						g.drawString(dateText[0], x + w2 - fm.stringWidth(dateText[0]) / 2, y + fontH);
						g.drawString(dateText[1], x + w2 - fm.stringWidth(dateText[1]) / 2, y + fontH + fontH);
					}
				}
			}
		}
	}
}
