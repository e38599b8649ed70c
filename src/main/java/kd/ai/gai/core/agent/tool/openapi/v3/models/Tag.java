/*
 * Plain Lombok bean of a tag's name and description.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import lombok.Data;

/**
 * A tag of an OpenAPI document.
 */
@Data
public class Tag {
    private String name;
    private String description;
}
