// Stand-in of the recognition service (ai/cvp, another application of the product, outside this code): what its stand-in
// "recognises" in a file — no pictures are read; a text or PDF file's lines "key: value" become fields and its
// '|'-separated line runs become tables.
package kd.ai.cvp.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import standin.webapi.DocText;

final class OcrFile {
    /** fields in file order */
    final Map<String, String> fields = new LinkedHashMap<>();
    /** table name (table1, table2, ...) -> rows, the first row the headers */
    final Map<String, List<List<String>>> tables = new LinkedHashMap<>();
    /** the pages' text */
    final List<String> pages;

    private OcrFile(List<String> pages) {
        this.pages = pages;
        StringBuilder loose = new StringBuilder();
        for (String page : pages) {
            for (DocText.Block b : DocText.blocks(page)) {
                if ("table".equals(b.type)) {
                    tables.put("table" + (tables.size() + 1), DocText.tableRows(b.text));
                    continue;
                }
                for (String line : b.text.split("\n")) {
                    int colon = firstColon(line);
                    if (colon > 0 && colon <= 40) {
                        fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    } else {
                        loose.append(loose.length() > 0 ? "\n" : "").append(line.trim());
                    }
                }
            }
        }
        if (loose.length() > 0 && !fields.containsKey("content")) {
            fields.put("content", loose.toString());
        }
    }

    /** Reads the file of the attachment store (or the temp file cache); IllegalArgumentException when it is missing or unreadable. */
    static OcrFile read(String fileUrl) {
        return new OcrFile(DocText.pages(bytes(fileUrl)));
    }

    static byte[] bytes(String fileUrl) {
        if (fileUrl == null || fileUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("fileUrl is empty");
        }
        FileService files = FileServiceFactory.getAttachmentFileService();
        TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            if (files.exists(fileUrl)) {
                try (InputStream in = files.getInputStream(fileUrl)) {
                    return IOUtils.toByteArray(in);
                }
            }
            if (temp.exists(fileUrl)) {
                try (InputStream in = temp.getInputStream(fileUrl)) {
                    return IOUtils.toByteArray(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("the file " + fileUrl + " cannot be read: " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("the file " + fileUrl + " does not exist");
    }

    /** The rows of a table as header -> cell maps. */
    static List<Map<String, String>> rowMaps(List<List<String>> rows) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int r = 1; r < rows.size(); r++) {
            Map<String, String> m = new LinkedHashMap<>();
            for (int c = 0; c < rows.get(0).size(); c++) {
                m.put(rows.get(0).get(c), c < rows.get(r).size() ? rows.get(r).get(c) : "");
            }
            out.add(m);
        }
        return out;
    }

    private static int firstColon(String line) {
        int a = line.indexOf(':');
        int b = line.indexOf('：');
        return a < 0 ? b : b < 0 ? a : Math.min(a, b);
    }
}
