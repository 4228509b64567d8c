/*
 * Paints strokes by stamping a brush shape along the pointer path. onDrag stamps once at the first
 * point, then on each later drag walks the straight line from the last point in unit steps,
 * calling stampAt at each step. stampAt builds or reuses a cached pixel map of the brush, clips it
 * to the image and writes it through the active operable. A per-pixel byte mask, kept for the
 * whole stroke, lets a pixel be repainted only when the new coverage exceeds what is already
 * recorded there. onRelease commits the stroke, applies changes and flushes the mask. Subclasses
 * supply the paint, and a non-null getPressure switches stamping from painting colour to setting
 * opacity.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

// Base class for bitmap brush tools that stamp a brush shape along the stroke.
abstract class BrshTl extends SizeableBmTl {

    /**
     * Decides whether onDrag draws a line from the previous point or starts a new stroke; cleared
     * in onRelease.
     */
    private boolean drawing;// true while a stroke is in progress.
    private byte[] maskData;// coverage already painted at each pixel during the stroke.
    /**
     * Size of the image that maskData was allocated for; a different size forces a new mask.
     */
    private Dimension maskSize;
    /**
     * Bounds of the affected area captured at release, handed to applyMask and then cleared.
     */
    private Rectangle affectedBounds;
    /**
     * Reused between stamps while the map size, shape index, feather radius and fill value all
     * match.
     */
    private CachedBrushPixelMap cachedPaintMap;

    /**
     * Top-left corner of the last stamp; MIN_VALUE ensures the first stamp of a stroke is never
     * skipped as a duplicate.
     */
    int x1Prev = Integer.MIN_VALUE;
    int y1Prev = Integer.MIN_VALUE;
    
