/*
 * Eraser tool built on the brush tool. Its size, shape, aspect lock, feathering and maximum size
 * are read from stored preferences when the popup is created, and written back under the same keys
 * in saveSettings. An erase-strength bar from 1 to 255 is added as an extra control, and its
 * rounded value, scaled to a fraction, is returned as the brush pressure. Each drag calls
 * prepareBrush before handing off to the base class.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * Eraser drawing tool.
 *
 */

final class ErsTl extends BrshTl {

    /**
     * Strength of erasing effect, 1 <= x <= 255
     */
    private ColChannelBar strengthBar;

    /**
     * All brush state comes from the base class; only the strength bar is added here, later, in
     * createExtraControls.
     */
    ErsTl(final HFrm frame, final ImCanv canvas) {
        super(frame, canvas);
    }

    @Override
    final String getIconName() {
        return "eraser.png";
    }

    @Override
    final String getToolName() {
        return Lang.instance.toolEraser;
    }

    @Override
    final void writeHelp(final StyledDocument doc) {
        // Each row is either a text with an optional style name or an icon, appended in order to
        // build the help page.
        DocumentUtils.appendRuns(doc, new Object[][]{
            {"    "},
            {getIcon()},
            {"  "},
            {"Eraser Tool:", "bold_und"},
            {"   Removes " + Lang.instance.colour.toLowerCase() + " wherever you click using a resizable square, "
                + "circle or diamond shaped eraser."},
            {"\n\n              If the [ "},
            {UIUtils.loadIcon("locked_padlock.gif")},
            {" ] button is on, then the relative width and height of "
                + "the eraser is kept the same."},            
            {"\n\n              The amount of " + Lang.instance.colour.toLowerCase() + " removed can be adjusted by changing "
                + "the "},
            {"Erase strength", "regular_und"},
            {" of the eraser."},            
            {"\n\n              To soften the edges of the eraser, use a "},
            {"Feather width", "regular_und"},
            {" of 1 or more."},            
            {"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
            {"\n\n              If an area of the image is selected (the  "},
            {frame.finishSelectionButton.getSelectedIcon()},
            {"  button is on), then only that area can be erased."},            
            {"\n\n              Note: Erasing can be slow for very large sized erasers. "},
        });
    }
    
    @Override
    final HPopupWin createPopupWindow(final PaintOpInfo pi) {
        // Brush width and height come from stored preferences and default to 10 pixels each.
        final int w =
                PFileManager.getInt("eraser_brush_tool_width", 10);

        final int h =
                PFileManager.getInt("eraser_brush_tool_height", 10);

        // Defaults when nothing is stored: shape index 0, aspect lock on, feathering off, feather
        // width 10.
        setBrushOptions(w, h,
                PFileManager.getInt("eraser_shape", 0),
                PFileManager.getBoolean("eraser_lock_aspect", true),
                PFileManager.getBoolean("eraser_brush_feather", false),                
                PFileManager.getInt("eraser_feath_width", 10));

        // This upper bound, 1000 by default, also appears in the tooltips, for example "(1 ->
        // 1000)".
        maxBrushSize = PFileManager.getInt("paintbrush_eraser_max_width_height", 1000);

        widthField.setToolTipText(Lang.instance.eraserWidthTip + " (1 -> " + maxBrushSize + ")");
        heightField.setToolTipText(Lang.instance.eraserHeightTip + " (1 -> " + maxBrushSize + ")");

        // No window is built; the method only loads stored options into the brush controls.
        return null;
    }

    @Override
    final void saveSettings() {
        // Base settings are saved first, then each eraser key that createPopupWindow and
        // createExtraControls read back.
        super.saveSettings();
        PFileManager.setInt("eraser_brush_tool_width", brushWidth);
        PFileManager.setInt("eraser_brush_tool_height", brushHeight);
        PFileManager.setInt("eraser_shape", getBrushShape());
        PFileManager.setBoolean("eraser_lock_aspect", isAspectLocked());
        PFileManager.setBoolean("eraser_brush_feather", isFeathered());
        PFileManager.setInt("eraser_feath_width", getFeatherWidth());

        // strengthBar is only assigned in createExtraControls, so that must have run before
        // settings are saved.
        PFileManager.setInt("eraser_strength", strengthBar.getRoundedValue());

        PFileManager.setInt("paintbrush_eraser_max_width_height", maxBrushSize);
    }

    @Override
    protected final void createExtraControls() {
        // With nothing stored, the strength defaults to 255, the strongest erase.
        final int strength = PFileManager.getInt("eraser_strength", 255);

        // The bar runs from 1.0 to 255.0 and starts at the stored strength, so it can never give
        // zero strength.
        strengthBar = 
                ColChannelBFactory.createGradientBar(128, 15, true, Color.lightGray, Color.darkGray,
                1.0, 255.0, strength, 
                (byte)2, Color.black, Color.white, 1.0, null);

        strengthBar.bindKeys(frame);
        
        // optionsPanel belongs to the base class: the label goes above the strength bar.
        optionsPanel = new JPanel(new BorderLayout());

        optionsPanel.add(new JLabel(Lang.instance.eraserStrength + " :"), BorderLayout.NORTH);

        optionsPanel.add(strengthBar.getPanel(), BorderLayout.SOUTH);
    }

    @Override
    final Float getPressure() {
        // The strength is rounded, then divided by 255: 255 gives 1.0, 128 gives about 0.502, 1
        // gives about 0.0039.
        return Math.round(strengthBar.getValue()) / 255f;
    }

    @Override
    final PrecalcedPnt getPrecalcedPaint() {
        // The eraser has no precalculated paint, so this always returns null.
        return null;
    }

    @Override
    final void onDrag(final PaintOpInfo pi, final boolean mouseDown) {
        // prepareBrush runs before the base class paints, on every call.
        prepareBrush();
        super.onDrag(pi, mouseDown);
    }
}
