/*
 * Bean for one parameter; required is a Boolean, so a missing flag stays null.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter of an operation: its name, where it travels (in: header, query, path), its schema and the
 * value used when a call leaves it empty.
 */
@Data
@NoArgsConstructor
public class Parameter {
    private String name;
    private String in;
    private String description;
    private Boolean required;
    private Schema schema;
    private Object defaultValue;

    /**
     * Sets only name, location and description; required, schema and defaultValue stay null until
     * set.
     */
    public Parameter(String name, String in, String description) {
        this.name = name;
        this.in = in;
        this.description = description;
    }
}
