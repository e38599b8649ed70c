/*
 * Holds the context of one tool action: tool id, tool parameters as a fastjson JSONObject, chat
 * session id, run id and run step id. Unlike BaseAPI it has no constructor with arguments and adds
 * runStepId. Every field therefore starts null and is filled through setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description 星系动作
 **/
public class CosmicAction {
    private Long toolId;
    private JSONObject toolParams;
    private String chatSessionId;
    private Long runId;
    private Long runStepId;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }
}
