// Stand-in of the host platform API (kd.bos): urls of the (local) host, from setting host.url.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.session.SystemPropertyUtils;

public class UrlService {
    /** The host's base url without a trailing slash, e.g. http://localhost:8080/ierp. */
    public static String getDomainContextUrl() {
        String url = SystemPropertyUtils.getProperty("host.url", "http://localhost:8080/ierp");
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + encode(path);
    }

    /** A full image url: an http(s) url stays as is, a stored path becomes a download url. */
    public static String getImageFullUrl(String path) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + encode(path);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
