/*
 * Wraps only the schema of one content entry; no other field is kept.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import lombok.Data;

/**
 * The body of one content type (request body or response).
 */
@Data
public class MediaType {
    private Schema schema;
}