BrshTl(final HFrm frame, final ImCanv canvas){
    super(frame,canvas);
    drawing = false;
}
    @Override
    void onDrag(final PaintOpInfo i, final boolean mouseDown){
        final Point p = i.getPoint();
        final int x2 = p.x, y2 = p.y;
        if(drawing){// is drawing already is in progress, line
            // must be drawn to next point.
            final int lineLn = (int)Math.sqrt((x2 - x)*(x2 - x) + (y2 - y)*(y2 - y));
            // Converts the centre point into the brush's top-left corner; +0.5 before the floor
            // rounds to the nearest pixel.
            float xPos = (float)(x + 0.5 - halfWidth);
            float yPos = (float)(y + 0.5 - halfHeight);
            if(lineLn != 0){
                final float xPercent = (float)(x2 - x)/lineLn, yPercent = (float)(y2 - y)/lineLn;
                for(int k = 0; k <= lineLn; k++){
                    stampAt((int)Math.floor(xPos), (int)Math.floor(yPos));
                    xPos += xPercent;
                    yPos += yPercent;
                }
            }
            x = x2;
            y = y2;
        }
        else{// first point draw.
            if(maskVisible){// remove a mask still shown.
                removeMask();
            }
            x = x2;
            y = y2;
            drawing = true;
            // stamp brush at point clicked.
            stampAt((int)Math.floor(x + 0.5d - halfWidth), (int)Math.floor(y + 0.5d - halfHeight));
        }
        canvas.repaint();
    }
    // stamps the brush with its top left corner at the given point.
    protected final void stampAt(int x, int y){
        final Point p = new Point(x, y);
        final byte constraint = lineConstraint.constrain(canvas.ctrlDown, p);
        x = p.x;
        y = p.y;
        lineConstraint.update(constraint, x, y);
        // The first stamp of each line segment lands where the last one ended, and this check
        // skips it.
        if(x1Prev == x && y1Prev == y) return;// no need to draw same point twice.
        x1Prev = x;
        y1Prev = y;
        final PntOperable pnt = canvas.getActiveOperable();
        final int w = pnt.getImageWidth();
        final Float pressure = getPressure();
        final boolean hasAlpha = pressure != null;
        final PrecalcedPnt precalcedPnt0 = getPrecalcedPaint();
        PrecalcedPnt precalcedPnt = null;
        if(precalcedPnt0 != null) precalcedPnt = precalcedPnt0.copy();
        CachedBrushPixelMap cache = cachedPaintMap;
        final var shape = getBrushMask(0, 0);
        final int mapW = (shape.maxX - shape.minX + 1);
        final int mapH = (shape.maxY - shape.minY + 1);
        final int blurRadius = isFeathered() ? getFeatherWidth() : 0;
        int paintAlpha = 0, paintRgb = 0;
        int alpha = 0;
        if(precalcedPnt0 != null){
            paintAlpha = precalcedPnt0.alpha;
            paintRgb = precalcedPnt0.colour & 0x00ffffff;
            alpha = precalcedPnt0.colour;
        }
        final int[] spanExt = new int[2];// receives the extent of a column's span.
        final float pressureVal = (pressure != null)?pressure.floatValue():0f;
        // With pressure, the fill is 255 times (1 - pressure), so a pressure of 0.25 gives 191.
        // Without pressure it is the packed paint colour. Either way it is part of the cache key.
        final int fillAlpha = (hasAlpha)?Math.round(255f*(1f - pressureVal)):alpha;
        if(cache == null || !cache.matches(new Dimension(mapW, mapH), shapeSelector.getSelectedIndex(), blurRadius, fillAlpha)){
            cache = new CachedBrushPixelMap(this, new Dimension(mapW, mapH), shapeSelector.getSelectedIndex(), blurRadius, fillAlpha);
            cachedPaintMap = cache;
            final int[] map = cache.pixels;
            int xPos;
            // Opacity ramps as (distance from edge + 1) / (blurRadius + 1), capped at 1. With a
            // radius of 4, an edge pixel gets 0.2 and pixels 4 or more inside get full opacity.
            if(blurRadius > 0){// draw blurred edges, not normal hard edges.
                double mult = blurRadius;
                mult++;
                double dist;
                float opac;
                int yPos;
                if(hasAlpha){
                    for(xPos = mapW - 1; xPos >= 0; xPos--){
                        shape.getSpan(xPos, spanExt);
                        for(yPos = spanExt[0]; yPos <= spanExt[1]; yPos++){
                            dist = shape.distanceFromEdge((float)xPos, (float)yPos);
                            opac = (float)((dist + 1.0)/mult);
                            if(opac > 1f) opac = 1f;
                            // In pressure mode the map holds a plain 0..255 value, not ARGB, and
                            // stamping reads it as an opacity level.
                            map[yPos*mapW + xPos] = Math.round(255f*(opac*pressureVal));
                        }
                    }
                }
                else{
                    for(xPos = mapW - 1; xPos >= 0; xPos--){
                        shape.getSpan(xPos, spanExt);
                        for(yPos = spanExt[0]; yPos <= spanExt[1]; yPos++){
                            dist = shape.distanceFromEdge((float)xPos, (float)yPos);
                            opac = (float)((dist + 1.0)/mult);
                            if(opac > 1f) opac = 1f;
                            // Scales only the paint's alpha by the ramp and keeps its RGB.
                            map[yPos*mapW + xPos] = Math.round(paintAlpha*opac) << 24 | paintRgb;
                        }
                    }
                }
            }
            else{// norm hard edge drawing.
                int yPos;
                if(hasAlpha){
                    final int val = Math.round(255f*pressureVal);
                    for(xPos = mapW - 1; xPos >= 0; xPos--){
                        shape.getSpan(xPos, spanExt);
                        for(yPos = spanExt[0]; yPos <= spanExt[1]; yPos++) map[yPos*mapW + xPos] = val;
                    }
                }
                else{
                    for(xPos = mapW - 1; xPos >= 0; xPos--){
                        shape.getSpan(xPos, spanExt);
                        for(yPos = spanExt[0]; yPos <= spanExt[1]; yPos++) map[yPos*mapW + xPos] = alpha;
                    }
                }
            }
        }
        // destW serves as the row stride into the cached map.
        final int xEnd = x + brushWidth - 1, yEnd = y + brushHeight - 1;// dest. bounds for pixel map used.
        final int destW = xEnd - x + 1;
        // Clips the stamp to the image: at x = -3 with width 10 on a 100-pixel-wide image, columns
        // 0 to 6 are written.
        final int xIntersectL = x > 0?x:0;// clips the destination to the image.
        final int xIntersectR = xEnd < w - 1?xEnd:w - 1;
        final int yIntersectT = y > 0?y:0;
        final int yIntersectB = yEnd < pnt.getImageHeight() - 1?yEnd:pnt.getImageHeight() - 1;
        final PntOpAffArea affArea = pnt.getAffArea();
        byte[] mask = maskData;
        // The mask covers the whole image and survives across stamps, so coverage builds up over
        // the whole stroke.
        if(mask == null || maskSize.width != w || maskSize.height != pnt.getImageHeight()){
            mask = new byte[w*pnt.getImageHeight()];
            maskSize = new Dimension(w, pnt.getImageHeight());
            maskData = mask;
        }
        final int[] map = cache.pixels;
        int alphac;
        // Sets opacity to (255 - value) / 255, so 191 gives 0.25. The mask keeps the highest value
        // so far, so overlapping stamps don't compound.
        if(hasAlpha){
            for(int row = yIntersectT; row <= yIntersectB; row++){// loop to destination brush as intersected with if needed.
                final int rowOffset = row*w;
                final int brushI1 = (row - y)*destW;
                for(int col = xIntersectL; col <= xIntersectR; col++){
                    if((alphac = map[brushI1 + (col - x)]) <= 0) continue;
                    final int offset = rowOffset + col;
                    if(alphac > (mask[offset] & 0x000000ff)){
                        pnt.setOpacityAt(col, row, (255 - alphac)/255f);
                        mask[offset] = (byte)alphac;
                        affArea.add(col, row);
                    }
                }
            }
        }
        else if(!(precalcedPnt0.paint instanceof Color)){
            for(int row = yIntersectT; row <= yIntersectB; row++){// loop to destination brush as intersected with if needed.
                final int rowOffset = row*w;
                final int brushI1 = (row - y)*destW;
                for(int col = xIntersectL; col <= xIntersectR; col++){
                    alpha = map[brushI1 + (col - x)];
                    if(alpha != 0){
                        final int a2 = alpha >> 24 & 0x000000ff;
                        final int offset = rowOffset + col;
                        if(a2 > (mask[offset] & 0x000000ff)){
                            pnt.drawPointBlended(col, row, precalcedPnt, (alpha >> 24 & 0x000000ff)/255f);
                            mask[offset] = (byte)a2;
                            affArea.add(col, row);
                        }
                    }
                }
            }
        }
        else if(isFeathered() && getFeatherWidth() > 0){
            for(int row = yIntersectT; row <= yIntersectB; row++){
                final int rowOffset = row*w;
                final int brushI1 = (row - y)*destW;
                for(int col = xIntersectL; col <= xIntersectR; col++){
                    if((alpha = map[brushI1 + (col - x)]) != 0){
                        final int offset = rowOffset + col;
                        final int a2 = alpha >> 24 & 0x000000ff;
                        if(a2 > (mask[offset] & 0x000000ff)){// only paints if this is greater than
                            // the mask level already set here.
                            pnt.drawColor(col, row, alpha);
                            mask[offset] = (byte)a2;
                            affArea.add(col, row);
                        }
                    }
                }
            }
        }
        else{
            for(int row = yIntersectT; row <= yIntersectB; row++){// loop to destination brush as intersected with if needed.
                final int rowOffset = row*w;
                final int brushI1 = (row - y)*destW;
                for(int col = xIntersectL; col <= xIntersectR; col++){
                    alpha = map[brushI1 + (col - x)];
                    if(alpha != 0){
                        final int a2 = alpha >> 24 & 0x000000ff;
                        final int offset = rowOffset + col;
                        if(a2 > (mask[offset] & 0x000000ff)){// only paints if this is greater than
                            // the mask level already set here.
                            pnt.drawPoint(col, row, precalcedPnt);
                            mask[offset] = (byte)a2;
                            affArea.add(col, row);
                        }
                    }
                }
            }
        }
    }
    /**
     * Null by default, which selects colour painting; a subclass returns a pressure to stamp
     * opacity instead.
     */
    Float getPressure(){
        return null;
    }
    abstract PrecalcedPnt getPrecalcedPaint();
    @Override
    void onRelease(final PaintOpInfo i){
        // Bounds are captured before applyChanges, because flushMask needs them. The
        // previous-stamp sentinel is restored so the next stroke's first stamp is drawn.
        if(drawing){
            final PntOperable pnt = i.getOperable();
            pnt.commitSelectionIfAny();
            drawing = false;
            x1Prev = Integer.MIN_VALUE;
            y1Prev = Integer.MIN_VALUE;
            affectedBounds = pnt.getAffArea().getBounds();
            pnt.applyChanges(false, false, true);
            flushMask();
        }
    }
    @Override
    final void flushMask(){
        // Hands this stroke's mask and bounds to applyMask, then drops the bounds so they are not
        // applied twice.
        applyMask(maskData, affectedBounds);
        affectedBounds = null;
        super.flushMask();
    }
    /**
     * Also drops the cached brush map, so the next stamp rebuilds it.
     */
    @Override
    void reset(final PaintOpInfo info){
        super.reset(info);
        maskData = null;
        affectedBounds = null;
        cachedPaintMap = null;
    }
    @Override
    final void clearBuffers(){
        // Unlike reset, keeps the cached brush map.
        maskData = null;
        affectedBounds = null;
    }
}
