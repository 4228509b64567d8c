package djbo.hlpt;

/**
 * Thrown when an image with more than black and white is to be written in a two colour format
 * (WBMP); the caller may then offer to save it in black and white.
 */
final class NotBlackAndWhiteEx extends Exception {

    /**
     * The message is handed to Exception unchanged; no cause is kept.
     */
    NotBlackAndWhiteEx(String message) {

        super(message);
    }
}
