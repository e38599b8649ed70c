/*
 * Turns a multipart/form-data body held as one string into an ordered map from field name to
 * FormDataEntity. All parsing happens in the constructor, so getParameters only hands back the
 * finished map. The first line fixes the boundary, and the text is cut at every copy of it. Each
 * part is split into header and content at its first blank line, and parts whose header carries no
 * name are dropped. A part with a filename becomes a stream-backed entity; any other becomes a
 * text entity.
 */
package kd.ai.gai.core.agent.tool.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.agent.tool.model.FormDataEntity;

/**
 * Parses a multipart/form-data body given as text: the first line is the boundary ("--..."), each part has its
 * Content-Disposition (name, and filename for a file) and headers, a blank line, then its content.
 */
public class MultiPartStringParser {

    /**
     * The leading semicolon or space keeps this from matching the name inside filename="...".
     */
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Map<String, FormDataEntity> parameters = new LinkedHashMap<>();

    public MultiPartStringParser(String body) {
        // Normalising CRLF lets the header/content split look only for "\n\n".
        String text = body.replace("\r\n", "\n");
        int eol = text.indexOf('\n');
        String boundary = (eol < 0 ? text : text.substring(0, eol)).trim();
        if (!boundary.startsWith("--")) {
            throw new IllegalArgumentException("multipart body does not start with a boundary line");
        }
        // Quoting makes regex characters in the boundary literal. The closing "--b--" leaves a
        // part starting with "--", and text before the first boundary leaves an empty part; both
        // are skipped below.
        for (String part : text.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\n\n");
            if (part.trim().isEmpty() || part.startsWith("--") || headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 2);
            if (content.endsWith("\n")) {
                content = content.substring(0, content.length() - 1);
            }
            Matcher name = NAME.matcher(head);
            if (!name.find()) {
                continue;
            }
            Matcher fileName = FILE_NAME.matcher(head);
            // A repeated name replaces the earlier value but keeps its first insertion position in
            // the LinkedHashMap. File content is stored as the UTF-8 bytes of the text.
            parameters.put(name.group(1), fileName.find()
                    ? new FormDataEntity(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), fileName.group(1))
                    : new FormDataEntity(content));
        }
    }

    public Map<String, FormDataEntity> getParameters() {
        return parameters;
    }
}
