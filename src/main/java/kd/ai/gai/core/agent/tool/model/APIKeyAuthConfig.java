/*
 * Lombok's @Data generates the accessors, equals, hashCode and toString of the three key fields.
 */
package kd.ai.gai.core.agent.tool.model;

import lombok.Data;

/**
 * API key auth: the key paramValue is sent under paramName in the header or the query string (location).
 */
@Data
public class APIKeyAuthConfig implements AuthConfig {
    /** header, query or cookie */
    private String location;
    private String paramName;
    private String paramValue;
}
