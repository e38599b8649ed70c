/*
 * Keeps only the securitySchemes map of the components object, keyed by scheme name as the
 * document gives it.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.Map;

import lombok.Data;

/**
 * The components of an OpenAPI document that tool calls read: the security schemes, by name.
 */
@Data
public class Components {
    private Map<String, SecurityScheme> securitySchemes;
}
