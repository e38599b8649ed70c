/*
 * Tracks the embedding state of one repository's data: its identity, which schema fields need
 * vector indexes, which data IDs are in scope, and collections for task, pending, failed and
 * successful entries. buildByRepoIdWithDataIdSet fills the identity and vector fields from the
 * repository schema and takes the caller's data ID set. The other collections start empty and
 * change through the live collections the getters return. Equality and hashing cover every field,
 * and neither the builder nor the DTO copies collections.
 */
package kd.ai.gai.core.search.dto;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;

/**
 * Emb 数据缓存DTO
 */
public class EmbDataCacheDTO {

    /**
     * 仓库ID
     */
    private Long repoId;

    /**
     * 仓库编码
     */
    private String repoNumber;

    /**
     * 仓库名称
     */
    private String repoName;

    /**
     * 待构建向量索引的字段列表
     */
    private Set<String> vectorFieldKeys = Sets.newHashSetWithExpectedSize(16);

    /**
     * 待构建数据ID的集合
     */
    private Set<String> allDataIdSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 向量化任务与数据ID的Map集合(<task_id, [data_pk]>)
     */
    private Map<String, Set<String>> embeddingTaskDataMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * 数据ID与字段Key的Map集合(<data_pk,[field_key]>)
     */
    private Map<String, Set<String>> embeddingDataFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 已经完成embedding，待创建向量库的数据ID与字段Key的Map集合
     */
    private Map<String, Set<String>> toVectorDataFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 创建失败的数据ID与字段Key的Map集合
     */
    private Map<String, Set<String>> failedDataFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 创建成功的数据ID
     */
    private Set<String> successDataIdSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * The field initializers give every collection a new empty Guava hash set or map sized to hold
     * 16 entries without resizing. A new instance therefore never returns null from a collection
     * getter, and only the setters can put null there.
     */
    public EmbDataCacheDTO() {
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public Set<String> getVectorFieldKeys() {
        return vectorFieldKeys;
    }

    /**
     * Stores the given set itself, not a copy. Like the other collection setters it accepts null,
     * after which the getter returns null.
     */
    public void setVectorFieldKeys(Set<String> vectorFieldKeys) {
        this.vectorFieldKeys = vectorFieldKeys;
    }

    public Set<String> getAllDataIdSet() {
        return allDataIdSet;
    }

    public void setAllDataIdSet(Set<String> allDataIdSet) {
        this.allDataIdSet = allDataIdSet;
    }

    /**
     * Returns the live map, so changes made through it land in this instance. HashMap is not
     * synchronized, so writes from several threads need outside locking.
     */
    public Map<String, Set<String>> getEmbeddingTaskDataMap() {
        return embeddingTaskDataMap;
    }

    public void setEmbeddingTaskDataMap(Map<String, Set<String>> embeddingTaskDataMap) {
        this.embeddingTaskDataMap = embeddingTaskDataMap;
    }

    public Map<String, Set<String>> getEmbeddingDataFieldMap() {
        return embeddingDataFieldMap;
    }

    public void setEmbeddingDataFieldMap(Map<String, Set<String>> embeddingDataFieldMap) {
        this.embeddingDataFieldMap = embeddingDataFieldMap;
    }

    public Map<String, Set<String>> getToVectorDataFieldMap() {
        return toVectorDataFieldMap;
    }

    public void setToVectorDataFieldMap(Map<String, Set<String>> toVectorDataFieldMap) {
        this.toVectorDataFieldMap = toVectorDataFieldMap;
    }

    public Map<String, Set<String>> getFailedDataFieldMap() {
        return failedDataFieldMap;
    }

    public void setFailedDataFieldMap(Map<String, Set<String>> failedDataFieldMap) {
        this.failedDataFieldMap = failedDataFieldMap;
    }

    public Set<String> getSuccessDataIdSet() {
        return successDataIdSet;
    }

    public void setSuccessDataIdSet(Set<String> successDataIdSet) {
        this.successDataIdSet = successDataIdSet;
    }

    /**
     * Prints every collection in full, so the output grows with the number of data IDs, tasks and
     * fields.
     */
    @Override
    public String toString() {
        return "EmbDataCacheDTO{" +
                "repoId=" + repoId +
                ", repoNumber='" + repoNumber + '\'' +
                ", repoName='" + repoName + '\'' +
                ", vectorFieldKeys=" + vectorFieldKeys +
                ", allDataIdSet=" + allDataIdSet +
                ", embeddingTaskDataMap=" + embeddingTaskDataMap +
                ", embeddingDataFieldMap=" + embeddingDataFieldMap +
                ", toVectorDataFieldMap=" + toVectorDataFieldMap +
                ", failedDataFieldMap=" + failedDataFieldMap +
                ", successDataIdSet=" + successDataIdSet +
                '}';
    }

    /**
     * Final, so subclasses cannot change it, and instanceof lets a subclass instance equal a base
     * instance. All ten fields are compared by content. For example, two instances whose sets hold
     * the same IDs are equal even when the sets are different objects.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EmbDataCacheDTO)) {
            return false;
        }

        EmbDataCacheDTO that = (EmbDataCacheDTO) o;
        return Objects.equals(repoId, that.repoId)
                && Objects.equals(repoNumber, that.repoNumber)
                && Objects.equals(repoName, that.repoName)
                && Objects.equals(vectorFieldKeys, that.vectorFieldKeys)
                && Objects.equals(allDataIdSet, that.allDataIdSet)
                && Objects.equals(embeddingTaskDataMap, that.embeddingTaskDataMap)
                && Objects.equals(embeddingDataFieldMap, that.embeddingDataFieldMap)
                && Objects.equals(toVectorDataFieldMap, that.toVectorDataFieldMap)
                && Objects.equals(failedDataFieldMap, that.failedDataFieldMap)
                && Objects.equals(successDataIdSet, that.successDataIdSet);
    }

    /**
     * Folds the same ten fields as equals, in the same order, with the usual multiply-by-31 step,
     * which keeps it consistent with equals. A new instance hashes to 0, because null scalars and
     * empty hash sets and maps each give 0, so every step is 31 * 0 + 0. The collections are live,
     * so the hash changes when they change. An instance must not be mutated while it sits in a
     * hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = Objects.hashCode(repoId);
        result = 31 * result + Objects.hashCode(repoNumber);
        result = 31 * result + Objects.hashCode(repoName);
        result = 31 * result + Objects.hashCode(vectorFieldKeys);
        result = 31 * result + Objects.hashCode(allDataIdSet);
        result = 31 * result + Objects.hashCode(embeddingTaskDataMap);
        result = 31 * result + Objects.hashCode(embeddingDataFieldMap);
        result = 31 * result + Objects.hashCode(toVectorDataFieldMap);
        result = 31 * result + Objects.hashCode(failedDataFieldMap);
        result = 31 * result + Objects.hashCode(successDataIdSet);
        return result;
    }

    /**
     * Parses the ID with Long.valueOf, so "12" becomes 12L. A non-numeric or null string throws
     * NumberFormatException before any lookup.
     */
    public static EmbDataCacheDTO buildByRepoIdWithDataIdSet(String repoId, Set<String> dataIdSet) {
        return buildByRepoIdWithDataIdSet(Long.valueOf(repoId), dataIdSet);
    }

    /**
     * Loads the schema for repoId through the repo service and keeps the field key of each field
     * whose getVectorIndexEnable holds. Collectors.toSet drops duplicate keys. The repository ID,
     * number and name come from the loaded schema rather than from the argument. A null schema
     * makes the getFields call throw NullPointerException.
     */
    public static EmbDataCacheDTO buildByRepoIdWithDataIdSet(Long repoId, Set<String> dataIdSet) {
        RepoSchemaDTO schemaDTO = KnowledgeRepoServiceHelper.getRepoService().getSchemaByRepoId(repoId);
        List<RepoSchemaDTO.SchemaField> fields = schemaDTO.getFields();
        Set<String> vectorFieldKeys = fields.stream()
                // 过滤创建向量索引的字段
                .filter(RepoSchemaDTO.SchemaField::getVectorIndexEnable)
                .map(RepoSchemaDTO.SchemaField::getFieldKey)
                .collect(Collectors.toSet());

        // dataIdSet is stored as it is, so the caller's set becomes allDataIdSet and later changes
        // on either side show in both. The other five collections come from the new builder as
        // empty containers.
        EmbDataCacheDTOBuilder builder = EmbDataCacheDTOBuilder.anEmbDataCacheDTO()
                .repoId(schemaDTO.getRepoId())
                .repoNumber(schemaDTO.getRepoNumber())
                .repoName(schemaDTO.getRepoName())
                .vectorFieldKeys(vectorFieldKeys)
                .allDataIdSet(dataIdSet);
        return builder.build();
    }


    /**
     * Builder whose collection fields start as new empty containers, so build() without setters
     * gives non-null, empty collections while repoId, repoNumber and repoName stay null. Each
     * build() makes a new DTO but hands it the builder's own collection objects, so two builds
     * from one builder share them.
     */
    public static final class EmbDataCacheDTOBuilder {
        private Long repoId;
        private String repoNumber;
        private String repoName;
        private Set<String> vectorFieldKeys = Sets.newHashSetWithExpectedSize(16);
        private Set<String> allDataIdSet = Sets.newHashSetWithExpectedSize(16);
        private Map<String, Set<String>> embeddingTaskDataMap = Maps.newHashMapWithExpectedSize(16);
        private Map<String, Set<String>> embeddingDataFieldMap = Maps.newHashMapWithExpectedSize(16);
        private Map<String, Set<String>> toVectorDataFieldMap = Maps.newHashMapWithExpectedSize(16);
        private Map<String, Set<String>> failedDataFieldMap = Maps.newHashMapWithExpectedSize(16);
        private Set<String> successDataIdSet = Sets.newHashSetWithExpectedSize(16);

        public EmbDataCacheDTOBuilder() {
        }

        /**
         * Takes every collection from the source by reference, so a DTO built from this builder
         * shares all of them with the source, and mutating one mutates the other.
         */
        public EmbDataCacheDTOBuilder(EmbDataCacheDTO embDataCacheDTO) {
            this.repoId = embDataCacheDTO.repoId;
            this.repoNumber = embDataCacheDTO.repoNumber;
            this.repoName = embDataCacheDTO.repoName;
            this.vectorFieldKeys = embDataCacheDTO.vectorFieldKeys;
            this.allDataIdSet = embDataCacheDTO.allDataIdSet;
            this.embeddingTaskDataMap = embDataCacheDTO.embeddingTaskDataMap;
            this.embeddingDataFieldMap = embDataCacheDTO.embeddingDataFieldMap;
            this.toVectorDataFieldMap = embDataCacheDTO.toVectorDataFieldMap;
            this.failedDataFieldMap = embDataCacheDTO.failedDataFieldMap;
            this.successDataIdSet = embDataCacheDTO.successDataIdSet;
        }

        public static EmbDataCacheDTOBuilder anEmbDataCacheDTO() {
            return new EmbDataCacheDTOBuilder();
        }

        public EmbDataCacheDTOBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public EmbDataCacheDTOBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        public EmbDataCacheDTOBuilder repoName(String repoName) {
            this.repoName = repoName;
            return this;
        }

        /**
         * Passing null stores null, which build() then passes into the DTO. The empty set from the
         * field initializer is not restored.
         */
        public EmbDataCacheDTOBuilder vectorFieldKeys(Set<String> vectorFieldKeys) {
            this.vectorFieldKeys = vectorFieldKeys;
            return this;
        }

        public EmbDataCacheDTOBuilder allDataIdSet(Set<String> allDataIdSet) {
            this.allDataIdSet = allDataIdSet;
            return this;
        }

        public EmbDataCacheDTOBuilder embeddingTaskDataMap(Map<String, Set<String>> embeddingTaskDataMap) {
            this.embeddingTaskDataMap = embeddingTaskDataMap;
            return this;
        }

        public EmbDataCacheDTOBuilder embeddingDataFieldMap(Map<String, Set<String>> embeddingDataFieldMap) {
            this.embeddingDataFieldMap = embeddingDataFieldMap;
            return this;
        }

        public EmbDataCacheDTOBuilder toVectorDataFieldMap(Map<String, Set<String>> toVectorDataFieldMap) {
            this.toVectorDataFieldMap = toVectorDataFieldMap;
            return this;
        }

        public EmbDataCacheDTOBuilder failedDataFieldMap(Map<String, Set<String>> failedDataFieldMap) {
            this.failedDataFieldMap = failedDataFieldMap;
            return this;
        }

        public EmbDataCacheDTOBuilder successDataIdSet(Set<String> successDataIdSet) {
            this.successDataIdSet = successDataIdSet;
            return this;
        }

        /**
         * Sets all ten fields through the DTO setters, which replaces the empty collections from
         * the DTO's field initializers with the builder's own.
         */
        public EmbDataCacheDTO build() {
            EmbDataCacheDTO embDataCacheDTO = new EmbDataCacheDTO();
            embDataCacheDTO.setRepoId(repoId);
            embDataCacheDTO.setRepoNumber(repoNumber);
            embDataCacheDTO.setRepoName(repoName);
            embDataCacheDTO.setVectorFieldKeys(vectorFieldKeys);
            embDataCacheDTO.setAllDataIdSet(allDataIdSet);
            embDataCacheDTO.setEmbeddingTaskDataMap(embeddingTaskDataMap);
            embDataCacheDTO.setEmbeddingDataFieldMap(embeddingDataFieldMap);
            embDataCacheDTO.setToVectorDataFieldMap(toVectorDataFieldMap);
            embDataCacheDTO.setFailedDataFieldMap(failedDataFieldMap);
            embDataCacheDTO.setSuccessDataIdSet(successDataIdSet);
            return embDataCacheDTO;
        }
    }
}
