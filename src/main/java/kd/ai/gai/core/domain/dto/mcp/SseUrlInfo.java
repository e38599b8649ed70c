/*
 * Immutable pair built only through the all-arguments constructor; Lombok generates getters and no
 * setters.
 */
package kd.ai.gai.core.domain.dto.mcp;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An MCP SSE address split into base URI (scheme://host[:port]) and endpoint (path[?query]).
 */
@Getter
@AllArgsConstructor
public class SseUrlInfo {
    private final String baseUri;
    private final String endpoint;
}
