/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for the three fields;
 * enumKv stays null unless it is set.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.Map;

import lombok.Data;

/**
 * A plain (non-entry) field of a business object, as described in a query's metadata: its field id,
 * its type (for example "date", "dateTime", "Decimal") and, for an enum field, the value-to-label
 * map.
 */
@Data
public class PlainField {
    private String fieldId;
    private String fieldType;
    private Map<String, String> enumKv;
}
