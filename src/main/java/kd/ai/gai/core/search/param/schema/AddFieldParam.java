/*
 * Carries field definitions to add to an existing schema, reusing the field descriptor type nested
 * in SaveKnoSchemaParam. Values move in through the constructors, setters or the nested builder,
 * and none of them checks for a null schema number or a null or empty field list. The descriptor
 * type defines value equality, but this class defines no equals of its own.
 */
package kd.ai.gai.core.search.param.schema;

import java.util.List;

/**
 * @description 添加字段入参
 */
public class AddFieldParam {

    //数据方案编号
    private String schemaNumber;

    //字段
    private List<SaveKnoSchemaParam.SchemaFieldInfo> fields;

    public AddFieldParam() {
    }

    public AddFieldParam(String schemaNumber, List<SaveKnoSchemaParam.SchemaFieldInfo> fields) {
        this.schemaNumber = schemaNumber;
        this.fields = fields;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<SaveKnoSchemaParam.SchemaFieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<SaveKnoSchemaParam.SchemaFieldInfo> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "AddFieldParam{" +
                "schemaNumber='" + schemaNumber + '\'' +
                ", fields=" + fields +
                '}';
    }


    /**
     * Fluent builder; fields(...) stores the list reference, so the builder, its source object and
     * every object it builds can all share one list.
     */
    public static final class AddFieldParamBuilder {
        private String schemaNumber;
        private List<SaveKnoSchemaParam.SchemaFieldInfo> fields;

        public AddFieldParamBuilder() {
        }

        public AddFieldParamBuilder(AddFieldParam addFieldParam) {
            this.schemaNumber = addFieldParam.schemaNumber;
            this.fields = addFieldParam.fields;
        }

        public static AddFieldParamBuilder anAddFieldParam() {
            return new AddFieldParamBuilder();
        }

        public AddFieldParamBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public AddFieldParamBuilder fields(List<SaveKnoSchemaParam.SchemaFieldInfo> fields) {
            this.fields = fields;
            return this;
        }

        /**
         * Each call returns a new object; unset values stay null, and an empty list passes through
         * unchanged.
         */
        public AddFieldParam build() {
            AddFieldParam addFieldParam = new AddFieldParam();
            addFieldParam.setSchemaNumber(schemaNumber);
            addFieldParam.setFields(fields);
            return addFieldParam;
        }
    }
}
