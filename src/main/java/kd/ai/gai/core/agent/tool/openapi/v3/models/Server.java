/*
 * Bean of one server; the one-argument constructor sets only the URL and leaves description null.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server of an OpenAPI document: the base URL the paths are appended to.
 */
@Data
@NoArgsConstructor
public class Server {
    private String url;
    private String description;

    public Server(String url) {
        this.url = url;
    }
}
