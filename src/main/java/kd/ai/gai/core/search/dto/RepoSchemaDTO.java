/*
 * Describes a repository schema: identifiers and names of the schema and repository, settings for
 * vector and full-text search, a data source, an external flag with a callback string, three data
 * counters and a list of per-field entries. SchemaField holds each field's identifiers, key, name,
 * type and two index flags. The outer class is filled through a 22-argument constructor, through
 * its setters, or through the nested builder, whose build() creates an empty instance and calls
 * each setter once. Every value is stored as given with no checks, defaults or copies, so nulls
 * and shared lists pass straight through.
 */
package kd.ai.gai.core.search.dto;

import java.util.List;

public class RepoSchemaDTO {

    /**
     * schemaId and repoId are boxed Longs, so an unset id is null rather than 0. Comparing two ids
     * with == compares references; two separately boxed values of 1000 are != even though equals()
     * is true.
     */
    private Long schemaId;

    private String schemaNumber;

    private String schemaName;

    private Long repoId;

    private String repoNumber;

    private String repoName;

    private String repoType;

    /**
     * This and the other search, model, database, tokenizer and source settings are free-form
     * Strings, so no fixed set of values is enforced here and any text, including empty or null,
     * is stored.
     */
    private String vectorMetricType;

    private String searchType;

    private String vectorModel;

    private String vectorDbType;

    private String vectorCollectionName;

    private String fullSearchType;

    private String fullSearchIndex;

    private String tokenizerType;

    private String dataSrcNumber;

    /**
     * A Boolean with three states: true, false, and null when never set. Unboxing it in a
     * condition while it is null throws NullPointerException.
     */
    private Boolean external;

    private String mserviceCallBack;

    /**
     * The three counters are independent fields, and nothing keeps dataSuccessCount plus
     * dataFailedCount equal to dataTotalCount. Setting total 10 and success 7 leaves failed null
     * until it is set on its own.
     */
    private Long dataTotalCount;

    private Long dataSuccessCount;

    private Long dataFailedCount;

    /**
     * Kept by reference, never copied, and may be null. toString prints each SchemaField through
     * its own toString.
     */
    private List<SchemaField> fields;

    /**
     * Static nested, so a SchemaField can be created without an outer RepoSchemaDTO and holds no
     * reference to one.
     */
    public static class SchemaField {

        /**
         * id and fieldId are two separate Long values that nothing here ties together, so each
         * must be set on its own.
         */
        private Long id;

        private Long fieldId;

        private String fieldKey;

        private String fieldName;

        private String fieldType;

        /**
         * Both flags are Boolean and independent, so a field may have both, one or neither
         * enabled. Null means never set and throws NullPointerException if unboxed.
         */
        private Boolean vectorIndexEnable;

        private Boolean fullIndexEnable;

        /**
         * Leaves every SchemaField property null, and the setters fill them one at a time.
         */
        public SchemaField() {
        }

