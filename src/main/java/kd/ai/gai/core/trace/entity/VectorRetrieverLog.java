/*
 * A log record for one vector retrieval step. It holds the chat session, trace id, user input, the
 * retrieval output as a String, an optional think text, flow and node ids, the Prompt, and start
 * and end values. It extends BaseLLMLog, and neither constructor passes anything to the
 * superclass. One constructor reads the flow and node ids from an LLMParsedMessage; the other
 * takes them as arguments. The think text is not accepted by either constructor and is set only
 * through setThink.
 */
package kd.ai.gai.core.trace.entity;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class VectorRetrieverLog  extends BaseLLMLog{

    private String chatSessionId;
    private long traceId;
    private String userInput;
    /**
     * The retrieval result is kept as one String. This class does not parse it or check its
     * format.
     */
    private String vectorOutput;
    private String think;
    private long flowId;
    private long nodeId;
    private Prompt prompt;
    private long start;
    private long end;
    public VectorRetrieverLog() {
    }
    /**
     * Copies the flow and node ids only from a non-null message. With a null message both keep
     * their default of 0.
     */
    public VectorRetrieverLog(String chatSessionId, long traceId, String userInput, String vectorOutput,LLMParsedMessage llmParsedMessage, Prompt prompt, long start, long end) {
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.userInput = userInput;
        this.vectorOutput = vectorOutput;
        this.prompt = prompt;
        this.start = start;
        this.end = end;
        if (llmParsedMessage != null) {
            this.flowId = llmParsedMessage.getFlowId();
            this.nodeId = llmParsedMessage.getNodeId();
        }
    }
    /**
     * Takes flowId and nodeId in the middle of the argument list, between vectorOutput and prompt.
     * Together with start and end that makes four adjacent-type long parameters that are easy to
     * transpose.
     */
    public VectorRetrieverLog(String chatSessionId, long traceId, String userInput, String vectorOutput,long flowId,long nodeId, Prompt prompt, long start, long end) {
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.userInput = userInput;
        this.vectorOutput = vectorOutput;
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

    public String getVectorOutput() {
        return vectorOutput;
    }

    public void setVectorOutput(String vectorOutput) {
        this.vectorOutput = vectorOutput;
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

    /**
     * think is the only field that no constructor fills, so it stays null unless setThink is
     * called.
     */
    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }
}
