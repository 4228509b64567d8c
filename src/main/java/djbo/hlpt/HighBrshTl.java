/*
 * Highlighter brush tool built on BrshTl: it restores and saves brush size, shape, aspect lock,
 * feather and a darken or brighten mode through PFileManager, and supplies the paint used for
 * strokes. createExtraControls must run before saveSettings or getPrecalcedPaint, since those read
 * the radio buttons it creates. Each drag prepares the brush before the inherited drag handling.
 */
package djbo.hlpt;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

final class HighBrshTl extends BrshTl
  {
  /**
   * The two buttons share one ButtonGroup, so exactly one is selected; darkenButton's state is the
   * stored mode.
   */
  private JRadioButton darkenButton;
  private JRadioButton brightenButton;
  HighBrshTl(HFrm frm, ImCanv canv)
    {
    super(frm, canv);
    }
  @Override
  final String getIconName()
    {
    return "highlighter.png";
    }
  @Override
  final String getToolName()
    {
    return Lang.instance.toolHighlighter;
    }
  @Override
  final void writeHelp(StyledDocument doc)
    {       
    // Help runs mix strings, icons and optional style names; the selection icon is taken from the
    // frame's finish-selection button.
    DocumentUtils.appendRuns(doc, new Object[][]
      {
      {"    "}, {getIcon()}, {"  "}, {"Highlighter Pen Tool:",
          "bold_und"}, {
      "   Highlights wherever you click using a resizable square, circle or diamond shaped brush."
      }, {
      "\n\n              If the [ "
      }, {
      UIUtils.loadIcon("locked_padlock.gif")
      }, {
      " ] button is on, then the relative width and height of the brush is kept the same."
      }, {
      "\n\n              Select "
      }, {
      Lang.instance.highlighterDarken,
          "regular_und"
      }, {
      " for a normal highlighter pen that darkens the image."
      }, {
      "\n              Select "
      }, {
      Lang.instance.highlighterBrighten,
          "regular_und"
      }, {
      " to use a highligher pen that brightens the image instead."
      }, {
      "\n\n              To soften the edges of the brush, use a "
      }, {
      "Feather width",
          "regular_und"
      }, {
      " of 1 or more."
      }, {
      "\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."
      }, {
      "\n\n              If an area of the image is selected (the  "
      }, {
      frame.finishSelectionButton
          .getSelectedIcon()
      }, {
      "  button is on), then only that area can be painted."
      }, {
      "\n\n              Note: Painting can be slow for very large sized brushes. "
      }
    });
    }
  @Override
  final HPopupWin createPopupWindow(PaintOpInfo info)
    {
    // Restores brush width, height, shape, aspect lock, feather flag and feather width, defaulting
    // to 20, 20, 0, true, false and 4.
    setBrushOptions(PFileManager.getInt("hlight_brush_tool_width", 20), PFileManager.getInt("hlight_brush_tool_height", 20), PFileManager.getInt("hlight_brush_shape", 0), PFileManager.getBoolean("hlight_brush_lock_aspect", true), PFileManager.getBoolean("hlight_brush_feather", false), PFileManager.getInt("hlight_brush_feath_width", 4));

    // The size limit, default 1000, sets the upper end shown in the width and height tooltips,
    // whose lower end is 1.
    this.maxBrushSize = PFileManager.getInt("paintbrush_eraser_max_width_height", 1000);
    this.widthField.setToolTipText(Lang.format(Lang.instance.brushWidthTip, Integer.valueOf(1), Integer.valueOf(this.maxBrushSize)));
    this.heightField.setToolTipText(Lang.format(Lang.instance.brushHeightTip, Integer.valueOf(1), Integer.valueOf(this.maxBrushSize)));

    // No popup window is created for this tool; only the settings and tooltips above are prepared.
    return null;
    }
  @Override
  final void saveSettings()
    {
    super.saveSettings();
    PFileManager.setInt("hlight_brush_tool_width", this.brushWidth);
    PFileManager.setInt("hlight_brush_tool_height", this.brushHeight);
    PFileManager.setInt("hlight_brush_shape", this.getBrushShape());
    PFileManager.setBoolean("hlight_brush_lock_aspect", this.isAspectLocked());
    PFileManager
        .setBoolean("hlight_brush_feather", this.isFeathered());
    PFileManager.setInt("hlight_brush_feath_width", this.getFeatherWidth());
    // Stores true for darken and false for brighten; createExtraControls reads it back with darken
    // as the default.
    PFileManager.setBoolean("hlight_brush_mode", this.darkenButton
        .isSelected());
    PFileManager.setInt("paintbrush_eraser_max_width_height", this.maxBrushSize);
    }
  @Override
  protected final void createExtraControls()
    {
    final boolean darken = PFileManager.getBoolean("hlight_brush_mode",
        true);
    this.darkenButton = new JRadioButton(
        Lang.instance.highlighterDarken);
    this.brightenButton = new JRadioButton(
        Lang.instance.highlighterBrighten);
    // Grouping makes the two modes exclusive, and the two-row grid stacks them in optionsPanel.
    final ButtonGroup group = new ButtonGroup();
    this.optionsPanel = new JPanel(new GridLayout(2, 1, 0, 0));
    this.darkenButton.setSelected(darken);
    this.brightenButton.setSelected(!darken);
    group.add(this.darkenButton);
    group.add(this.brightenButton);
    this.frame.bindKeyActions(this.darkenButton, null);
    this.frame.bindKeyActions(this.brightenButton, null);
    this.optionsPanel.add(this.darkenButton);
    this.optionsPanel.add(this.brightenButton);
    }
  @Override
  final PrecalcedPnt getPrecalcedPaint()
    {
    // Darken or brighten paint is built fresh on each call from the primary paint, the active
    // operable's base image and its offsets, so it follows the current mode and operable.
    return (darkenButton.isSelected() ?
        new PrecalcedDarkenHlightPnt(canvas.primaryPaint,
            canvas.getActiveOperable().getBaseImage(),
            canvas.getActiveOperable().getOffsetX(), canvas.getActiveOperable().getOffsetY()) :
        new PrecalcedBrightHlightPnt(canvas.primaryPaint,
            canvas.getActiveOperable().getBaseImage(),
            canvas.getActiveOperable().getOffsetX(), canvas.getActiveOperable().getOffsetY()));
    }
  @Override
  final void onDrag(PaintOpInfo info, boolean mouseDown)
    {
    // prepareBrush is called before the inherited drag handling on every drag event.
    prepareBrush();
    super.onDrag(info, mouseDown);
    }
  }
