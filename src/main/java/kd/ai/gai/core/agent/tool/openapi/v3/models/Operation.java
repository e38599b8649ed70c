/*
 * Bean of one operation's fields as the document gives them; its security entries name schemes
 * found in Components.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One operation (a method on a path) of an OpenAPI document.
 */
@Data
public class Operation {
    private String summary;
    private String description;
    private String operationId;
    /**
     * Boxed, so an absent flag stays null rather than false.
     */
    private Boolean deprecated;
    private List<Parameter> parameters;
    private RequestBody requestBody;
    /** by status code, e.g. "200" */
    private Map<String, Response> responses;
    private List<String> tags;
    /** each entry maps a security scheme name to its scopes */
    private List<Map<String, List<String>>> security;
}
