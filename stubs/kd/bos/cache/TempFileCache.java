// Stand-in of the host platform API (kd.bos): temp files with a timeout, stored on local disk under <file.root>/tempfile and addressed by a relative download url.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.session.SystemPropertyUtils;

public class TempFileCache implements TempFileCacheDownloadable {
    static final String CONFIG_KEY = "tempfile";
    /** id -> {file name, expiry millis} */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Stores the stream for timeoutSeconds; returns "tempfile/download.do?configKey=tempfile&id=..." (relative to the context path). */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        try {
            File dir = dir();
            Files.createDirectories(dir.toPath());
            Files.copy(in, new File(dir, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("temp file " + name + " could not be stored", e);
        }
        long expiry = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        files.put(id, new Object[]{name, expiry});
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** Whether the temp file of the url (or id) exists and has not timed out. */
    public boolean exists(String url) {
        String id = idOf(url);
        return id != null && live(id) != null;
    }

    public InputStream getInputStream(String url) {
        return open(idOf(url), url);
    }

    @Override
    public Content get(String configKey, String id) {
        Object[] meta = id == null ? null : live(id);
        return new Content(meta == null ? null : (String) meta[0], open(id, id));
    }

    private InputStream open(String id, String what) {
        if (id == null || live(id) == null) {
            throw new KDException(BosErrorCode.downloadFailed, "temp file not found: " + what);
        }
        try {
            return new FileInputStream(new File(dir(), id));
        } catch (IOException e) {
            throw new KDException(BosErrorCode.downloadFailed, e);
        }
    }

    private Object[] live(String id) {
        Object[] meta = files.get(id);
        if (meta != null && System.currentTimeMillis() > (Long) meta[1]) {
            files.remove(id);
            new File(dir(), id).delete();
            return null;
        }
        return meta;
    }

    /** The id query parameter of a url, or the argument itself when it is a bare id. */
    private static String idOf(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url.startsWith("tempfile-") ? url : null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "id".equals(pair.substring(0, eq))) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name());
                } catch (IOException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static File dir() {
        String root = SystemPropertyUtils.getProperty("file.root",
                new File(System.getProperty("java.io.tmpdir"), "kd-host-files").getPath());
        return new File(root, "tempfile");
    }
}
