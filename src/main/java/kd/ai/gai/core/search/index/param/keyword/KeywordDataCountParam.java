/*
 * Immutable pair of index names, the current one and the old one, that its Builder derives
 * together from a single KeywordIndexSchema through KeywordServiceHelper for a count request.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataCountParam {

    private final String indexName;
    private final String oldIndexName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordDataCountParam(@NotNull Builder builder) {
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
         * Calling this again with another schema replaces both names, so the last schema given
         * wins.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
            this.oldIndexName = KeywordServiceHelper.biuldOldIndexName(keywordIndexSchema);
            return this;
        }

        /**
         * If withIndexName was never called, both names in the built object are null.
         */
        public KeywordDataCountParam build() {
            return new KeywordDataCountParam(this);
        }
    }
}
