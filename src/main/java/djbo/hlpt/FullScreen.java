/*
 * Full-screen viewer that shows the owner canvas's working image in a modal, undecorated dialog
 * sized to the screen. paint scales the image to fit, centres it on black and draws the visible
 * overlays on top in image coordinates. A key press hides and disposes the dialog. The first mouse
 * press hides it and queues the dispose on the event queue, and firstClick stops later presses
 * from queueing more.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JDialog;

/**
 * Displays image full screen
 *
 */

final class FullScreen extends JDialog {

    private HFrm owner;

    private Dimension screenSize;

    /**
     * Guards the mouse handler so that only the first press schedules a dispose.
     */
    private boolean firstClick = true;

    /**
     * Lets the anonymous listeners reach the dialog, where this would mean the listener.
     */
    private FullScreen self;


    /** 
     * Creates a new instance 
     * 
     */
    FullScreen(final HFrm owner) {
        super(owner, true);
        setUndecorated(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.owner = owner;
        this.self = this;

        addMouseListener(new MouseAdapter() {
            public void mousePressed(final MouseEvent e) {
                if (firstClick) {
                    firstClick = false;
                    self.setVisible(false);

                    // The dialog is hidden at once, and the queued task sleeps 1000 ms before
                    // disposing it.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } 
                            catch (InterruptedException ex) {
                                // We don't need to do anything
                            }
                            self.dispose();
                        }
                    });
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent e) {
                self.setVisible(false);
                self.dispose();
            }
        });

        // The screen size is read once here and used by every paint.
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(screenSize);
        toFront();
        // As the dialog is modal, this call does not return until the dialog is hidden.
        setVisible(true);
    }

	/**
	 * Draws the canvas image scaled and centred on a black background,
	 * followed by any visible overlays.
	 */
    public final void paint(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g;
        final BufferedImage image = owner.canvas.getWorkingImage();

		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        double scaleX, scaleY, scale;
        int scaledW, scaledH;
        int x, y;
        final int imgW = image.getWidth();
        final int imgH = image.getHeight();

        //work out the scale
        scaleX = (1.0 * screenSize.width) / imgW;
        scaleY = (1.0 * screenSize.height) / imgH;

        // The smaller ratio fits the whole image: for a 1920x1080 screen and an 800x600 image, 2.4
        // and 1.8 give 1.8.
        scale = scaleX < scaleY ? scaleX : scaleY;

        //calculate scaled image dimensions
        scaledW = (int) Math.floor(imgW * scale);
        // Floor keeps the scaled size inside the screen; in the example it is 1440x1080.
        scaledH = (int) Math.floor(imgH * scale);

        // Centring offsets; in the example x is 240 and y is 0.
        x = (screenSize.width - scaledW) / 2;
        y = (screenSize.height - scaledH) / 2;

        //draw black background
        g2.setColor(Color.black);
        g2.fillRect(0, 0, screenSize.width, screenSize.height);
        //draw scaled image
        g2.translate(x, y);

        if (scale != 0.0) {
            g2.scale(scale, scale);
        }
        // Drawn after translate and scale, so the image is placed at (0,0) in its own pixel
        // coordinates.
        g2.drawImage(image, 0, 0, null);


        //draw current overlays
        List ovrls = owner.canvas.getOverlays();

        if (ovrls != null) {
            GraphOvrl ovl;

            for (int i = 0; i < ovrls.size(); i++) {
                ovl = (GraphOvrl) ovrls.get(i);
                // Hidden overlays are skipped; the rest paint with the same translate and scale as
                // the image.
                if (!ovl.isHidden()) {
                    ovl.paintOverlayImage(g2, image);
                }
            }

            // drawOverlays is called once after the loop, and only when the overlay list is not
            // null.
            owner.canvas.drawOverlays(g2);
        }
    }

}
