package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The text being typed with the text tool: its lines, caret, font, style, justification, line
 * spacing, outline and rotation. The text is rendered into an image that is shown over the canvas
 * while typing and painted into the target when the text is applied.
 * <p>
 * The text starts with its top left corner at the point given to startText and rotates about that
 * point. getText is null until startText is called and again after clear.
 */
final class TxtGraphOvrl extends AbstractGraphOvrl {

	/** Justification values, as the text tool's toggles give them. */
	static final byte LEFT = 0, CENTRE = 1, RIGHT = 2;

	private Font font;
	private Paint paint = Color.black;
	private String text;
	private int caretPos;
	private int x, y;
	private boolean caretVisible = true;
	private boolean underline, strike, doubleStrike, outline;
	private float outlineScale;
	private byte justify = LEFT;
	private float lineSpacing = 1f;
	private double rotation;

	/** The text as last rendered (with the caret when shown), at (renderX, renderY); null when stale. */
	private BufferedImage rendered;
	private int renderX, renderY;

	/**
	 * The font must not be null: render reads its metrics for every line, and startText does not
	 * set one.
	 */
	TxtGraphOvrl(ImCanv canvas, Font font) {
		super(canvas);
		this.font = font;
	}

	/**
	 * Characters that typing does not add to the text: control characters (Enter is handled by the
	 * tool as a new line) and key events that carry no character.
	 */
	static boolean isIgnoredChar(char c) {
		// Enter, Backspace and Tab are ISO control characters, so they never reach insertText as
		// typed text.
		return c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c);
	}

	// --- the text and its caret ------------------------------------------------------------

	/** Starts a new, empty text with its top left corner at (x, y), painted with paint. */
	final void startText(int x, int y, Paint paint) {
		this.x = x;
		this.y = y;
		// A null paint keeps the paint already set, so a new text can reuse the last colour.
		if (paint != null) {
			this.paint = paint;
		}
		text = "";
		caretPos = 0;
		caretVisible = true;
		// startText and clear both call changed(), because the cached image depends on the text
		// and the caret.
		setApplied(false);
		changed();
	}

	/** Ends the text: getText is null until the next startText. */
	final void clear() {
		text = null;
		caretPos = 0;
		changed();
	}

	final String getText() {
		return text;
	}

	final int getCaretPos() {
		return caretPos;
	}

	/** Inserts s at the caret and moves the caret past it. A "\n" starts a new line. */
	final void insertText(String s) {
		if (text == null || s == null) {
			return;
		}
		// caretPos always stays within 0..text.length(): it starts at 0, only grows by what was
		// inserted, and moveCaret and moveCaretLine clamp it.
		text = text.substring(0, caretPos) + s + text.substring(caretPos);
		caretPos += s.length();
		changed();
	}

	/** Deletes up to n characters before the caret. */
	final void deleteBack(int n) {
		if (text == null) {
			return;
		}
		// When n reaches past the start of the text, everything before the caret is deleted.
		int from = Math.max(0, caretPos - n);
		text = text.substring(0, from) + text.substring(caretPos);
		caretPos = from;
		changed();
	}

	/** Moves the caret by delta characters, within the text. */
	final void moveCaret(int delta) {
		if (text == null) {
			return;
		}
		caretPos = Math.max(0, Math.min(text.length(), caretPos + delta));
		changed();
	}

	/**
	 * Moves the caret to the line above (up) or below, to the same column or the end of a shorter
	 * line. On the first or last line it stays where it is.
	 */
	final void moveCaretLine(boolean up) {
		if (text == null) {
			return;
		}
		// The search starts just before the caret, so a caret right after a '\n' belongs to the
		// next line. At caretPos 0 the search from -1 finds nothing, which gives a lineStart of 0.
		int lineStart = text.lastIndexOf('\n', caretPos - 1) + 1;
		int column = caretPos - lineStart;
		int target;
		if (up) {
			if (lineStart == 0) {
				return;
			}
			// lineStart - 1 is the '\n' that ends the previous line, so the search starts one
			// character before it. Example: in "ab\ncdef" with the caret at 7, lineStart is 3,
			// column 4 and prevStart 0, so the target is min(4, 2) = 2, the end of "ab".
			int prevStart = text.lastIndexOf('\n', lineStart - 2) + 1;
			target = Math.min(prevStart + column, lineStart - 1);
		} else {
			// No '\n' after the caret means the caret is on the last line, so it cannot go down.
			int lineEnd = text.indexOf('\n', caretPos);
			if (lineEnd < 0) {
				return;
			}
			int nextEnd = text.indexOf('\n', lineEnd + 1);
			if (nextEnd < 0) {
				nextEnd = text.length();
			}
			// Example: in "abcd\nxy" with the caret at 4, lineEnd is 4 and nextEnd is 7, so the
			// target is min(9, 7) = 7, the end of "xy".
			target = Math.min(lineEnd + 1 + column, nextEnd);
		}
		caretPos = target;
		changed();
	}

	final void setCaretVisible(boolean visible) {
		if (caretVisible != visible) {
			caretVisible = visible;
			changed();
		}
	}

	// --- position -----------------------------------------------------------------------------

	final void moveBy(int dx, int dy) {
		// The cached image moves along with the text and is not redrawn, so this method does not
		// call changed().
		x += dx;
		y += dy;
		renderX += dx;
		renderY += dy;
	}

	/** The area the rendered text covers in the image; empty when there is no text. */
	final Rectangle getTextBounds() {
		BufferedImage img = getRendered();
		if (img == null) {
			// With no text, the rectangle is an empty one at the text's corner, so callers can
			// test its width and height.
			return new Rectangle(x, y, 0, 0);
		}
		return new Rectangle(renderX, renderY, img.getWidth(), img.getHeight());
	}

	/** True when (px, py) lies on the area of the typed text. */
	final boolean contains(int px, int py) {
		// An empty text is not hit even though its caret is drawn.
		if (text == null || text.length() == 0) {
			return false;
		}
		return getTextBounds().contains(px, py);
	}

	// --- style --------------------------------------------------------------------------------

	final void setFont(Font font) {
		this.font = font;
		changed();
	}

	final void setPaint(Paint paint) {
		this.paint = paint;
		changed();
	}

	final void setUnderline(boolean on) {
		underline = on;
		changed();
	}

	final void setStrike(boolean on) {
		strike = on;
		changed();
	}

	final void setDoubleStrike(boolean on) {
		doubleStrike = on;
		changed();
	}

	/**
	 * With on set, the letters are drawn as outlines, scale times a fifth of the font size wide
	 * (at least one pixel).
	 */
	final void setOutline(boolean on, float scale) {
		outline = on;
		outlineScale = scale;
		changed();
	}

	/** LEFT, CENTRE or RIGHT: how shorter lines sit against the longest. */
	final void setJustify(byte justify) {
		this.justify = justify;
		changed();
	}

	final byte getJustify() {
		return justify;
	}

	/** The distance between baselines, in lines of the font: 1 is the font's own line height. */
	final void setLineSpacing(float spacing) {
		lineSpacing = spacing;
		changed();
	}

	final float getLineSpacing() {
		return lineSpacing;
	}

	/** Clockwise rotation in degrees about the text's top left corner. */
	final void setRotation(double degrees) {
		rotation = degrees;
		changed();
	}

	// --- painting -----------------------------------------------------------------------------

	/** The text without caret, as an image the size of its bounds; null when there is no text. */
	final BufferedImage renderImage() {
		// The position is thrown away, and the cached image and renderX/renderY are left as they
		// are.
		int[] at = new int[2];
		return render(false, at);
	}

	/**
	 * Paints the text (and the caret, when shown) into g, whose surface starts at (ox, oy) in the
	 * image.
	 */
	public final void paintWithOffset(BufferedImage image, Graphics2D g, int ox, int oy) {
		if (!isVisible()) {
			return;
		}
		BufferedImage img = getRendered();
		if (img != null) {
			g.drawImage(img, renderX - ox, renderY - oy, null);
		}
	}

	/**
	 * Draws the text as it will be painted, over image, which is left as it is.
	 */
	public final void paintOverlayImage(Graphics2D g, BufferedImage image) {
		paintWithOffset(image, g, 0, 0);
	}

	/**
	 * Marks the area the text was painted into as changed on the target it was applied to, so the
	 * target commits it (with undo) like any other paint.
	 */
	final void afterApply(PntOperable op) {
		setApplied(true);
		Rectangle r = getTextBounds();
		if (r.width > 0 && r.height > 0) {
			// The target's affected area is in its own coordinates, so the bounds are shifted by
			// the target's offset.
			r.translate(-op.getOffsetX(), -op.getOffsetY());
			op.getAffArea().add(r);
		}
	}

	private void changed() {
		// The image is drawn again on the next getRendered call, not at the time of the change.
		rendered = null;
	}

	private BufferedImage getRendered() {
		if (rendered == null && text != null) {
			int[] at = new int[2];
			rendered = render(caretVisible, at);
			renderX = at[0];
			renderY = at[1];
		}
		return rendered;
	}

	/**
	 * Draws the text into a new image that just holds it, rotated, and puts the image's top left
	 * position in the image into at. Returns null when there is nothing to draw.
	 */
	private BufferedImage render(boolean withCaret, int[] at) {
		// An empty text is still drawn when the caret is shown, so that a caret alone appears
		// where typing will start.
		if (text == null || (text.length() == 0 && !withCaret)) {
			return null;
		}
		FontRenderContext frc = new FontRenderContext(null, true, true);
		// With the limit of -1, trailing empty lines are kept: "ab\n" gives ["ab", ""], so the
		// caret has a line to sit on after Enter.
		String[] lines = text.split("\n", -1);
		TextLayout[] layouts = new TextLayout[lines.length];
		// One set of metrics serves every line, so empty lines get the same height as full ones.
		LineMetrics lm = font.getLineMetrics("Xg", frc);
		float ascent = lm.getAscent();
		float descent = lm.getDescent();
		// Example: ascent 15, descent 4, leading 1 and spacing 1.5 give a line height of 30.
		float lineHeight = (ascent + descent + lm.getLeading()) * lineSpacing;
		float maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			// TextLayout does not accept an empty string, so empty lines keep a null layout and an
			// advance of 0.
			if (lines[i].length() > 0) {
				layouts[i] = new TextLayout(lines[i], font, frc);
				maxWidth = Math.max(maxWidth, layouts[i].getAdvance());
			}
		}
		// Example: a scale of 1 at size 20 gives 4 pixels, and a scale of 0 still gives 1.
		float strokeWidth = Math.max(1f, outlineScale * font.getSize2D() / 5f);
		// room for italic overhang, the outline stroke and the caret around the lines
		int margin = (int) Math.ceil(font.getSize2D() * 0.25f + strokeWidth) + 2;
		// Each line but the last adds one line height, and the last adds only its ascent and
		// descent. One line gives ascent + descent.
		float blockHeight = lineHeight * (lines.length - 1) + ascent + descent;
		int w = (int) Math.ceil(maxWidth) + margin * 2;
		int h = (int) Math.ceil(blockHeight) + margin * 2;

		// the text's own corner (x, y) is at (margin, margin) of the unrotated block
		AffineTransform rot = AffineTransform.getRotateInstance(Math.toRadians(rotation));
		// The block starts at (-margin, -margin), so the text's corner is the origin, and the
		// origin is the rotation point.
		Rectangle2D rb = rot.createTransformedShape(new Rectangle2D.Float(-margin, -margin, w, h)).getBounds2D();
		// Flooring the minimum and ceiling the maximum keeps every part of the rotated block
		// inside whole pixels.
		int left = (int) Math.floor(rb.getMinX());
		int top = (int) Math.floor(rb.getMinY());
		int iw = (int) Math.ceil(rb.getMaxX()) - left;
		int ih = (int) Math.ceil(rb.getMaxY()) - top;
		// BufferedImage does not accept a width or height of 0.
		BufferedImage img = new BufferedImage(Math.max(1, iw), Math.max(1, ih), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// The translate comes before the rotate, so a point p lands at rot(p) - (left, top), which
		// is inside the image.
		g.translate(-left, -top);
		g.transform(rot);
		g.setPaint(paint);
		BasicStroke lineStroke = new BasicStroke(Math.max(1f, lm.getUnderlineThickness()));
		BasicStroke outlineStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		int caretLine = 0;
		int caretColumn = caretPos;
		for (int i = 0; i < lines.length - 1 && caretColumn > lines[i].length(); i++) {
			caretColumn -= lines[i].length() + 1;
			caretLine = i + 1;
		}
		for (int i = 0; i < lines.length; i++) {
			float advance = layouts[i] == null ? 0 : layouts[i].getAdvance();
			// Every line is placed against the widest line, maxWidth, so CENTRE splits the spare
			// width evenly and RIGHT puts all of it on the left.
			float lx = justify == CENTRE ? (maxWidth - advance) / 2f : (justify == RIGHT ? maxWidth - advance : 0f);
			float baseline = ascent + i * lineHeight;
			if (layouts[i] != null) {
				if (outline) {
					Shape glyphs = layouts[i].getOutline(AffineTransform.getTranslateInstance(lx, baseline));
					g.setStroke(outlineStroke);
					g.draw(glyphs);
				} else {
					layouts[i].draw(g, lx, baseline);
				}
				g.setStroke(lineStroke);
				if (underline) {
					// The underline offset and thickness are added together, so the line sits one
					// thickness further below the baseline.
					float uy = baseline + lm.getUnderlineOffset() + lm.getUnderlineThickness();
					g.draw(new Line2D.Float(lx, uy, lx + advance, uy));
				}
				if (strike) {
					float sy = baseline + lm.getStrikethroughOffset();
					g.draw(new Line2D.Float(lx, sy, lx + advance, sy));
				}
				if (doubleStrike) {
					// The two lines are set apart by at least 1.5 pixels on each side, so they
					// stay apart at small sizes.
					float gap = Math.max(1.5f, lm.getStrikethroughThickness() * 1.5f);
					float sy = baseline + lm.getStrikethroughOffset();
					g.draw(new Line2D.Float(lx, sy - gap, lx + advance, sy - gap));
					g.draw(new Line2D.Float(lx, sy + gap, lx + advance, sy + gap));
				}
			}
			if (withCaret && i == caretLine) {
				float cx = lx;
				// At column 0, or on an empty line, the caret sits at the line's left edge.
				if (layouts[i] != null && caretColumn > 0) {
					Shape[] carets = layouts[i].getCaretShapes(Math.min(caretColumn, lines[i].length()));
					cx = lx + (float) carets[0].getBounds2D().getCenterX();
				}
				g.setStroke(new BasicStroke(Math.max(1f, font.getSize2D() / 24f)));
				g.draw(new Line2D.Float(cx, baseline - ascent, cx, baseline + descent));
			}
		}
		g.dispose();
		// The image's corner is the text's corner plus the minimum of the rotated bounds, so the
		// text's corner stays fixed as the text rotates.
		at[0] = x + left;
		at[1] = y + top;
		return img;
	}
}
