/*
 * Pairs a target collection name with a list of VectorData records to insert. The Builder derives
 * the name from a collection schema and takes the list as given. build() passes the builder to the
 * constructor, which stores the list reference without copying, so edits to that list after
 * building are visible through getVectorDataList.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * 增加vector 数据
 */
public class VectorDataAddParam {

    private final String collectionName;

    private final List<VectorData> vectorDataList;

    public String getCollectionName() {
        return this.collectionName;
    }

    public List<VectorData> getVectorDataList() {
        return vectorDataList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public VectorDataAddParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
        this.vectorDataList = builder.vectorDataList;
    }


    public static class Builder {

        private String collectionName;

        private List<VectorData> vectorDataList;

        private Builder() {
        }

        /**
         * Derives the name from the schema through VectorServiceHelper.biuldCollectionName. A null
         * list is accepted and passed on unchanged.
         */
        public Builder withCollectonName(VectorCollectionSchema collectionSchema) {
            this.collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withVectorDataList(List<VectorData> vectorDataList) {
            this.vectorDataList = vectorDataList;
            return this;
        }

        public VectorDataAddParam build() {
            return new VectorDataAddParam(this);
        }
        
    }
}
