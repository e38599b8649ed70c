/*
 * Immutable request for creating a keyword index, holding the index name, a description and an
 * ESTokenizerType. Unlike the other keyword params here, its Builder derives only the current
 * index name from the schema, and there is no old index name field.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordIndexCreateParam {

    private final String indexName;
    private final String desc;
    private final ESTokenizerType tokenizerType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordIndexCreateParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.desc = builder.desc;
        this.tokenizerType = builder.tokenizerType;

    }

    public ESTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public String getDesc() {
        return desc;
    }

    public String getIndexName() {
        return indexName;
    }

    public static class Builder {
        private String indexName;
        private String desc;
        private ESTokenizerType tokenizerType;

        private Builder() {
        }

        /**
         * Calls only biuldIndexName, so no old name is computed for creation.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
            return this;
        }

        public Builder withDesc(String desc) {
            this.desc = desc;
            return this;
        }

        /**
         * Stored as given, and left null when this method is not called.
         */
        public Builder withTokenizerType(ESTokenizerType tokenizerType) {
            this.tokenizerType = tokenizerType;
            return this;
        }

        /**
         * No checks are done, so an unset name, description or tokenizer type is null in the
         * result.
         */
        public KeywordIndexCreateParam build() {
            return new KeywordIndexCreateParam(this);
        }
    }
}
