package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The pixel position read-out under the tool box: the image pixel under the mouse and its colour
 * (red, green, blue, alpha), blank while the mouse is off the image. The canvas posts each mouse
 * position; a timer shows the latest one about ten times a second, so fast mouse moves cost no
 * more than that.
 */
final class PxPosPl extends JPanel {

    private final JLabel positionLabel;
    private final JLabel colourLabel;
    private final Swatch swatch;

    private final Timer timer;

    /** The latest position posted and whether it has been shown. */
    private int pixelX, pixelY, pixelArgb;
    private boolean onImage;
    private boolean changed;

    /**
     * @param fontSize the read-out's font size in points
     * @param swatchSize the width and height of the colour square
     * @param gap the space between the parts, in pixels
     */
    PxPosPl(int fontSize, int swatchSize, int gap) {
        super(new BorderLayout(gap, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        positionLabel = new JLabel(" ");
        positionLabel.setFont(positionLabel.getFont().deriveFont(Font.PLAIN, (float)fontSize));
        colourLabel = new JLabel(" ");
        colourLabel.setFont(colourLabel.getFont().deriveFont(Font.PLAIN, (float)fontSize));
        // Sized for the widest read-out, so the tool box keeps one width as the text changes.
        fixWidth(positionLabel, "99999, 99999");
        fixWidth(colourLabel, "255,255,255 a255");
        swatch = new Swatch(swatchSize);

        JPanel textPanel = new JPanel(new BorderLayout(0, 0));
        textPanel.add(positionLabel, BorderLayout.NORTH);
        textPanel.add(colourLabel, BorderLayout.SOUTH);

        add(swatch, BorderLayout.WEST);
        add(textPanel, BorderLayout.CENTER);

        // A Swing timer runs on the event thread, so the labels change there. Ticks with nothing
        // new do nothing.
        timer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (changed) {
                    showLatest();
                }
            }
        });
        timer.start();
    }

    /**
     * Posts the pixel under the mouse and its colour.
     */
    final synchronized void setPixel(int x, int y, int argb) {
        // Synchronized so the canvas can post from any thread while showLatest copies under the
        // same lock.
        pixelX = x;
        pixelY = y;
        pixelArgb = argb;
        onImage = true;
        changed = true;
    }

    /**
     * The mouse left the image.
     */
    final synchronized void clearPixel() {
        // Only a change from on the image to off it asks for a redraw, so repeated calls while off
        // cost nothing.
        if (onImage) {
            onImage = false;
            changed = true;
        }
    }

    /**
     * Shows the latest position now and lays the panel out again.
     */
    final void refresh() {
        // Shows the latest position even when nothing new was posted.
        showLatest();
        revalidate();
        repaint();
    }

    /**
     * Stops the update timer (the program is closing).
     */
    final void stop() {
        timer.stop();
    }

    private static void fixWidth(JLabel label, String widest) {
        label.setText(widest);
        // The preferred size is fixed at the widest text's size before the blank text is set back,
        // so the width stays when the text changes.
        label.setPreferredSize(label.getPreferredSize());
        label.setText(" ");
    }

    private void showLatest() {
        int x, y, argb;
        boolean shown;
        // Copied under the lock and shown outside it, so Swing work never holds up setPixel. A
        // post after this copy sets changed again and shows on the next tick.
        synchronized (this) {
            x = pixelX;
            y = pixelY;
            argb = pixelArgb;
            shown = onImage;
            changed = false;
        }
        if (shown) {
            positionLabel.setText(x + ", " + y);
            // For example, 0x80ff8000 shows "255,128,0 a128".
            colourLabel.setText(((argb >> 16) & 0xff) + "," + ((argb >> 8) & 0xff) + "," + (argb & 0xff) + " a" + ((argb >>> 24) & 0xff));
            // The true flag keeps the alpha, so a translucent pixel shows the checker board under
            // it.
            swatch.colour = new Color(argb, true);
        }
        else {
            positionLabel.setText(" ");
            colourLabel.setText(" ");
            swatch.colour = null;
        }
        swatch.repaint();
    }

    /**
     * A square of the pixel's colour, drawn over a checker board so transparency shows.
     */
    private static final class Swatch extends JComponent {

        private Color colour;

        Swatch(int size) {
            Dimension d = new Dimension(size, size);
            setPreferredSize(d);
            setMinimumSize(d);
        }

        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // No colour paints nothing, so the square stays blank while the mouse is off the
            // image.
            if (colour == null) {
                return;
            }
            // At least 1 so the loops always advance, even for a width of 0 or 1. A 16 pixel
            // swatch gives 8 pixel squares, two by two.
            int half = Math.max(1, w / 2);
            for (int y = 0; y < h; y += half) {
                for (int x = 0; x < w; x += half) {
                    g.setColor(HFrm.greyColours[((x / half) + (y / half)) % 2]);
                    g.fillRect(x, y, half, half);
                }
            }
            g.setColor(colour);
            // Drawn over the checker board, so a translucent colour lets the squares show through.
            g.fillRect(0, 0, w, h);
            g.setColor(Color.darkGray);
            g.drawRect(0, 0, w - 1, h - 1);
        }
    }
}
