/*
 * Holds the outcome of a rerank call. The two-argument constructor builds an error result, the
 * four-argument one builds a full result, and setters allow later changes.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.dto.RerankChunk;

/**
 * Result of a rerank call: the service error code and message, and on success the reranked chunks.
 */
public class ResultRerank {
    private String errorCode;
    private String message;
    private List<RerankChunk> data;
    /**
     * id is set only by the four-argument constructor or setId. The error constructor leaves it
     * null.
     */
    private String id;

    public ResultRerank() {
    }

    /**
     * data stays null here, so readers must check for null before iterating the chunks.
     */
    public ResultRerank(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ResultRerank(String errorCode, String message, List<RerankChunk> data, String id) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
        this.id = id;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<RerankChunk> getData() {
        return data;
    }

    public void setData(List<RerankChunk> data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
