/*
 * Immutable request for adding keyword data, built through a nested Builder that derives both the
 * current and the old index name from one KeywordIndexSchema through KeywordServiceHelper. The
 * constructor copies the builder's three fields once, so later builder calls do not change a built
 * object, though the data list itself is held by reference.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataAddParam {


    private final String indexName;
    private final String oldIndexName;
    private final List<KeywordData> keywordDatas;

    public String getIndexName() {
        return indexName;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public List<KeywordData> getKeywordDatas() {
        return keywordDatas;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordDataAddParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
        this.keywordDatas = builder.keywordDatas;
    }

    public static class Builder {
        private String indexName;
        private String oldIndexName;
        private List<KeywordData> keywordDatas;

        private Builder() {
        }

        /**
         * Sets both names from the same schema so they always correspond, and a second call
         * replaces both.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
            this.oldIndexName = KeywordServiceHelper.biuldOldIndexName(keywordIndexSchema);
            return this;
        }

        /**
         * A null or empty list is stored as given.
         */
        public Builder withIndexDatas(List<KeywordData> keywordDatas) {
            this.keywordDatas = keywordDatas;
            return this;
        }

        /**
         * No field is checked here, so any value never set is null in the result.
         */
        public KeywordDataAddParam build() {
            return new KeywordDataAddParam(this);
        }

    }
}
