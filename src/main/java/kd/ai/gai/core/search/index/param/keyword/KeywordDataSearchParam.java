/*
 * Immutable search request holding a query string, a result limit topK, and the current and old
 * index names derived from one KeywordIndexSchema. The nested Builder accepts these values in any
 * order, and build() copies them into final fields without validation.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataSearchParam {

    private final String indexName;
    private final String oldIndexName;
    private final String query;
    private final int topK;

    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordDataSearchParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
        this.query = builder.query;
        this.topK = builder.topK;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getQuery() {
        return query;
    }

    public int getTopK() {
        return topK;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public static class Builder {
        private String indexName;
        private String oldIndexName;
        private String query;
        /**
         * A primitive int, so it defaults to 0 when withTopK is never called. No range check is
         * applied, so zero or negative values pass through to the built request unchanged.
         */
        private int topK;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema indexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(indexSchema);
            this.oldIndexName = KeywordServiceHelper.biuldOldIndexName(indexSchema);
            return this;
        }

        /**
         * Stored as given, including null or an empty string.
         */
        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withTopK(int topK) {
            this.topK = topK;
            return this;
        }

        public KeywordDataSearchParam build() {
            return new KeywordDataSearchParam(this);
        }
    }
}
