/*
 * Describes the vector index of one collection: the collection name, its field definitions and the
 * similarity metric. VectorService.createIndex takes it as input.
 */
package kd.ai.gai.core.search.index.schema;

import java.util.List;

import kd.ai.gai.core.enuz.VectorMetricType;

public class VectorIndexSchema {

    /**
     * A null metric becomes COSINE only in this constructor, so setVectorMetricType(null) later
     * leaves the field null. The field list is kept by reference, so later changes to the caller's
     * list show through getIndexFields.
     */
    public VectorIndexSchema(String collectionName, VectorMetricType vectorMetricType, List<VectorIndexFieldSchema> indexFields) {
        this.collectionName = collectionName;
        if (vectorMetricType == null) {
            vectorMetricType = VectorMetricType.COSINE;
        }
        this.vectorMetricType = vectorMetricType;
        this.indexFields = indexFields;
    }

    private String collectionName;

    private List<VectorIndexFieldSchema> indexFields;

    /**
     * 向量字段建索引相似度计算方法，默认COSINE（余弦相似度）
     */
    private VectorMetricType vectorMetricType;

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public List<VectorIndexFieldSchema> getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(List<VectorIndexFieldSchema> indexFields) {
        this.indexFields = indexFields;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(VectorMetricType vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }
}
