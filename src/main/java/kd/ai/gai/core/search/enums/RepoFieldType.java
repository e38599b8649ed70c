/*
 * Declares a single field type, STRING, whose getValue gives the text "string".
 */
package kd.ai.gai.core.search.enums;

/**
 * Type of a repository schema field.
 */
public enum RepoFieldType {
    STRING("string");

    private final String value;

    RepoFieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
