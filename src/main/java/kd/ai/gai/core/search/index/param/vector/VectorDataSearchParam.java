/*
 * Describes a vector similarity search: which collection to query, the query text, how many
 * results to return, a similarity value, the embedding model and the distance metric. Values are
 * collected in the nested Builder and copied into final fields when build() calls the constructor,
 * so a built instance is read-only. It is Serializable, and the LLM and VectorMetricType values
 * are written along with it.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * vector 数据查询参数
 */
public class VectorDataSearchParam implements Serializable {


    /**
     * Fixed serialization version; changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 2844424756210943205L;

    private final String collectionName;

    private final String query;

    private final int topK;

    private final float similarity;

    private final LLM embeddingModel;

    private final VectorMetricType vectorMetricType;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Nothing here checks or defaults the values; any setting not made on the builder ends up
     * null, or 0 for topK and similarity.
     */
    public VectorDataSearchParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
        this.embeddingModel = builder.embeddingModel;
        this.query = builder.query;
        this.topK = builder.topK;
        this.similarity = builder.similarity;
        this.vectorMetricType = builder.vectorMetricType;
    }

    public String getCollectionName() {
        return collectionName;
    }


    public LLM getEmbeddingModel() {
        return embeddingModel;
    }

    public String getQuery() {
        return query;
    }

    public int getTopK() {
        return topK;
    }


    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public float getSimilarity() {
        return similarity;
    }

    public static class Builder {

        private String collectionName;

        private String query;

        private int topK;

        private float similarity;

        private LLM embeddingModel;

        private VectorMetricType vectorMetricType;

        private Builder() {
        }

        /**
         * Like the other param builders, it takes a schema and derives the collection name through
         * VectorServiceHelper.biuldCollectionName rather than accepting a raw name.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionNameSchema) {
            this.collectionName = VectorServiceHelper.biuldCollectionName(collectionNameSchema);
            return this;
        }

        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withTopK(int topK) {
            this.topK = topK;
            return this;
        }

        public Builder withVectorMetricType(VectorMetricType vectorMetricType) {
            this.vectorMetricType = vectorMetricType;
            return this;
        }

        public Builder withSimilarity(float similarity) {
            this.similarity = similarity;
            return this;
        }

        public Builder withEmbeddingModel(LLM embeddingModel) {
            this.embeddingModel = embeddingModel;
            return this;
        }


        public VectorDataSearchParam build() {
            return new VectorDataSearchParam(this);
        }
    }

}
