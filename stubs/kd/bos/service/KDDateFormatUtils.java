// Stand-in of the host platform API (kd.bos): the platform's date formats.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class KDDateFormatUtils {
    /** A new "yyyy-MM-dd HH:mm:ss" format (DateFormat is not thread-safe). */
    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
