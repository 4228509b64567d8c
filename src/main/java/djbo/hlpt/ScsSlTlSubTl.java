/*
 * Forwards paint operations to the slide tool and, in onOverlay, turns the slide tool's ghost
 * shape into an image overlay on the canvas selection.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

final class ScsSlTlSubTl extends SlTlSubTl {

	ScsSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl slideTool) {
		super(frame, canvas, slideTool);
	}

	@Override
	final void handleInput(PaintOpInfo paintOp) {
		slideTool.applyPaintOp(paintOp);
	}

	@Override
	final void onOverlay(GhostDashLnShapeGraphOvrl ghostOverlay) {
		BufferedImage img = canvas.getWorkingImage();
		ImGraphOvrl im = ImGraphOvrl.createFromShape(slideTool.ghostShape, img, frame.getSelectionOpacity(), canvas);
		// A null or empty overlay resets the slide tool instead of installing a zero-size
		// selection.
		if (im == null || im.getBounds().width <= 0 || im.getBounds().height <= 0) {
			slideTool.reset();
			canvas.repaint();
			return;
		}
		canvas.selection.setOverlay(im);
		slideTool.graphOverlays.remove(slideTool.ghostShape);
		slideTool.setState((byte) 2);
		slideTool.refreshOverlayVisibility(false);
		canvas.repaint();
	}
}
