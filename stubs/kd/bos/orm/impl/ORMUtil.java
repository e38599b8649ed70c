// Stand-in of the host platform API (kd.bos): helpers for like/full-text filter values.
package kd.bos.orm.impl;

import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.QFilterHint;

public class ORMUtil {
    private ORMUtil() {
    }

    /** Escapes the like wildcards % and _ (and the escape character) with escapeChar (default backslash). */
    public static String escapeChars(String value, String escapeChar) {
        if (value == null) {
            return null;
        }
        String e = escapeChar == null || escapeChar.isEmpty() ? "\\" : escapeChar;
        return value.replace(e, e + e).replace("%", e + "%").replace("_", e + "_");
    }

    public static boolean isFtlikeStartWith(QFilterHint hint) {
        return hint == QFilterHint.STARTWITH
                || (hint instanceof FTLikeHint && !hint.isAppendLeftPercent() && hint.isAppendRightPercent());
    }

    public static boolean isFtlikeContains(QFilterHint hint) {
        return hint == QFilterHint.CONTAINS
                || (hint instanceof FTLikeHint && hint.isAppendLeftPercent() && hint.isAppendRightPercent());
    }
}
