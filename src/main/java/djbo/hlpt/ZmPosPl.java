package djbo.hlpt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** A class representing the position viewer of the program,
 * a thumbnail showing where the zoomed in image is looking
 * within the full image. Also allows navigation.
*/
final class ZmPosPl extends JPanel {

   private PositionCanvas canvas;

   private HFrm frame;

   ZmPosPl(HFrm frame) {
      this.frame = frame;
      canvas = new PositionCanvas();
      setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      add(canvas);
   }

   final void refresh() {
      canvas.repaint();
   }

   final void setImage(BufferedImage image) {
      canvas.renderImage(image);
   }

   final void stop() {
      canvas.disposeGraphics();
   }

   private final class PositionCanvas extends Canvas
   implements MouseListener, MouseMotionListener, KeyListener {

      // Shade used when drawing location on top of the scaled image
      private Color shade = new Color(0, 0, 0, 128);

      // The scaled down version, from the full image
      private BufferedImage scaledImage = null;
      private Graphics2D scaledGraphics;

      // The displayable version, from the scaled down version
      private BufferedImage display;
      private Graphics2D displayGraphics;

      private int offsetX, offsetY; // Offset of scaled within canvas
      private double scale; // To scale full image down to scaledImage

      private int minX, maxX, minY, maxY; // bounds to move inside of

      // drag distance from top left of bounds
      private Point dragOffset = null;

      private PositionCanvas() {
         // The display buffer is made once at this fixed size, while the scaled buffer follows the
         // current canvas size.
         setSize(100, 65);
         display = ImUtils.createRgb(100, 65);
         displayGraphics = display.createGraphics();
         addMouseListener(this);
         addMouseMotionListener(this);
         addKeyListener(this);
      }

      private boolean insideBounds(int x, int y) {
         if (x < minX || x > maxX) return false;
         if (y < minY || y > maxY) return false;
         return true;
      }

      private Point clampToCanvas(int x, int y) {
         int w = getWidth();
         int h = getHeight();
         int bw = maxX-minX+1;
         int bh = maxY-minY+1;
         x = x-bw/2;
         y = y-bh/2;
         // Centre a box the size of the current view bounds on the clicked point, then push it
         // back inside the image area. For example, with 40x30 bounds a click at (50,30) starts
         // the box at (30,15).
         if (x < offsetX) x = offsetX;
         else if (x+bw-1 > w-1-offsetX) x = w-offsetX-bw;
         if (y < offsetY) y = offsetY;
         else if (y+bh-1 > h-1-offsetY) y = h-offsetY-bh;
         return new Point(x, y);
      }

      public final void mousePressed(MouseEvent e) { // Mouse click pressed
         int x = e.getX();
         int y = e.getY();
         if (insideBounds(x, y)) {
            dragOffset = new Point(x-minX, y-minY);
         } else {
            setCursor(HFrm.moveCursor);
            int w = getWidth()-2*offsetX;
            int h = getHeight()-2*offsetY;
            Point p = clampToCanvas(x, y);
            // Keep the click's distance from the clamped corner so a drag that follows moves the
            // box without a jump.
            dragOffset = new Point(x-p.x, y-p.y);
            // Positions go to the frame as fractions of the scaled image area, not as canvas
            // pixels.
            frame.scrollToFraction(
               (1f*p.x-offsetX)/w, (1f*p.y-offsetY)/h);
         }
      }

      public final void mouseClicked(MouseEvent e) { // Ignore
      }

      public final void mouseReleased(MouseEvent e) { // Mouse released
         dragOffset = null;
      }

      public final void mouseEntered(MouseEvent e) { // Mouse in canvas
         // A drag that left and comes back keeps the move cursor and resumes moving the view.
         if (dragOffset != null) // Dragging inside zoompanel
            setCursor(HFrm.moveCursor);
         if (dragOffset == null) mouseMoved(e);
         else mouseDragged(e);
      }

      public final void mouseExited(MouseEvent e) { // Mouse leave canvas
         if (dragOffset == null)
            setCursor(HFrm.defaultCursor);
      }

      public final void mouseMoved(MouseEvent e) { // Mouse is moving
         if (insideBounds(e.getX(), e.getY())) {
            setCursor(HFrm.moveCursor);
         } else {
            setCursor(HFrm.defaultCursor);
         }
      }

      public final void mouseDragged(MouseEvent e) { // Mouse is dragging
         if (dragOffset != null) { // Dragging inside zoompanel
            int x = e.getX();
            int y = e.getY();
            // Convert the pointer to the box's top left corner inside the image area by removing
            // both the centring offset and the grab point.
            x = x-offsetX-dragOffset.x;
            y = y-offsetY-dragOffset.y;
            int w = getWidth()-2*offsetX;
            int h = getHeight()-2*offsetY;
            // The fraction is not clamped here and may fall below 0 or above 1 when dragging past
            // the edge.
            frame.scrollToFraction(1f*x/w, 1f*y/h);
         }
      }

      // Key events are passed on to the frame:

      public final void keyTyped(KeyEvent e) { // Pass on command
         frame.keyTyped(e);
      }

      public final void keyPressed(KeyEvent e) { // Pass on command
         frame.keyPressed(e);
      }

      public final void keyReleased(KeyEvent e) { // Pass on command
         frame.keyReleased(e);
      }

      private void renderImage(BufferedImage sourceImage) {
         int canvasWidth = getWidth();
         int canvasHeight = getHeight();

         // Create and draw to backbuffer

         if ( scaledImage == null
           || scaledImage.getWidth() != canvasWidth
           || scaledImage.getHeight() != canvasHeight) {

            scaledImage = ImUtils.createRgb(canvasWidth, canvasHeight);

            // Release the old context before replacing it, since the new one is made from the new
            // image.
            if (scaledGraphics != null) scaledGraphics.dispose();
            scaledGraphics = scaledImage.createGraphics();
         }

         if (sourceImage != null) { // Draw image supplied (null only updates the buffer)
            canvasWidth = scaledImage.getWidth();
            canvasHeight = scaledImage.getHeight();

            // Draw the image to buffer and center the location:

            Graphics2D g;

            g = scaledGraphics;

            // Repaint the background
            g.setColor(getBackground());
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // And place image on center with scale
            int w = sourceImage.getWidth();
            int h = sourceImage.getHeight();
            double scaleX = 1.0*canvasWidth/w;
            double scaleY = 1.0*canvasHeight/h;
            // Use the smaller factor so the whole image fits and keeps its aspect ratio. For
            // example, a 1000x500 image on the 100x65 canvas gives factors 0.1 and 0.13, so s is
            // 0.1, the image is 100x50 and offsetY is 7.
            double s = (scaleX<scaleY) ? scaleX : scaleY;
            w = (int) Math.floor(w*s);
            h = (int) Math.floor(h*s);
            int x = (canvasWidth-w)/2;
            int y = (canvasHeight-h)/2;
            // These offsets and the scale are what paint and the mouse handlers use to map between
            // canvas pixels and image coordinates.
            offsetX = x;
            offsetY = y;
            this.scale = s;
            g.translate(x, y);
            // Skip scaling at zero, since undoing it would divide by zero.
            if (s != 0.0) g.scale(s, s);
            g.drawImage(sourceImage, 0, 0, null);
            // Undo the scale and translation so the shared graphics keeps an identity transform
            // for the next call.
            if (s != 0.0) g.scale(1/s, 1/s);
            g.translate(-x, -y);
            repaint();
         }
      }

      public final void update(Graphics g) {
         paint(g); // No need to clear first (it's overdrawn)
      }

      public final void paint(Graphics g) {
         // Passing null only resizes the buffer when the canvas size changed; the old picture
         // stays.
         renderImage(null); // Update buffer without changing the image

         int canvasWidth = getWidth();
         int canvasHeight = getHeight();

         Rectangle2D bounds = frame.getVisibleImageRect();
         // View bounds are in full image pixels; multiplying by the scale and adding the offset
         // gives canvas pixels.
         int x = (int) Math.floor(bounds.getX()*scale) + offsetX;
         int y = (int) Math.floor(bounds.getY()*scale) + offsetY;
         int w = (int) Math.floor(bounds.getWidth()*scale);
         int h = (int) Math.floor(bounds.getHeight()*scale);

         // Compensate for scale issues
         if (w < 4) { x -= (4-w)/2; w = 4; }
         if (h < 4) { y -= (4-h)/2; h = 4; }

         Graphics2D g2 = displayGraphics;

         // Draw image onto back buffer:

         g2.drawImage(scaledImage, 0, 0, canvasWidth, canvasHeight, this);

         // Draw the selection rectangle and border

         g2.setColor(shade);
         g2.drawRect(0, 0, canvasWidth-1, canvasHeight-1);
         g2.setColor(Color.red);
         // The red outline is drawn on the marker's outer edge and the cyan one one pixel inside
         // it.
         g2.drawRect(x, y, w-1, h-1);
         g2.setColor(Color.cyan);
         g2.drawRect(x+1, y+1, w-3, h-3);

         // Draw the backbuffer onto the screen:

         g.drawImage(display, 0, 0, canvasWidth, canvasHeight, this);

         // Finally, remember scaled bounds (to move inside of):

         minX = x;
         maxX = x+w-1;
         minY = y;
         maxY = y+h-1;
      }

      private void disposeGraphics() {
         // Null the fields after disposing so a repeated call does nothing.
         if (scaledGraphics != null) {
            scaledGraphics.dispose();
            scaledGraphics = null;
         }
         if (displayGraphics != null) {
            displayGraphics.dispose();
            displayGraphics = null;
         }
      }
   }
}
