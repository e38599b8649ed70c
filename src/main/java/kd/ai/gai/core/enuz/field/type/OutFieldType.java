/*
 * Each constant holds a type text and a display name; for STRING both are "String".
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * Types of an output variable, offered in the start node combo.
 */
public enum OutFieldType implements FieldType {
    STRING("String", "String");

    private final String type;
    private final String name;

    OutFieldType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
