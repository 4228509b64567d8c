package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * Overlay that strokes or fills one shape on the canvas through the frame's composite strategy,
 * using the inherited line stroke.
 */
final class ShpStrokeGraphOvrl extends GraphicOverlayWithLineStroke {

	private Shape shape;
	private boolean fillShape;
	private AlpCompStrat.BasePixelDrawer pixelDrawer;

	ShpStrokeGraphOvrl(ImCanv canvas) {
		super(canvas);
	}

	final void setShape(Shape shape) {
		this.shape = shape;
	}

	public final Rectangle getDrawBounds() {
		Rectangle bounds2;
		if (shape == null) {
			// A negative-size rectangle is empty, so paintWithOffset draws nothing while no shape is
			// set.
			bounds2 = new Rectangle(0, 0, -1, -1);
		} else {
			Rectangle bounds = shape.getBounds();
			// A fill covers only the shape's own bounds, so no stroke growth is needed. Bounds
			// with both sides zero or less are returned as they are.
			if (fillShape || (bounds.width <= 0 && bounds.height <= 0)) {
				bounds2 = bounds;
			} else {
				// grow the outline bounds by half the stroke width on each side
				double strokeWidth = Math.ceil(getLineStroke().getLineWidth());
				int x = bounds.x;
				int y = bounds.y;
				int right = x + bounds.width - 1;
				int bottom = y + bounds.height - 1;
				x = (int) (x
						- Math.floor(strokeWidth * 0.5));
				y = (int) (y
						- Math.floor(strokeWidth * 0.5));
				right = (int) (right
						+ Math.ceil(strokeWidth * 0.5));
				bottom = (int) (bottom
						+ Math.ceil(strokeWidth * 0.5));
				// Example: x=10, width=20 gives right=29. A stroke of 3 moves x by floor(1.5)=1 to
				// 9 and right by ceil(1.5)=2 to 31, so width becomes 23.
				bounds2 = new Rectangle(x, y, right - x + 1, bottom - y + 1);
			}
		}
		return bounds2;
	}

	/**
	 * The image pixels the shape paints into, with a margin (miter and cap corners included).
	 */
	final Rectangle getPaintedBounds() {
		Shape outline = getOutlineBounds();
		return outline == null ? getDrawBounds() : outline.getBounds();
	}

	/**
	 * Shows the shape as it will be painted over image: onto a copy of the part it covers, so the
	 * strategy blends with the pixels below; image is left as it is.
	 */
	@Override
	public final void paintOverlayImage(Graphics2D g, BufferedImage image) {
		Rectangle b = shape == null ? new Rectangle() : getPaintedBounds().intersection(new Rectangle(image.getWidth(), image.getHeight()));
		if (!b.isEmpty()) {
			BufferedImage part = ImUtils.crop(image, b);
			Graphics2D pg = part.createGraphics();
			canvas.prepareGraphics(pg);
			paintWithOffset(part, pg, b.x, b.y);
			pg.dispose();
			g.drawImage(part, b.x, b.y, null);
		}
	}

	final void setFillShape(boolean fill) {
		fillShape = fill;
	}

	final boolean isFillShape() {
		return fillShape;
	}

	@Override
	public final void paintWithOffset(BufferedImage surface, Graphics2D g, int dx, int dy) {
		if (isVisible() &&
				shape != null) {
			if (!getDrawBounds().isEmpty()) {
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				if (pixelDrawer == null) {
					// Built once and reused. Only the offset in its data changes per paint.
					pixelDrawer = new AlpCompStrat.BasePixelDrawer() {
						public final void draw(Graphics2D g) {
							int[] ar = (int[]) data;
							if (ar[0] != 0 || ar[1] != 0) {
								// Shift into surface coordinates. The translate and the stroke are
								// undone afterwards so the caller's Graphics is left as it was.
								g.translate(-ar[0], -ar[1]);
							}
							Stroke oldStroke = g.getStroke();
							g.setStroke(getLineStroke());
							g.setPaint(ShpStrokeGraphOvrl.this.canvas.primaryPaint.paint);
							if (fillShape) {
								g.fill(shape);
							} else {
								g.draw(shape);
							}
							g.setStroke(oldStroke);
							if (ar[0] != 0 || ar[1] != 0) {
								g.translate(ar[0], ar[1]);
							}
						}
					};
				}
				pixelDrawer.setData(new int[] {
						dx, dy});
				// Region-aware blending is requested only when the operable is a SelAra.
				frame.alphaStrategy.drawBlend(pixelDrawer, surface, g, (canvas.getActiveOperable() instanceof SelAra), canvas);
			}
		}
	}

	@Override
	final Shape getOutlineBounds() {
		// Returns null when the shape's bounds have zero width or height. The shape must be
		// non-null here.
		Shape result = null;
		Shape s = shape;
		Rectangle bounds = s.getBounds();
		if (bounds.width > 0 && bounds.height > 0) {
			BasicStroke strktype = getLineStroke();
			// A solid stroke 2 px wider than the line stroke, with miter limit 10, so the outline
			// bounds take in the stroke edge plus a margin.
			BasicStroke temp = new BasicStroke(strktype.getLineWidth() + 2.0F,
					strktype.getEndCap(), strktype.getLineJoin(), 10.0F, null,
					0.0F);
			result = temp.createStrokedShape(s).getBounds();
		}
		return result;
	}
}
