/*
 * Solarizes the active operable's working image in place as a one-shot, non-realtime filter; apply
 * passes the same image as source and destination to ImFs.solarize, then calls finishEdit on the
 * owning tool.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

final class SolFilt extends Filt {
	SolFilt(ColEffTl colorTool) {
		super(colorTool);
	}

	@Override
	final String getTitle() {
		return Lang.instance.filterSolorizeTitle;
	}

	@Override
	final String getDescription() {
		return Lang.instance.filterSolorizeTip;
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
		DocumentUtils.appendRuns(help, new Object[][] {
				{"\n              "}, {getIconImage()}, {
				"  "}, {getTitle(), "regular_und"},
				{
						" - Solarizes an image. Causes a whole or part reversal in tone."}});
	}

	@Override
	final String getIconName() {
		return "sol.gif";
	}

	@Override
	final void apply() {
		PntOperable operable = canvas.getActiveOperable();
		BufferedImage image = operable.getWorkingImage();
		// Source and destination are one image, so the working pixels are overwritten before
		// finishEdit runs.
		ImFs.solarize(image, image);
		tool.finishEdit(true, true);
	}
}
