package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Shape;

/**
 * An overlay drawn with a line stroke (width, ends, joins and dashes as the line controls set
 * them).
 */
abstract class GraphicOverlayWithLineStroke extends AbstractGraphOvrl {

	final HFrm frame;

	/**
	 * A one pixel solid line until setLineStroke gives another.
	 */
	private BasicStroke lineStroke = new BasicStroke(1f);

	GraphicOverlayWithLineStroke(ImCanv canvas) {
		super(canvas);
		// The canvas's frame, kept for the subclasses.
		frame = canvas.frame;
	}

	final BasicStroke getLineStroke() {
		return lineStroke;
	}

	final void setLineStroke(BasicStroke stroke) {
		lineStroke = stroke;
	}

	/**
	 * The area the stroked overlay covers on the image, with a margin for the stroke's edge, or
	 * null when there is nothing to cover.
	 */
	abstract Shape getOutlineBounds();
}
