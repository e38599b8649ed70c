/*
 * Deprecated set of variable field types, each holding a type code and display name. parse maps a
 * code string back to a constant, and toFlowDataType turns a constant into a flow DataType. Both
 * fall back to a string type, so unknown input never fails.
 */
package kd.ai.gai.core.enuz.field.type;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.dt.DataTypes;

@Deprecated
public enum VarFieldType implements FieldType{
    STRING("String", "String"),
    INTEGER("Integer", "Integer"),
    OBJECT("Object","Object"),
    ARRAY_STRING("Array<String>", "Array<String>"),
    ARRAY_INTEGER("Array<Integer>","Array<Integer>"),
    ARRAY_OBJECT("Array<Object>","Array<Object>");

    /**
     * Not final, and the setters change the shared constant for the whole JVM. parse matches on
     * this value, so a changed type also changes what parse finds.
     */
    private String type;
    private String name;

    /**
     * Holds only the scalar and array forms of String and Integer. OBJECT and ARRAY_OBJECT are
     * left out.
     */
    public static final VarFieldType[] COMMON_VAR_FIELD_TYPE = new VarFieldType[]{
            STRING,
            INTEGER,
            ARRAY_STRING,
            ARRAY_INTEGER
    };

    VarFieldType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Exact, case-sensitive match on the type code, trying constants in declaration order. No
     * match, including a null argument, yields STRING, so "array<string>" returns STRING rather
     * than ARRAY_STRING.
     */
    public static VarFieldType parse(String type) {
        for (VarFieldType t : VarFieldType.values()) {
            if (t.getType().equals(type)) {
                return t;
            }
        }
        return VarFieldType.STRING;
    }

    /**
     * Starts from DataTypes.STRING and replaces it only for the three cases below. OBJECT and
     * ARRAY_OBJECT therefore also map to STRING. A null argument throws NullPointerException at
     * the switch.
     */
    public static DataType toFlowDataType(VarFieldType varFieldType) {
        DataType dataType = DataTypes.STRING;
        switch (varFieldType) {
            case INTEGER:
                dataType = DataTypes.INTEGER;
                break;
            case ARRAY_STRING:
                dataType = DataTypes.listType(DataTypes.STRING);
                break;
            case ARRAY_INTEGER:
                dataType = DataTypes.listType(DataTypes.INTEGER);
                break;
        }
        return dataType;
    }
}
