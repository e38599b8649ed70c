/*
 * A serializable pair whose field name doc_id keeps its underscore, so the serialized key matches.
 * Lombok names its accessors getDoc_id and setDoc_id.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A chunk as handed to the model: the prompts describe the JSON keys doc_id and content, and
 * cited doc_ids map back to chunk ids.
 */
@Getter
@Setter
public class Chunks4LLMItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long doc_id;
    private String content;

    public Chunks4LLMItem() {
    }

    /**
     * chunkId becomes doc_id and chunk becomes content. A null chunkId is allowed because the
     * field is a Long.
     */
    public Chunks4LLMItem(Long chunkId, String chunk) {
        this.doc_id = chunkId;
        this.content = chunk;
    }
}
