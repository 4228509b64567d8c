package djbo.hlpt;

import java.awt.Cursor;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.StyledDocument;

/**
 * Base tool: every hook is a no-op by default, so subclasses override only the events they handle.
 */
abstract class Tl
{
  final HFrm frame;
  final ImCanv canvas;
  final SelAra selection;
  /** The overlays the tool shows on the canvas (ghost shapes, guide lines). */
  final List graphOverlays = new LinkedList();
  JComponent overlay;


  Tl(HFrm frame, ImCanv canvas)
  {
    this.frame = frame;
    this.canvas = canvas;
    this.selection = canvas.selection;
  }


  /** The file name of the tool's icon in images/, shown on its tool box button. */
  abstract String getIconName();

  Icon getIcon()
  { return UIUtils.loadIcon(getIconName()); }

  abstract String getToolName();

  /** The tool box button's tooltip. */
  String getToolTip()
  { return getToolName(); }

  /** Appends this tool's page of the user guide. */
  abstract void writeHelp(StyledDocument doc);

  /** The mouse entered the canvas. */
  void onEnter(PaintOpInfo info)
  {}

  /**
   * The mouse button was pressed on the canvas (mouseDown is true). By default, a press is handled
   * as the first drag step.
   */
  void onPress(PaintOpInfo info, boolean mouseDown)
  { onDrag(info, mouseDown); }

  /** One step of a press and drag: true for the press itself, false for each later drag step. */
  void onDrag(PaintOpInfo info, boolean mouseDown)
  {}

  /** The mouse moved over the canvas with no button down. */
  void onHover(PaintOpInfo info)
  {}

  /** The mouse left the canvas. */
  void onLeave(PaintOpInfo info)
  {}

  /** The mouse button was released after a press (and any drag) on the canvas. */
  void onRelease(PaintOpInfo info)
  {}

  /** The mouse was clicked (pressed and released without a drag) on the canvas. */
  void onClick(PaintOpInfo info)
  {}

  /**
   * The Ctrl key (which constrains movement to up, down, left, right) went down or up, with the
   * mouse at coord.
   */
  void constrainChanged(PaintOpInfo info, boolean ctrlDown, PixelCoord coord)
  {}

  /**
   * Create the popup window used in this tool; called when the tool is selected. A tool may
   * instead (or as well) put its options panel in overlay, which the frame shows below the canvas.
   * @return The created popup window, or null if the tool has none
   */
  HPopupWin createPopupWindow(PaintOpInfo info)
  { return null; }

  /** Stores the tool's options in the settings. */
  void saveSettings()
  {}

  /**
   * Reset a tool back to default<br>
   */
  void reset(PaintOpInfo info)
  {
    // Drops queued work and the overlay component. Subclasses that override this should call it to
    // keep that state cleared.
    graphOverlays.clear();
    overlay = null;
  }

  /** The image was changed outside the tool (undo, redo, a new image). */
  void onImageChanged(boolean external)
  {}

  /** A key typed on the canvas; true when the tool used it. */
  boolean onKey(KeyEvent ke)
  { return false; }


  /** The primary paint (colour, texture) changed. */
  void onPaintChanged(Paint paint)
  {}

  /** The drawing options (antialias, transparency mode) changed. */
  void onOptionsChanged()
  {}

  /** Work in progress is given up and the tool shows the image again. */
  void onCancel(PaintOpInfo info)
  {}


  boolean isActive()
  { return false; }


  /** True when the tool has a text caret that pasted text goes to. */
  boolean hasTextCaret()
  { return false; }

  /** Types the text at the point (image coordinates) with the paint. */
  void insertText(String text, Paint paint, Point point)
  {}


  /** Drops a pasted image at the point (image coordinates). */
  void drop(BufferedImage image, Point point, boolean selectPasteTool)
  {}

  /** Escape pressed: drops the tool's pending work. */
  void escape()
  {}

  /** Delete pressed. */
  void deletePressed()
  {}

  /** The arrow keys nudge the tool's work by one pixel. */
  void moveLeft()
  {}

  void moveRight()
  {}

  void moveUp()
  {}

  void moveDown()
  {}

  /** Commits (true) or drops (false) the tool's pending work, e.g. a floating selection. */
  void applyPending(boolean commit)
  {}

  /** The selection was stamped onto the image and floats again. */
  void refloat()
  {}

  /** The selection is about to change under the tool; it must not edit until resumeEditing. */
  void pauseEditing()
  {}

  void resumeEditing()
  {}

  /** The selection became pending (true) or was dropped (false). */
  void selectionChanged(boolean pending)
  {}

  /** The image of the tool's work for the clipboard (null when it has none). */
  BufferedImage copyToolImage() throws AbortActionException
  { return null; }

  /** As copyToolImage, and the work is removed. */
  BufferedImage cutToolImage() throws AbortActionException
  { return null; }


  /**
   * Mark the canvas as out of date, need to repaint
   */
  void repaint()
  { canvas.repaint(); }


  /**
   * Builds a synthetic Enter key event (code 10, '\n') from the canvas and asks onKey whether
   * the tool consumes it.
   */
  boolean isEnterPressed(PaintOpInfo info)
  { return onKey(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, '\n')); }

  /** The tool became the current tool again. */
  void onActivate(PaintOpInfo info)
  {}

  /** The tool's panel was hidden. */
  void onHide(PaintOpInfo info)
  {}


  void setActive(boolean b)
  {}


  /**
   * The no-argument reset redraws through updateDisplay(true); it does not clear pending work like
   * reset(info).
   */
  void reset()
  { updateDisplay(true); }

  void restoreDefault()
  { onCancel(canvas.paintOpInfo); }


  /**
   * Update the display after this tool has made changes to the image(s)
   */
  void updateDisplay(boolean apply)
  {
    refreshDisplay();
  }


  /** The zoom or the visible part of the image changed. */
  void onViewChanged()
  {}

  /** The selection was cleared. */
  void onSelectionCleared()
  {}


  /**
   * Refresh the display to make sure everything has been drawn correctly
   */
  void refreshDisplay()
  { canvas.repaint(); }


  Cursor getCursor(PixelCoord pxlCoord)
  { return HFrm.defaultCursor; }


  final void deactivate()
  {
    // This clears the frame's tool only when this tool is the active one, so calling it on an
    // inactive tool does nothing.
    if(frame.currentTool == this)
      frame.deselectTool();
  }
}
