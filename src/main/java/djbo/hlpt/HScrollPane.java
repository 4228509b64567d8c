package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * The scroll pane around the canvas. It sizes the canvas to the image at the zoom level, so the
 * scroll bars cover the whole zoomed image.
 */
final class HScrollPane extends JScrollPane {

    private final ImCanv canvas;

    HScrollPane(ImCanv canvas) {
        super(canvas);
        this.canvas = canvas;
        setBorder(BorderFactory.createEmptyBorder());
        getViewport().setBackground(Color.gray);
        // 16 screen pixels per arrow click or wheel step.
        getHorizontalScrollBar().setUnitIncrement(16);
        getVerticalScrollBar().setUnitIncrement(16);
        setWheelScrollingEnabled(true);
    }

    /**
     * Sizes the canvas to width x height at the zoom. Example: 640 x 480 at 1.5 gives 960 x 720.
     */
    final void setImageSize(int width, int height, float zoom) {
        // Rounded up so a partly shown last pixel still fits: 101 at 1.5 gives 152, not 151.
        Dimension size = new Dimension((int)Math.ceil(width * zoom), (int)Math.ceil(height * zoom));
        canvas.setPreferredSize(size);
        refreshView();
    }

    /**
     * Lays the canvas out again (after its size or the window's size changed) and redraws it.
     */
    final void refreshView() {
        // A new preferred size only takes effect after revalidation; each level is revalidated so
        // the scroll bars follow it.
        canvas.revalidate();
        getViewport().revalidate();
        revalidate();
        repaint();
    }
}
