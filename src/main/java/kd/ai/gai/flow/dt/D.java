/*
 * Static helpers that turn loosely typed values, as they come from scripts or parsed JSON, into
 * Java primitives, text and Timestamp. i builds on l for values that are not numbers, and the
 * DataTypes narrowers call l, x and t. Each conversion checks the most specific runtime type first
 * and falls back to parsing the value's trimmed toString.
 */
package kd.ai.gai.flow.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Loose conversions of script and JSON values: s text, i int, l long, d double, x boolean,
 * t timestamp. Numbers in text form are accepted ("3", "3.0"); null gives 0, false or null.
 */
public final class D {
    private D() {
    }

    /**
     * Tried in order by t, and a pattern must consume the whole text. So "yyyy-MM-dd HH:mm:ss"
     * stops short of a ".SSS" suffix, that text is rejected, and the next pattern gets a turn.
     * Patterns without XXX read the text in the JVM's default time zone.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    public static String s(Object v) {
        if (v == null) {
            return null;
        }
        // toPlainString keeps a BigDecimal out of exponent form: one built from "1E+3" gives
        // "1000", not "1E+3".
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static int i(Object v) {
        // A Number is cut with intValue. Anything else goes through l and is then cast to int, so
        // values beyond the int range wrap.
        return v instanceof Number ? ((Number) v).intValue() : (int) l(v);
    }

    public static long l(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        // Whole numbers parse directly. A decimal text such as "3.7" fails there and is read by
        // BigDecimal, whose longValue drops the fraction to give 3. Text that is no number at all
        // throws NumberFormatException.
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }

    public static double d(Object v) {
        if (v == null) {
            return 0d;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1d : 0d;
        }
        String text = v.toString().trim();
        // Text that is not numeric lets Double.parseDouble throw NumberFormatException.
        return text.isEmpty() ? 0d : Double.parseDouble(text);
    }

    /** true, a non-zero number, or the text true/1/yes/y/on (any case). */
    public static boolean x(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Any non-zero value counts, including fractions such as 0.5.
            return ((Number) v).doubleValue() != 0d;
        }
        String text = v.toString().trim().toLowerCase();
        // Other text, including "2" or "false", gives false rather than an error.
        return "true".equals(text) || "1".equals(text) || "yes".equals(text) || "y".equals(text) || "on".equals(text);
    }

    /**
     * A Date, Calendar, epoch milliseconds (number or digits) or date text in one of the usual
     * patterns; null when the value cannot be read as a date.
     */
    public static Timestamp t(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Calendar) {
            return new Timestamp(((Calendar) v).getTimeInMillis());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Nine or more digits, with an optional minus, are taken as epoch milliseconds before any
        // pattern is tried. Shorter runs of digits fall through to the patterns.
        if (text.matches("-?\\d{9,}")) {
            return new Timestamp(Long.parseLong(text));
        }
        for (String pattern : DATE_PATTERNS) {
            // A fresh formatter for each attempt, since SimpleDateFormat keeps parse state and is
            // not safe to share between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range fields, such as a thirteenth month, instead of
            // rolling them over.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            // The parse must reach the end of the text; a pattern that matches only a prefix does
            // not count.
            if (date != null && pos.getIndex() == text.length()) {
                return new Timestamp(date.getTime());
            }
        }
        return null;
    }

    public static String format(Timestamp time, String pattern) {
        // Builds a new formatter on each call for the same thread reason; a null time gives null.
        return time == null ? null : new SimpleDateFormat(pattern).format(time);
    }
}
