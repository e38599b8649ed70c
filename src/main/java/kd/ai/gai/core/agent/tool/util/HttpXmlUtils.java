/*
 * Wraps HttpURLConnection for outgoing calls. Every public method picks an HTTP method, a content
 * type and the body bytes and passes them to send. send sets timeouts and headers, writes the
 * body, reads the answer as UTF-8 and always disconnects. Form bodies are URL-encoded from a map,
 * text bodies go as UTF-8, and null text becomes an empty body. A status of 400 or above is thrown
 * as an IOException carrying the status, URL and error text, so callers see server errors as
 * exceptions.
 */
package kd.ai.gai.core.agent.tool.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.apache.commons.io.IOUtils;

/**
 * HTTP calls of the tools and web actions: POST, PUT and DELETE with a form, JSON, XML or octet-stream body.
 * Each call answers the response body; a status of 400 or more fails with the status and the body the server gave.
 */
public final class HttpXmlUtils {

    /**
     * Used when a caller passes a timeout of zero or less, and by the short put: 10 seconds to
     * connect and 60 to read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final String XML = "application/xml; charset=UTF-8";

    private HttpXmlUtils() {
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> form, int connectionTimeout,
                              int readTimeout) throws IOException {
        // The map is form-encoded: a map holding a=1 and b="x y" gives a=1&b=x+y, with pairs in
        // the map's iteration order.
        return send("POST", url, headers, FORM, utf8(formEncode(form)), connectionTimeout, readTimeout);
    }

    public static String postApplicationJSON(String url, Map<String, String> headers, String body, int connectionTimeout,
                                             int readTimeout) throws IOException {
        return send("POST", url, headers, JSON_TYPE, utf8(body), connectionTimeout, readTimeout);
    }

    public static String postXmlRequest(String url, Map<String, String> headers, String body, int connectionTimeout,
                                        int readTimeout) throws IOException {
        return send("POST", url, headers, XML, utf8(body), connectionTimeout, readTimeout);
    }

    public static String postOctStreamRequest(String url, Map<String, String> headers, byte[] body, int connectionTimeout,
                                              int readTimeout) throws IOException {
        // The bytes go out as given, with no charset conversion.
        return send("POST", url, headers, "application/octet-stream", body, connectionTimeout, readTimeout);
    }

    public static String put(String url, Map<String, String> headers, Map<String, Object> form) throws IOException {
        // Same as the full put, with the default timeouts.
        return put(url, headers, form, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String put(String url, Map<String, String> headers, Map<String, Object> form, int connectionTimeout,
                             int readTimeout) throws IOException {
        return send("PUT", url, headers, FORM, utf8(formEncode(form)), connectionTimeout, readTimeout);
    }

    public static String putApplicationJSON(String url, Map<String, String> headers, String body, int connectionTimeout,
                                            int readTimeout) throws IOException {
        return send("PUT", url, headers, JSON_TYPE, utf8(body), connectionTimeout, readTimeout);
    }

    public static String putXmlRequest(String url, Map<String, String> headers, String body, int connectionTimeout,
                                       int readTimeout) throws IOException {
        return send("PUT", url, headers, XML, utf8(body), connectionTimeout, readTimeout);
    }

    /** DELETE; a non-empty body map goes as JSON. */
    public static String delete(String url, Map<String, String> headers, Map<String, Object> body, int connectionTimeout,
                                int readTimeout) throws IOException {
        // A null or empty map sends no body and no Content-Type, so the DELETE carries only
        // headers; otherwise fastjson serializes the map.
        byte[] data = body == null || body.isEmpty() ? null : utf8(JSON.toJSONString(body));
        return send("DELETE", url, headers, data == null ? null : JSON_TYPE, data, connectionTimeout, readTimeout);
    }

    private static String send(String method, String url, Map<String, String> headers, String contentType, byte[] body,
                               int connectionTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            // Non-positive timeouts fall back to the defaults, so 0 never means waiting forever
            // here.
            con.setConnectTimeout(connectionTimeout > 0 ? connectionTimeout : DEFAULT_CONNECTION_TIMEOUT);
            con.setReadTimeout(readTimeout > 0 ? readTimeout : DEFAULT_READ_TIMEOUT);
            // Set before the caller's headers, so a Content-Type among those headers replaces it.
            if (contentType != null) {
                con.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Entries with a null key or a null value are skipped.
                    if (h.getKey() != null && h.getValue() != null) {
                        con.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            // Output is enabled only when there is a body; the stream is closed before
            // getResponseCode, which completes the request.
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = con.getResponseCode();
            // Error statuses arrive on the error stream and others on the input stream; the error
            // text is read first so the exception can carry the server's body.
            String text = read(status >= 400 ? con.getErrorStream() : con.getInputStream());
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + text);
            }
            return text;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can answer null when the server sent no error body; the text is then
        // empty.
        if (in == null) {
            return "";
        }
        try (InputStream i = in) {
            return IOUtils.toString(i, StandardCharsets.UTF_8);
        }
    }

    private static byte[] utf8(String s) {
        // Null text becomes a zero-length body, so a POST still writes a body and sends its
        // Content-Type.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static String formEncode(Map<String, Object> form) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (form != null) {
            for (Map.Entry<String, Object> p : form.entrySet()) {
                // Pairs with a null key are dropped, while a null value is sent as an empty value,
                // e.g. "key=".
                if (p.getKey() == null) {
                    continue;
                }
                // The ampersand goes before every pair but the first, so the text has no leading
                // or trailing separator.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Key and value are both UTF-8 URL-encoded, and non-string values go through
                // String.valueOf first.
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : String.valueOf(p.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
