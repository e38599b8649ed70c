/*
 * Picks an API call handler from the auth type through a switch. It builds a fresh instance on
 * every call, so no handler state is shared between calls.
 */
package kd.ai.gai.core.agent.tool.hander;

import kd.ai.gai.core.agent.tool.model.AuthType;

/**
 * The handler of each auth type. A handler keeps the timeouts of its call, so every call gets a new one.
 */
public class OpenAPIAuthHandlerFactory {

    private OpenAPIAuthHandlerFactory() {
    }

    /** A new handler for the auth type; null for null. */
    public static IOpenAPIHandler getHandler(AuthType authType) {
        if (authType == null) {
            return null;
        }
        switch (authType) {
            case SERVICE:
                return new ApiKeyHandler();
            case OAUTH:
                return new OAuthHandler();
            case COSMIC_ACCESS_TOKEN:
                return new CosmicAccessTokenAuthHandler();
            case NO_AUTH:
            // NO_AUTH and any constant without its own case get the handler that sends no
            // credentials.
            default:
                return new NoAuthHandler();
        }
    }
}
