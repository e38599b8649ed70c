/*
 * Immutable pair of index names, current and old, that its Builder derives together from one
 * KeywordIndexSchema through KeywordServiceHelper and build() copies into final fields.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordIndexNameParam {

    private final String indexName;
    private final String oldIndexName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordIndexNameParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public static class Builder {
        private String indexName;
        private String oldIndexName;

        private Builder() {
        }

        /**
         * Derives both names from the same schema so the pair stays consistent, and a repeated
         * call replaces both.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
            this.oldIndexName = KeywordServiceHelper.biuldOldIndexName(keywordIndexSchema);
            return this;
        }

        /**
         * Without a prior withIndexName call, both names come out null.
         */
        public KeywordIndexNameParam build() {
            return new KeywordIndexNameParam(this);
        }
    }
}
