/*
 * Plain Lombok bean of the document's title, description and version text.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import lombok.Data;

/**
 * The info object of an OpenAPI document.
 */
@Data
public class Info {
    private String title;
    private String description;
    private String version;
}
