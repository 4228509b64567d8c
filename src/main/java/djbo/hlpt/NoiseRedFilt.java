/*
 * Smooths image noise. createControlPanel builds a strength bar running from 0 to 200 and a
 * repeats slider running from 1 to 5, and their change listeners copy rounded values into
 * sliderValues. apply turns those values into a radius and repeat count for ImFs.applyAmf on the
 * active operable. The reset listener puts both controls and the array back to 0 and 1.
 * createControlPanel must run before apply, because it creates sliderValues.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

public class NoiseRedFilt extends Filt
{
	/**
	 * Index 0 holds strength (0 to 200) and index 1 holds repeats (1 to 5). The array is shared by
	 * the control listeners, the reset listener and apply.
	 */
	private int[] sliderValues;
	
	NoiseRedFilt(ColEffTl tl)
	{
		super(tl);
	}
	
	@Override
	final String getTitle()
	{ 
		return Lang.instance.filterNoiseReduceTitle;
	}
	
	@Override
	final String getDescription()
	{ 
		return Lang.instance.filterNoiseReduceTip;
	}
	
	@Override
	final boolean isRealtime()
	{ 
		return  true;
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
		   {" - Reduces noise or graininess in the image by smoothing. The more you move"},
		   {"\n              "}, {"the "}, {"Stength", "regular_und"}, {" and "},
		   {"Repeats", "regular_und"}, {" sliders across, the more HeliosPaint will try to "
		   + "decrease image graininess."}, {"\n              Please note that this takes a "
		   + "minute or so to run with very large images."}});
	}
	
	@Override
	final String getIconName()
	{
		return  "noise_red_filter.gif";
	}
	
	@Override
	final JPanel createControlPanel()
	{
		// Set up strength slider
		final ColChannelBar bar = ColChannelBFactory.createGradientBar(200, 18, true,
				Color.LIGHT_GRAY, Color.DARK_GRAY, 0.0, 200.0, 0.0, (byte)1, Color.black, Color.white, 1.0, null);
		
		bar.setTooltip(Lang.instance.noiseReduceStrengthTip);
		// Focus from the bar is directed to the owning frame.
		bar.setFocusTarget(owner);
		// These starting values match the bar's initial 0.0 and the slider's initial 1.0, so apply
		// gets correct values even if neither control is moved.
		sliderValues = new int[] {0, 1};
		
		JPanel sPanel1 = new JPanel(new BorderLayout());
		JLabel lbl = new JLabel(" " + Lang.instance.noiseReduceStrengthLabel + ":  ");
		sPanel1.add(lbl, BorderLayout.WEST);
		sPanel1.add(bar.getPanel(), BorderLayout.EAST);
		
		bar.setChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// The bar's double value is rounded to an int before it is stored as the strength.
				sliderValues[0] = bar.getRoundedValue();
			}
		}, true);
		
		// Set up repeats slider
		final SlidAndSpin slider = new SlidAndSpin(0, 1.0, 5.0, 1.0, 1.0);
		slider.setMajorTickSpacing(1);
		slider.setPaintTicks(true);
		slider.setSnapToTicks(true);
		slider.setEndLabels(Lang.instance.minimumShorthand, null,
				Lang.instance.maximumShorthand);
		
		slider.setPaintLabels(true);
		slider.setLabelFont(owner.getFont().deriveFont(9.0f));
		slider.setTooltip(Lang.instance.noiseReduceRepeatsTip);
		// Registers the slider's spinner text field under the editable-field key binding group, so
		// it gets that group's key handling.
		owner.addKeyBindingListener("EditableJComboBoxOrTextField",
				slider.getSpinnerTextField());
		
		slider.setChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				sliderValues[1] = slider.getRoundedValue();
			}
		});
		
		JPanel sPanel2 = new JPanel(new BorderLayout());
		JLabel lbl2 = new JLabel(" " + Lang.instance.noiseReduceRepeatsLabel + ":  ");
		sPanel2.add(lbl2, BorderLayout.WEST);
		sPanel2.add(slider.getPanel(), BorderLayout.CENTER);
		// Binds the frame's key actions to the slider itself.
		owner.bindKeyActions(slider.getSlider(), null);
		
		// Define a 'reset listener' action that will reset all filter components to correct values
		setResetListener(new ResetFilterControlsListener()
		{
			// The array is written directly as well as the controls, so it holds 0 and 1 whether
			// or not the setters fire the change listeners.
			public final void resetControls()
			{
				bar.setValue(0.0);
				slider.setIntValue(1);
				sliderValues[0] = 0;
				sliderValues[1] = 1;
			}
		});
		
		JPanel fPanel = new JPanel(new BorderLayout());
		fPanel. add(sPanel1, BorderLayout.NORTH);
		fPanel. add(sPanel2, BorderLayout.SOUTH);
		return  fPanel;
	}
	
	@Override
	final void apply()
	{
		PntOperable op = canvas.getActiveOperable();
		int w = op. getImageWidth(), h = op.getImageHeight();
		// A higher strength gives a smaller radius: strength 0 gives 1.0, 100 gives 0.5 and 200
		// gives 0.0.
		double radius = (200 - sliderValues[0]) * 0.005;
		int repeats = sliderValues[1];
		// A new ARGB image of the operable's size is filled from the tool's pixel array, row width
		// w, and passed to applyAmf together with the working image.
		BufferedImage tgt = ImUtils.createArgb (w, h);
		tgt.setRGB(0, 0, w, h, tool.getPixels(false), 0, w);
		ImFs.applyAmf(radius, repeats, tgt, op.getWorkingImage());
		tool. finishEdit(true, true);
	}
}
