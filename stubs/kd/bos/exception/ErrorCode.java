// Stand-in of the host platform API (kd.bos): an error code with its (possibly %s-templated) message; equal by code.
package kd.bos.exception;

import java.io.Serializable;
import java.util.Objects;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String code;
    private String message;

    /** For readers that fill a bean through its setters (a cached Result parsed back with fastjson). */
    public ErrorCode() {
    }

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }

    /** The message with its %s (or {0}) placeholders filled by args; the message unchanged without args. */
    static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            if (message.contains("{0}")) {
                return java.text.MessageFormat.format(message.replace("'", "''"), args);
            }
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
