/*
 * Declares the only full-text search engine, ES, whose getValue gives the lowercase text "es".
 */
package kd.ai.gai.core.search.enums;

/**
 * Full-text search engine of a repository schema.
 */
public enum FullSearchType {
    ES("es");

    private final String value;

    FullSearchType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
