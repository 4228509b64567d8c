/*
 * A one-shot grayscale filter that is not run in realtime. apply converts the active operable's
 * working image, draws the result back into it, copies the pixels into the tool's pixel array and
 * finishes the edit.
 */
package djbo.hlpt;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

final class GrayFilt extends Filt {
  GrayFilt(ColEffTl tool) {
    super(tool);
  }

  @Override
  final String getTitle() {
    return Lang.instance.grayFilterName;
  }

  @Override
  final String getDescription() {
    return Lang.instance.grayFilterDescription;
  }

  @Override
  final boolean isRealtime() {
    return false;
  }

  @Override
  final boolean isOneShot() {
    return true;
  }

  @Override
  final void writeHelp(StyledDocument helpdoc) {
    DocumentUtils.appendRuns(helpdoc, new Object[][]{{"\n              "}, {getIconImage()}, {"  "}, {getTitle(), "regular_und"}, {" - Turns a colour image into a gray image."}});
  }

  @Override
  final String getIconName() {
    return "gray.gif";
  }

  @Override
  final void apply() {
    final PntOperable pntOp;
    final BufferedImage workingImg;
    final Image converted;
    // Only writes back when toGrayscale returned a new image and it was drawn into the working image;
    // the same image back means nothing changed.
    if ((converted = ImFs.toGrayscale(workingImg = (pntOp = canvas.getActiveOperable()).getWorkingImage())) != workingImg && pntOp.drawImageInto(converted)) {
      // Reads the whole working image into the tool's pixel array with a row stride of the image
      // width, so the array must hold width times height values.
      pntOp.getWorkingImage().getRGB(0, 0, pntOp.getImageWidth(), pntOp.getImageHeight(), tool.getPixels(true), 0, pntOp.getImageWidth());
      tool.finishEdit(false, false);
    }
  }
}
