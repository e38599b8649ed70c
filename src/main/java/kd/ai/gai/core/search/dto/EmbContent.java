/*
 * Serializable record of one field's text for a data item, together with its embedding vector. It
 * can be filled through setters, the five-argument constructor or the nested builder. Every path
 * stores the given references as they are, and no method copies or validates them.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 结构化数据。
 */
public class EmbContent implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize after recompiling. Changing
     * this value makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = -4645876731336080383L;

    /**
     * 唯一标识数据ID
     */
    private String dataId;

    /**
     * 唯一标识字段Key
     */
    private String fieldKey;

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 字符串文本
     */
    private String content;

    /**
     * 向量数据
     */
    private List<Float> vectors;

    public EmbContent() {
    }

    public EmbContent(String dataId, String fieldKey, String fieldName, String content, List<Float> vectors) {
        this.dataId = dataId;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.content = content;
        this.vectors = vectors;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Float> getVectors() {
        return vectors;
    }

    /**
     * Serializing an instance needs this list to be serializable, as ArrayList is. A list that is
     * not serializable makes writeObject throw NotSerializableException.
     */
    public void setVectors(List<Float> vectors) {
        this.vectors = vectors;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        return "StructuredContent{" +
                "dataId='" + dataId + '\'' +
                ", fieldKey='" + fieldKey + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", content='" + content + '\'' +
                ", vectors=" + vectors +
                '}';
    }

    /**
     * Fluent builder in which every field starts null and each setter returns this. Each build()
     * makes a fresh EmbContent, so one builder can produce several instances that share the same
     * vectors list.
     */
    public static final class EmbContentBuilder {
        private String dataId;
        private String fieldKey;
        private String fieldName;
        private String content;
        private List<Float> vectors;

        public EmbContentBuilder() {
        }

        /**
         * Copies the five references from an existing instance, so the builder and the source
         * share one vectors list, and editing that list through either changes both.
         */
        public EmbContentBuilder(EmbContent embContent) {
            this.dataId = embContent.dataId;
            this.fieldKey = embContent.fieldKey;
            this.fieldName = embContent.fieldName;
            this.content = embContent.content;
            this.vectors = embContent.vectors;
        }

        public static EmbContentBuilder anEmbContent() {
            return new EmbContentBuilder();
        }

        public EmbContentBuilder dataId(String dataId) {
            this.dataId = dataId;
            return this;
        }

        public EmbContentBuilder fieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
            return this;
        }

        public EmbContentBuilder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public EmbContentBuilder content(String content) {
            this.content = content;
            return this;
        }

        public EmbContentBuilder vectors(List<Float> vectors) {
            this.vectors = vectors;
            return this;
        }

        /**
         * Gives the same result as the five-argument constructor, and fields that were never set
         * stay null.
         */
        public EmbContent build() {
            EmbContent embContent = new EmbContent();
            embContent.setDataId(dataId);
            embContent.setFieldKey(fieldKey);
            embContent.setFieldName(fieldName);
            embContent.setContent(content);
            embContent.setVectors(vectors);
            return embContent;
        }
    }
}
