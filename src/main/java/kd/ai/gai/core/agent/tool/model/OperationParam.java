/*
 * Flattens one API operation into a single mutable bean, so a call can be built from it without
 * walking back into the source document. Fields from both sources share it: the OpenAPI ones such
 * as parameters, requestBody, responses and securitySchemes, and the RESTful-only ones such as
 * name, contentType, testStatus and the raw parameter JSON.
 */
package kd.ai.gai.core.agent.tool.model;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One callable operation of an API tool, as OpenAPIUtils reads it from a swagger document or from a RESTful
 * tool's apiList: where it is (server + path, HTTP method), its parameters, body and responses.
 */
@Data
@NoArgsConstructor
public class OperationParam {
    /** base URL the path is appended to */
    private String server;
    private String operationId;
    /**
     * Appended to server to form the request URL.
     */
    private String path;
    /** GET, POST, PUT or DELETE */
    private String method;
    private List<Parameter> parameters;
    private String summary;
    /** display name of a RESTful operation */
    private String name;
    /** content type of a RESTful operation's body and response */
    private String contentType;
    /** test status of a RESTful operation */
    private String testStatus;
    private RequestBody requestBody;
    /** by status code, e.g. "200" */
    private Map<String, Response> responses;
    /** the security schemes the operation names */
    private List<SecurityScheme> securitySchemes;
    /** a RESTful operation's inputParams as configured (JSON) */
    private String inputParamsJson;
    /** a RESTful operation's outputParams as configured (JSON) */
    private String outputParamsJson;

    /**
     * Sets only the location and the parameters. The body, responses, security and RESTful fields
     * stay null until the caller fills them through setters.
     */
    public OperationParam(String server, String operationId, String path, String method, List<Parameter> parameters) {
        this.server = server;
        this.operationId = operationId;
        this.path = path;
        this.method = method;
        this.parameters = parameters;
    }
}
