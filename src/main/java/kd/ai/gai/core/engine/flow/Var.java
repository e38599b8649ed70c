/*
 * Serializable variable of the legacy flow model whose type is kept as a string and interpreted on
 * demand. getVarFieldType parses that string on every call, and the item and list methods map
 * between a scalar type and its array type, so the element and array views of one variable agree.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

import kd.ai.gai.core.enuz.field.type.VarFieldType;

/**
 * A variable of the legacy flow model: a name, a type string such as "String" or
 * "Array<String>" (see VarFieldType), a description, and, for a constant input, its value.
 */
public class Var implements Serializable {

    private static final long serialVersionUID = -3170432357618745025L;

    private String name;
    /**
     * Stored unparsed; the setter accepts any string and only the methods below interpret it.
     */
    private String type;
    private String desc;
    /**
     * Held as a string whatever the declared type; nothing here converts it.
     */
    private String value;
    /**
     * True when the value is a constant given on the node; false when it is mapped from another
     * node through a VarMapper.
     */
    private boolean input;

    public Var() {
    }

    public Var(String name, String type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    /**
     * The type string as a VarFieldType; an unknown or missing type counts as STRING.
     */
    public VarFieldType getVarFieldType() {
        return VarFieldType.parse(type);
    }

    /**
     * The element type of an array variable ("Array<Integer>" gives INTEGER). A scalar variable
     * is its own element type.
     */
    public VarFieldType getItemVarFieldType() {
        // Parses again on each call. Example: "Array<String>" parses to ARRAY_STRING and then maps
        // to STRING.
        VarFieldType fieldType = getVarFieldType();
        switch (fieldType) {
            case ARRAY_STRING:
                return VarFieldType.STRING;
            case ARRAY_INTEGER:
                return VarFieldType.INTEGER;
            case ARRAY_OBJECT:
                return VarFieldType.OBJECT;
            default:
                // Scalar types and any other constant come back unchanged, so applying this twice
                // gives the same result as applying it once.
                return fieldType;
        }
    }

    /**
     * The array type that holds values of this variable: an array variable keeps its type, a
     * scalar one gives the array of it ("Integer" gives ARRAY_INTEGER).
     */
    public VarFieldType getListVarFieldType() {
        // Reverse mapping. Example: "String" gives STRING and then ARRAY_STRING; a null type also
        // counts as STRING and likewise gives ARRAY_STRING.
        VarFieldType fieldType = getVarFieldType();
        switch (fieldType) {
            case STRING:
                return VarFieldType.ARRAY_STRING;
            case INTEGER:
                return VarFieldType.ARRAY_INTEGER;
            case OBJECT:
                return VarFieldType.ARRAY_OBJECT;
            default:
                // Array types fall through unchanged here, so an array type is never wrapped a
                // second time.
                return fieldType;
        }
    }
}
