/*
 * A record of one prompt call to a model. It holds the chat session, trace id, model name, user
 * input, a serialized parameter string, flow and node ids, the Prompt, and start and end values.
 * It extends BaseLLMLog, and both full constructors pass taskId to the super constructor first.
 * The two constructors differ only in where the flow and node ids come from: an LLMParsedMessage
 * or explicit arguments. All ids and times are primitive longs, so any value left unset reads as
 * 0.
 */
package kd.ai.gai.core.trace.entity;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class PromptLog extends BaseLLMLog {
    private String chatSessionId;
    /**
     * A primitive long, unlike BaseLog's Long traceId. This class does not extend BaseLog, so the
     * two fields are unrelated.
     */
    private long traceId;
    private String modelName;
    private String userInput;
    private String llmParamString;
    private long flowId;
    private long nodeId;
    private Prompt prompt;
    /**
     * start and end are stored exactly as the caller passes them; this class attaches no unit to
     * them and does not compare them.
     */
    private long start;
    private long end;
    public PromptLog() {
    }
    /**
     * The flow and node ids are copied from the message only when the message is non-null. With a
     * null message both stay 0, which cannot be told apart from a real id of 0.
     */
    public PromptLog(String taskId,String chatSessionId, long traceId, String modelName, String userInput, String llmParamString,
                     LLMParsedMessage llmParsedMessage, Prompt prompt, long start,
                     long end) {
        super(taskId);
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.modelName = modelName;
        this.userInput = userInput;
        this.llmParamString = llmParamString;
        this.prompt = prompt;
        this.start = start;
        this.end = end;
        if (llmParsedMessage != null) {
            this.flowId = llmParsedMessage.getFlowId();
            this.nodeId = llmParsedMessage.getNodeId();
        }
    }
    /**
     * Sets the same fields as the constructor above, but takes flowId and nodeId as given, for
     * callers that hold them without an LLMParsedMessage.
     */
    public PromptLog(String taskId,String chatSessionId, long traceId, String modelName, String userInput, String llmParamString,
                     long flowId, long nodeId, Prompt prompt, long start,
                     long end) {
        super(taskId);
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.modelName = modelName;
        this.userInput = userInput;
        this.llmParamString = llmParamString;
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.prompt = prompt;
        this.start = start;
        this.end = end;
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

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLlmParamString() {
        return llmParamString;
    }

    public void setLlmParamString(String llmParamString) {
        this.llmParamString = llmParamString;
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
