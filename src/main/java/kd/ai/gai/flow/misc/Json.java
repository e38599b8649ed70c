/*
 * Keeps one date-time formatter per thread, so each thread formats and parses with its own
 * SimpleDateFormat instance.
 */
package kd.ai.gai.flow.misc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class Json {
    private Json() {
    }

    /** "yyyy-MM-dd HH:mm:ss", one formatter per thread since SimpleDateFormat is not thread-safe. */
    public static final ThreadLocal<DateFormat> DATE_TIME_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
}