        /**
         * Parameters follow field declaration order. fieldKey, fieldName and fieldType are all
         * Strings, so swapping two of them compiles without any error.
         */
        public SchemaField(Long id, Long fieldId, String fieldKey, String fieldName, String fieldType, Boolean vectorIndexEnable, Boolean fullIndexEnable) {
            this.id = id;
            this.fieldId = fieldId;
            this.fieldKey = fieldKey;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.vectorIndexEnable = vectorIndexEnable;
            this.fullIndexEnable = fullIndexEnable;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getFieldId() {
            return fieldId;
        }

        public void setFieldId(Long fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public Boolean getVectorIndexEnable() {
            return vectorIndexEnable;
        }

        public void setVectorIndexEnable(Boolean vectorIndexEnable) {
            this.vectorIndexEnable = vectorIndexEnable;
        }

        public Boolean getFullIndexEnable() {
            return fullIndexEnable;
        }

        public void setFullIndexEnable(Boolean fullIndexEnable) {
            this.fullIndexEnable = fullIndexEnable;
        }

        /**
         * Prints every SchemaField property and quotes the three strings, so a null fieldKey
         * appears as fieldKey='null'.
         */
        @Override
        public String toString() {
            return "SchemaField{" +
                    "id=" + id +
                    ", fieldId=" + fieldId +
                    ", fieldKey='" + fieldKey + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", fieldType='" + fieldType + '\'' +
                    ", vectorIndexEnable=" + vectorIndexEnable +
                    ", fullIndexEnable=" + fullIndexEnable +
                    '}';
        }
    }

    /**
     * build() relies on this constructor leaving all fields null before its setters run.
     */
    public RepoSchemaDTO() {
    }

    /**
     * Arguments follow field declaration order, and most are Strings, so an argument shifted by
     * one position still compiles and lands in the wrong field. The builder names each value
     * instead.
     */
    public RepoSchemaDTO(Long schemaId, String schemaNumber, String schemaName, Long repoId, String repoNumber, String repoName, String repoType, String vectorMetricType, String searchType, String vectorModel, String vectorDbType, String vectorCollectionName, String fullSearchType, String fullSearchIndex, String tokenizerType, String dataSrcNumber, Boolean external, String mserviceCallBack, Long dataTotalCount, Long dataSuccessCount, Long dataFailedCount, List<SchemaField> fields) {
        this.schemaId = schemaId;
        this.schemaNumber = schemaNumber;
        this.schemaName = schemaName;
        this.repoId = repoId;
        this.repoNumber = repoNumber;
        this.repoName = repoName;
        this.repoType = repoType;
        this.vectorMetricType = vectorMetricType;
        this.searchType = searchType;
        this.vectorModel = vectorModel;
        this.vectorDbType = vectorDbType;
        this.vectorCollectionName = vectorCollectionName;
        this.fullSearchType = fullSearchType;
        this.fullSearchIndex = fullSearchIndex;
        this.tokenizerType = tokenizerType;
        this.dataSrcNumber = dataSrcNumber;
        this.external = external;
        this.mserviceCallBack = mserviceCallBack;
        this.dataTotalCount = dataTotalCount;
        this.dataSuccessCount = dataSuccessCount;
        this.dataFailedCount = dataFailedCount;
        this.fields = fields;
    }

    /**
     * Accessors are ordered differently from the fields, starting with the counters, but each one
     * only reads or assigns its own field.
     */
    public Long getDataTotalCount() {
        return dataTotalCount;
    }

    public void setDataTotalCount(Long dataTotalCount) {
        this.dataTotalCount = dataTotalCount;
    }

    public Long getDataFailedCount() {
        return dataFailedCount;
    }

    public void setDataFailedCount(Long dataFailedCount) {
        this.dataFailedCount = dataFailedCount;
    }

    public Long getDataSuccessCount() {
        return dataSuccessCount;
    }

    public void setDataSuccessCount(Long dataSuccessCount) {
        this.dataSuccessCount = dataSuccessCount;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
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

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(String vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
    }

    public String getVectorDbType() {
        return vectorDbType;
    }

    public void setVectorDbType(String vectorDbType) {
        this.vectorDbType = vectorDbType;
    }

    public String getVectorCollectionName() {
        return vectorCollectionName;
    }

    public void setVectorCollectionName(String vectorCollectionName) {
        this.vectorCollectionName = vectorCollectionName;
    }

    public String getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(String tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    public String getFullSearchType() {
        return fullSearchType;
    }

    public void setFullSearchType(String fullSearchType) {
        this.fullSearchType = fullSearchType;
    }

    public String getFullSearchIndex() {
        return fullSearchIndex;
    }

    public void setFullSearchIndex(String fullSearchIndex) {
        this.fullSearchIndex = fullSearchIndex;
    }

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    /**
     * Returns the boxed value as is, so callers that need a primitive must handle null; for
     * example, Boolean.TRUE.equals(getExternal()) yields false for null.
     */
    public Boolean getExternal() {
        return external;
    }

    public void setExternal(Boolean external) {
        this.external = external;
    }

    public String getMserviceCallBack() {
        return mserviceCallBack;
    }

    public void setMserviceCallBack(String mserviceCallBack) {
        this.mserviceCallBack = mserviceCallBack;
    }

    /**
     * Returns the stored list itself, so adding or removing entries on the result changes this DTO
     * and any builder or DTO sharing that list.
     */
    public List<SchemaField> getFields() {
        return fields;
    }

    public void setFields(List<SchemaField> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        // Lists every field except the three data counters, so counts never appear in this output.
        // Long ids print unquoted while strings print in single quotes.
        return "RepoSchemaDTO{" +
                "schemaId=" + schemaId +
                ", schemaNumber='" + schemaNumber + '\'' +
                ", schemaName='" + schemaName + '\'' +
                ", repoId=" + repoId +
                ", repoNumber='" + repoNumber + '\'' +
                ", repoName='" + repoName + '\'' +
                ", repoType='" + repoType + '\'' +
                ", vectorMetricType='" + vectorMetricType + '\'' +
                ", searchType='" + searchType + '\'' +
                ", vectorModel='" + vectorModel + '\'' +
                ", vectorDbType='" + vectorDbType + '\'' +
                ", vectorCollectionName='" + vectorCollectionName + '\'' +
                ", fullSearchType='" + fullSearchType + '\'' +
                ", fullSearchIndex='" + fullSearchIndex + '\'' +
                ", tokenizerType='" + tokenizerType + '\'' +
                ", dataSrcNumber='" + dataSrcNumber + '\'' +
                ", external=" + external +
                ", mserviceCallBack='" + mserviceCallBack + '\'' +
                ", fields=" + fields +
                '}';
    }


    /**
     * Holds its own set of the 22 values, and setting them here affects no DTO until build() is
     * called.
     */
    public static final class RepoSchemaDTOBuilder {
        private Long schemaId;
        private String schemaNumber;
        private String schemaName;
        private Long repoId;
        private String repoNumber;
        private String repoName;
        private String repoType;
        private String vectorMetricType;
        private String searchType;
        private String vectorModel;
        private String vectorDbType;
        private String vectorCollectionName;
        private String fullSearchType;
        private String fullSearchIndex;
        private String tokenizerType;
        private String dataSrcNumber;
        private Boolean external;
        private String mserviceCallBack;
        private Long dataTotalCount;
        private Long dataSuccessCount;
        private Long dataFailedCount;
        private List<SchemaField> fields;

        public RepoSchemaDTOBuilder() {
        }

        /**
         * Copies all 22 field references from other, including the counters. The fields list is
         * shared rather than duplicated, and a null other throws NullPointerException.
         */
        public RepoSchemaDTOBuilder(RepoSchemaDTO other) {
            this.schemaId = other.schemaId;
            this.schemaNumber = other.schemaNumber;
            this.schemaName = other.schemaName;
            this.repoId = other.repoId;
            this.repoNumber = other.repoNumber;
            this.repoName = other.repoName;
            this.repoType = other.repoType;
            this.vectorMetricType = other.vectorMetricType;
            this.searchType = other.searchType;
            this.vectorModel = other.vectorModel;
            this.vectorDbType = other.vectorDbType;
            this.vectorCollectionName = other.vectorCollectionName;
            this.fullSearchType = other.fullSearchType;
            this.fullSearchIndex = other.fullSearchIndex;
            this.tokenizerType = other.tokenizerType;
            this.dataSrcNumber = other.dataSrcNumber;
            this.external = other.external;
            this.mserviceCallBack = other.mserviceCallBack;
            this.dataTotalCount = other.dataTotalCount;
            this.dataSuccessCount = other.dataSuccessCount;
            this.dataFailedCount = other.dataFailedCount;
            this.fields = other.fields;
        }

        /**
         * Equivalent to the no-argument constructor, so every value starts null.
         */
        public static RepoSchemaDTOBuilder aRepoSchemaDTO() {
            return new RepoSchemaDTOBuilder();
        }

        public RepoSchemaDTOBuilder schemaId(Long schemaId) {
            this.schemaId = schemaId;
            return this;
        }

        public RepoSchemaDTOBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public RepoSchemaDTOBuilder schemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        public RepoSchemaDTOBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public RepoSchemaDTOBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        public RepoSchemaDTOBuilder repoName(String repoName) {
            this.repoName = repoName;
            return this;
        }

        public RepoSchemaDTOBuilder repoType(String repoType) {
            this.repoType = repoType;
            return this;
        }

        public RepoSchemaDTOBuilder vectorMetricType(String vectorMetricType) {
            this.vectorMetricType = vectorMetricType;
            return this;
        }

        public RepoSchemaDTOBuilder searchType(String searchType) {
            this.searchType = searchType;
            return this;
        }

        public RepoSchemaDTOBuilder vectorModel(String vectorModel) {
            this.vectorModel = vectorModel;
            return this;
        }

        public RepoSchemaDTOBuilder vectorDbType(String vectorDbType) {
            this.vectorDbType = vectorDbType;
            return this;
        }

        public RepoSchemaDTOBuilder vectorCollectionName(String vectorCollectionName) {
            this.vectorCollectionName = vectorCollectionName;
            return this;
        }

        public RepoSchemaDTOBuilder fullSearchType(String fullSearchType) {
            this.fullSearchType = fullSearchType;
            return this;
        }

        public RepoSchemaDTOBuilder fullSearchIndex(String fullSearchIndex) {
            this.fullSearchIndex = fullSearchIndex;
            return this;
        }

        public RepoSchemaDTOBuilder tokenizerType(String tokenizerType) {
            this.tokenizerType = tokenizerType;
            return this;
        }

        public RepoSchemaDTOBuilder dataSrcNumber(String dataSrcNumber) {
            this.dataSrcNumber = dataSrcNumber;
            return this;
        }

        public RepoSchemaDTOBuilder external(Boolean external) {
            this.external = external;
            return this;
        }

        public RepoSchemaDTOBuilder mserviceCallBack(String mserviceCallBack) {
            this.mserviceCallBack = mserviceCallBack;
            return this;
        }

        /**
         * The counter methods take boxed Longs and accept null or negative values, since no check
         * is made here.
         */
        public RepoSchemaDTOBuilder dataTotalCount(Long dataTotalCount) {
            this.dataTotalCount = dataTotalCount;
            return this;
        }

        public RepoSchemaDTOBuilder dataSuccessCount(Long dataSuccessCount) {
            this.dataSuccessCount = dataSuccessCount;
            return this;
        }

        public RepoSchemaDTOBuilder dataFailedCount(Long dataFailedCount) {
            this.dataFailedCount = dataFailedCount;
            return this;
        }

        /**
         * Keeps the list reference, so later changes to that list show up in every DTO built from
         * this builder, before or after the change.
         */
        public RepoSchemaDTOBuilder fields(List<SchemaField> fields) {
            this.fields = fields;
            return this;
        }

        /**
         * Creates a fresh DTO per call and passes all 22 values through the setters, counters
         * included. Calling build() twice gives two distinct DTOs that share the same fields list,
         * and any value left unset here stays null.
         */
        public RepoSchemaDTO build() {
            RepoSchemaDTO repoSchemaDTO = new RepoSchemaDTO();
            repoSchemaDTO.setSchemaId(schemaId);
            repoSchemaDTO.setSchemaNumber(schemaNumber);
            repoSchemaDTO.setSchemaName(schemaName);
            repoSchemaDTO.setRepoId(repoId);
            repoSchemaDTO.setRepoNumber(repoNumber);
            repoSchemaDTO.setRepoName(repoName);
            repoSchemaDTO.setRepoType(repoType);
            repoSchemaDTO.setVectorMetricType(vectorMetricType);
            repoSchemaDTO.setSearchType(searchType);
            repoSchemaDTO.setVectorModel(vectorModel);
            repoSchemaDTO.setVectorDbType(vectorDbType);
            repoSchemaDTO.setVectorCollectionName(vectorCollectionName);
            repoSchemaDTO.setFullSearchType(fullSearchType);
            repoSchemaDTO.setFullSearchIndex(fullSearchIndex);
            repoSchemaDTO.setTokenizerType(tokenizerType);
            repoSchemaDTO.setDataSrcNumber(dataSrcNumber);
            repoSchemaDTO.setExternal(external);
            repoSchemaDTO.setMserviceCallBack(mserviceCallBack);
            repoSchemaDTO.setDataTotalCount(dataTotalCount);
            repoSchemaDTO.setDataSuccessCount(dataSuccessCount);
            repoSchemaDTO.setDataFailedCount(dataFailedCount);
            repoSchemaDTO.setFields(fields);
            return repoSchemaDTO;
        }
    }
}
