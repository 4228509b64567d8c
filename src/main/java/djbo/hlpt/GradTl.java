/*
 * Gradient tool entry: supplies its icon, title and help text, and when asked for its popup opens
 * a TrDialog on the canvas's active operable. Until the frame has finished initialising, a popup
 * request deactivates the tool and returns null instead. onActivate deactivates the tool right
 * away, so selecting it does not leave it active; the changes are made through the dialog.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class GradTl extends Tl {
  GradTl(HFrm frame, ImCanv canvas) {
    super(frame, canvas);
  }

  @Override
  final String getIconName() {
    return "grad.gif";
  }

  @Override
  final String getToolName() {
    return Lang.instance.gradientToolTitle;
  }

  @Override
  final void writeHelp(StyledDocument helpdoc) {
    // Each inner array is one run: text, or an icon, plus an optional style name; the colour
    // wording comes from Lang, lowercased mid-sentence, and the finish-selection button's icon
    // appears inline.
    DocumentUtils.appendRuns(helpdoc, new Object[][]{{"    "}, {getIcon()}, {"  "}, {"Gradient Tool:", "bold_und"}, {"   Changes " + Lang.instance.colourLabel.toLowerCase() + ", brightness and transparency using gradients."}, {"\n\n              Selecting the tool will open the " + Lang.instance.colourLabel.toLowerCase() + " gradient editing window.  With this you can brighten, darken, reduce or"}, {"\n              add " + Lang.instance.colourLabel.toLowerCase() + " to regions of the main image or selected area using "}, {"Linear", "regular_und"}, {", "}, {"Round", "regular_und"}, {", "}, {"Rectangular", "regular_und"}, {" or "}, {"\n              "}, {"Fit to Selection Shape", "regular_und"}, {" gradient patterns."}, {"\n\n              The " + Lang.instance.colourLabel.toLowerCase() + " can be adjusted by "}, {"Red, Green, Blue", "regular_und"}, {" or "}, {"Cyan, Magenta, Yellow", "regular_und"}, {" or "}, {"\n              "}, {"Hue, Saturation, Brightness", "regular_und"}, {". " + Lang.capitalize(Lang.instance.colourOverlayLabel) + " can be superimposed on the image "}, {"Relative", "regular_und"}, {" to existing " + Lang.instance.colourOverlayLabel}, {"\n              or ignoring existing " + Lang.instance.colourOverlayLabel + " ("}, {"Absolute", "regular_und"}, {")."}, {"\n\n              If an area of the image is selected (the  "}, {frame.finishSelectionButton.getSelectedIcon()}, {"  button is on), then only that area will be changed."}, {"\n              When using a selected area with the "}, {"Fit to Selection Shape", "regular_und"}, {" gradient, the " + Lang.instance.colourLabel.toLowerCase() + " changes will"}, {"\n              explode out to the shape of your selected area."}});
  }

  @Override
  final HPopupWin createPopupWindow(PaintOpInfo opInfo) {
    // Needs the frame initialised; otherwise the tool turns itself off and no window opens.
    if (frame.initialised) return new TrDialog(canvas.getActiveOperable(), frame);
    else {
      deactivate();
      return null;
    }
  }

  @Override
  final void onActivate(PaintOpInfo info) {
    deactivate();
  }
}
