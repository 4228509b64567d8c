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
	final int blendPixels(int dst, int src) {
		int color = 0;
		float sa = (src >> 24 & 255) / 255.0f;
		float da = (dst >> 24 & 255) / 255.0f;
		float invDA = 1.0f - da;
		float sr = (src >> 16 & 255) / 255.0f;
		float sg = (src >> 8 & 255) / 255.0f;
		float sb = (src & 255) / 255.0f;
		float psr = sr * sa;
		float psg = sg * sa;
		float psb = sb * sa;
		float dr = (dst >> 16 & 255) / 255.0f;
		float dg = (dst >> 8 & 255) / 255.0f;
		float db = (dst & 255) / 255.0f;
		dr *= da;
		dg *= da;
		db *= da;
		float oa = sa;
		float or = (dr * sa + psr * invDA) / oa;
		float og = (dg * sa + psg * invDA) / oa;
		float ob = (db * sa + psb * invDA) / oa;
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
		// The previous composite is restored afterwards, so the caller's Graphics is unchanged.
		// roiAware has no effect in this strategy.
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
