/*
 * Carries only a vector collection name, for operations that need nothing more. The Builder's
 * withCollectionName derives the name from a collection schema through
 * VectorServiceHelper.biuldCollectionName. build() copies the name into a final field and leaves
 * it null if that step was skipped.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

public class VectorCollectionNameParam {

    private final String collectionName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public VectorCollectionNameParam(@NotNull Builder builder) {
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


        public VectorCollectionNameParam build() {
            return new VectorCollectionNameParam(this);
        }

    }

}
