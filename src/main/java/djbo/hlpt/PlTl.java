/*
 * Draws single pixels with the primary paint into the event's operable and joins each drag
 * position to the previous one with a stepped line, so fast moves leave no gaps. The first drag
 * goes to startLine, which sets the painting and lineAnchored flags; later drags go to drawLineTo.
 * Release, leave, cancel, reset and deactivation end the stroke through finishStroke, whose
 * refreshDisplay clears the flags. With Ctrl held, ctrlLineHelper adjusts each point to keep the
 * line straight.
 */
package djbo.hlpt;

import java.awt.Point;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

/** Pencil Tool. */

final class PlTl extends Tl
{
    /**
     * True from the first drag until refreshDisplay; it sends drags to drawLineTo instead of
     * startLine.
     */
    private boolean painting;
    private boolean lineAnchored;
    /**
     * End of the last drawn segment, used as the start of the next.
     */
    private int lastX;
    private int lastY;
    /** Helps draw straight lines while the ctrl key is held down. */
    private CtrlKeyDownCoordHelper ctrlLineHelper = new CtrlKeyDownCoordHelper();

    PlTl(HFrm editor, ImCanv canvas)
    {
        super(editor, canvas);
    }

    @Override
    final String getIconName()
    {
        return "pencil.png";
    }

    @Override
    final String getToolName()
    {
        return Lang.instance.pencilTool;
    }

    @Override
    final void writeHelp(StyledDocument doc)
    {
        DocumentUtils.appendRuns(doc, new Object[][]{
            {"    "}, {this.getIcon()},
            {"  "}, {"Pencil Tool:", "bold_und"},
            {"   " + Lang.capitalize(Lang.instance.colourVerb) + " pixels one at a time wherever you click."},
            {"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
            {"\n\n              If an area of the image is selected (the  "}, {frame.finishSelectionButton.getSelectedIcon()},
             {"  button is on), then only that area can be painted."}});
    }

    @Override
    final void onDrag(PaintOpInfo paintEvent, boolean mouseDown)
    {
        if (painting == true) drawLineTo(paintEvent);
        else startLine(paintEvent);
        // Repaints after every step so the stroke shows while dragging.
        canvas.repaint();
    }

    @Override
    final void onRelease(PaintOpInfo paintEvent)
    {
        finishStroke(paintEvent.getOperable());
    }

    @Override
    final void reset(PaintOpInfo paintEvent)
    {
        finishStroke(paintEvent.getOperable());
        super.reset(paintEvent);
    }

    @Override
    final void onCancel(PaintOpInfo paintEvent)
    {
        finishStroke(paintEvent.getOperable());
    }

    @Override
    final void onLeave(PaintOpInfo paintEvent)
    {
        finishStroke(paintEvent.getOperable());
    }
 
    @Override
    final void setActive(boolean b)
    {
        // No event is available here, so the canvas's active operable is used to end any stroke in
        // progress.
        finishStroke(canvas.getActiveOperable());
        super.setActive(b);
    }

    private void finishStroke(PntOperable pntOp)
    {
        // All three flags are checked before refreshDisplay clears them. With no stroke in
        // progress nothing runs, so a leave after a release does nothing.
        if (painting == true) pntOp.commitSelectionIfAny();
        if (lineAnchored == true) pntOp.applyChanges(false, false, false);
        if (painting == true) refreshDisplay();
    }

    private void startLine(PaintOpInfo paintEvent)
    {
        PntOperable pntOp;
        (pntOp = paintEvent.getOperable()).getAffArea().clear();
        Point pnt = paintEvent.getPoint();
        painting = true;
        lineAnchored = true;

        pntOp.drawPoint(pnt.x, pnt.y, canvas.primaryPaint);
        pntOp.getAffArea().add(pnt.x, pnt.y);
        ctrlLineHelper.reset();
        if (canvas.ctrlDown == true)
        { //Set ctrl anchor at the point the mouse button was just pressed.
            ctrlLineHelper.setAnchor(pnt.x, pnt.y);
        }
        lastX = pnt.x;
        lastY = pnt.y;
    }

    private void drawLineTo(PaintOpInfo paintEvent)
    {
        PntOperable pntOp = paintEvent.getOperable();
        Point pnt;
        int x = (pnt = paintEvent.getPoint()).x;
        int y = pnt.y;
        int x1 = lastX;
        int y1 = lastY;

        final int dist;
        // The step count is the truncated straight-line distance. It is zero only when the point
        // has not moved; lastX and lastY then stay as they are.
        if ((dist = (int)Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1))) == 0)
        {
            return;
        }

        final PrecalcedPnt pP = canvas.primaryPaint; //precalced paint.
        boolean helperUpdated = false;
        // constrain can change pnt in place, so the step count above uses the raw point while the
        // steps below head to the constrained one.
        byte constraint = ctrlLineHelper.constrain(canvas.ctrlDown, pnt);
        int newX = pnt.x; //Read after the ctrl helper may have adjusted the point.
        int newY = pnt.y;

        float xPos = x1;
        float yPos = y1;
        // dist + 1 samples are taken. Example: from (0,0) to (3,4), dist is 5, the steps are 0.6
        // and 0.8, and the rounded samples are (0,0), (1,1), (1,2), (2,2), (2,3) and (3,4); the
        // first sample repeats the previous end.
        float incrX = ((float)(newX - x1)) / ((float)dist);
        float incrY = ((float)(newY - y1)) / ((float)dist);

        for (int xPntLoc, yPntLoc, i = 0; i <= dist; i ++)
        {
            xPntLoc = Math.round(xPos);
            yPntLoc = Math.round(yPos);
            if (pntOp.isPixelEditable(xPntLoc, yPntLoc) == true)
            {
                // The helper is updated once per segment, and only if at least one of its pixels
                // is editable.
                if (helperUpdated == false)
                {
                    ctrlLineHelper.update(constraint, newX, newY);
                    helperUpdated = true;
                }
                pntOp.drawPoint(xPntLoc, yPntLoc, pP);
                pntOp.getAffArea().add(xPntLoc, yPntLoc);
            }
            xPos += incrX;
            yPos += incrY;
        }

        // Stores the point after any Ctrl adjustment, so the next segment starts where this one
        // ended.
        lastX = pnt.x;
        lastY = pnt.y;
    }

    @Override
    final void constrainChanged(PaintOpInfo paintEvent, boolean ctrlDown, PixelCoord pixXY)
    {
        ctrlLineHelper.reset();
        // The helper is reset whenever the Ctrl key goes down or up (not on moves). Only Ctrl going
        // down during a stroke re-anchors it and paints the step again.
        if (ctrlDown == false || painting == false) return;

        // The anchor is set in the point space that getPoint returns, via toPoint.
        Point canvXY = paintEvent.toPoint(pixXY.x, pixXY.y);
        ctrlLineHelper.setAnchor(canvXY.x, canvXY.y);

        PaintOpInfo newEvent;
        (newEvent = paintEvent.copy()).coord = pixXY;
        onDrag(newEvent, false);
    }

    @Override
    final void refreshDisplay()
    {
        super.refreshDisplay();

        // Clearing these flags ends the stroke, so the next drag starts a fresh line.
        painting = false;
        lineAnchored = false;
        ctrlLineHelper.reset();
    }
}
