/*
 * Carries a full schema configuration: the owning repository (id, number, name, type), vector
 * settings (model code and distance metric), a data source number, an external flag, a callback
 * string, a tokenizer type and a list of field descriptors. Field descriptors use the nested
 * SchemaFieldInfo type, which AddFieldParam also carries and which, alone among the types here,
 * defines equals and hashCode. Configurations come from the twelve-argument constructor, the
 * setters or the nested builder; none checks any value, so any of them may be null.
 */
package kd.ai.gai.core.search.param.schema;

import java.util.List;
import java.util.Objects;

/**
 * @description 保存数据方案配置入参
 */
public class SaveKnoSchemaParam {

    //数据方案编号
    private String schemaNumber;

    //知识库Id
    private Long repoId;

    //知识库编号
    private String repoNumber;

    //知识库名称
    private String repoName;

    //向量模型编码
    private String vectorModel;

    //知识库类型
    private String repoType;

    //向量距离计算方式
    private String vectorMetricType;

    //数据源编号
    private String dataSrcNumber;

    //是否外部数据库
    private Boolean external;

    //MService回调
    private String mserviceCallBack;

    //分词方式
    private String tokenizerType;

    //字段
    private List<SchemaFieldInfo> fields;

    /**
     * Describes one schema field: id, key, display name, type and two index flags. The flags are
     * boxed Booleans, so each has three states (true, false, null), and unboxing a null flag
     * throws NullPointerException.
     */
    public static class SchemaFieldInfo{
        //字段Id
        private Long fieldId;

        //字段标识
        private String fieldKey;

        //字段名称
        private String fieldName;

        //字段类型
        private String fieldType;

        //是否向量索引
        private Boolean vectorIndexEnable;

        //是否全文索引
        private Boolean fullIndexEnable;

        /**
         * fieldId is a boxed Long, so a descriptor without an id holds null here, and equals then
         * treats two null ids as matching.
         */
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

        public SchemaFieldInfo() {
        }

        /**
         * Arguments follow declaration order; vectorIndexEnable comes before fullIndexEnable, and
         * both are Boolean, so swapping them still compiles.
         */
        public SchemaFieldInfo(Long fieldId, String fieldKey, String fieldName, String fieldType, Boolean vectorIndexEnable, Boolean fullIndexEnable) {
            this.fieldId = fieldId;
            this.fieldKey = fieldKey;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.vectorIndexEnable = vectorIndexEnable;
            this.fullIndexEnable = fullIndexEnable;
        }

        @Override
        public String toString() {
            // fieldId is printed inside quotes like the text attributes, so id 7 shows as
            // fieldId='7' and a null id as fieldId='null'.
            return "SchemaFieldInfo{" +
                    "fieldId='" + fieldId + '\'' +
                    ", fieldKey='" + fieldKey + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", fieldType='" + fieldType + '\'' +
                    ", vectorIndexEnable=" + vectorIndexEnable +
                    ", fullIndexEnable=" + fullIndexEnable +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SchemaFieldInfo that = (SchemaFieldInfo) o;
            return Objects.equals(fieldId, that.fieldId) &&
                    Objects.equals(fieldKey, that.fieldKey) &&
                    Objects.equals(fieldName, that.fieldName) &&
                    Objects.equals(fieldType, that.fieldType) &&
                    Objects.equals(vectorIndexEnable, that.vectorIndexEnable) &&
                    Objects.equals(fullIndexEnable, that.fullIndexEnable);
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(fieldId);
            result = 31 * result + Objects.hashCode(fieldKey);
            result = 31 * result + Objects.hashCode(fieldName);
            result = 31 * result + Objects.hashCode(fieldType);
            result = 31 * result + Objects.hashCode(vectorIndexEnable);
            result = 31 * result + Objects.hashCode(fullIndexEnable);
            return result;
        }
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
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

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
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

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    /**
     * The flag is a boxed Boolean that may be null; if (p.getExternal()) throws on null, while
     * Boolean.TRUE.equals(p.getExternal()) treats null as false.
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

    public List<SchemaFieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<SchemaFieldInfo> fields) {
        this.fields = fields;
    }

    public String getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(String tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    public SaveKnoSchemaParam() {
    }

    /**
     * Parameters follow field declaration order; nine of the twelve are String, so two swapped
     * text arguments compile without error, which the builder's named setters avoid.
     */
    public SaveKnoSchemaParam(String schemaNumber, Long repoId, String repoNumber, String repoName, String vectorModel, String repoType, String vectorMetricType, String dataSrcNumber, Boolean external, String mserviceCallBack, String tokenizerType, List<SchemaFieldInfo> fields) {
        this.schemaNumber = schemaNumber;
        this.repoId = repoId;
        this.repoNumber = repoNumber;
        this.repoName = repoName;
        this.vectorModel = vectorModel;
        this.repoType = repoType;
        this.vectorMetricType = vectorMetricType;
        this.dataSrcNumber = dataSrcNumber;
        this.external = external;
        this.mserviceCallBack = mserviceCallBack;
        this.tokenizerType = tokenizerType;
        this.fields = fields;
    }

