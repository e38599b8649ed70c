/*
 * Serializable description, via Lombok accessors, of one platform OpenAPI: its number, name,
 * description, URL, HTTP method, headers, and request and response parameter trees.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One OpenAPI of the platform, as offered to an agent tool.
 */
@Getter
@Setter
public class CosmicOpenAPIInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String description;
    private String url;
    private String httpMethod;
    /**
     * headers starts as an empty list, so entries can be added at once; request and response start
     * null.
     */
    private List<Map<String, String>> headers = new ArrayList<>();
    private List<CosmicOpenAPIParam> request;
    private List<CosmicOpenAPIParam> response;
}
