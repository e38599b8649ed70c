// Stand-in of the host platform API (kd.bos): string helpers (null-safe).
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** null or an empty text (toString) counts as empty. */
    public static boolean isNotEmpty(Object o) {
        return o != null && !o.toString().isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean endsWith(String s, String suffix) {
        return s == null ? suffix == null : suffix != null && s.endsWith(suffix);
    }

    /** -1 when either is null. */
    public static int indexOf(String s, String part) {
        return s == null || part == null ? -1 : s.indexOf(part);
    }

    /** Digits only (not empty). */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String replace(String s, String search, String replacement) {
        if (isEmpty(s) || isEmpty(search) || replacement == null) {
            return s;
        }
        return s.replace(search, replacement);
    }

    /** The text after the last separator; "" when there is none. */
    public static String substringAfterLast(String s, String separator) {
        if (isEmpty(s)) {
            return s;
        }
        if (isEmpty(separator)) {
            return "";
        }
        int at = s.lastIndexOf(separator);
        return at < 0 || at == s.length() - separator.length() ? "" : s.substring(at + separator.length());
    }
}
