/*
 * The four supported methods; each constant name is also the HTTP method text.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * HTTP methods of the operations an API tool calls.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
