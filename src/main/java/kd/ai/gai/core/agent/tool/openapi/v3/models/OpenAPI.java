/*
 * Root bean of the document, linking info, tags, security, paths, servers and components. Each
 * Path holds its operations, and Components holds the schemes that the security entries name.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * An OpenAPI 3 document as OpenAPIUtils reads it from a tool's swagger configuration.
 */
@Data
public class OpenAPI {
    /** version of the specification, e.g. "3.0.1" */
    private String openapi;
    private Info info;
    private List<Tag> tags;
    private List<SecurityRequirement> security;
    /** by path, e.g. "/pets/{id}" */
    private Map<String, Path> paths;
    private List<Server> servers;
    private Components components;
}
