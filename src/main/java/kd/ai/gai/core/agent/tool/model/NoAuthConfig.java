package kd.ai.gai.core.agent.tool.model;

/**
 * No credentials.
 */
public class NoAuthConfig implements AuthConfig {
}
