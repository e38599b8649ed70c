/*
 * Immutable pair of a code and a message template, from which the gai KDException builds its
 * message. toString joins them as code, colon and message, e.g. "E001: not found".
 */
package kd.ai.gai.exception;

import java.io.Serializable;

/**
 * An error code of the gai exception with its message; the message may hold %s placeholders.
 */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;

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

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
