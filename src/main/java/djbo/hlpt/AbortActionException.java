package djbo.hlpt;

/**
 * Thrown by a tool when the user cancelled what it was asked to do (for example a cut or copy of
 * the tool's work), so the caller does nothing further.
 */
final class AbortActionException extends Exception {

    /**
     * Carries no message, so getMessage returns null.
     */
    AbortActionException() {
        super();
    }

    AbortActionException(String message) {
        super(message);
    }
}
