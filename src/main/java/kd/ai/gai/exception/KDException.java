/*
 * Builds its message from the ErrorCode template and arguments at construction and keeps the
 * ErrorCode so callers can read the code.
 */
package kd.ai.gai.exception;

/**
 * Runtime exception of the gai plug-in carrying an ErrorCode. It is not a platform KDException, so
 * callers catch both kinds side by side.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    /**
     * The message is the error code's message with its %s placeholders filled by args.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        // Delegates with a null cause.
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        // A null errorCode gives both a null message and a null getErrorCode.
        super(format(errorCode == null ? null : errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(String message, Object... args) {
        // Without args the template is kept verbatim, so a bare % in it is never parsed.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
