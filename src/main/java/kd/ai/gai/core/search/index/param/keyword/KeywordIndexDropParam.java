/*
 * Immutable pair of index names, current and old, for a drop request. Its Builder sets both from
 * one KeywordIndexSchema through KeywordServiceHelper, and build() copies them into final fields.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordIndexDropParam {

    private final String indexName;
    private final String oldIndexName;


    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordIndexDropParam(@NotNull Builder builder) {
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
         * A second call with another schema replaces both names, so the last schema given wins.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
            this.oldIndexName = KeywordServiceHelper.biuldOldIndexName(keywordIndexSchema);
            return this;
        }

        /**
         * Both names are null if withIndexName was never called.
         */
        public KeywordIndexDropParam build() {
            return new KeywordIndexDropParam(this);
        }
    }
}
