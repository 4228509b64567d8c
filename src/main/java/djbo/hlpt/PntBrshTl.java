/*
 * A brush tool that paints with the canvas's primary paint. createPopupWindow restores the brush
 * size, shape, aspect lock and feathering from preferences, along with a maximum size used in the
 * size tooltips, and saveSettings writes them back under the same keys. Each drag step calls
 * prepareBrush before the inherited brush drag handling.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

/** Paint Brush Tool. */

final class PntBrshTl extends BrshTl
{
    PntBrshTl(HFrm editor, ImCanv canvas)
    {
        super(editor, canvas);
    }

    @Override
    final String getIconName()
    {
        return "paint_brush.png";
    }

    @Override
    final String getToolName()
    {
        return Lang.instance.paintBrushTool;
    }

    @Override
    final void writeHelp(StyledDocument doc)
    {
        DocumentUtils.appendRuns(doc, new Object[][]{
            {"    "}, {this.getIcon()},
            {"  "}, {"Paint Brush Tool:", "bold_und"},
            {"   Paints wherever you click using a resizable square, circle or diamond shaped brush."},
            {"\n\n              If the [ "}, {UIUtils.loadIcon("locked_padlock.gif")}, {" ] button is on, then the relative width and height of the brush is kept the same."},
            {"\n\n              To soften the edges of the brush, use a "},
            {"Feather width", "regular_und"}, {" of 1 or more."},
            {"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
            {"\n\n              If an area of the image is selected (the  "}, {frame.finishSelectionButton.getSelectedIcon()},
             {"  button is on), then only that area can be painted."},
            {"\n\n              Note: Painting can be slow for very large sized brushes. "}});
    }

    @Override
    final HPopupWin createPopupWindow(PaintOpInfo paintEvent)
    {
        // Defaults when nothing is stored: a 10 by 10 brush, shape 0, aspect locked, feathering on
        // with a width of 4.
        setBrushOptions(
        PFileManager.getInt("paint_brush_tool_width", 10),
        PFileManager.getInt("paint_brush_tool_height", 10),
        PFileManager.getInt("paint_brush_shape", 0),
        PFileManager.getBoolean("paint_brush_lock_aspect", true),
        PFileManager.getBoolean("paint_brush_feather", true),
        PFileManager.getInt("paint_brush_feath_width", 4));

        // The maximum is read before the tooltips are built, so they show the range from 1 to this
        // value.
        maxBrushSize = PFileManager.getInt("paintbrush_eraser_max_width_height", 1000);
        widthField.setToolTipText(Lang.format(Lang.instance.brushWidthTip, Integer.valueOf(1), Integer.valueOf(maxBrushSize)));
        heightField.setToolTipText(Lang.format(Lang.instance.brushHeightTip, Integer.valueOf(1), Integer.valueOf(maxBrushSize)));

        return null;
    }

    @Override
    final void saveSettings()
    {
        // The base settings are saved first, then this tool's keys. The maximum is written back as
        // read.
        super.saveSettings();
        PFileManager.setInt("paint_brush_tool_width", brushWidth);
        PFileManager.setInt("paint_brush_tool_height", brushHeight);
        PFileManager.setInt("paint_brush_shape", getBrushShape());
        PFileManager.setBoolean("paint_brush_lock_aspect", isAspectLocked());
        PFileManager.setBoolean("paint_brush_feather", isFeathered());
        PFileManager.setInt("paint_brush_feath_width", getFeatherWidth());
        PFileManager.setInt("paintbrush_eraser_max_width_height", maxBrushSize);
    }

    @Override
    final PrecalcedPnt getPrecalcedPaint()
    {
        // The inherited brush code gets its paint here.
        return canvas.primaryPaint;
    }

    @Override
    final void onDrag(PaintOpInfo paintEvent, boolean mouseDown)
    {
        // prepareBrush runs on every drag step, before the base drag handling.
        prepareBrush();
        super.onDrag(paintEvent, mouseDown);
    }
}
