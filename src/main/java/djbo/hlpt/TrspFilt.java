/*
 * Applies a transparency effect in which a bar from -255 to 255 sets an alpha offset, and apply
 * adds that offset to the alpha of each editable pixel of the active operable. The control panel
 * stores the bar value in params and calls applyAsync once the bar settles; apply reads only
 * params[0].
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class TrspFilt
extends Filt
{
	private Object[] params;

	TrspFilt(ColEffTl tool)
	{ super(tool); }


	@Override
	final String getTitle()
	{ return Lang.instance.transparencyFilterName; }

	@Override
	final String getDescription()
	{ return Lang.instance.transparencyFilterTip; }

	@Override
	final boolean isRealtime()
	{ return true; }

	@Override
	final boolean isOneShot()
	{ return false; }


	@Override
	final void writeHelp(StyledDocument doc)
	{
		DocumentUtils.appendRuns(doc, new Object[][] {
				{ "\n              " }, { getIconImage() }, { "  " }, { getTitle(), "regular_und" },
				{ " - Changes the image Transparency." }
		});
	}


	@Override
	final String getIconName()
    { return "transp_filter.gif"; }

	@Override
	final void apply()
	{
		final int alphaOffset = ((Integer) params[0]).intValue();

		final PntOperable operable = canvas.getActiveOperable();

		final BufferedImage iBuf = operable.getWorkingImage();

		final int w = iBuf.getWidth();

		final int h = iBuf.getHeight();

		// Alpha is read from this array and written to the working image's alpha raster, so the
		// result depends on the array's alpha, not on the image's current alpha. The array is
		// indexed x + y * w and must hold at least w * h entries.
		final int[] pixels = tool.getPixels(false);

		boolean changed = false;

		final WritableRaster alphaRaster = iBuf.getAlphaRaster();

		// Shift the alpha of every editable pixel by the bar value, clamped to 0..255.
		for(int y = 0; y < h; y++)
		{
			final int offs = y * w;
			for(int x = 0; x < w; x++)
				if(operable.isPixelEditable(x, y))
				{
					int p = pixels[(x + offs)];
					int a = p >> 24 & 0xFF;

					// Example: alpha 200 with an offset of 100 gives 300, clamped to 255; an
					// offset of -255 makes every editable pixel fully transparent.
					a += alphaOffset;
					if(a < 0)
						a = 0;
					else
						if(a > 255)
							a = 255;
					// Only differing samples are written, so changed stays false and no edit is
					// finished when the offset leaves every pixel as it was.
					if(alphaRaster.getSample(x, y, 0) != a)
					{
						alphaRaster.setSample(x, y, 0, a);
						changed = true;
					}
				}
		}
		if(changed)
			tool.finishEdit(true,true);
	}


	@Override
	final JPanel createControlPanel()
	{
		final ColChannelBar bar = ColChannelBFactory.createTransparencyBar(270, 18, true, false, -255.0D,
			255.0D, 0.0D, (byte) 1, 1.0D, null);
		bar.bindKeys(owner);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(" " + Lang.instance.transparencyLabel + ":"), BorderLayout.NORTH);
		panel.add(bar.getPanel(), BorderLayout.SOUTH);

		this.params = new Object[] { bar.getRoundedValue() };

		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				Object source = ce.getSource();

				// Drag steps are skipped; the filter runs when the bar stops moving or when the
				// event comes from another source.
				if(!(source instanceof ColChannelBar) ||
					!((ColChannelBar) source).isDragging())
				{
					TrspFilt.this.params = new Object[] { bar.getRoundedValue(),
						bar.getRoundedValue() };

					TrspFilt.this.applyAsync();
				}
			}
		};

		bar.setChangeListener(changeListener, true);

		bar.setChangeListener(changeListener, true);

		setResetListener(new ResetFilterControlsListener()
		{
			public final void resetControls()
			{
				if(bar.getValue() != 0.0D)
					bar.setValue(0.0D);
			}
		});

		return panel;
	}
}
