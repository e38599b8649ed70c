/*
 * Holds field code and description pairs as enum constants. It resolves a description to its code
 * by scanning values() in declaration order and returning the first match.
 */
package kd.ai.gai.core.domain.dto.vision;

/**
 * Fields of the preset recognition templates: the template field code (key of the recognition
 * data) and the description that business field mappings refer to.
 * <p>
 * The preset templates and their field lists belong to the recognition service and are not
 * recorded in this project, so no field is listed yet; until they are, no description resolves
 * to a code.
 */
public enum PresetTransformEnum {
    /**
     * The lone semicolon ends an empty constant list, which Java requires before the fields and
     * constructor that follow.
     */
    ;

    private final String code;
    private final String description;

    PresetTransformEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The code of the field with this description, or null if none has it.
     */
    public static String getCodeByDescription(String description) {
        for (PresetTransformEnum field : values()) {
            // A null argument matches nothing, because equals on a non-null description returns
            // false for null. When two constants share a description, the one declared first wins.
            if (field.description.equals(description)) {
                return field.code;
            }
        }
        return null;
    }
}
