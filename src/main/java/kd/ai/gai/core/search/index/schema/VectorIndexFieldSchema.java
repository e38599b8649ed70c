/*
 * Describes one field of a vector index: its key and type and, for vector fields, the dimension,
 * the similarity metric and the index algorithm. VectorIndexSchema carries a list of these. The
 * two-argument constructor leaves the vector settings empty, while the five-argument one fills
 * them. The maximum length is set only through its setter.
 */
package kd.ai.gai.core.search.index.schema;

import kd.ai.gai.core.enuz.VectorIndexType;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.index.base.IndexFiledType;

/**
 * 向量索引字段schema
 */
public class VectorIndexFieldSchema {

    /**
     * 建索引字段键
     */
    private String fieldKey;

    /**
     * 字段类型
     */
    private IndexFiledType filedType;

    /**
     * 向量索引类型
     */
    private VectorIndexType indexType;

    /**
     * 字段最大长度
     */
    private int filedMaxLength;

    /**
     * 向量维度
     */
    private int dim;

    /**
     * 向量字段建索引相似度计算方法
     */
    private VectorMetricType vectorMetricType;


    /**
     * Leaves dim and filedMaxLength at 0, and the metric and index type null, until the setters
     * fill them.
     */
    public VectorIndexFieldSchema(String fieldKey, IndexFiledType filedType) {
        this.fieldKey = fieldKey;
        this.filedType = filedType;
    }

    /**
     * filedMaxLength is not taken here and stays 0 until setFiledMaxLength is called.
     */
    public VectorIndexFieldSchema(String fieldKey, IndexFiledType filedType, int dim, VectorMetricType vectorMetricType, VectorIndexType indexType) {
        this.fieldKey = fieldKey;
        this.filedType = filedType;
        this.vectorMetricType = vectorMetricType;
        this.indexType = indexType;
        this.dim = dim;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IndexFiledType getFiledType() {
        return filedType;
    }

    public void setFiledType(IndexFiledType filedType) {
        this.filedType = filedType;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public int getFiledMaxLength() {
        return filedMaxLength;
    }

    public void setFiledMaxLength(int filedMaxLength) {
        this.filedMaxLength = filedMaxLength;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(VectorMetricType vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public VectorIndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(VectorIndexType indexType) {
        this.indexType = indexType;
    }
}
