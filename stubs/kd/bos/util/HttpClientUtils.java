// Stand-in of the host platform API (kd.bos): plain HTTP calls (java.net) returning the response body.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import org.apache.commons.io.IOUtils;

public class HttpClientUtils {
    private static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
    private static final int DEFAULT_READ_TIMEOUT = 60_000;

    /** GET with the params appended to the query. */
    public static String get(String url, Map<String, ?> header, Map<String, ?> params) {
        return get(url, header, params, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String get(String url, Map<String, ?> header, Map<String, ?> params, int connectTimeout, int readTimeout) {
        try {
            return send("GET", withQuery(url, params), header, null, null, connectTimeout, readTimeout);
        } catch (IOException e) {
            throw new KDException(new ErrorCode("http.get", "HTTP GET %s failed: %s"), url, e.getMessage(), e);
        }
    }

    /** POST of the body as an application/x-www-form-urlencoded form. */
    public static String post(String url, Map<String, ?> header, Map<String, ?> body) throws IOException {
        byte[] data = formEncode(body).getBytes(StandardCharsets.UTF_8);
        return send("POST", url, header, "application/x-www-form-urlencoded; charset=UTF-8", data,
                DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /** POST of the body as application/json. */
    public static String postAppJson(String url, Map<String, ?> header, Map<String, ?> body) throws IOException {
        byte[] data = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        return send("POST", url, header, "application/json; charset=UTF-8", data, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /** POST of the entities as multipart/form-data (text fields and file parts). */
    public static String postFormData(String url, Map<String, ?> header, List<FormDataEntity> entities, int connectTimeout,
                                      int readTimeout) throws IOException {
        String boundary = "----stand-in-" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (FormDataEntity e : entities) {
            body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (e.value instanceof InputStream) {
                String fileName = e.fileName == null ? e.name : String.valueOf(e.fileName);
                body.write(("Content-Disposition: form-data; name=\"" + e.name + "\"; filename=\"" + fileName + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                IOUtils.copy((InputStream) e.value, body);
            } else {
                body.write(("Content-Disposition: form-data; name=\"" + e.name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(String.valueOf(e.value == null ? "" : e.value).getBytes(StandardCharsets.UTF_8));
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", url, header, "multipart/form-data; boundary=" + boundary, body.toByteArray(), connectTimeout,
                readTimeout);
    }

    /** A part of a multipart form: a text value, or a stream with a file name. */
    public static class FormDataEntity {
        private final String name;
        private final Object value;
        private final Object fileName;

        public FormDataEntity(String name, Object value) {
            this(name, value, null);
        }

        public FormDataEntity(String name, Object value, Object fileName) {
            this.name = name;
            this.value = value;
            this.fileName = fileName;
        }
    }

    /** Sends the request; a status >= 400 fails with the status and the body the server gave. */
    private static String send(String method, String url, Map<String, ?> header, String contentType, byte[] body,
                               int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            con.setConnectTimeout(connectTimeout > 0 ? connectTimeout : DEFAULT_CONNECT_TIMEOUT);
            con.setReadTimeout(readTimeout > 0 ? readTimeout : DEFAULT_READ_TIMEOUT);
            if (contentType != null) {
                con.setRequestProperty("Content-Type", contentType);
            }
            if (header != null) {
                for (Map.Entry<String, ?> h : header.entrySet()) {
                    if (h.getKey() != null && h.getValue() != null) {
                        con.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
                    }
                }
            }
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream i = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    IOUtils.copy(i, buf);
                    text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + text);
            }
            return text;
        } finally {
            con.disconnect();
        }
    }

    private static String withQuery(String url, Map<String, ?> params) {
        String query = formEncode(params);
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : url.endsWith("&") || url.endsWith("?") ? "" : "&") + query;
    }

    private static String formEncode(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> p : params.entrySet()) {
                if (p.getKey() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(p.getKey())).append('=').append(encode(p.getValue() == null ? "" : String.valueOf(p.getValue())));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

}
