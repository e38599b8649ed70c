/*
 * A serializable bean whose @Data equals and hashCode cover all three fields, which is what
 * distinct() relies on. relevanceScore is boxed and stays null until set, for example after the
 * two-argument constructor.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A text sent to a reranker and its score. Equal chunks (same id, text and score) are merged by
 * distinct().
 */
@Data
@NoArgsConstructor
public class RerankChunk implements Serializable {
    private static final long serialVersionUID = 1L;

    private String chunkId;
    private String chunk;
    private Float relevanceScore;

    public RerankChunk(String chunkId, String chunk) {
        this.chunkId = chunkId;
        this.chunk = chunk;
    }
}
