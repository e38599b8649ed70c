// Stand-in of the host platform API (kd.bos): string helpers (null-safe).
package kd.bos.util;

import java.security.SecureRandom;

public class StringUtils {
    private static final String WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotNull(String s) {
        return s != null;
    }

    /** s, or defaultValue when s is null. */
    public static String getStringValue(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    /** A random word of letters and digits. */
    public static String randomWord(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(WORD_CHARS.charAt(RANDOM.nextInt(WORD_CHARS.length())));
        }
        return sb.toString();
    }
}
