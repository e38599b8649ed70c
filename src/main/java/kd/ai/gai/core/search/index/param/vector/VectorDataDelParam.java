/*
 * Describes deletions from a vector collection: the collection name plus a list of DelData
 * entries, each naming one field record by data id and field key. The Builder derives the name
 * from a collection schema and stores the list as given. build() passes the builder to the
 * constructor, which keeps the same list reference.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * 删除vector 数据
 */
public class VectorDataDelParam {

    private final String collectionName;

    private final List<DelData> delDataList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public VectorDataDelParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
        this.delDataList = builder.delDataList;
    }

    public String getCollectionName() {
        return this.collectionName;
    }

    public List<DelData> getDelDataList() {
        return delDataList;
    }

    public static class Builder {

        private String collectionName;

        private List<DelData> delDataList;

        private Builder() {
        }

        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            this.collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withDelDataList(List<DelData> delDataList) {
            this.delDataList = delDataList;
            return this;
        }

        public VectorDataDelParam build() {
            return new VectorDataDelParam(this);
        }
    }

    /**
     * Identifies one record to remove. Its id is built in the same dataId_propertyKey form as
     * VectorData, so it equals the id of the VectorData created for the same data id and key.
     */
    public static class DelData {
        /**
         * dataid_propertyKey
         */
        private String id;

        /**
         * 结构化数据id
         */
        private Long dataId;

        /**
         * 字段key
         */
        private String propertyKey;

        public DelData(Long dataId, String propertyKey) {
            if (dataId == null) {
                throw new RuntimeException("dataId is not null");
            }
            if (propertyKey == null) {
                throw new RuntimeException("propertyKey is not null");
            }
            // A null data id or key throws before any field is set. Example: dataId 7 and key
            // "title" give id "7_title". None of the three fields has a setter.
            this.id = String.format("%s_%s", dataId, propertyKey);
            this.dataId = dataId;
            this.propertyKey = propertyKey;
        }

        public String getId() {
            return id;
        }

        public Long getDataId() {
            return dataId;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

    }
}
