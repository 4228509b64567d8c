/*
 * Gives an oil-paint look using the Jimi Oil image filter. createControlPanel loads the saved
 * strength (1 to 5, default 1) into a slider whose listener keeps the strength field current, and
 * saveSettings stores that field. apply renders the active operable, runs it through Oil, and
 * draws the filtered image back into the operable. createControlPanel must run before apply or
 * saveSettings, otherwise strength is still 0.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.Oil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class OilFilt extends Filt
{
	/**
	 * Oil strength, kept in the range 1 to 5 by the slider. It stays 0 until createControlPanel
	 * loads it.
	 */
	private int strength;
	
	OilFilt(ColEffTl tl)
	{
		super(tl);
	}
	
	@Override
	final String getTitle()
	{ 
		return Lang.instance.filterOilPaintTitle;
	}
	
	@Override
	final String getDescription()
	{ 
		return Lang.instance.filterOilPaintTip;
	}
	
	@Override
	final boolean isRealtime()
	{ 
		return  false;
	}
	
	@Override
	final boolean isOneShot()
	{ 
		return  true;
	}
	
	@Override
	final void writeHelp(StyledDocument doc)
	{
		DocumentUtils.appendRuns(doc, new Object[][] {{"\n              "}, 
			 {getIconImage()}, {"  "}, {getTitle(), "regular_und"},
		     {" - Changes the image so it looks more like an oil painted picture, with a choice of"},
		     {"\n              strength from 1 (lowest) to 5 (highest).  Works best on pictures / photos rather than simple drawings."},
		     {"\n              Please note that this takes a minute or two to run with very large images."}});
	}
	
	@Override
	final String getIconName()
	{
		return  "oil_effect.gif";
	}
	
	@Override
	final void saveSettings()
	{
		PFileManager.setInt("col_eff_oil_str", strength);
	}
	
	@Override
	final JPanel createControlPanel()
	{
		// Arguments are the key, the default 1 and the allowed range 1 to 5. The same key is
		// written by saveSettings.
		strength = PFileManager.getIntInRange("col_eff_oil_str", 1, 1, 5);
		SlidAndSpin slider = new SlidAndSpin(0, 1.0, 5.0, strength, 1.0);
		slider.setMajorTickSpacing(1);
		slider.setPaintTicks(true);
		slider.setSnapToTicks(true);
		slider.setEndLabels(Lang.instance.minimumShorthand, null,
				Lang.instance.maximumShorthand);
		slider.setPaintLabels(true);
		slider.setLabelFont(owner.getFont().deriveFont(9.0f));
		slider.setTooltip(Lang.instance.oilStrengthTip);
		owner.addKeyBindingListener("EditableJComboBoxOrTextField",
				slider.getSpinnerTextField());
		
		slider.setChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				strength = slider.getRoundedValue();
			}
		});
		
		owner.bindKeyActions(slider.getSlider(), null);
		return  slider.getPanel();
	}
	
	@Override
	final void apply()
	{
		PntOperable op = canvas.getActiveOperable();
		// The operable is rendered to a BufferedImage, whose ImageProducer feeds both the Oil
		// constructor and the FilteredImageSource.
		BufferedImage img = ImUtils.renderOperable(op, null, canvas);
		ImageProducer ip = img.getSource();
		Oil oilFilter = new Oil(ip, strength);
		FilteredImageSource fis = new FilteredImageSource(ip, oilFilter);
		// The frame turns the filtered producer into an Image, which drawImageInto then draws into
		// the operable.
		Image tgtImg = owner.createImage(fis);
		
		// Only when drawImageInto reports success are the working image's pixels copied into the
		// tool's pixel array and the edit finished; otherwise nothing is committed.
		if  (op.drawImageInto(tgtImg))
		{
			op.getWorkingImage().getRGB(0, 0, op.getImageWidth(),
					op.getImageHeight(), tool.getPixels(true), 0,
					op.getImageWidth());
			
			tool. finishEdit(false, false);
		}
	}
}
