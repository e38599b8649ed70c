/*
 * Contract for a field type: a type code plus a display name.
 */
package kd.ai.gai.core.enuz.field.type;

public interface FieldType {
    String getType();

    String getName();
}
