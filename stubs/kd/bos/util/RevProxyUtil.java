// Stand-in of the host platform API (kd.bos): reverse-proxy url helpers.
package kd.bos.util;

public class RevProxyUtil {
    /** The character that starts the next url parameter: "?" when the url has no query yet, else "&". */
    public static String getHttpParamCollectFlag(String url) {
        if (url == null || url.indexOf('?') < 0) {
            return "?";
        }
        return url.endsWith("?") || url.endsWith("&") ? "" : "&";
    }
}
