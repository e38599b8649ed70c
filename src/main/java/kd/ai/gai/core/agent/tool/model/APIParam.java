/*
 * Carries the inputs of one tool call: the JSON arguments, the auth configuration, an optional
 * operation description, a timeout and a tool-type string. All fields are plain mutable state with
 * no checks, so any of them may be null.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.JSONObject;

public class APIParam {

    private JSONObject toolParams;
    private AuthConfig config;
    private OperationParam operationParam;
    /**
     * Boxed so that null can mean no timeout was given; no constructor fills it.
     */
    private Integer timeout;
    private String toolType;

    /**
     * Leaves operationParam, timeout and toolType null, so set them afterwards if the call needs
     * them.
     */
    public APIParam(JSONObject toolParams, AuthConfig config) {
        this.toolParams = toolParams;
        this.config = config;
    }

    public APIParam(JSONObject toolParams, AuthConfig config, OperationParam operationParam) {
        this.toolParams = toolParams;
        this.config = config;
        this.operationParam = operationParam;
    }

    public OperationParam getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(OperationParam operationParam) {
        this.operationParam = operationParam;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public APIParam() {
    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }

    public AuthConfig getConfig() {
        return config;
    }

    public void setConfig(AuthConfig config) {
        this.config = config;
    }

    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }
}
