/*
 * Immutable request listing the keyword records to remove, plus the current and old index names
 * that the Builder derives from one KeywordIndexSchema. Each entry is a DelData whose id is
 * formatted exactly like KeywordData's, dataId_propertyKey, so a delete entry for dataId 42 and
 * key "name" yields "42_name", the same id a KeywordData built from that pair carries.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataDelParam {

    private final String indexName;
    private final String oldIndexName;
    private final List<DelData> datas;


    public static Builder newBuilder() {
        return new Builder();
    }

    public KeywordDataDelParam(@NotNull Builder builder) {
        indexName = builder.indexName;
        oldIndexName = builder.oldIndexName;
        datas = builder.datas;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public List<DelData> getDatas() {
        return datas;
    }

    public static class Builder {
        private String indexName;
        private String oldIndexName;
        private List<DelData> datas;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema indexSchema) {
            this.indexName = KeywordServiceHelper.biuldIndexName(indexSchema);
            this.oldIndexName = KeywordServiceHelper.biuldOldIndexName(indexSchema);
            return this;
        }

        /**
         * The list is kept by reference, and a null or empty list is stored unchanged.
         */
        public Builder withIndexDelDatas(List<DelData> datas) {
            this.datas = datas;
            return this;
        }

        /**
         * No checks are done, so an unset index name or list arrives as null.
         */
        public KeywordDataDelParam build() {
            return new KeywordDataDelParam(this);
        }
    }

    /**
     * Carries only the identifying pair and the id derived from it; with no setters, all three
     * fields stay fixed after construction.
     */
    public static class DelData {

        private String id;

        // 业务对象数据id
        private Long dataId;

        // 部分业务对象key(标准属性，自定义属性..)
        private String propertyKey;

        public DelData(Long dataId, String propertyKey) {
            // Both parts form the id, so a null in either throws RuntimeException before any field
            // is assigned.
            if (dataId == null) {
                throw new RuntimeException("dataId is not null");
            }
            if (propertyKey == null) {
                throw new RuntimeException("propertyKey is not null");
            }
            this.id = String.format("%s_%s", dataId, propertyKey);
            this.dataId = dataId;
            this.propertyKey = propertyKey;
        }

        public String getId() {
            return id;
        }

        public Long getDataId() {
            return dataId;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}
