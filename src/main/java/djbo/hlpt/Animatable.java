package djbo.hlpt;

/**
 * An overlay that moves on its own (marching ants, blinking markers). The canvas's Animator calls
 * advanceFrame about every 200 ms while animation is on.
 */
interface Animatable {

    /**
     * Moves on to the next frame.
     *
     * @return true when the look changed and the canvas must be redrawn
     */
    boolean advanceFrame();
}
