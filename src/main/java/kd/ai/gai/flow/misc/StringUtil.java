/*
 * Null-tolerant emptiness check; a string of only spaces counts as not empty.
 */
package kd.ai.gai.flow.misc;

public final class StringUtil {
    private StringUtil() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
