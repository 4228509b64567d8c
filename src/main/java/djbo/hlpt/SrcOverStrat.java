/*
 * Source-over blending with two paths. Without roiAware both drawBlend overloads let
 * AlphaComposite.SrcOver do the work on the given Graphics2D; with it, pixels are blended one by
 * one through blendPixels, a PixelDrawer first being rendered into a scratch image the size of the
 * surface.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

final class SrcOverStrat extends AlpCompStrat {

	private static AlphaComposite overComposite() {
		return AlphaComposite.SrcOver;
	}

	@Override
	final int blendPixels(int src, int dst) {
		int color = 0;
		float da = (dst >> 24 & 255) / 255.0f;
		float sa = (src >> 24 & 255) / 255.0f;
		float invSA = 1.0f - sa;
		float dr = (dst >> 16 & 255) / 255.0f;
		float dg = (dst >> 8 & 255) / 255.0f;
		float db = (dst & 255) / 255.0f;
		float pdr = dr * da;
		float pdg = dg * da;
		float pdb = db * da;
		float sr = (src >> 16 & 255) / 255.0f;
		float sg = (src >> 8 & 255) / 255.0f;
		float sb = (src & 255) / 255.0f;
		sr *= sa;
		sg *= sa;
		sb *= sa;
		// Example: half-transparent white over half-transparent black gives oa 0.75 and red (0.5 +
		// 0) / 0.75, about 170. If both alphas are 0, the NaNs round to 0.
		float oa = da + sa - da * sa;
		float or = (sr + pdr * invSA) / oa;
		float og = (sg + pdg * invSA) / oa;
		float ob = (sb + pdb * invSA) / oa;
		int ai = Math.round(oa * 255.0f);
		int ri = Math.round(or * 255.0f);
		int gi = Math.round(og * 255.0f);
		int bi = Math.round(ob * 255.0f);
		color = ai << 24 | ri << 16 | gi << 8 | bi;
		return color;
	}

	@Override
	final void drawBlend(BufferedImage source, BufferedImage target, Graphics2D g, boolean roiAware) {
		if (roiAware) {
			// Only the overlap of both images is visited.
			int ww = Math.min(source.getWidth() - 1, target.getWidth() - 1);
			int hh = Math.min(source.getHeight() - 1, target.getHeight() - 1);
			WritableRaster raster = source.getAlphaRaster();
			for (int x = ww; x >= 0; x--) {
				for (int y = hh; y >= 0; y--) {
					int p1 = raster.getSample(x, y, 0);
					if (p1 > 0) {
						int p2 = target.getRGB(x, y);
						// Only pixels where the source has alpha and the target is not the int 0
						// are changed, so fully transparent black target pixels receive nothing.
						if (p2 != 0) {
							target.setRGB(x, y, blendPixels(source.getRGB(x, y), p2));
						}
					}
				}
			}
		} else {
			Composite oldComposite = g.getComposite();
			g.setComposite(overComposite());
			g.drawImage(source, 0, 0, null);
			g.setComposite(oldComposite);
		}
	}

	@Override
	final void drawBlend(AlpCompStrat.PixelDrawer drawer, BufferedImage surface, Graphics2D g, boolean roiAware, ImCanv canvas) {
		if (roiAware) {
			Dimension size = new Dimension(surface.getWidth(), surface.getHeight());
			ImageInfoPair imgAndG = drawer.createImageAndGraphics(size, canvas);
			Graphics2D g2 = imgAndG.graphics;
			// Src makes the drawer's pixels replace the scratch image, alpha included, before they
			// are blended onto the surface.
			g2.setComposite(AlphaComposite.Src);
			drawer.draw(g2);
			g2.dispose();
			drawBlend(imgAndG.image, surface, g, roiAware);
		} else {
			Composite oldComposite = g.getComposite();
			g.setComposite(overComposite());
			drawer.draw(g);
			g.setComposite(oldComposite);
		}
	}
}
