/*
 * Declares a single vector store, MILVUS, whose getValue gives the text "milvus".
 */
package kd.ai.gai.core.search.enums;

/**
 * Vector store of a repository schema.
 */
public enum VectorDbType {
    MILVUS("milvus");

    private final String value;

    VectorDbType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
