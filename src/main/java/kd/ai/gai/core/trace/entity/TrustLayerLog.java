/*
 * A log record for one trust-layer pass over a prompt. It holds the chat session, trace id, user
 * input, an error code and message, the Prompt, start and end values, and flow and node ids. It
 * extends BaseLLMLog, but unlike PromptLog neither constructor passes a taskId to the superclass.
 * The short constructor records only the request context. The long one also records the outcome
 * and timing, and setters can add those values later to an instance built the short way.
 */
package kd.ai.gai.core.trace.entity;

import kd.ai.gai.core.domain.dto.Prompt;

public class TrustLayerLog extends BaseLLMLog {

    private String chatSessionId;
    private long traceId;
    private String userInput;
    private String errorCode;
    private String errorMsg;
    private Prompt prompt;
    private long start;
    private long end;
    private long flowId;
    private long nodeId;

    public TrustLayerLog() {
    }


    /**
     * Leaves errorCode and errorMsg null and start and end at 0. A caller that learns the outcome
     * later has to set them before the record is complete.
     */
    public TrustLayerLog(String chatSessionId, long traceId, String userInput, Prompt prompt, long flowId, long nodeId) {
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.userInput = userInput;
        this.prompt = prompt;
        this.flowId = flowId;
        this.nodeId = nodeId;
    }
    /**
     * Sets every field. flowId and nodeId come last, after start and end. Because all four are
     * long, swapping them compiles without error, so argument order matters here.
     */
    public TrustLayerLog(String chatSessionId, long traceId, String userInput, String errorCode, String errorMsg, Prompt prompt, long start, long end, long flowId, long nodeId) {
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.userInput = userInput;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.prompt = prompt;
        this.start = start;
        this.end = end;
        this.flowId = flowId;
        this.nodeId = nodeId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
