/*
 * Low-priority daemon thread, started by its own constructor. Every 200 ms it advances each layer
 * that the canvas reports as animatable, and it repaints the canvas when any frame changed. With
 * animation disabled or no animatable layers, it sleeps until wake, setEnabled or shutdown
 * interrupts it. Any exception, the interrupt included, is caught and the loop begins its next
 * pass.
 */
package djbo.hlpt;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

final class Animator extends Thread {
    private boolean running;

    private volatile boolean enabled;

    private ImCanv canvas;

    private volatile boolean sleeping;

    Animator(final boolean enabled, final ImCanv canvas) {
        this.canvas = canvas;
        this.setPriority(Thread.MIN_PRIORITY);
        this.setDaemon(true);
        this.enabled = enabled;
        this.start();
    }

    final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        this.wake();
    }

    final void wake() {
        // Interrupts only a thread in or entering the long sleep, so an ordinary 200 ms pause is
        // not cut short.
        if (this.enabled && this.sleeping) {
            this.interrupt();
        }
    }

    final void shutdown() {
        this.running = false;
        if (this.isAlive()) {
            this.interrupt();
        }
    }

    @Override
    public final void run() {
        this.running = true;
        // The identity check keeps the loop from running when run is called directly on some other
        // thread.
        while (this.running && Thread.currentThread() == this) {
            try {
                Thread.sleep(200);
                // Set before the layers and the flag are read, so a wake from here on interrupts
                // the long sleep below or makes it end at once.
                this.sleeping = true;
                List layerList = this.canvas.getAnimatables();
                if (!this.enabled || layerList.isEmpty()) {
                    layerList = null;
                    Thread.sleep(Long.MAX_VALUE);
                }
                this.sleeping = false;
                // While the canvas is busy no frame advances; the pass is retried after the next
                // 200 ms.
                if (!this.canvas.busy) {
                    boolean changed = false;
                    final Iterator i = layerList.iterator();
                    while (i.hasNext()) {
                        // Layers are held weakly; an entry whose layer was collected yields null
                        // and is skipped.
                        final WeakReference ref = (WeakReference) i.next();
                        final Animatable animLayer = (Animatable) ref.get();
                        if (animLayer != null && animLayer.advanceFrame()) {
                            changed = true;
                        }
                    }
                    if (changed) {
                        this.canvas.repaint();
                    }
                }
            } catch (Exception e) {
                this.sleeping = false;
            }
        }
    }
}
