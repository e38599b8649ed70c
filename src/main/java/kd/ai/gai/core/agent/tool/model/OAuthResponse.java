/*
 * Has only access_token, so binding a token answer keeps no other field.
 */
package kd.ai.gai.core.agent.tool.model;

import lombok.Data;

/**
 * Answer of an OAuth token endpoint.
 */
@Data
public class OAuthResponse {
    private String access_token;
}