    @Override
    public String toString() {
        // fields prints through SchemaFieldInfo.toString, so each descriptor appears inline with
        // all six attributes; repoId and external print unquoted, the rest quoted.
        return "SaveKnoSchemaParam{" +
                "schemaNumber='" + schemaNumber + '\'' +
                ", repoId=" + repoId +
                ", repoNumber='" + repoNumber + '\'' +
                ", repoName='" + repoName + '\'' +
                ", vectorModel='" + vectorModel + '\'' +
                ", repoType='" + repoType + '\'' +
                ", vectorMetricType='" + vectorMetricType + '\'' +
                ", dataSrcNumber='" + dataSrcNumber + '\'' +
                ", external=" + external +
                ", mserviceCallBack='" + mserviceCallBack + '\'' +
                ", tokenizerType='" + tokenizerType + '\'' +
                ", fields=" + fields +
                '}';
    }


    /**
     * Fluent builder with one setter per field, each returning this; fields never set build as
     * null.
     */
    public static final class SaveKnoSchemaParamBuilder {
        private String schemaNumber;
        private Long repoId;
        private String repoNumber;
        private String repoName;
        private String vectorModel;
        private String repoType;
        private String vectorMetricType;
        private String dataSrcNumber;
        private Boolean external;
        private String mserviceCallBack;
        private String tokenizerType;
        private List<SchemaFieldInfo> fields;

        public SaveKnoSchemaParamBuilder() {
        }

        /**
         * Copies every field of an existing configuration and shares its field list, so adding a
         * descriptor to that list later shows in both the source and anything built from this
         * builder.
         */
        public SaveKnoSchemaParamBuilder(SaveKnoSchemaParam saveKnoSchemaParam) {
            this.schemaNumber = saveKnoSchemaParam.schemaNumber;
            this.repoId = saveKnoSchemaParam.repoId;
            this.repoNumber = saveKnoSchemaParam.repoNumber;
            this.repoName = saveKnoSchemaParam.repoName;
            this.vectorModel = saveKnoSchemaParam.vectorModel;
            this.repoType = saveKnoSchemaParam.repoType;
            this.vectorMetricType = saveKnoSchemaParam.vectorMetricType;
            this.dataSrcNumber = saveKnoSchemaParam.dataSrcNumber;
            this.external = saveKnoSchemaParam.external;
            this.mserviceCallBack = saveKnoSchemaParam.mserviceCallBack;
            this.tokenizerType = saveKnoSchemaParam.tokenizerType;
            this.fields = saveKnoSchemaParam.fields;
        }

        /**
         * Static entry point equal to new SaveKnoSchemaParamBuilder(), for chains like
         * aSaveKnoSchemaParam().schemaNumber(s).fields(list).build().
         */
        public static SaveKnoSchemaParamBuilder aSaveKnoSchemaParam() {
            return new SaveKnoSchemaParamBuilder();
        }

        public SaveKnoSchemaParamBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public SaveKnoSchemaParamBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public SaveKnoSchemaParamBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        public SaveKnoSchemaParamBuilder repoName(String repoName) {
            this.repoName = repoName;
            return this;
        }

        public SaveKnoSchemaParamBuilder vectorModel(String vectorModel) {
            this.vectorModel = vectorModel;
            return this;
        }

        public SaveKnoSchemaParamBuilder repoType(String repoType) {
            this.repoType = repoType;
            return this;
        }

        public SaveKnoSchemaParamBuilder vectorMetricType(String vectorMetricType) {
            this.vectorMetricType = vectorMetricType;
            return this;
        }

        public SaveKnoSchemaParamBuilder dataSrcNumber(String dataSrcNumber) {
            this.dataSrcNumber = dataSrcNumber;
            return this;
        }

        public SaveKnoSchemaParamBuilder external(Boolean external) {
            this.external = external;
            return this;
        }

        public SaveKnoSchemaParamBuilder mserviceCallBack(String mserviceCallBack) {
            this.mserviceCallBack = mserviceCallBack;
            return this;
        }

        public SaveKnoSchemaParamBuilder tokenizerType(String tokenizerType) {
            this.tokenizerType = tokenizerType;
            return this;
        }

        /**
         * Stores the list reference as given; a null list passes through and prints as
         * fields=null.
         */
        public SaveKnoSchemaParamBuilder fields(List<SchemaFieldInfo> fields) {
            this.fields = fields;
            return this;
        }

        /**
         * Fills a fresh object through the twelve setters in declaration order; nothing checks
         * that repoId and repoNumber agree or that field keys are unique within fields, so
         * duplicate descriptors pass through as given.
         */
        public SaveKnoSchemaParam build() {
            SaveKnoSchemaParam saveKnoSchemaParam = new SaveKnoSchemaParam();
            saveKnoSchemaParam.setSchemaNumber(schemaNumber);
            saveKnoSchemaParam.setRepoId(repoId);
            saveKnoSchemaParam.setRepoNumber(repoNumber);
            saveKnoSchemaParam.setRepoName(repoName);
            saveKnoSchemaParam.setVectorModel(vectorModel);
            saveKnoSchemaParam.setRepoType(repoType);
            saveKnoSchemaParam.setVectorMetricType(vectorMetricType);
            saveKnoSchemaParam.setDataSrcNumber(dataSrcNumber);
            saveKnoSchemaParam.setExternal(external);
            saveKnoSchemaParam.setMserviceCallBack(mserviceCallBack);
            saveKnoSchemaParam.setTokenizerType(tokenizerType);
            saveKnoSchemaParam.setFields(fields);
            return saveKnoSchemaParam;
        }
    }
}
