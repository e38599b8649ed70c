/*
 * Describes a vector collection to create: its name, the embedding model code, the vector
 * dimension, a description and the distance metric. Instances come from the nested Builder, whose
 * build() passes the builder itself to the constructor. The constructor copies each builder field
 * into a final field, so a built instance does not change when the builder is changed or reused
 * later.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * 创建vector集合参数
 */
public class VectorCollectionCreateParam {

    private final String collectionName;

    private final String embeddingNumer;

    private final int dim;
    
    // 集合描述。
    private final String desc;

    private final VectorMetricType vectorMetricType;

    public VectorCollectionCreateParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
        this.dim = builder.dim;
        this.desc = builder.desc;
        this.embeddingNumer = builder.embeddingNumer;
        this.vectorMetricType = builder.vectorMetricType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return this.collectionName;
    }

    public String getEmbeddingNumer() {
        return embeddingNumer;
    }

    public int getDim() {
        return this.dim;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public String getDesc() {
        return desc;
    }

    public static class Builder {

        private String collectionName;

        private String embeddingNumer;

        private int dim;

        private VectorMetricType vectorMetricType;

        private String desc;

        private Builder() {
        }

        /**
         * Takes the schema rather than a name and derives the name through
         * VectorServiceHelper.biuldCollectionName, so that helper, not this class, decides the
         * name format.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            this.collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withEmbeddingNumer(String embeddingNumer) {
            this.embeddingNumer = embeddingNumer;
            return this;
        }

        public Builder withDim(int dim) {
            this.dim = dim;
            return this;
        }

        public Builder withVectorMetricType(VectorMetricType vectorMetricType) {
            this.vectorMetricType = vectorMetricType;
            return this;
        }

        public Builder withDesc(String desc) {
            this.desc = desc;
            return this;
        }


        /**
         * Performs no checks; fields never set on the builder arrive as null, or 0 for dim.
         */
        public VectorCollectionCreateParam build() {
            return new VectorCollectionCreateParam(this);
        }
    }

}
