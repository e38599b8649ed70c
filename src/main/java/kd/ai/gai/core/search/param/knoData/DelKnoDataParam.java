/*
 * Carries the inputs for removing stored records: a schema number and the list of record ids to
 * drop. Instances come from the constructors and setters or from the nested builder, whose build()
 * passes each held value to a fresh object through the setters. No step checks for null or empty
 * values, so an empty id list or a missing schema number reaches the caller unchanged.
 */
package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * @description 删除知识库数据入参
 */
public class DelKnoDataParam {

    //数据方案库编号
    private String schemaNumber;

    //数据ID列表
    private List<Object> knoDataIds;

    public DelKnoDataParam() {
    }

    public DelKnoDataParam(String schemaNumber, List<Object> knoDataIds) {
        this.schemaNumber = schemaNumber;
        this.knoDataIds = knoDataIds;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<Object> getKnoDataIds() {
        return knoDataIds;
    }

    public void setKnoDataIds(List<Object> knoDataIds) {
        this.knoDataIds = knoDataIds;
    }

    @Override
    public String toString() {
        return "DelKnoDataParam{" +
                "schemaNumber='" + schemaNumber + '\'' +
                ", knoDataIds=" + knoDataIds +
                '}';
    }


    /**
     * Fluent builder in which each setter returns this so calls chain; any field left unset
     * reaches the built object as null.
     */
    public static final class DelKnoDataParamBuilder {
        private String schemaNumber;
        private List<Object> knoDataIds;

        public DelKnoDataParamBuilder() {
        }

        /**
         * Seeds the builder from an existing object by copying the list reference, so the source
         * and any object built from this builder share one list and see each other's changes to
         * it.
         */
        public DelKnoDataParamBuilder(DelKnoDataParam delKnoDataParam) {
            this.schemaNumber = delKnoDataParam.schemaNumber;
            this.knoDataIds = delKnoDataParam.knoDataIds;
        }

        public static DelKnoDataParamBuilder aDelKnoDataParam() {
            return new DelKnoDataParamBuilder();
        }

        public DelKnoDataParamBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public DelKnoDataParamBuilder knoDataIds(List<Object> knoDataIds) {
            this.knoDataIds = knoDataIds;
            return this;
        }

        public DelKnoDataParam build() {
            DelKnoDataParam delKnoDataParam = new DelKnoDataParam();
            delKnoDataParam.setSchemaNumber(schemaNumber);
            delKnoDataParam.setKnoDataIds(knoDataIds);
            return delKnoDataParam;
        }
    }
}
