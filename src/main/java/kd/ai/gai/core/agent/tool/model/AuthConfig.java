package kd.ai.gai.core.agent.tool.model;

/**
 * Credentials of an API tool, bound from the tool configuration block that its auth type names
 * (serviceConfig, oauthConfig, cosmicAccessTokenConfig); the auth handler casts it to its own kind.
 */
public interface AuthConfig {
}
