package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

abstract class KernelBasedFilt extends Filt
{
	KernelBasedFilt(ColEffTl tool)
	{
		super(tool);
	}
	
	/**
	 * data must hold at least 9 values, a row-major 3x3 kernel. Too few makes Kernel throw, which
	 * is reported through the error message below.
	 */
	final void applyConvolution(float[] data, String name)
	{
		// get active operable
		PntOperable oper = canvas.getActiveOperable();
		
		// destination is the operable's image
		BufferedImage dst = oper.getWorkingImage(), copy, src;
		int w = oper.getImageWidth(), h = oper.getImageHeight();
				
		// render working image onto canvas image, first though create image of same size for it
		copy = ImUtils.createArgb(w, h);
		copy.setRGB(0, 0, w, h, tool.getPixels(false), 0, w);
		src = ImUtils.renderOperable(oper, copy, canvas);
		
		try
		{
			// check whether to store alpha
			boolean hasAlpha = false;
			// Semi-transparency is only checked for layers other than the canvas itself.
			if (oper != canvas)
			{
				hasAlpha = ImUtils.hasSemiTransparent(copy);
			}
			
			// make kernel
			Kernel ker = new Kernel(3, 3, data);
			
			// apply convolve op
			ConvolveOp op = new ConvolveOp(ker, ConvolveOp.EDGE_NO_OP, null);
			op.filter(src, dst);
			
			// retain alpha
			if (hasAlpha) ImUtils.mergeAlpha(dst, copy);
			
			// now commit edit to this layer
			tool.finishEdit(true, true);
		}
		catch(Exception e)
		{
			owner.showErrorMessage("Error running " + name + " filter: " + e.getMessage());
		}
	}
}
