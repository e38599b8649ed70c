/*
 * Carries one OpenAPI call. It is filled either through Lombok setters after the no-argument
 * constructor or all at once through the three-argument constructor.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A call of a platform OpenAPI: which API, the request body and the headers.
 */
@Getter
@Setter
public class CosmicOpenAPI implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long apiId;
    private Map<String, Object> requestData;
    private Map<String, String> header;

    public CosmicOpenAPI() {
    }

    /**
     * Stores the given maps by reference, without copying them.
     */
    public CosmicOpenAPI(Long apiId, Map<String, Object> requestData, Map<String, String> header) {
        this.apiId = apiId;
        this.requestData = requestData;
        this.header = header;
    }
}
