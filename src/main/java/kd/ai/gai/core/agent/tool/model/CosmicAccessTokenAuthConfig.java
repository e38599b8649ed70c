/*
 * Lombok @Data bean. The snake-case client fields keep their underscores, so Lombok builds
 * accessors such as getClient_id.
 */
package kd.ai.gai.core.agent.tool.model;

import lombok.Data;

/**
 * Access token auth of the host platform's OpenAPI: the third-party app's id and secret, the data center
 * (accountId), the user the token is issued for, and the token endpoint.
 */
@Data
public class CosmicAccessTokenAuthConfig implements AuthConfig {
    private String client_id;
    private String client_secret;
    private String accountId;
    private String username;
    private String tokenUrl;
}
