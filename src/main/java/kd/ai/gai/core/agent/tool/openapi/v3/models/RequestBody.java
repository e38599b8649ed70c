/*
 * Bean of an operation's body: a description and one media type per content-type key.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.Map;

import lombok.Data;

/**
 * The request body of an operation, by content type.
 */
@Data
public class RequestBody {
    private String description;
    /** by content type, e.g. "application/json" */
    private Map<String, MediaType> content;
}
