/*
 * Source-atop blending: blendPixels composes one ARGB pixel by hand, while both drawBlend
 * overloads set AlphaComposite.SrcAtop on the Graphics2D, draw, and restore the previous
 * composite; roiAware is not consulted.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class SrcAtopStrat extends AlpCompStrat {
	private static AlphaComposite atopComposite() {
		return AlphaComposite.SrcAtop;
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
		// The result keeps the destination's alpha, so source colour lands only where the
		// destination has coverage. Example: opaque red onto a pixel of alpha 128 gives or = da /
		// da = 1, so 0x80FF0000. With da 0 the divisions give NaN, which Math.round turns into 0.
		float oa = da;
		float or = (sr * da + pdr * invSA) / oa;
		float og = (sg * da + pdg * invSA) / oa;
		float ob = (sb * da + pdb * invSA) / oa;
		int ai = Math.round(oa * 255.0f);
		int ri = Math.round(or * 255.0f);
		int gi = Math.round(og * 255.0f);
		int bi = Math.round(ob * 255.0f);
		color = ai << 24 | ri << 16 | gi << 8 | bi;
		return color;
	}

	@Override
	final void drawBlend(BufferedImage source, BufferedImage target, Graphics2D g, boolean roiAware) {
		Composite oldComposite = g.getComposite();
		g.setComposite(atopComposite());
		g.drawImage(source, 0, 0, null);
		g.setComposite(oldComposite);
	}

	@Override
	final void drawBlend(AlpCompStrat.PixelDrawer drawer, BufferedImage surface, Graphics2D g, boolean roiAware, ImCanv canvas) {
		Composite oldComposite = g.getComposite();
		g.setComposite(atopComposite());
		drawer.draw(g);
		g.setComposite(oldComposite);
	}
}
