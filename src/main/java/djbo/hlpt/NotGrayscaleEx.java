package djbo.hlpt;

/**
 * Thrown when an image in colour is to be written in a grey-only format (PGM); the caller may then
 * offer to save it in grey.
 */
final class NotGrayscaleEx extends Exception {

    /**
     * The message is handed to Exception unchanged; no cause is kept.
     */
    NotGrayscaleEx(String message) {

        super(message);
    }
}
