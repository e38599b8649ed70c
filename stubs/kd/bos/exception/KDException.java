// Stand-in of the host platform API (kd.bos): a platform exception carrying an ErrorCode and the formatted message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    /** A plain message: the error code has an empty code (callers then use their own). */
    public KDException(String message) {
        this(message, null);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    /** A Throwable among args becomes the cause (and still fills a placeholder). */
    public KDException(ErrorCode errorCode, Object... args) {
        this(findCause(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(ErrorCode.format(errorCode == null ? null : errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    static Throwable findCause(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String code = errorCode == null ? null : errorCode.getCode();
        return getClass().getName() + (code == null || code.isEmpty() ? "" : " [" + code + "]") + ": " + getMessage();
    }
}
