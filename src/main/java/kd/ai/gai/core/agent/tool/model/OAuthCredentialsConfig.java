/*
 * Lombok @Data bean of the four client-credentials fields, all null until set, with no checks.
 */
package kd.ai.gai.core.agent.tool.model;

import lombok.Data;

/**
 * OAuth client credentials auth: the token endpoint and the client's id, secret and scope.
 */
@Data
public class OAuthCredentialsConfig implements AuthConfig {
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private String scope;
}
