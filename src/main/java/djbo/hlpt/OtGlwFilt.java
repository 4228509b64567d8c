package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class OtGlwFilt extends Filt
{
	/**
	 * Holds {curve index, glow width}, shared with CrvAndWthSelPanel. Entries are read via
	 * toString and parsed, so they must print as integers.
	 */
	private Object[] settings;
	
	OtGlwFilt(ColEffTl tool)
	{
		super(tool);
	}
	
	@Override
	final String getTitle()
	{
		return  Lang.instance.filterOuterGlowTitle;
	}
	
	@Override
	final String getDescription()
	{
		return  Lang.instance.filterOuterGlowTip;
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
			{" - Create an Outer Glow effect around your image or selected area using the selected paint."},
			{"\n              Glow width and transition curve can be chosen."}});
	}
	
	@Override
	final String getIconName()
	{
		return  "feather.gif";
	}

	@Override
	final void saveSettings()
	{
		Object[] settings = this.settings;
		// Keys include the simple class name, so each subclass or renamed class keeps separate
		// settings.
		String fcn = getClass(). getSimpleName();
		PFileManager.setString("col_eff_edge_curv_" + fcn, settings[0].toString());
		PFileManager.setString("col_eff_edge_dist_" + fcn, settings[1].toString());
	}

	@Override
	final JPanel createControlPanel()
	{
		// The stored curve is clamped to 0..3 with a default of 0. The width allows up to 99999,
		// but the panel is built with a 1..9999 range.
		int curve = PFileManager.getIntInRange("col_eff_edge_curv_" +
				getClass().getSimpleName(), 0, 0, 3);
		
		int distance = PFileManager.getIntInRange("col_eff_edge_dist_" +
				getClass().getSimpleName(), 50, 1, 99999);
		
		settings = new Object[] {curve, distance};
		CrvAndWthSelPanel panel = new CrvAndWthSelPanel(1, 9999, settings, owner);
		JPanel crvPnl = new JPanel();
		crvPnl.setLayout(new FlowLayout(FlowLayout.LEFT));
		crvPnl.add(panel);
		return  crvPnl;
	}
	
	@Override
	final void apply()
	{
		PntOperable op = canvas.getActiveOperable();
		Object[] settings = this.settings;
		
		int crvInd = Integer.parseInt(settings[0].toString());
		int wth = Integer.parseInt(settings[1].toString());
		// The glow extends wth pixels on every side; a 100x80 image with width 50 becomes 200x180.
		int newW = op.getWorkingImage().getWidth() + wth * 2;
		int newH = op.getWorkingImage().getHeight() + wth * 2;
		
		// A true result from checkImageSize stops the filter before any image is allocated.
		if  (owner.checkImageSize(newW, newH))
			return;
		
		// The glow is measured over the space around the shape: an image one more glow width
		// larger on every side, opaque wherever the shape (placed at pad + wth) has no pixel, so
		// that the distance from its own border never reaches the part that is kept.
		BufferedImage srcImg = op.getWorkingImage();
		int pad = wth + 1;
		BufferedImage around = ImUtils.createArgb(newW + pad * 2, newH + pad * 2);
		for  (int y = around.getHeight() - 1; y >= 0; y--)
			for  (int x = around.getWidth() - 1; x >= 0; x--)
			{
				int sx = x - pad - wth, sy = y - pad - wth;
				if  (sx < 0 || sy < 0 || sx >= srcImg.getWidth() || sy >= srcImg.getHeight() || srcImg.getRGB(sx, sy) == 0)
					around.setRGB(x, y, -1);
			}
		BufferedImage glowImg = ImUtils.createArgb(around.getWidth(), around.getHeight());
		BufferedImage tgtImg = ImUtils.createArgb(newW, newH);
		
		try
		{
			boolean gdChanged = ImFs.drawOuterGlow(
				around, glowImg, op.getOffsetX() - wth - pad,
					op.getOffsetY() - wth - pad, 0,
					0,
					wth,
					crvInd,
					canvas.primaryPaint);
			
			// The image goes over its glow, wth pixels in from the new edges.
			Graphics2D g = tgtImg.createGraphics();
			g.drawImage(glowImg, -pad, -pad, null);
			g.drawImage(srcImg, wth, wth, null);
			g.dispose();
			
			// The larger image replaces the old one only when the glow reports a change and the
			// paste succeeds; otherwise the image is left as it was.
			if  (gdChanged && op.pasteBuffer(tgtImg, false))
			{
				// A selection moves up and left by the glow width, so its image stays in place.
				if  (op == canvas.selection)
					canvas.selection.moveBy(-wth, -wth);
				// The image has a new size, so the tool's pixel cache is dropped before it is
				// filled again.
				tool.onImageChanged(false);
				op.getWorkingImage().getRGB(0, 0, op.getImageWidth(),
					op.getImageHeight(), tool.getPixels(true), 0,
						op.getImageWidth());
				
				tool. finishEdit(false, false);
			}
		}
		catch  (Exception e)
		{
			// Any failure is printed and the edit is not finished.
			e.printStackTrace();
		}
	}
}
