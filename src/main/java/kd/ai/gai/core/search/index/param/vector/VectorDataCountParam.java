/*
 * Names the vector collection whose records are to be counted. Its Builder derives the name from a
 * collection schema through VectorServiceHelper.biuldCollectionName, and build() copies it into
 * the final field of a new instance. Nothing else is stored, and the name is null if that builder
 * step was skipped.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

public class VectorDataCountParam {

    private final String collectionName;


    public static Builder newBuilder() {
        return new Builder();
    }

    public VectorDataCountParam(@NotNull Builder builder) {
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


        public VectorDataCountParam build() {
            return new VectorDataCountParam(this);
        }

    }

}
