/*
 * One-shot edge detection. It renders the active operable to an image, streams that through the
 * EdgeDetect image filter, and draws the result back into the operable. It then inverts the result
 * and copies the pixels into the tool's edit buffer.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.EdgeDetect;

import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.text.StyledDocument;

// edge detection filter using contrib Jimi's "EdgeDetect.java"
final class EdgeDctFilt extends Filt {
	
	EdgeDctFilt(ColEffTl t) {
		super(t);
	}
	
	@Override
	final String getTitle() {
		return Lang.instance.filterEdgeDetectTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterEdgeDetectTip;
	}

	@Override
	final boolean isRealtime() {
		return false;
	}

	@Override
	final boolean isOneShot() {
		return true;
	}

	@Override
	final void writeHelp(StyledDocument help) {
		DocumentUtils.appendRuns(help,
			new Object[][] {
				{"\n              "},
				{getIconImage()},
				{"  "},
				{getTitle(), "regular_und"},
				{" - Detects and shows edges in the image."},
		});
	}

	@Override
	final String getIconName() {
		return "edge_detect.gif";
	}
	
	@Override
	final void apply() {
		final PntOperable mod = canvas.getActiveOperable();
		final BufferedImage im = ImUtils.renderOperable(mod, null, canvas);
		final ImageProducer sim = im.getSource();
		EdgeDetect ef = new EdgeDetect(sim);
		FilteredImageSource src = new FilteredImageSource(sim, ef);
		
		// load the result into the mod image
		if (mod.drawImageInto(owner.createImage(src))) {
			// Inverts the detected edges in the working image before its pixels are copied into
			// the buffer returned by getPixels(true).
			ImFs.invert(mod.getWorkingImage(), null, 0x00FFFFFF, mod);
			mod.getWorkingImage().getRGB(0, 0, mod.getImageWidth(), mod.getImageHeight(),
				tool.getPixels(true), 0, mod.getImageWidth());
		}
		else return;
		tool.finishEdit(false, false);
	}
}
