/*
 * Names each way an API tool authenticates and converts the stored text back to a constant; the
 * handler factory then turns the constant into a handler.
 */
package kd.ai.gai.core.agent.tool.model;

/**
 * Auth type of an API tool, stored in the tool configuration as "authtype" (the lower-case constant name,
 * matched ignoring case).
 */
public enum AuthType {
    /** API key in a header or the query string (APIKeyAuthConfig) */
    SERVICE("service"),
    /** OAuth client credentials: a token is fetched from tokenUrl first (OAuthCredentialsConfig) */
    OAUTH("oauth"),
    /** no credentials (NoAuthConfig) */
    NO_AUTH("no_auth"),
    /** access token of the host platform's OpenAPI (CosmicAccessTokenAuthConfig) */
    COSMIC_ACCESS_TOKEN("cosmic_access_token");

    /**
     * Lower-case stored text, e.g. "no_auth" for NO_AUTH.
     */
    private final String type;

    AuthType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The auth type whose type text equals the given one ignoring case; null for null or an unknown text. */
    public static AuthType parseAuthType(String type) {
        // Linear scan over all constants. "OAuth" matches OAUTH, while a null type compares false
        // against every constant, so the scan ends with null.
        for (AuthType authType : values()) {
            if (authType.type.equalsIgnoreCase(type)) {
                return authType;
            }
        }
        return null;
    }
}
