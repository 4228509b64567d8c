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
  final List pending = new LinkedList();
  JComponent overlay;


  Tl(HFrm frame, ImCanv canvas)
  {
    this.frame = frame;
    this.canvas = canvas;
    this.selection = canvas.selection;
  }


  abstract Icon getIcon();

  abstract String getName();

  abstract void describe(StyledDocument paramStyledDocument);

  void onEnter(PaintOpInfo info)
  {}

  /**
   * By default, a press is handled as the first drag step.
   */
  void onPress(PaintOpInfo info, boolean old)
  { onDrag(info, old); }

  void onDrag(PaintOpInfo pointInfo, boolean old)
  {}

  void onHover(PaintOpInfo info)
  {}

  void onLeave(PaintOpInfo info)
  {}

  /**
   * Create the popup window used in this tool
   * @return The created popup window, or null if the tool has none
   */
  HPopupWin createPanel(PaintOpInfo info)
  { return null; }

  /**
   * Reset a tool back to default<br>
   */
  void reset(PaintOpInfo info)
  {
    // Drops queued work and the overlay component. Subclasses that override this should call it to
    // keep that state cleared.
    pending.clear();
    overlay = null;
  }

  void onChange(PaintOpInfo pointInfo, boolean forced)
  {}

  void onStart(PaintOpInfo pointInfo)
  {}

  void onEnd(PaintOpInfo pointInfo)
  {}


  boolean onKey(KeyEvent ke)
  { return false; }


  void onPaint(Paint paint)
  {}


  void onRelease()
  {}


  void onCancel(PaintOpInfo pointInfo)
  {}


  boolean isActive()
  { return false; }


  void drawText(String text, Paint paint, Point point)
  {}


  void drop(BufferedImage image, Point point, boolean b)
  {}


  BufferedImage getResult() throws AbortActionException
  { return null; }


  BufferedImage getSource() throws AbortActionException
  { return null; }


  /**
   * Mark the canvas as out of date, need to repaint
   */
  void repaint()
  { canvas.setDirty(true); }


  /**
   * Builds a synthetic Enter key event (code 10, '\n') with a null source and asks onKey whether
   * the tool consumes it.
   */
  boolean isEnterPressed(PaintOpInfo info)
  { return onKey(new KeyEvent(null, 0, 0L, 0, 10, '\n')); }

  void onActivate()
  {}

  void onMove(PaintOpInfo info, boolean old, PixelCoord pxlCoord)
  {}

  void onShow()
  {}

  void onHide()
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


  void onOpen()
  {}

  void onClose()
  {}

  void onUpdate()
  {}

  void onChanged()
  {}


  /**
   * Refresh the display to make sure everything has been drawn correctly
   */
  void refreshDisplay()
  { canvas.getView().refresh(); }


  void onInit()
  {}


  Cursor getCursor(PixelCoord pxlCoord)
  { return HFrm.defaultCursor; }


  void onDispose()
  {}


  final void deactivate()
  {
    // This clears the frame's tool only when this tool is the active one, so calling it on an
    // inactive tool does nothing.
    if(frame.activeTool == this)
      frame.clearActiveTool();
  }


  BufferedImage getBuffer()
  { return null; }
}
