// Stand-in of the host platform API (kd.bos): argument checks.
package kd.bos.orm.util;

public class Assert {
    private Assert() {
    }

    /** Fails with the message when the value is null (or an empty string). */
    public static void notNull(Object value, String message) {
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            throw new IllegalArgumentException(message);
        }
    }
}
