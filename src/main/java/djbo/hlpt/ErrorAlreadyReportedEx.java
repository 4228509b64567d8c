package djbo.hlpt;

/**
 * Wraps an error that has already been shown to the user, so the handlers further up stop without
 * showing it a second time.
 */
final class ErrorAlreadyReportedEx extends RuntimeException {

    ErrorAlreadyReportedEx(Throwable cause) {
        // The message is the cause's toString; a null cause leaves the message null too.
        super(cause == null ? null : cause.toString(), cause);
    }
}
