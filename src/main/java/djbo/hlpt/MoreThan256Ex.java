package djbo.hlpt;

/**
 * Thrown when an image has more colours than a 256 colour format (GIF) can hold; the caller may then
 * offer to reduce the colours.
 */
final class MoreThan256Ex extends Exception {

    /**
     * Checked, so callers must catch or declare the too-many-colours case.
     */
    MoreThan256Ex(String message) {

        super(message);
    }
}
