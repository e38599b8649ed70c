/*
 * Each constant pairs a fixed error code with a String.format pattern. create fills the pattern
 * and wraps code and message in a Failure, an unchecked exception that callers can throw directly.
 */
package kd.ai.gai.flow.err;

/**
 * Errors raised by the flow engine and its helpers. create(args) fills the message pattern.
 */
public enum CommonError {
    LOCK_TIMEOUT("flow.lock.timeout", "could not get the lock within %s ms: %s");

    private final String code;
    private final String pattern;

    CommonError(String code, String pattern) {
        this.code = code;
        this.pattern = pattern;
    }

    public Failure create(String... args) {
        // The cast spreads the arguments over the pattern's %s slots: LOCK_TIMEOUT.create("500",
        // "order") gives "could not get the lock within 500 ms: order".
        return new Failure(code, String.format(pattern, (Object[]) args));
    }

    /** The thrown form of a CommonError; getCode() names the error. */
    public static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
