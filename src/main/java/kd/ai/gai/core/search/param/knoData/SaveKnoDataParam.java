/*
 * Carries a batch of rows to store under one schema, laid out as a list of column keys plus a
 * row-major grid whose column i holds the values for fieldKeys.get(i). The constructors, setters
 * and nested builder only assign references, so the list and array passed in are the very ones
 * held. None of them checks that the grid matches the key list.
 */
package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * @description 保存知识库数据入参
 */
public class SaveKnoDataParam {

    //数据方案编号
    private String schemaNumber;

    /**
     * <p>数据列标识列表
     * <pre class="code">
     * {@code
     * fieldKeys.get(0)    ==   data[?][0]
     * }
     * </pre>
     */
    private List<String> fieldKeys;

    /**
     *  <p>数据信息列表
     * <pre class="code">
     * {@code
     * data[?][0]  ==  fieldKeys.get(0)
     * }
     * </pre>
     */
    private Object[][] data;

    public SaveKnoDataParam() {
    }

    /**
     * Column alignment is a caller contract: for fieldKeys ["id","text"] and data
     * {{1,"a"},{2,"b"}} there are two rows of two values each, but neither this constructor nor
     * the setters compare a row's length with fieldKeys.size().
     */
    public SaveKnoDataParam(String schemaNumber, List<String> fieldKeys, Object[][] data) {
        this.schemaNumber = schemaNumber;
        this.fieldKeys = fieldKeys;
        this.data = data;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Only the schema number and keys are printed; the data grid is left out, so logging this
        // object never dumps row contents.
        return "SaveKnoDataParam{" +
                "schemaNumber='" + schemaNumber + '\'' +
                ", fieldKeys=" + fieldKeys +
                '}';
    }

    /**
     * Fluent builder holding the caller's own array, so writing into that array after data(...)
     * also changes any object already built from it.
     */
    public static final class SaveKnoDataParamBuilder {
        private String schemaNumber;
        private List<String> fieldKeys;
        private Object[][] data;

        public SaveKnoDataParamBuilder() {
        }

        public SaveKnoDataParamBuilder(SaveKnoDataParam saveKnoDataParam) {
            this.schemaNumber = saveKnoDataParam.schemaNumber;
            this.fieldKeys = saveKnoDataParam.fieldKeys;
            this.data = saveKnoDataParam.data;
        }

        public static SaveKnoDataParamBuilder aSaveKnoDataParam() {
            return new SaveKnoDataParamBuilder();
        }

        public SaveKnoDataParamBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public SaveKnoDataParamBuilder fieldKeys(List<String> fieldKeys) {
            this.fieldKeys = fieldKeys;
            return this;
        }

        public SaveKnoDataParamBuilder data(Object[][] data) {
            this.data = data;
            return this;
        }

        public SaveKnoDataParam build() {
            SaveKnoDataParam saveKnoDataParam = new SaveKnoDataParam();
            saveKnoDataParam.setSchemaNumber(schemaNumber);
            saveKnoDataParam.setFieldKeys(fieldKeys);
            saveKnoDataParam.setData(data);
            return saveKnoDataParam;
        }
    }
}
