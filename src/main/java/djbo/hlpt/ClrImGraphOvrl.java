/*
 * Draws an overlay that erases destination pixels under either a shape or a private copy of
 * another overlay's image, using that overlay's position, shift and opacity. When a shape is given
 * it is used and no image is copied. Drawing goes through drawAt, which temporarily switches to a
 * DST_OUT composite and restores the composite and paint afterwards. isFinished reports true only
 * after markFinished has been called.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

class ClrImGraphOvrl extends AbstractGraphOvrl
{
	private HShape shape;
	private BufferedImage image;
	private int originX, originY, offsetX, offsetY;
	private float alpha;
	private boolean complete;
	// =================================================================

	ClrImGraphOvrl(ImGraphOvrl copyFrom, HShape hshape, ImCanv canvas)
	{
		super(canvas);
		if(hshape != null)
		{
			shape = hshape;
		}
		else
		{
			image = ImUtils.copyOf(copyFrom.getImage());
		}
		originX = copyFrom.getX();
		originY = copyFrom.getY();
		offsetX = copyFrom.getShiftX();
		offsetY = copyFrom.getShiftY();
		alpha = copyFrom.getOpacity();
	}

	@Override
	public final boolean isAnimating()
	{
		return false;
	}
	@Override
	public final boolean isFinished()
	{
		return complete;
	}
	public final void markFinished()
	{
		complete = true;
	}

	@Override
	public final void paintOverlay(BufferedImage dest, Graphics2D g2D)
	{
		drawAt(g2D, originX, originY);
	}
	@Override
	public final void paintWithOffset(BufferedImage dest, Graphics2D g2D, int x, int y)
	{
		drawAt(g2D, originX - x, originY - y);
	}
	final void drawAt(Graphics2D g2D, int x, int y)
	{
		if(!isVisible())
		{
			return;
		}
		g2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		Paint original = g2D.getPaint();
		// Under DST_OUT only the source alpha counts, so the colour does not matter; with alpha
		// 0.5, an opaque source pixel halves the destination's alpha.
		g2D.setColor(Color.black);
		Composite originalC = g2D.getComposite();
		// Clears the destination where the shape or image covers it.
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha));
		if(offsetX != 0 || offsetY != 0)
		{
			g2D.translate(offsetX, offsetY);
		}
		if(shape != null)
		{
			// The shape is filled in its own coordinates, so x and y affect only the image branch.
			g2D.fill(shape.getShape());
		}
		else
		{
			g2D.drawImage(image, x, y, null);
		}
		if(offsetX != 0 || offsetY != 0)
		{
			g2D.translate(-offsetX, -offsetY);
		}
		g2D.setComposite(originalC);
		g2D.setPaint(original);
	}
	@Override
	public final void paintOverlayImage(Graphics2D g2D, BufferedImage pixels)
	{
		if(!isVisible())
		{
			return;
		}
	}
}
