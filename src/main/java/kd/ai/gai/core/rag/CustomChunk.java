/*
 * A Lombok @Data bean that fastjson fills through the generated setters; a key with no matching
 * property is ignored.
 */
package kd.ai.gai.core.rag;

import lombok.Data;

/**
 * One line of a custom chunk file (a JSON object per line), read with fastjson: the chunk text and
 * the business id, title, url and source it is cited with.
 */
@Data
public class CustomChunk {
    private Long businessId;
    private String title;
    private String url;
    private String source;
    private String chunk;
}
