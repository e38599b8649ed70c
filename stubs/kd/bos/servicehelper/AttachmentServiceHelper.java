// Stand-in of the host platform API (kd.bos): attachment rows of bills (form, pk, attachment panel), kept in JVM memory; the files are in the attachment FileService.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ROWS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, Object>> BY_PK = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_PK = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * Adds attachment rows to the bill. Each map gives at least name and url (the stored file path);
     * the row gets attPkId (Long), a download url, previewurl, type (extension) and size (Long).
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> rows = ROWS.computeIfAbsent(key(formId, pkId, attachKey), k -> new CopyOnWriteArrayList<>());
        for (Map<String, Object> given : attachments) {
            Map<String, Object> row = new LinkedHashMap<>(given);
            long attPk = NEXT_PK.incrementAndGet();
            String name = given.get("name") == null ? null : String.valueOf(given.get("name"));
            String url = given.get("url") == null ? null : String.valueOf(given.get("url"));
            boolean stored = url != null && !url.startsWith("http://") && !url.startsWith("https://");
            row.put("attPkId", attPk);
            row.put("resourcePath", stored ? url : null);
            if (stored) {
                row.put("url", UrlService.getImageFullUrl(url));
                row.putIfAbsent("previewurl", UrlService.getAttachmentPreviewUrl(url));
            }
            if (!row.containsKey("type") && name != null && name.lastIndexOf('.') >= 0) {
                row.put("type", name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            }
            Object size = given.get("size");
            row.put("size", size instanceof Number ? ((Number) size).longValue() : 0L);
            row.put("entityNum", formId);
            row.put("billPkId", pkId);
            rows.add(row);
            BY_PK.put(attPk, row);
        }
    }

    /** Copies of the bill's attachment rows (empty when it has none). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        List<Map<String, Object>> rows = ROWS.get(key(formId, pkId, attachKey));
        List<Map<String, Object>> copies = new ArrayList<>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                copies.add(new HashMap<>(row));
            }
        }
        return copies;
    }

    /** The attachment of the pk (Long or its text), or null when there is none. */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        if (attPk == null) {
            return null;
        }
        Map<String, Object> row;
        try {
            row = BY_PK.get(Long.valueOf(String.valueOf(attPk).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        if (row == null) {
            return null;
        }
        return new AttachmentDto((String) row.get("name"), (String) row.get("resourcePath"));
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }
}
