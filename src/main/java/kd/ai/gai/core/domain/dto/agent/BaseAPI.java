/*
 * Base holder for a tool call: tool id, chat session id, run id and tool parameters as a fastjson
 * JSONObject. The three-argument constructor fills all fields except toolId, which must be set
 * afterwards with setToolId. MCPTool and RestfulAPI forward their arguments straight to these
 * constructors.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BaseAPI implements Serializable {
    /**
     * 外部API，工具的Id
     */
    private Long toolId;
    /**
     * 对应的会话Id
     */
    private String chatSessionId;
    /**
     * 对应的runId
     */
    private Long runId;
    /**
     * 工具参数
     */
    private JSONObject toolParams;

    public BaseAPI() {

    }

    /**
     * Keeps the JSONObject reference itself, so later changes to that object show in
     * getToolParams.
     */
    public BaseAPI(String chatSessionId, Long runId, JSONObject toolParams) {
        this.chatSessionId = chatSessionId;
        this.runId = runId;
        this.toolParams = toolParams;
    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }
}
