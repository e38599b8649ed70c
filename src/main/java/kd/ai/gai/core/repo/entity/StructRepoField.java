/*
 * Holds one field definition of a structured repository as a plain serializable bean. It records
 * the field's display name, the data column it is stored in, the source field it comes from, its
 * data type, whether it gets vector and full-text indexes, and its position. Every property is a
 * bare getter and setter pair with no checks.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * A field of a structured repository.
 */
public class StructRepoField implements Serializable {
    /**
     * Kept at 1L. Changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private String name;
    /** Data column, datafieldNN. */
    private String fieldName;
    private String sourceFieldKey;
    private String dataType;
    /**
     * Boxed like fullIndex, so an unset flag reads null rather than false, and unboxing it in a
     * condition throws.
     */
    private Boolean embeddingIndex;
    private Boolean fullIndex;
    /**
     * Primitive, so an unset position reads 0.
     */
    private int seq;

    public StructRepoField() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getEmbeddingIndex() {
        return embeddingIndex;
    }

    public void setEmbeddingIndex(Boolean embeddingIndex) {
        this.embeddingIndex = embeddingIndex;
    }

    public Boolean getFullIndex() {
        return fullIndex;
    }

    public void setFullIndex(Boolean fullIndex) {
        this.fullIndex = fullIndex;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
