/*
 * Names a vector collection to drop. The nested Builder turns a collection schema into a name
 * through VectorServiceHelper.biuldCollectionName, and build() hands the builder to the
 * constructor, which keeps only that name in a final field. If withCollectionName is never called,
 * the name is null.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * 删除vector 集合参数
 */
public class VectorCollectionDropParam {

    private final String collectionName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public VectorCollectionDropParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
    }

    public String getCollectionName() {
        return this.collectionName;
    }

    public static class Builder {

        private String collectionName;

        private Builder() {
        }

        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            this.collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public VectorCollectionDropParam build() {
            return new VectorCollectionDropParam(this);
        }
    }

}
